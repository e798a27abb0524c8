package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.fishing.Horrors;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.sound.AmbienceTracker;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Server-side night shadow: reissues the fog cue and rolls at most one shadow per in-game day.
 */
public final class Shadow {
    private Shadow() {}

    /** Radius within which other qualifying players also see the shadow. */
    static final double NEIGHBOURS = 32.0;
    /** Interval between shadow rolls at night, in game ticks. */
    static final long MINUTE = 1_200L;
    static final String KEY = "shadow";

    /** Shadow cues sent per player; cleared when the player leaves and on server stop. */
    private static final Map<UUID, Integer> SENT = new ConcurrentHashMap<>();

    /** Server ticks between checks. */
    private static final int EVERY = 20;

    /** The game time from which the minute handler may run again. */
    private static long nextAt;

    /** The observed {@code isNight} state — edge-detector for re-issuing fog. */
    private static boolean wasNight;

    /** The last fog identity ({@code stage@island}) actually issued — re-issue detector. */
    private static String fogState = "";

    /** Shadow cues sent to a player. */
    static int sent(UUID player) {
        // Counts reset when the player leaves, so this is per session.
        return SENT.getOrDefault(player, 0);
    }

    /** Lets the minute handler run on the next check. */
    static void hurry() {
        // Resets only the interval gate; the once-per-day record in EaterState still applies.
        nextAt = 0;
    }

    static void clear() {
        SENT.clear();
        nextAt = 0;
        wasNight = false;
        fogState = "";
    }

