/*
 * Turns two game events into ambition progress. Catalyst uses of a mineral kind on a skyblock
 * server are added to team state under catalyst_kinds. The death of a tagged elite entity adds one
 * to its killer's elites_slain counter.
 */
package no.garnera.ultimateskyblock.ambition;

import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;

import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.Catalyst;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Feeds ambition progress from catalyst uses and elite kills. */
final class AmbitionFeeds {

    /**
     * Only these catalyst names count; any other catalyst, or a null one, is ignored.
     */
    private static final Set<String> MINERALS =
            Set.of("coal", "iron", "gold", "redstone", "lapis", "emerald", "diamond");

    private AmbitionFeeds() {}

    static void register() {
        // This listener checks SkyblockState.isSkyblock, not Ambitions.on.
        Catalyst.listen((level, pos, ore, catalyst) -> {
            if (catalyst != null && MINERALS.contains(catalyst)
                    && SkyblockState.isSkyblock(level.getServer())) {
                TeamState.get(level.getServer()).addDistinct("catalyst_kinds", catalyst);
            }
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!entity.entityTags().contains("ultimateskyblock.elite")) {
                return;
            }
            if (!(entity.level() instanceof ServerLevel level)
                    || !Ambitions.on(level.getServer())) {
                return;
            }
            var killer = KillCredit.killer(entity);
            // No counter is added when KillCredit finds no killer.
            if (killer != null) {
                Progress.addCounter(killer, "ultimateskyblock:elites_slain", 1L);
            }
        });
    }
}
