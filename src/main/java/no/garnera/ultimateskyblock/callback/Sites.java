package no.garnera.ultimateskyblock.callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.lore.LoreState;
import no.garnera.ultimateskyblock.lore.Remains;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Cleared hunting sites relight. Kills near a placed remains site are counted; once the site is
 * cleared (and its keeper settled), a copper lantern and a lodestone are placed and the
 * lodestone is recorded as a site waymark. Natural spawns inside a relit site are thinned.
 */
public final class Sites {

    private static final int EVERY = 100;

    /** Natural spawns waiting to be judged on the next server tick. */
    private static final List<net.minecraft.world.entity.Mob> JUDGE = new ArrayList<>();

    private Sites() {
    }

    /** Site keys ("dim:name:origin") currently queued for a relight — never twice at once. */
    private static final java.util.Set<String> QUEUED = new java.util.HashSet<>();

    public static void register() {
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH
                .register((entity, source) -> Features.guard("callbacks", () -> died(entity)));
        ServerTickEvents.END_SERVER_TICK.register(Sites::tick);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
                .register(server -> {
                    JUDGE.clear();
                    QUEUED.clear();
                });
    }

    /** Stable identity for an instance: dimension + site name + origin. */
    private static String key(Remains.Placed p) {
        // The origin is part of the key so two placements of the same site count kills and relight
        // apart.
        return p.level().dimension().identifier() + ":" + p.entry().name()
                + ":" + p.origin().toShortString();
    }