    /** Registers the tick, join, leave and server-stop handlers. */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> Features.guard("eater", () -> tick(server)));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> Features.guard("eater", () -> fog(server, handler.player))));
        Leaving.register("eater.shadow", player -> SENT.remove(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
    }

    private static void tick(MinecraftServer server) {
        // Runs once every 20 server ticks, about once a second.
        if (server.getTickCount() % EVERY != 0) {
            return;
        }
        if (!Eater.active(server)) {
            // Resetting here makes fog go out again at the first check of a night once the Eater
            // becomes active.
            wasNight = false;
            return;
        }
        try (var ignored = Perf.time("eater.signs")) {
            boolean night = Horrors.night(server);
            // Re-issue fog to everyone at nightfall or whenever stage or island changes.
            String current = Eater.stage(server) + "@" + SkyblockState.get(server).island();
            boolean changed = !current.equals(fogState);
            // Updated on every check so the change test compares against the last seen identity
            // even when no fog is sent.
            fogState = current;
            // Parsed as (night and not wasNight) or changed.
            if (night && !wasNight || changed) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    fog(server, player);
                }
            }
            wasNight = night;
            // No shadow roll while the stored data reports newer(); fog has already been handled
            // above.
            if (!night || !SignRules.active(Eater.stage(server)) || EaterState.peek(server).data().newer()) {
                return;
            }
            long ticks = server.overworld().getGameTime();
            if (ticks < nextAt) {
                return;
            }
            // The next roll is at least a minute of game time later, even if this roll spends
            // nothing.
            nextAt = ticks + MINUTE;
            minute(server);
        }
    }

    /**
     * Sends the fog cue: on while there is an island and the stage is active,
     * anchored {@code eaterFogDepth} below the island.
     */
    static void fog(MinecraftServer server, ServerPlayer player) {
        if (!Eater.active(server)) {
            return;
        }
        BlockPos island = SkyblockState.get(server).island();
        boolean on = island != null && SignRules.active(Eater.stage(server));
        BlockPos anchor = island == null
                ? BlockPos.ZERO
                : new BlockPos(island.getX(), island.getY() - SkyblockConfig.get().eaterFogDepth, island.getZ());
        Eater.cue(player, "fog", anchor, 0, on ? 1 : 0);
    }

    private static boolean eligible(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && player.level().dimension().equals(Level.OVERWORLD)
                && !Ghosts.isGhost(player);
    }

    /**
     * A player qualifies unless standing in the lit home radius, and then only
     * over the void or far enough below the island base.
     */
    private static boolean qualifies(MinecraftServer server, ServerPlayer player, BlockPos island, SkyblockConfig config) {
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        // With no island, no one can be in the lit home.
        double dist = island == null ? Double.MAX_VALUE : player.position().distanceTo(Vec3.atCenterOf(island));
        boolean inHut = island != null
                && SignRules.litHome(dist, level.getBrightness(LightLayer.BLOCK, pos), config.eaterHomeRadius, config.eaterHomeLight);
        if (inHut) {
            return false;
        }
        // Blocks the feet are below the island base; zero with no island, so only the void test
        // can qualify.
        int depth = island == null ? 0 : (int) Math.floor(island.getY() - config.eaterHomeBaseDepth - player.getY());
        return SignRules.shadowQualifies(AmbienceTracker.voidBelow(level, pos), false, depth, config.eaterShadowBelow, false);
    }

    /** The once-a-night shadow roll. */
    private static void minute(MinecraftServer server) {
        TeamState team = TeamState.get(server);
        SkyblockConfig config = SkyblockConfig.get();
        double chance = SignRules.shadowChance(team.openTier(), config.eaterShadowChance);
        // Below SHADOW_TIER the chance is zero and nothing, not even the day check, runs.
        if (chance <= 0) {
            return;
        }
        ServerLevel level = server.overworld();
        long day = EaterClock.day(level.getOverworldClockTime());
        // -1 marks no stored night, which never equals a real day.
        if (EaterState.peek(server).data().nights().getOrDefault(KEY, -1L) == day) {
            return;
        }
        BlockPos island = SkyblockState.get(server).island();
        List<ServerPlayer> qualifying = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (eligible(player) && qualifies(server, player, island, config)) {
                qualifying.add(player);
            }
        }
        // No qualifying player means no roll, and the night stays unspent.
        if (qualifying.isEmpty() || level.getRandom().nextDouble() >= chance) {
            return;
        }
        // The day is recorded only after a winning roll, so a lost roll can try again a minute
        // later.
        ServerPlayer target = qualifying.get(level.getRandom().nextInt(qualifying.size()));
        EaterState.get(server).update(builder -> {
            // The map is copied from the current data and the whole map is replaced.
            Map<String, Long> nights = new LinkedHashMap<>(EaterState.peek(server).data().nights());
            nights.put(KEY, day);
            builder.nights(nights);
        });

        int[] band = config.eaterShadowDepth;
        // Uses the first and last entries in either order; a one-entry band gives a fixed depth.
        int low = Math.min(band[0], band[band.length - 1]);
        int high = Math.max(band[0], band[band.length - 1]);
        // The bounds are inclusive: a band of 3..5 picks 3, 4 or 5.
        int depth = low + level.getRandom().nextInt(high - low + 1);
        BlockPos spawn = target.blockPosition().below(depth);
        // Seers: the target, qualifying players within NEIGHBOURS of it, and every ghost.
        Set<ServerPlayer> seers = new LinkedHashSet<>();
        seers.add(target);
        for (ServerPlayer candidate : qualifying) {
            // Squared comparison against 32 squared, which is 1024.
            if (candidate.distanceToSqr(target) <= NEIGHBOURS * NEIGHBOURS) {
                seers.add(candidate);
            }
        }
        // Ghosts see every shadow wherever they are, even though they cannot be targets.
        for (ServerPlayer ghost : server.getPlayerList().getPlayers()) {
            if (Ghosts.isGhost(ghost)) {
                seers.add(ghost);
            }
        }
        for (ServerPlayer seer : seers) {
            // The last argument carries the depth.
            Eater.cue(seer, "shadow", spawn, ShadowRules.PASS_TICKS, depth);
            SENT.merge(seer.getUUID(), 1, Integer::sum);
            Signals.emitTo(seer, seer.blockPosition(), Signals.Tier.MINOR, Signals.cue("eater.shadow"));
        }
        Telemetry.count(server, target, "eater.shadows", 1);
        EaterSigns.occur(level, EaterSigns.Sign.SHADOW, target, target.blockPosition());
    }
}
