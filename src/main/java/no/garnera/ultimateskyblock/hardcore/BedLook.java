/*
 * Supplies at most one look-at line, and only for a targeted bed block; SelfWake decides the text
 * and may give none.
 */
package no.garnera.ultimateskyblock.hardcore;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;

import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

/**
 * The look-at line for a bed, taken from {@link SelfWake#bedLine}.
 */
public final class BedLook implements LookAt.Provider {
    @Override
    public List<LookLine> lines(final ServerPlayer player, final ServerLevel level,
            final Notes.Target target) {
        // A target with no block position yields no lines, which also keeps the block lookup below
        // from receiving null.
        if (target.pos() == null) return List.of();
        if (!(level.getBlockState(target.pos()).getBlock() instanceof BedBlock)) return List.of();
        final Component line = SelfWake.bedLine(player, target.pos());
        // A null line from SelfWake leaves the list empty rather than holding a null entry.
        return line == null ? List.of() : List.of(LookLine.of(line));
    }
}
