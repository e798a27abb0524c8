package no.garnera.ultimateskyblock.team;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.skill.Trophies;

/// Hands goods to a crew member. The one way of doing it is {@link Trophies#give}: inventory
/// first, dropped at the player when it is full; this is the crew-wide name for it.
public final class Handout {
	private Handout() {
	}

	/// Gives the stack to the player, dropping what does not fit. An empty stack gives nothing.
	/// The stack may be used up by the inventory, so callers that keep it pass a copy.
	public static void give(ServerPlayer player, ItemStack stack) {
		// This is a plain pass-through, so every crew handout fits and drops exactly as Trophies
		// does.
		Trophies.give(player, stack);
	}
}
