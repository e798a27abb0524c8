/*
 * Drives void fishing end to end on one server. It registers items and fishing, places a player,
 * and builds fishing loot parameters at a bobber. It then takes a first bite and lands it,
 * checking that the catch is a plainline dace item counted once in the journal. Next it sets a
 * very high dry-catch count and takes a table bite. It expects the salvage category, a non-empty
 * landing, and the first salvage card marked as dealt.
 */
package no.garnera.ultimateskyblock.fishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the shipped species and decks: a first cast lands the first species into the journal, and pity deals a salvage card. */
class VoidBiteTest {

    @TempDir
    Path world;

    @Test
    void aFirstCastLandsTheFirstSpeciesAndPityDealsASalvageCard() {
        ModItems.register();                                   // as mod init does, before the species are read
        VoidFishing.register();
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        Signals.load();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        ServerLevel level = server.overworld();
        BlockPos bobber = new BlockPos(0, 10, 0);
        ItemStack rod = new ItemStack(Items.FISHING_ROD);
        // Built for the FISHING context set with origin, tool and the fishing player, the
        // parameters a vanilla fishing loot roll receives.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(bobber))
                .withParameter(LootContextParams.TOOL, rod)
                .withParameter(LootContextParams.THIS_ENTITY, ann)
                .create(LootContextParamSets.FISHING);
        VoidFishing.Line line = new VoidFishing.Line(level, ann, params, bobber, 0, rod);

        // Per the assertion below, this first bite must give Species.first().
        VoidFishing.Outcome first = VoidFishing.bite(line, true);
        assertEquals(Species.first(), first.species());
        List<ItemStack> fish = VoidFishing.land(line, first, true, Bait.NONE);
        // The list is passed as the failure message, so a wrong catch shows what did land.
        assertTrue(fish.getFirst().is(ModItems.PLAINLINE_DACE), fish.toString());
        // The journal keeps a count per species id, and one landing adds exactly one.
        assertEquals(1, JournalState.get(server).of(ann.getUUID()).count("plainline_dace"));

        // A very large dry count makes salvage pity due without having to cast a thousand times.
        SalvageState.get(server).setDryCatches(ann.getUUID(), 1000);
        VoidFishing.Outcome salvage = VoidFishing.tableBite(line);
        assertEquals(VoidFishing.Category.SALVAGE, salvage.category());
        assertFalse(VoidFishing.land(line, salvage, false, Bait.NONE).isEmpty());
        // Landing the card records that this player's first salvage card has been dealt.
        assertTrue(SalvageState.get(server).firstDealt(ann.getUUID()));
    }
}
