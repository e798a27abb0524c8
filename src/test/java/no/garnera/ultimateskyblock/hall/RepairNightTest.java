package no.garnera.ultimateskyblock.hall;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.trader.VisitorsData;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the shipped hall templates: the placed nave's hearth is a campfire, so the repair night it lights runs on. */
class RepairNightTest {

    @TempDir
    Path world;

    @Test
    void theNightLightsThePlacedHearthAndRunsPastItsFirstCheck() {
        MinecraftServer server = new MinecraftServer(world);
        // Registration comes before startServer, in the order mod init runs.
        HallDefence.register();
        server.startServer();
        Signals.load();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        HallState.get(server).update(d -> d.withPlaced(new VisitorsData.PosRef("minecraft:overworld", 200, 64, 0), 1));
        // The hall is built from the shipped templates, so the hearth checked below is whatever
        // those templates place.
        HallPlacer.build(server, server.overworld(), HallState.peek(server).data());
        BlockPos hearth = HallLayout.hearth(HallState.peek(server).data());
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // Ann stands two blocks from the hearth, counting as the crew at the hearth.
        ann.setPos(hearth.getX() + 0.5, hearth.getY(), hearth.getZ() + 2.5);
        // A pending room is one of the two dusk conditions.
        HallRepair.markPending(server, "pantry");

        // 37 000 is 13 000 into day 1, past the 12 000 start of night in the repair rules.
        server.overworld().setDayTime(37_000L);                      // dusk of day 1, no festival
        assertTrue(HallDefence.due(server));                        // dusk: a pending room and the crew at the hearth
        Threat.hold(server, HallDefence.EVENT);
        // 40 ticks are one hammer interval, so the night gets through at least its first check.
        server.tickServer(40);                                       // the night begins, then its passes run
        assertTrue(HallDefence.running(server));
        assertTrue(server.overworld().getBlockState(hearth).is(Blocks.CAMPFIRE)
                && server.overworld().getBlockState(hearth).getValue(BlockStateProperties.LIT));
        server.stopServer();                                         // the night is forgotten with the session
    }
}
