package no.garnera.ultimateskyblock.hardcore;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.run.Timeline;

/**
 * The wake price climbs with the revives: past a configured start, both the offering's
 * levels ({@link WakeModifiers.Cost#LEVELS}) and the vigil ({@link WakeModifiers.Cost#TICKS})
 * climb along the same curve, derived from {@link Wake#rung}.
 */
public final class Escalation {
    private Escalation() {}

    /** {@code 0} while revives ≤ {@code start}; the count of revives beyond it otherwise. */
    public static int beyond(final int revives, final int start) {
        // With start 2, revives 5 gives 3; revives 1 gives 0.
        return Math.max(0, revives - start);
    }

    /**
     * Offering levels once {@code beyond} revives are past the start: the base, climbing by
     * {@code step} per revive, never past {@code cap}.
     */
    public static int levels(final int base, final int beyond, final int step, final int cap) {
        return climb(base, beyond, step, cap);
    }

    /** The vigil climbs by the same shape in ticks and never falls below its base. */
    public static int vigil(final int base, final int beyond, final int step, final int cap) {
        return climb(base, beyond, step, cap);
    }

    private static int climb(final int base, final int beyond, final int step, final int cap) {
        if (beyond <= 0) {
            return base; // no climb before the start
        }
        // Base 10, step 5, cap 30: one revive beyond gives 15, five give 30. Math.max holds the
        // base when step is negative or cap is below it.
        return Math.max(base, Math.min(cap, base + step * beyond));
    }

    /**
     * The multiplier that scales the offering's levels to the escalated count — what the
     * {@code escalation} {@link WakeModifiers} contributor returns.
     */
    public static double levelsFactor(final int offeringLevels, final int rung, final int startRevives,
            final int step, final int cap) {
        final int beyond = beyond(rung, startRevives);
        // A factor of 1.0 leaves the price as it is.
        if (beyond <= 0) return 1.0;
        // The factor divides by offeringLevels, so that value must not be 0. Levels 10 climbing to
        // 15 give 1.5.
        return (double) levels(offeringLevels, beyond, step, cap) / offeringLevels;
    }

    /** Notes an escalated wake on the timeline once the rung is past the start. */
    public static void noted(final MinecraftServer server, final ServerPlayer reviver,
            final UUID ghost) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        final int rung = Wake.rung(server, ghost);
        final int beyond = beyond(rung, cfg.wakeEscalationStartRevives);
        if (beyond <= 0) return;
        Timeline.note(server, "wakes_escalated",
                (rung + 1) + ":" + levels(Wake.offeringFor(rung).levels(),
                        beyond, cfg.wakeEscalationLevelsStep, cfg.wakeEscalationLevelsCap),
                reviver);
    }

    /**
     * Wire the escalation as two {@link WakeModifiers} contributors — the levels price and the
     * vigil — each deriving the rung from the ghost's revives.
     */
    public static void register() {
        WakeModifiers.factor(WakeModifiers.Cost.LEVELS, "escalation", c -> {
            final SkyblockConfig cfg = SkyblockConfig.get();
            if (!cfg.wakesEnabled) return 1.0; // wakes disabled: no change
            final int rung = Wake.rung(c.server(), c.ghost());
            return levelsFactor(Wake.offeringFor(rung).levels(), rung, cfg.wakeEscalationStartRevives,
                    cfg.wakeEscalationLevelsStep, cfg.wakeEscalationLevelsCap);
        });
        WakeModifiers.factor(WakeModifiers.Cost.TICKS, "escalation", c -> {
            final SkyblockConfig cfg = SkyblockConfig.get();
            if (!cfg.wakesEnabled) return 1.0; // wakes disabled: no change
            // The vigil takes its base as 200 ticks, so cap 400 at most doubles it.
            final int beyond = beyond(Wake.rung(c.server(), c.ghost()), cfg.wakeEscalationStartRevives);
            if (beyond <= 0) return 1.0;
            // Base 200, step 40, two beyond: 280/200 = 1.4.
            return vigil(200, beyond, cfg.wakeEscalationVigilStepTicks, cfg.wakeEscalationVigilCapTicks) / 200.0;
        });
    }
}
