/*
 * Sets up a started server with the signals loaded, an island marked placed, a joined player and a
 * wandering trader spawned next to the island. The trader state records that trader's arrival and
 * a visit under the persona. A paper item is spawned one block east of the trader with the player
 * as its thrower. One Gifts.tick must then raise the persona's regard and remove the paper.
 */
package no.garnera.ultimateskyblock.trader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the shipped taste tags: paper a player drops by the docked Tamsin is taken as a liked gift. */
class GiftsTest {

    @TempDir
    Path world;

    @Test
    void paperDroppedByTamsinIsALikedGift() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        Signals.load();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerLevel level = server.overworld();
        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // The trader is spawned into the level at 0, 64, 0, so the paper at 1, 64, 0 lies one
        // block away.
        WanderingTrader tamsin = EntityTypes.WANDERING_TRADER.spawn(level, new BlockPos(0, 64, 0), EntitySpawnReason.EVENT);
        TraderState state = TraderState.get(server);
        // The trader's UUID is recorded with 6000 as its arrival time.
        state.arrived(tamsin.getUUID(), 6000L);                     // docked, as Trader.spawn records a visit
        // The visit names the persona by id; its lists and maps are empty and its numbers are -1,
        // 0 or false.
        state.setVisit(new TraderState.Visit(List.of(), -1, Map.of(), Persona.TAMSIN.id(), Map.of(),
                List.of(), Map.of(), 0L, List.of(), List.of(), false, List.of()));
        ItemEntity paper = new ItemEntity(level, 1, 64, 0, new ItemStack(Items.PAPER));
        paper.setThrower(ann);
        level.addFreshEntity(paper);

        // A single tick is all the test allows for noticing, judging and taking the gift.
        Gifts.tick(server);
        // One liked paper in one tick brings the regard to 2.
        assertEquals(2, Regard.points(server, Persona.TAMSIN));     // regardLiked
        // The gift is taken in that same tick: the paper entity is removed.
        assertTrue(paper.isRemoved());
    }
}
