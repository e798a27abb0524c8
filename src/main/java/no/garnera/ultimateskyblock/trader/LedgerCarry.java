/*
 * Raises each persona's Regard points from the rank the ledger recorded for that persona in the
 * latest earlier run that left facts, then queues that persona's scenes for every rank the new
 * points reach. Nothing happens when Regard is disabled in the config.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Carries Regard over from the ranks the last run in the ledger reached.
 */
final class LedgerCarry {
    private LedgerCarry() {
    }

    static void apply(final MinecraftServer server) {
        if (!SkyblockConfig.get().regardEnabled) return;
        final SkyblockConfig cfg = SkyblockConfig.get();
        final SkyblockState world = SkyblockState.get(server);
        final Map<String, Long> last = LedgerFacts.last(world.series(), world.run());
        for (final Persona persona : Persona.values()) {
            // A missing key counts as rank 0, and the stored long is narrowed to int.
            final int carried = (int) last.getOrDefault("vis.regard." + persona.id(), 0L).longValue();
            final int points = RegardRules.carry(carried, cfg.regardCarryPerRank, cfg.regardCarryMax);
            // Carrying only raises points: a persona that already has as many or more keeps its
            // regard, and no scenes are queued for it.
            if (points <= Regard.points(server, persona)) continue;
            VisitorsState.get(server).update(d -> d.withRegard(persona.id(), points));
            // Queue the scene of every rank the carried points reach.
            final int rank = Regard.rank(server, persona);
            // The rank is read after the update, so it reflects the carried points; rank 3, for
            // example, appends id:1, id:2 and id:3.
            for (int r = 1; r <= rank; r++) {
                final int scene = r;
                // Each scene is its own update: the queued list is copied before adding, and the
                // seen list is passed through as it was.
                VisitorsState.get(server).update(d -> {
                    final List<String> queued = new ArrayList<>(d.scenesQueued());
                    queued.add(persona.id() + ":" + scene);
                    return d.withScenes(d.scenesSeen(), queued);
                });
            }
        }
    }
}
