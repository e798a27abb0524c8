package no.garnera.ultimateskyblock.bestiary;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.HoldLine;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Wiring for the Threat Budget. The arithmetic lives in {@link ThreatMath} and the saved state in {@link ThreatState}.
 *
 * <p>It also gates the events that shape the world on exactly one hold: while one event holds it, the others wait.
 */
public final class Threat {
    private Threat() {}

    /**
     * One full day in ticks; dusk is 12500 ticks into it and the dusk window lasts 200 ticks, so
     * the dusk check has ten seconds to catch it.
     */
    private static final long DAY = 24000;
    private static final long DUSK = 12500;
    private static final long DUSK_WINDOW = 200;
    public static final long RENEW_TICKS = 1200L;

    public static void register() {
        // A stopped server forgets which night was already asked at dusk.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            askedNight = Long.MIN_VALUE;
        });
        // Player deaths are counted for the calm factor; a fallen boss marks a peak, judged by entity type.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Nothing is recorded while the layer is off, so switching it on later starts with no
            // deaths and no peak.
            if (!(entity.level() instanceof ServerLevel level) || !active(level.getServer())) return;
            MinecraftServer server = level.getServer();
            if (entity instanceof ServerPlayer) {
                ThreatState.get(server).death(clock(server));
            } else if (entity.getType() == EntityTypes.ELDER_GUARDIAN || entity.getType() == EntityTypes.WITHER
                    || entity.getType() == EntityTypes.ENDER_DRAGON) {
                peak(server, "boss");
            }
        });
        // Runs on the server thread, after the join handler, so the player is in the list when
        // counted.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> {
            if (!active(server) || !RedMoon.active(server)) return;
            if (!Ghosts.isLivingTeammate(handler.player)) return;
            ThreatState state = ThreatState.get(server);
            long night = RedMoon.night(server.overworld());
            // A late joiner adds a share only to the budget of the red moon night already opened;
            // the crew set keeps a rejoining player from adding it twice.
            if (state.night() == night) {
                state.late(handler.player.getUUID().toString(), SkyblockConfig.get().threatRedMoonPerPlayer);
            }
        }));
    }

    /** Whether the layer is on for this world: the switch, and this being a skyblock world. A normal world is untouched. */
    public static boolean active(MinecraftServer server) {
        return SkyblockConfig.get().threatEnabled && SkyblockState.isSkyblock(server);
    }

    /** The overworld clock time. */
    private static long clock(MinecraftServer server) {
        return server.overworld().getOverworldClockTime();
    }

    /** This night's budget from the world's state now (the same numbers the night is opened with). Nothing while the layer is off. */
    public static double budget(MinecraftServer server) {
        if (!active(server)) return 0;
        SkyblockConfig cfg = SkyblockConfig.get();
        TeamState team = TeamState.get(server);
        // Counts deaths in the last threatCalmDays days, e.g. 3 days back from clock 100000 means
        // deaths at or after 28000.
        int recent = ThreatState.get(server).deathsSince(clock(server) - cfg.threatCalmDays * DAY);
        double calm = ThreatMath.calmFactor(recent, !team.ghosts().isEmpty(),
                cfg.threatCalmOneDeathFactor, cfg.threatCalmTwoDeathFactor, cfg.threatGhostFactor);
        return ThreatMath.budget(cfg.threatRedMoonBase, cfg.threatRedMoonPerPlayer,
                Ghosts.living(server).size(), ThreatMath.tierFactor(team.openTier(), cfg.threatTierStepPercent),
                calm, ThreatMath.storyteller(cfg.threatStoryteller));
    }

    /**
     * Opens a night's budget from the world's state now, counting the living players at the open, and records the
     * budget.
     */
    public static void openNight(MinecraftServer server, long night) {
        if (!active(server)) return;
        double now = budget(server);
        // The living players counted here become the crew, so they are not charged again as late
        // joiners.
        List<String> counted = Ghosts.living(server).stream()
                .map(p -> p.getUUID().toString()).toList();
        ThreatState.get(server).open(night, now, counted);
        // The budget is logged rounded to two decimals, e.g. 6.4567 as 6.46.
        Telemetry.note(server, "threat_budget", night + ":" + (Math.round(now * 100) / 100.0), null);
    }

    /** What is left of the night to spend. Zero while the layer is off. */
    public static double remaining(MinecraftServer server) {
        return active(server) ? ThreatState.get(server).remaining() : 0;
    }

    /** Whether the night can carry another event of the given shape without overrunning the budget. */
    public static boolean room(MinecraftServer server, boolean herald) {
        // A red moon night that has not been opened yet is opened before testing.
        if (active(server) && RedMoon.active(server) && ThreatState.get(server).night() != RedMoon.night(server.overworld())) {
            openNight(server, RedMoon.night(server.overworld()));
        }
        // Tests room for the cheapest shape, two affixes plus a herald if asked; the 1e-9 matches
        // the tolerance in ThreatState.take so a budget exactly equal to the cost passes.
        return remaining(server) + 1e-9 >= ThreatMath.cost(2, herald, SkyblockConfig.get().threatCostPerAffix);
    }

    /** Charges the budget if it covers the cost; false while the layer is off or the budget is short. */
    public static boolean spend(MinecraftServer server, double cost, int affixes) {
        if (!active(server) || !ThreatState.get(server).take(cost)) return false;
        Telemetry.note(server, "threat_spent", String.valueOf(affixes), null);
        return true;
    }

    /** A hard rise just ended (such as a boss falling): the coming night waits out the valley after it. */
    public static void peak(MinecraftServer server, String kind) {
        if (!active(server)) return;
        ThreatState.get(server).peak(clock(server));
    }

    /** The night real play lands on after the valley behind the last spike. */
    public static long afterValley(MinecraftServer server, long next) {
        if (!active(server)) return next;
        return ThreatMath.pushNight(next, ThreatState.get(server).peakEnds(),
                SkyblockConfig.get().threatValleyMinutes * 1200L, 0).night();
    }

    // --- The hold -----------------------------------------------------------------------------

    private static boolean holds(MinecraftServer server) {
        return SkyblockState.isSkyblock(server);
    }

    private static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * Ask to hold the shaping of the world for an event. True means it may shape now, and the hold is this event's
     * until released; false means another holds it and this one waits. The holder asking again is always granted.
     * A hold nobody has asked for in the staleness window is taken over by the asker.
     */
    public static boolean hold(MinecraftServer server, String eventId) {
        // Outside a skyblock world every ask is granted and nothing is stored, so events never
        // wait there.
        if (!holds(server)) return true;
        ThreatState state = ThreatState.get(server);
        long now = now(server);
        ThreatMath.Hold.Result result = ThreatMath.Hold.take(state.holder(), state.heldAt(), eventId, now,
                SkyblockConfig.get().threatHoldMaxTicks);
        if (!result.granted()) return false;
        // The stale holder is dropped and logged before the new one is written, so the log names
        // the holder that went quiet.
        if (result.stale()) dropStale(server, state);
        if (state.holder() == null) {
            state.hold(eventId, now, now);
            Telemetry.note(server, "threat_hold", eventId, null);
        } else if (state.heldAt() != now) {
            // Keeps holding: record that it is still asking.
            state.hold(eventId, now, state.heldSince());
        }
        return true;
    }

    /** Give the hold up, and record how long it was held. A release by anyone but the holder is ignored. */
    public static void release(MinecraftServer server, String eventId) {
        if (!holds(server)) return;
        ThreatState state = ThreatState.get(server);
        if (!eventId.equals(state.holder())) return;
        // Held time in whole minutes, rounded down; the max keeps a game time that went backwards
        // from logging a negative.
        long minutes = Math.max(0, (now(server) - state.heldSince()) / 1200L);
        state.clearHold();
        Telemetry.note(server, "threat_released", eventId + ":" + minutes, null);
    }

    /**
     * The current holder, read with the same staleness rule as {@link #hold}: a hold nobody has asked for in the
     * window reads as none, and is dropped.
     */
    public static Optional<String> holder(MinecraftServer server) {
        if (!holds(server)) return Optional.empty();
        ThreatState state = ThreatState.get(server);
        String holder = state.holder();
        if (holder == null) return Optional.empty();
        // Strictly greater, as in Hold.take: a hold asked exactly threatHoldMaxTicks ago still
        // counts as held.
        if (now(server) - state.heldAt() > SkyblockConfig.get().threatHoldMaxTicks) {
            dropStale(server, state);
            return Optional.empty();
        }
        return Optional.of(holder);
    }

    /** Drops a hold that went quiet, leaving it in the log. */
    private static void dropStale(MinecraftServer server, ThreatState state) {
        String old = state.holder();
        UltimateSkyblock.LOGGER.warn("The hold of {} is stale (last asked {} ticks ago) and is dropped", old,
                now(server) - state.heldAt());
        state.clearHold();
        Telemetry.note(server, "threat_released", old + ":stale", null);
    }

    /**
     * Says so when an event wanted the world and was refused: it is recorded, and the given player is shown the line
     * and a cue. With no player given, every player online gets it.
     */
    public static void refused(MinecraftServer server, String asked, String holder, @Nullable ServerPlayer who) {
        Telemetry.note(server, "threat_refused", asked + ":" + holder, who);
        // Goes through the queue so it waits behind an overlay that is up rather than covering it.
        Component line = HoldLine.of(holder);
        if (who != null) {
            Overlay.sendQueued(who, line);
            Signals.emitTo(who, who.blockPosition(), Signals.Tier.MINOR, Signals.cue("hold.refused"));
        } else {
            server.getPlayerList().getPlayers().forEach(p -> {
                Overlay.sendQueued(p, line);
                Signals.emitTo(p, p.blockPosition(), Signals.Tier.MINOR, Signals.cue("hold.refused"));
            });
        }
    }

    /** Records an event that waited because another held the world. */
    public static void waited(MinecraftServer server, String event, String holder) {
        Telemetry.note(server, "threat_waited", event + ":" + holder, null);
    }

    // --- Dusk: the one evening asking ---------------------------------------------------------

    private record DuskHook(String eventId, Predicate<MinecraftServer> ask) {}

    private static final List<DuskHook> DUSK_HOOKS = new ArrayList<>();
    private static long askedNight = Long.MIN_VALUE;

    /**
     * Registers an evening offer asked at dusk: where the predicate says yes, the hold is asked for. Hooks run in
     * registration order.
     */
    public static void atDusk(String eventId, Predicate<MinecraftServer> ask) {
        DUSK_HOOKS.add(new DuskHook(eventId, ask));
    }

    /** Dusk, at most once a night: the red moon's asking, then each evening hook. */
    static void duskCheck(MinecraftServer server) {
        long clock = server.overworld().getOverworldClockTime();
        long time = clock % DAY;
        if (time < DUSK || time >= DUSK + DUSK_WINDOW) return;
        // Night numbering counts dusks from 1: clock 12500 gives night 1, clock 36500 gives night
        // 2. floorDiv keeps a clock before the first dusk at night 0 rather than rounding toward
        // zero.
        long night = Math.floorDiv(clock - DUSK, DAY) + 1;
        // The window spans many ticks, so without this guard every tick in it would ask again;
        // askedNight lives only in memory and is reset when the server stops.
        if (night == askedNight) return;
        askedNight = night;
        try (Perf.Timer t = Perf.time("threat.dusk")) {
            RedMoon.askAtDusk(server);
            // Iterates a copy so a hook that registers another hook while running does not break
            // the loop.
            for (DuskHook hook : List.copyOf(DUSK_HOOKS)) {
                if (!hook.ask().test(server)) continue;
                // A refused hook is only recorded as waiting; it is not retried until the next
                // night's dusk.
                if (!hold(server, hook.eventId())) waited(server, hook.eventId(), holder(server).orElse("?"));
            }
        }
    }
}
