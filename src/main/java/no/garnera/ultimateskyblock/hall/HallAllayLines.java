/*
 * Answers look-at queries for hall entities by handing any target that carries an entity to
 * HallAllays.lines, so the lines shown come entirely from there.
 */
package no.garnera.ultimateskyblock.hall;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

/**
 * Look-at lines for the hall's entities, read from {@link HallAllays#lines}.
 */
public final class HallAllayLines implements LookAt.Provider {

	@Override
	public List<LookLine> lines(ServerPlayer watcher, ServerLevel level, Notes.Target target) {
		// A target with no entity yields an empty immutable list, so HallAllays.lines is never
		// called with null.
		return target.entity() == null ? List.of() : HallAllays.lines(target.entity());
	}
}