    private static void died(net.minecraft.world.entity.LivingEntity victim) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!cfg.callbacksEnabled || !(victim instanceof net.minecraft.world.entity.Mob mob)
                || !BestiaryData.counts(mob)
                || !(mob.level() instanceof ServerLevel level)
                || !SkyblockState.isSkyblock(level.getServer())) {
            return;
        }
        // The credited killer first, then vanilla's kill credit.
        net.minecraft.server.level.ServerPlayer killer = no.garnera.ultimateskyblock.credit.KillCredit.killer(mob);
        // Falls back to vanilla credit only when the credited killer is null; kills with no player
        // killer count for nothing.
        if (killer == null && mob.getKillCredit() instanceof net.minecraft.server.level.ServerPlayer player) {
            killer = player;
        }
        if (killer == null) {
            return;
        }
        MinecraftServer server = level.getServer();
        for (Remains.Placed p : Remains.placed(server)) {
            // The first placed site whose inflated box holds the mob takes the kill; the return
            // below keeps overlapping sites from each counting it.
            if (p.level() != level || !p.box().inflatedBy(cfg.siteClearRadius).isInside(mob.blockPosition())) {
                continue;
            }
            LoreState state = LoreState.get(server);
            String key = key(p);
            int kills = state.data().siteKills().getOrDefault(key, 0) + 1;
            // The count is passed in, not re-read, since the value was already computed from the
            // state before this update.
            state.update(b -> b.kills(key, kills));
            // Clearing happens once: the cleared set stops the telemetry note repeating on later
            // kills.
            if (SiteRules.cleared(kills, cfg.siteClearKills)
                    && !state.data().cleared().contains(key)) {
                state.update(b -> b.cleared(key));
                no.garnera.ultimateskyblock.run.Telemetry.note(server, "site",
                        p.entry().structure() + ":cleared", killer);
            }
            return;
        }
    }

    private static void tick(MinecraftServer server) {
        if (!SkyblockConfig.get().callbacksEnabled || !SkyblockState.isSkyblock(server)) {
            return;
        }
        // Natural spawns collected since the last tick: inside a relit site only a fraction
        // (relitSpawnFactor) is kept, the rest discarded.
        if (!JUDGE.isEmpty()) {
            Features.guard("callbacks", () -> {
                // Iterating a copy lets spawn events that add to JUDGE during the discards not
                // break the loop; the clear below drops them with the rest.
                for (var mob : List.copyOf(JUDGE)) {
                    // Mobs that died or left since spawning are skipped, and only mobs inside a
                    // relit site are rolled.
                    if (mob.isAlive() && mob.level() instanceof ServerLevel lvl
                            && inRelit(lvl, mob.blockPosition())
                            && !SiteRules.keepsSpawn(mob.getRandom().nextDouble(),
                                    SkyblockConfig.get().relitSpawnFactor)) {
                        mob.discard();
                    }
                }
            });
            JUDGE.clear();
        }
        // Relight checks run every EVERY ticks; the placements themselves ride the work queue.
        if (server.getTickCount() % EVERY != 0) {
            return;
        }
        Features.guard("callbacks", () -> {
            try (var t = Perf.time("callback.tick")) {
                relight(server);
            }
        });
    }

    private static void relight(MinecraftServer server) {
        LoreState state = LoreState.get(server);
        SkyblockConfig cfg = SkyblockConfig.get();
        for (Remains.Placed p : Remains.placed(server)) {
            String key = key(p);
            if (!state.data().cleared().contains(key) || state.data().relit().contains(key)) {
                continue;
            }
            ServerLevel level = p.level();
            BlockPos stone = p.origin().offset(p.entry().lodestone());
            // Daytime only: the first quarter of the overworld day cycle.
            boolean day = Math.floorMod(level.getOverworldClockTime(), 24000L) < 6000L;
            // Horizontal distance only.
            double nearestSq = level.players().stream()
                    .mapToDouble(pl -> pl.distanceToSqr(
                            stone.getX() + 0.5, pl.getY(), stone.getZ() + 0.5))
                    .min().orElse(1e12);
            // Capped at Integer.MAX_VALUE before the narrowing cast.
            int nearest = (int) Math.min(Integer.MAX_VALUE, Math.sqrt(nearestSq));
            boolean alreadyLit = false;
            // A site with a keeper waits for the keeper's verdict.
            boolean settled = p.entry().keeper().isEmpty() || SiteRules.settled(
                    state.data().keepers().get(p.entry().keeper().get().id()), cfg.keepersEnabled);
            // cleared is passed as true because uncleared sites were skipped above; QUEUED.add
            // fails for a key already queued, so a site is never submitted twice.
            if (SiteRules.relightReady(true, settled, alreadyLit, day, nearest,
                    level.hasChunkAt(stone))
                    && QUEUED.add(key)
                    && !WorkQueue.submit(Sites.class, EVERY, () -> placeQueued(server, level, p, key))) {
                QUEUED.remove(key);
            }
        }
    }

    /**
     * Runs on the tick drain: skips a site that was relit in the meantime and always unqueues
     * the key.
     */
    private static void placeQueued(MinecraftServer server, ServerLevel level,
            Remains.Placed p, String key) {
        try {
            // The relit set is re-read because another job may have relit this site since it was
            // queued.
            if (!LoreState.get(server).data().relit().contains(key)) {
                place(server, level, p, key);
            }
        } finally {
            QUEUED.remove(key);
        }
    }

    /** Both targets free (air) and not each other — or try again on a later check. */
    private static void place(MinecraftServer server, ServerLevel level, Remains.Placed p, String key) {
        // The lantern claims its cell first; the lodestone then avoids that cell, so the two never
        // land on the same block.
        BlockPos lampAt = free(level, p.origin().offset(p.entry().lantern()), null);
        if (lampAt == null) {
            return;
        }
        BlockPos stoneAt = free(level, p.origin().offset(p.entry().lodestone()), lampAt);
        // Either cell missing aborts before anything is placed, so the site stays unlit and is
        // retried on a later check.
        if (stoneAt == null) {
            return;
        }
        // Flag 3 notifies neighbours and clients.
        level.setBlock(lampAt, copperLantern().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(stoneAt, net.minecraft.world.level.block.Blocks.LODESTONE.defaultBlockState(), Block.UPDATE_ALL);
        LoreState.get(server).update(b -> b.relit(key));
        // The lodestone becomes a site waymark.
        no.garnera.ultimateskyblock.skill.WaymarkState.get(server).add(
                new no.garnera.ultimateskyblock.skill.WaymarkState.Mark(
                        net.minecraft.core.GlobalPos.of(level.dimension(), stoneAt),
                        siteName(p), "site"));
        no.garnera.ultimateskyblock.run.Telemetry.note(server, "site",
                p.entry().structure() + ":relit", null);
        no.garnera.ultimateskyblock.lore.Cues.emit(level, lampAt, "MAJOR", "site.relit");
    }

    /** The unweathered copper lantern. */
    public static net.minecraft.world.level.block.Block copperLantern() {
        return net.minecraft.world.level.block.Blocks.COPPER_LANTERN
                .weathering().pick(
                        net.minecraft.world.level.block.WeatheringCopper.WeatherState.UNAFFECTED);
    }

    /**
     * A free cell near the wanted spot: the first loaded air cell within Manhattan distance 2
     * that is not {@code taken}.
     */
    private static @Nullable BlockPos free(ServerLevel level, BlockPos want, @Nullable BlockPos taken) {
        // Cells are tried nearest first, so the wanted spot itself wins when it is free.
        for (BlockPos cell : BlockPos.withinManhattan(want, 2)) {
            if (level.hasChunkAt(cell) && level.getBlockState(cell).isAir() && !cell.equals(taken)) {
                return cell.immutable();
            }
        }
        return null;
    }

    private static String siteName(Remains.Placed p) {
        // A structure id "ns:old_camp" becomes "Old camp"; an empty path after the colon would
        // throw on substring.
        String bare = p.entry().structure()
                .substring(p.entry().structure().indexOf(':') + 1).replace('_', ' ');
        return bare.substring(0, 1).toUpperCase(Locale.ROOT) + bare.substring(1);
    }

    /** Natural spawns are collected here and judged on the next server tick. */
    public static void spawned(net.minecraft.world.entity.Mob mob, net.minecraft.world.entity.EntitySpawnReason reason) {
        if (reason == net.minecraft.world.entity.EntitySpawnReason.NATURAL
                && SkyblockConfig.get().callbacksEnabled
                && mob.level() instanceof ServerLevel level
                && SkyblockState.isSkyblock(level.getServer())) {
            JUDGE.add(mob);
        }
    }

    /** Is this cell inside a relit site's box? */
    private static boolean inRelit(ServerLevel level, BlockPos pos) {
        LoreState state = LoreState.get(level.getServer());
        // Returns early when nothing is relit, so most spawns skip the scan of placed sites.
        if (state.data().relit().isEmpty()) {
            return false;
        }
        for (Remains.Placed p : Remains.placed(level.getServer())) {
            if (p.level() == level && state.data().relit().contains(key(p)) && p.box().isInside(pos)) {
                return true;
            }
        }
        return false;
    }

    /** Public test for whether a cell lies inside a relit site. */
    public static boolean isRelit(ServerLevel level, BlockPos pos) {
        return inRelit(level, pos);
    }

    /** Is this lodestone a site waymark? */
    public static boolean isSiteLodestone(ServerLevel level, BlockPos pos) {
        var at = net.minecraft.core.GlobalPos.of(level.dimension(), pos);
        return no.garnera.ultimateskyblock.skill.WaymarkState.get(level.getServer()).marks().stream()
                .anyMatch(m -> m.site() && m.pos().equals(at));
    }

    /**
     * The post line for the first relit site not yet told of, marking it told; {@code null}
     * when there is none.
     */
    public static @Nullable String tamsinLine(MinecraftServer server) {
        var state = no.garnera.ultimateskyblock.lore.LoreState.peek(server);
        for (String key : state.data().relit()) {
            String told = "told:" + key;
            String name = nameOf(key);
            // Each relit site is told once: the "told:" atom is recorded before the line is
            // returned, and keys whose name is not found are passed over.
            if (name != null && !state.data().atoms().contains(told)) {
                no.garnera.ultimateskyblock.lore.LoreState.get(server).update(b -> b.atom(told));
                return "post.ultimateskyblock.tamsin.relit." + name;
            }
        }
        return null;
    }

    /** Ledger keys are "dim:name:origin" — the site name found in a key, or {@code null}. */
    public static @Nullable String nameOf(String key) {
        for (String name : no.garnera.ultimateskyblock.lore.RemainsData.entries().keySet()) {
            // The first registered name found between colons wins, so a name that also appears
            // inside another key's dimension could match it.
            if (key.contains(":" + name + ":")) return name;
        }
        return null;
    }
}
