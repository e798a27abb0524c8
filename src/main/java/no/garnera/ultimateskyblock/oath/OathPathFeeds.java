package no.garnera.ultimateskyblock.oath;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Feeds game events into the oath paths' counters, distinct sets and flags. Each feed only
 * records for players whose path uses it, then re-evaluates that player's path. */
public final class OathPathFeeds {
    private static final Set<String> CAVE_ISLETS =
            Set.of("lush_caves", "dripstone_caves", "deep_dark", "sulfur_caves");
    /**
     * Run of clean catches per angler, kept in memory only, so it resets when the server restarts.
     */
    private static final java.util.Map<java.util.UUID, Integer> STREAK = new java.util.HashMap<>();
    public static final Identifier APPLES_PHASE =
            Identifier.fromNamespaceAndPath("ultimateskyblock", "oath_apples");

    private OathPathFeeds() {}

    /** Bumps a path counter by one, if the player's path uses it. */
    public static void counter(ServerPlayer player, String name) {
        counter(player, name, 1);
    }

    /**
     * The uses check comes first so players on other paths never get stored state or an evaluation
     * from this feed.
     */
    public static void counter(ServerPlayer player, String name, long amount) {
        if (OathPaths.uses(player, name)) {
            OathPathState.get(player.level().getServer()).bump(player.getUUID(), name, amount);
            OathPaths.evaluate(player);
        }
    }

    /** Adds a value to a distinct set, if the player's path uses it. */
    public static void set(ServerPlayer player, String set, String value) {
        if (OathPaths.uses(player, set)) {
            OathPathState.get(player.level().getServer())
                    .addDistinct(player.getUUID(), set, value);
            OathPaths.evaluate(player);
        }
    }

    /** Sets a one-shot flag, if the player's path uses it. */
    public static void flag(ServerPlayer player, String name) {
        if (OathPaths.uses(player, name)) {
            OathPathState.get(player.level().getServer()).setFlag(player.getUUID(), name);
            OathPaths.evaluate(player);
        }
    }

