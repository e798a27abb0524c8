package no.garnera.ultimateskyblock.auto;

import java.util.ArrayList;
import java.util.List;

/** Waybarrel rules that do not depend on a level: whether a binding is
 *  allowed, and how an outpost's load is moved onto a home. Pure stack
 *  arithmetic over plain records; the dimension and lodestone facts are
 *  passed in by the caller. */
public final class WaybarrelRules {
	/** Stacks in one waybarrel load. */
	public static final int LOAD_STACKS = 27;

	private WaybarrelRules() {
	}

	public enum Bind { OK, OTHER_DIMENSION, NO_HOME, LIMIT }

	public record Stack(String kind, int count, int max) {
	}

	public record Shipment(List<Stack> load, List<Stack> home) {
	}

	public static Bind bind(boolean sameDimension, boolean homeAtLodestone, int linksNow, int maxLinks, boolean alreadyLinked) {
		if (!sameDimension) return Bind.OTHER_DIMENSION;
		if (!homeAtLodestone) return Bind.NO_HOME;
		// Rebinding a barrel that is already linked is allowed even at the limit, since it adds no
		// new link; for example, 3 links with a maximum of 3 gives LIMIT only for a new link.
		if (!alreadyLinked && linksNow >= maxLinks) return Bind.LIMIT;
		return Bind.OK;
	}

	/** A load piled onto a home: top up matching stacks first, then open new
	 *  slots up to the home's size; whatever still will not fit is left
	 *  behind. */
	public static Shipment ship(List<Stack> load, List<Stack> home, int homeSlots) {
		List<Stack> newHome = new ArrayList<>(home);
		List<Stack> left = new ArrayList<>();
		for (Stack stack : load) {
			int count = stack.count();
			// Tops up matching stacks in order before opening any new slot, so partial stacks fill
			// first.
			for (int i = 0; i < newHome.size() && count > 0; i++) {
				Stack there = newHome.get(i);
				if (there.kind().equals(stack.kind()) && there.count() < there.max()) {
					int moved = Math.min(count, there.max() - there.count());
					newHome.set(i, new Stack(there.kind(), there.count() + moved, there.max()));
					count -= moved;
				}
			}
			// Opens new slots with at most the load stack's own maximum each; for example, 100 of
			// a kind with a maximum of 64 takes slots of 64 and 36 while slots remain.
			while (count > 0 && newHome.size() < homeSlots) {
				int moved = Math.min(count, stack.max());
				newHome.add(new Stack(stack.kind(), moved, stack.max()));
				count -= moved;
			}
			// Whatever remains is kept as one stack, and that count can be larger than its
			// maximum.
			if (count > 0) left.add(new Stack(stack.kind(), count, stack.max()));
		}
		return new Shipment(List.copyOf(left), List.copyOf(newHome));
	}
}
