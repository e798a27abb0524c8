/*
 * Sends a named sound cue at a position through Signals. The tier string is turned into a
 * Signals.Tier by enum name, so an unknown tier throws; that failure is logged with the cue and
 * tier instead of reaching the caller.
 */
package no.garnera.ultimateskyblock.lore;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.place.Signals;

/** WLD sound cues sent through Signals; a failure is logged instead of thrown. */
public final class Cues {
    private Cues() {
    }

    public static void emit(final ServerLevel level, final BlockPos pos, final String tier, final String cue) {
        // Catches both a bad tier name from valueOf and any runtime failure inside Signals.
        try {
            Signals.emit(level, pos,
                    Signals.Tier.valueOf(tier),
                    Signals.cue(cue));
        } catch (final RuntimeException e) {
            UltimateSkyblock.LOGGER.warn("WLD cue {} ({}) not sent: {}", cue, tier, e.getMessage());
        }
    }
}
