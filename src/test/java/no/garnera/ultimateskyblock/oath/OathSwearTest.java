/*
 * Runs /skyblock oath swear end to end on a started server. Commands are registered through
 * Fabric's callback before the start, an oathstone is placed, and two players join beside it. Each
 * player opens the stone with Oaths.openAt and then runs the command. For Ann, the oath lands in
 * SkillState, OathState records a sworn-at entry, and the stone's OATH property shows the hunter
 * glyph. Bob's later attempt leaves his oath empty and sends an oath_held message.
 */
package no.garnera.ultimateskyblock.oath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockCommands;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards /skyblock oath swear at a stone: the oath, its sworn-at level and the glyph are set, and a held oath is refused. */
class OathSwearTest {

    @TempDir
    Path world;

    @Test
    void swearingAtTheStoneBindsTheOathAndASecondClaimantIsRefused() {
        MinecraftServer server = new MinecraftServer(world);
        // The invoker call below runs the registered listeners on the server's dispatcher, which
        // is what puts /skyblock on it before the start.
        SkyblockCommands.register();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(), Commands.CommandSelection.INTEGRATED);
        server.startServer();
        Signals.load();                                        // as mod init does: the sworn cue
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        BlockPos stone = new BlockPos(0, 64, 0);
        server.overworld().setBlockAndUpdate(stone, ModBlocks.OATHSTONE.defaultBlockState());
        ServerPlayer ann = join(server, "Ann");
        ServerPlayer bob = join(server, "Bob");

        // Drain before the command, so the message check below sees only what the swear sent.
        Oaths.openAt(ann, stone);
        ann.drainMessages();
        server.getCommands().performPrefixedCommand(ann.createCommandSourceStack(), "/skyblock oath swear hunter");
        assertEquals("hunter", SkillState.get(server).of(ann.getUUID()).oath());
        assertTrue(OathState.get(server).swornAt(ann.getUUID()).isPresent());
        // The stone's block state now carries the hunter glyph in its OATH property.
        assertEquals(OathGlyph.HUNTER, server.overworld().getBlockState(stone).getValue(OathstoneBlock.OATH));
        assertTrue(ann.drainMessages().stream().anyMatch(m -> m.contains("message.ultimateskyblock.oath_sworn")));

        Oaths.openAt(bob, stone);
        bob.drainMessages();
        server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), "/skyblock oath swear hunter");
        // An empty string means Bob holds no oath: the claim was refused.
        assertEquals("", SkillState.get(server).of(bob.getUUID()).oath());
        assertTrue(bob.drainMessages().stream().anyMatch(m -> m.contains("oath_held")));
    }

    /**
     * Creates and joins a player and stands them at (0.5, 65, 0.5), the centre of the top face of
     * the stone at (0, 64, 0).
     */
    private static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        player.setPos(0.5, 65, 0.5);
        return player;
    }
}
