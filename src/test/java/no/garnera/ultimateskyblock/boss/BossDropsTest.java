/*
 * Registers the mod's blocks, items, elites and bosses, then starts a server with an island placed
 * and tier 1 open. A zombie is raised as the lantern_thief boss, tagged with Ann's kill credit,
 * and killed by her attack. The test then checks Ann's inventory for the material and the ability
 * item, and her recipe book for the boss's recipe.
 */
package no.garnera.ultimateskyblock.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;

import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the shipped drop rows: a risen boss killed by a player pays its material and, on a first kill, its ability and recipe. */
class BossDropsTest {

    @TempDir
    Path world;

    @Test
    void aRisenBossKilledByAPlayerPaysItsMaterialAndAbility() {
        // Every registration comes before the server is built, in the order mod init uses.
        ModBlocks.register();
        ModItems.register();
        Elites.register();
        new BossesFeature().register();
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        // The mod's signals are loaded as at mod init.
        Signals.load();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        // The team's open tier is set to 1 before the boss is raised.
        TeamState.get(server).setOpenTier(1);
        ServerLevel level = server.overworld();
        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // Ann stands at the centre of block 0 65 0, near the zombie spawned at 2 65 0.
        ann.setPos(0.5, 65, 0.5);

        // A plain zombie is spawned to become the boss's body.
        Mob thief = EntityTypes.ZOMBIE.spawn(level, new BlockPos(2, 65, 0), EntitySpawnReason.TRIGGERED);
        // raise applies the lantern_thief definition to the zombie, and Bosses.of then reads that
        // id back from the mob.
        BossRise.raise(level, Bosses.def("lantern_thief").orElseThrow(), thief);
        assertEquals("lantern_thief", Bosses.of(thief).orElseThrow());
        // Kill credit is tagged to Ann so that the death counts as her kill.
        KillCredit.tag(thief, ann);
        // Float.MAX_VALUE makes a single player attack enough to kill.
        thief.hurtServer(level, ann.damageSources().playerAttack(ann), Float.MAX_VALUE);

        // The thief's wick is the material, and the wayfinder lantern item is the ability.
        assertTrue(ann.getInventory().contains(ModItems.THIEFS_WICK.getDefaultInstance()));
        assertTrue(ann.getInventory().contains(ModBlocks.WAYFINDER_LANTERN.asItem().getDefaultInstance()));
        // The first kill teaches the boss's shipped recipe.
        assertTrue(ann.getRecipeBook().contains(ResourceKey.create(Registries.RECIPE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "wayfinder_lantern"))));
    }
}