    /** Elite kills count toward {@code elites}; killing a herald elite also sets {@code herald}. */
    static void register() {
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            if (!victim.entityTags().contains("ultimateskyblock.elite")) return;
            net.minecraft.server.level.ServerPlayer killer =
                    no.garnera.ultimateskyblock.credit.KillCredit.killer(victim);
            if (killer == null) return;
            counter(killer, "elites");
            no.garnera.ultimateskyblock.bestiary.Elites.Elite elite =
                    no.garnera.ultimateskyblock.bestiary.Elites.elite(victim);
            if (elite != null && elite.herald()) flag(killer, "herald");
        });
        // Horrors caught at night count toward `horrors`. Every fifth clean catch in a row counts
        // toward `streaks`; a catch that is not clean breaks the run.
        no.garnera.ultimateskyblock.fishing.VoidFishing.listen((angler, outcome, grade, clean, items) -> {
            if (outcome.category() == no.garnera.ultimateskyblock.fishing.VoidFishing.Category.HORROR
                    && no.garnera.ultimateskyblock.fishing.Horrors.night(angler.level().getServer()))
                counter(angler, "horrors");
            // An angler whose path does not use streaks keeps no run, so switching onto that path
            // starts counting from zero.
            if (!OathPaths.uses(angler, "streaks")) { STREAK.remove(angler.getUUID()); return; }
            // With streaks of 1, 2, 3, 4, 5 the fifth clean catch counts once; the tenth counts
            // again, since the run is not reset on counting.
            if (!clean) STREAK.remove(angler.getUUID());
            else if (STREAK.merge(angler.getUUID(), 1, Integer::sum) % 5 == 0) counter(angler, "streaks");
        });
        // Apples dropped by leaves of the tree being harvested count toward `apples`, unless the
        // harvested block was placed. Runs after the early woodcutting phase and before the default one.
        net.fabricmc.fabric.api.loot.v3.LootTableEvents.MODIFY_DROPS.addPhaseOrdering(
                no.garnera.ultimateskyblock.skill.perks.WoodcuttingPerks.EARLY, APPLES_PHASE);
        // Both orderings put the apples phase between WoodcuttingPerks.EARLY and the default
        // phase, so it sees drops after the early phase and before default listeners.
        net.fabricmc.fabric.api.loot.v3.LootTableEvents.MODIFY_DROPS.addPhaseOrdering(
                APPLES_PHASE, net.fabricmc.fabric.api.event.Event.DEFAULT_PHASE);
        net.fabricmc.fabric.api.loot.v3.LootTableEvents.MODIFY_DROPS.register(APPLES_PHASE,
                (table, context, drops) -> {
            no.garnera.ultimateskyblock.skill.Harvest harvest =
                    no.garnera.ultimateskyblock.skill.Harvest.current();
            BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
            // Only leaves of the same block as the harvest state count, and nothing counts when no
            // harvest is under way or its block was placed.
            if (harvest == null || state == null || !state.is(BlockTags.LEAVES)
                    || harvest.placed() || !state.is(harvest.state().getBlock())) return;
            long apples = 0;
            for (ItemStack s : drops) if (s.is(Items.APPLE)) apples += s.getCount();
            // All apple stacks are summed first, so three drops of one apple bump the counter by
            // three in one call.
            if (apples > 0) counter(harvest.player(), "apples", apples);
        });
    }

    /** A block placed by a player: a Delver's lamp on an islet or in a fortress or bastion, and
     * saplings for the distinct sapling progress. */
    public static void placed(ServerLevel level, BlockPos pos, BlockState state, Player who) {
        if (!(who instanceof ServerPlayer player)) return;
        if (state.is(no.garnera.ultimateskyblock.content.ModBlocks.DELVERS_LAMP)) {
            net.minecraft.world.level.StructureManager structures = level.structureManager();
            // Only structures of the islet type are matched here; fortress and bastion are checked
            // separately below, so one lamp can feed both.
            StructureStart islet = structures.getStructureWithPieceAt(pos,
                    s -> ((net.minecraft.world.level.levelgen.structure.Structure) s.value())
                            .type() == no.garnera.ultimateskyblock.world.gen.IsletStructure.TYPE);
            if (islet.isValid()) set(player, "lamp_islets",
                    no.garnera.ultimateskyblock.progress.IsletChart.key(level, islet.getChunkPos()));
            // A lamp placed inside a nether fortress or bastion.
            if (structures.getStructureWithPieceAt(pos,
                    s -> s.is(net.minecraft.world.level.levelgen.structure.BuiltinStructures.FORTRESS)
                            || s.is(net.minecraft.world.level.levelgen.structure.BuiltinStructures.BASTION_REMNANT))
                    .isValid())
                flag(player, "lamp_nether");
        }
        // Saplings go to Progress rather than to an oath path set, and apply whether or not a lamp
        // was placed.
        if (state.is(BlockTags.SAPLINGS))
            no.garnera.ultimateskyblock.progress.Progress
                    .distinct(player, "saplings", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
    }

    /** Standing on a cave islet records it toward {@code cave_islets}. */
    public static void stoodOnIslet(ServerPlayer player, ServerLevel level, StructureStart islet) {
        Identifier id = level.registryAccess().lookupOrThrow(
                net.minecraft.core.registries.Registries.STRUCTURE)
                .getKey(islet.getStructure());
        // Only the last segment of the structure id's path is compared, so a cave islet named
        // under any folder still matches.
        if (id == null || !CAVE_ISLETS.contains(id.getPath().substring(id.getPath().lastIndexOf('/') + 1))) return;
        set(player, "cave_islets", no.garnera.ultimateskyblock.progress.IsletChart.key(level, islet.getChunkPos()));
    }

    /** A giant tree felled: trunks count toward {@code giants}, and dark oak, jungle, mangrove and
     * fungus giants each add their kind to {@code giant_logs}. */
    public static void felled(ServerPlayer player, String kind, Block first) {
        switch (kind) {
            case "TRUNK" -> {
                counter(player, "giants");
                // Only dark oak and jungle trunks count as a distinct giant log.
                String log = BuiltInRegistries.BLOCK.getKey(first).getPath();
                // Other trunk logs still count toward giants but add nothing to giant_logs;
                // "dark_oak_log" is stored as "dark_oak".
                if (log.equals("dark_oak_log") || log.equals("jungle_log")) set(player, "giant_logs", log.replace("_log", ""));
            }
            case "FUNGUS" -> set(player, "giant_logs", "fungus");
            case "MANGROVE" -> set(player, "giant_logs", "mangrove");
            default -> {}
        }
    }

    /** A sapling grown into a tree: records the sapling's kind, and the islet it grew on. */
    public static void treeGrown(ServerPlayer player, ServerLevel level, BlockPos at, BlockState sapling) {
        set(player, "tree_kinds", BuiltInRegistries.BLOCK.getKey(sapling.getBlock()).toString());
        StructureStart islet = level.structureManager().getStructureWithPieceAt(at,
                s -> ((net.minecraft.world.level.levelgen.structure.Structure) s.value()).type()
                        == no.garnera.ultimateskyblock.world.gen.IsletStructure.TYPE);
        if (islet.isValid()) set(player, "tree_islets",
                no.garnera.ultimateskyblock.progress.IsletChart.key(level, islet.getChunkPos()));
    }

    /** A crop grown: records the crop's kind. */
    public static void crop(ServerPlayer player, BlockState crop) {
        set(player, "crop_kinds", BuiltInRegistries.BLOCK.getKey(crop.getBlock()).toString());
    }

    /** Animals bred: records the biome at the breeding spot. */
    public static void bred(ServerPlayer player, ServerLevel level, BlockPos at) {
        // A biome with no registry key is skipped and records nothing.
        level.getBiome(at).unwrapKey()
                .ifPresent(b -> set(player, "bred_biomes", b.identifier().toString()));
    }

    /** A red moon: counts toward {@code red_moons} for every online player. */
    public static void redMoon(net.minecraft.server.MinecraftServer server) {
        // Only players online when the red moon happens are counted.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) counter(player, "red_moons");
    }
}
