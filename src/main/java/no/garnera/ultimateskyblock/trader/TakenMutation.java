package no.garnera.ultimateskyblock.trader;

import no.garnera.ultimateskyblock.fishing.Mutation;

import org.jspecify.annotations.Nullable;

/**
 * Holds the mutation of the last catch until it is used.
 */
public interface TakenMutation {

	/**
	 * Null when there is no mutation held.
	 */
	@Nullable Mutation ultimateskyblock$takenMutation();

	void ultimateskyblock$takenMutation(@Nullable Mutation mutation);
}
