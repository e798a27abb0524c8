/*
 * Lets the notes UI open the works report for a tally. Matching requires a target position in a
 * loaded chunk that holds a tally block entity.
 */
package no.garnera.ultimateskyblock.tally;

import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.progress.Works;
import no.garnera.ultimateskyblock.ui.Notes;

/** Opens the works report for a tally. */
public final class TallyNotes implements Notes.Provider {

    @Override
    public boolean matches(final ServerPlayer player, final Notes.Target target) {
        return target.pos() != null
                && player.level().hasChunkAt(target.pos())
                && player.level().getBlockEntity(target.pos()) instanceof TallyBlockEntity;
    }

    @Override
    public void open(final ServerPlayer player, final Notes.Target target) {
        // The block entity is checked again here, since it may have changed after matching.
        if (target.pos() != null && player.level().getBlockEntity(target.pos()) instanceof TallyBlockEntity tally) {
            Works.report(player, tally);
        }
    }
}
