package no.garnera.ultimateskyblock.hall;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

/** The chest's look-at: what the chamber will take next, offered by {@link HallChest}. */
public final class HallChestLines implements LookAt.Provider {
    @Override
    public List<LookLine> lines(ServerPlayer player, ServerLevel level, Notes.Target target) {
        // A look-at with no block position shows nothing.
        return target.pos() == null ? List.of() : HallChest.lines(level, target.pos());
    }
}
