/*
 * Builds the look-at lines for a waybarrel from the ledger, read with Waybarrels.peek. A home
 * shows how many due loads are bound to its position; an outpost shows an unbound line, or a bound
 * line with the home and its distance, preceded by a waiting-stacks line when its load is due.
 * Anything else gives an empty list.
 */
package no.garnera.ultimateskyblock.auto;

import java.util.List;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

/** The look-at reading for waybarrels: for a home, how many outposts have a
 *  load due there; for an outpost, its home, the distance to it and the
 *  stacks waiting. Both come from the ledger. */
public final class WaybarrelLook implements LookAt.Provider {
	private static final String KEY = "auto.ultimateskyblock.waybarrel.look.";

	public static void register() {
		LookAt.register(new WaybarrelLook());
	}

	@Override
	public List<LookLine> lines(ServerPlayer player, ServerLevel level, Notes.Target target) {
		// No position, waybarrels disabled, or no waybarrel entity at the position all give no
		// lines.
		if (target.pos() == null || !SkyblockConfig.get().waybarrelEnabled
				|| !(level.getBlockEntity(target.pos()) instanceof WaybarrelBlockEntity barrel)) {
			return List.of();
		}
		GlobalPos here = GlobalPos.of(level.dimension(), target.pos());
		Waybarrels data = Waybarrels.peek(level.getServer());
		if (barrel.mode() == WaybarrelBlockEntity.Mode.HOME) {
			// Counts only loads that are due and whose home equals this position; zero shows
			// nothing, and a count of one picks the singular key.
			int outposts = (int) data.loads().stream()
					.filter(load -> load.due() && load.home().filter(here::equals).isPresent())
					.count();
			if (outposts == 0) return List.of();
			return List.of(line(Component.translatable(KEY + (outposts == 1 ? "home.one" : "home"), outposts), "home"));
		}
		// An UNSET barrel or an outpost without a ledger record shows nothing.
		Waybarrels.Load load = barrel.mode() == WaybarrelBlockEntity.Mode.OUTPOST ? data.load(here) : null;
		if (load == null) return List.of();
		if (load.home().isEmpty()) return List.of(line(Component.translatable(KEY + "unbound"), "unbound"));
		// Straight-line distance rounded to whole blocks: an offset of 3 and 4 gives distSqr 25,
		// so 5 blocks.
		int blocks = (int) Math.round(Math.sqrt(target.pos().distSqr(load.home().get().pos())));
		int stacks = load.stacks();
		LookLine bound = line(Component.translatable(KEY + "bound", WaybarrelBlock.describe(load.home().get().pos()), blocks), "bound");
		return load.due()
				? List.of(
					line(Component.translatable(KEY + (stacks == 1 ? "waits.one" : "waits"), stacks), "bound"),
					bound)
				: List.of(bound);
	}

	private static LookLine line(Component text, String state) {
		// Every line has no icon and a state label built from the key prefix plus the given state.
		return new LookLine(net.minecraft.world.item.ItemStack.EMPTY, text, Component.translatable(KEY + "state." + state));
	}
}
