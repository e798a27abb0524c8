package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The tremble sign: rolled once per night, and on a hit fired at a random
 * moment for the crew near home.
 */
public final class Tremble {
    static final String ROLLED = "tremble";
    static final String AT = "tremble_at";
    static final int CUE_RADIUS = 64;
    static final int SHAKE_TICKS = 30;
    /** How many ticks past its moment a tremble may still fire. */
    static final long LATE = 200L;

    /** Shake cues delivered per player; kept in memory only. */
    private static final Map<UUID, Integer> SHAKES = new ConcurrentHashMap<>();
    /** Tremble cues sent per player. */
    private static final Map<UUID, Integer> TOLD = new ConcurrentHashMap<>();
    /**
     * -1 marks "no time seen yet". It is reset whenever the eater is inactive or the state is
     * cleared, so no crossing is detected across such a gap.
     */
    private static long last = -1;

    private Tremble() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server ->
                Features.guard("eater", () -> tick(server)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
    }

    static void tick(MinecraftServer server) {
        if (!Eater.active(server)) {
            last = -1;
            return;
        }
        // Clock time is compared against the last tick's value, so a crossing is caught even if
        // the clock jumps past the mark between ticks.
        long now = server.overworld().getOverworldClockTime();
        long before = last;
        last = now;
        if (before < 0) {
            return; // first pass: no earlier time to compare against
        }
        EaterData data = EaterState.peek(server).data();
        // Trembles stop while the data is marked newer or the stage has no active signs, even if a
        // moment is already scheduled.
        if (data.newer() || !SignRules.active(stageOf(data))) {
            return;
        }
        Map<String, Long> nights = data.nights();
        // 18000 is the night mark the roll is tied to.
        boolean crossed = EaterClock.crossed(before, now, EaterClock.MIDNIGHT);
        Long at = nights.get(AT);
        // Work is done only on the tick that crosses the night mark, or once a scheduled moment
        // has come.
        if (!crossed && (at == null || now < at)) {
            return;
        }
        try (Perf.Timer signs = Perf.time("eater.signs")) {
            if (crossed) {
                roll(server, now);
            }
            if (at != null && now >= at) {
                // Clear the scheduled moment before firing, so it is used only once.
                EaterState.get(server).update(b -> {
                    // The map is copied, not edited in place, so the stored nights map is only
                    // ever replaced through update.
                    Map<String, Long> copy = new LinkedHashMap<>(EaterState.peek(server).data().nights());
                    copy.remove(AT);
                    b.nights(copy);
                });
                // Fire only if the moment was not missed by too much.
                if (now - at <= LATE) {
                    tremble(server);
                }
            }
        }
    }

    private static Eater.Stage stageOf(EaterData data) {
        try {
            // An unknown or renamed stage string counts as UNHEARD, which turns signs off instead
            // of throwing every tick.
            return Eater.Stage.valueOf(data.stage());
        } catch (IllegalArgumentException defensive) {
            return Eater.Stage.UNHEARD;
        }
    }

    private static void roll(MinecraftServer server, long now) {
        long day = EaterClock.day(now);
        // ROLLED holds the day number, so each day is rolled at most once, even if the mark is
        // crossed again.
        boolean tonight = EaterState.peek(server).data().nights().getOrDefault(ROLLED, -1L) == day;
        SkyblockConfig cfg = SkyblockConfig.get();
        if (tonight || cfg.eaterTrembleChance <= 0.0) {
            return; // already rolled tonight, or trembles are off
        }
        RandomSource random = server.overworld().getRandom();
        boolean hit = SignRules.trembles(TeamState.get(server).openTier(), false,
                random.nextDouble(), cfg.eaterTrembleChance);
        // The roll is recorded for the day whether it hit or not.
        long moment = now - EaterClock.timeOfDay(now) + SignRules.trembleAt(random.nextDouble());
        EaterState.get(server).update(b -> {
            Map<String, Long> copy = new LinkedHashMap<>(EaterState.peek(server).data().nights());
            copy.put(ROLLED, day);
            if (hit) {
                copy.put(AT, moment);
            }
            b.nights(copy);
        });
    }

    private static void tremble(MinecraftServer server) {
        BlockPos home = SkyblockState.get(server).island();
        if (home == null) {
            return;
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        ServerLevel level = server.overworld();
        Vec3 center = Vec3.atCenterOf(home);
        boolean atHome = false;
        List<ServerPlayer> told = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean living = SignRules.livingCrew(player.isAlive(), player.isSpectator(),
                    Ghosts.isGhost(player), player.level().dimension().equals(Level.OVERWORLD));
            double distance = player.position().distanceTo(center);
            // The tremble needs a living player within the home radius, but the cue goes to
            // everyone living within CUE_RADIUS, which can be a different distance.
            atHome |= SignRules.told(living, distance, cfg.eaterHomeRadius);
            if (SignRules.told(living, distance, CUE_RADIUS)) {
                told.add(player);
            }
        }
        if (!atHome) {
            return; // nobody living is home
        }
        BlockPos under = home.below(cfg.eaterHomeBaseDepth);
        Signals.Cue cue = Signals.cue("eater.tremble");
        for (ServerPlayer player : told) {
            // TOLD counts every cue sent, while SHAKES counts only the shakes that Eater.cue
            // reports as delivered.
            TOLD.merge(player.getUUID(), 1, Integer::sum);
            Signals.emitTo(player, Calls.anchor(player, under), cue.tier(), cue);
            if (Eater.cue(player, "shake", home, SHAKE_TICKS, 0)) {
                SHAKES.merge(player.getUUID(), 1, Integer::sum);
            }
        }
        // Sculk sensors around home resonate.
        Vibrations.fire(level, home, cfg.eaterTrembleRadius);
        Telemetry.count(server, "eater.trembles", 1);
        EaterSigns.occur(level, EaterSigns.Sign.TREMBLE, null, home);
    }

    /** Shake cues delivered to this player. */
    static int shakes(UUID player) {
        return SHAKES.getOrDefault(player, 0);
    }

    /** Tremble cues sent to this player. */
    static int told(UUID player) {
        return TOLD.getOrDefault(player, 0);
    }

    /** Clears in-memory state only; the scheduled moment is kept in the eater data. */
    static void clear() {
        SHAKES.clear();
        TOLD.clear();
        last = -1;
    }
}
