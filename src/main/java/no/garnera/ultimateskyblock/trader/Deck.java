package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.trading.VillagerTrade;

import org.jspecify.annotations.Nullable;

/** The rare deck: the trades tagged rare are the set, and the shuffled deck order lives in
 *  TraderState. */
final class Deck {
	private static final int TIERS = 5;
	private static final RandomSource RANDOM = RandomSource.create();

	private Deck() {
	}

	/** The next rare in rotation: the first card in deck order the tier allows. If none fits, a
	 *  freshly shuffled copy of the set is appended and the search runs once more. */
	static @Nullable String draw(ServerLevel level, TraderState state, int tier) {
		Registry<VillagerTrade> trades = level.registryAccess().lookupOrThrow(Registries.VILLAGER_TRADE);
		HolderSet<VillagerTrade> all = trades.get(Trades.tag("rare")).<HolderSet<VillagerTrade>>map(set -> set)
			.orElse(HolderSet.empty());
		List<String> deck = new ArrayList<>(state.deck());
		// At most two passes: the existing deck, then the deck with one reshuffled copy of the
		// whole set appended.
		for (int attempt = 0; attempt < 2; attempt++) {
			for (int i = 0; i < deck.size(); i++) {
				Optional<Holder.Reference<VillagerTrade>> card = trades.get(ResourceKey.create(
					Registries.VILLAGER_TRADE, Identifier.parse(deck.get(i))));
				// Ids no longer in the registry are skipped but stay in the deck.
				if (card.isPresent() && tier(card.get()) <= tier) {
					String id = deck.remove(i);
					state.setDeck(deck);
					return id;
				}
			}
			// Exhausted at this tier: append a reshuffled copy of the whole set and try once more.
			List<String> fresh = new ArrayList<>();
			for (Holder<VillagerTrade> card : all) {
				card.unwrapKey().ifPresent(k -> fresh.add(k.identifier().toString()));
			}
			// Shuffling is seeded from the level's random so it follows the world's random source.
			Collections.shuffle(fresh, new Random(level.getRandom().nextLong()));
			deck.addAll(fresh);
		}
		// On failure the appended copies are dropped, so the saved deck keeps its size.
		deck.subList(state.deck().size(), deck.size()).clear();
		state.setDeck(deck);
		return null;
	}

	/** Up to count deck-order card ids the tier allows, for a side-effect-free preview. Nothing is
	 *  removed, and a pinned card comes first. */
	static List<String> peek(ServerLevel level, TraderState state, int tier, int count, String pinned) {
		Registry<VillagerTrade> trades = level.registryAccess().lookupOrThrow(Registries.VILLAGER_TRADE);
		List<String> deck = new ArrayList<>(state.deck());
		List<String> out = new ArrayList<>();
		// The pinned card comes first even if it is not in the deck or not allowed at this tier.
		if (!pinned.isEmpty()) {
			deck.remove(pinned);
			out.add(pinned);
		}
		// Unlike draw, unparseable ids are tolerated here via tryParse rather than throwing.
		for (int i = 0; i < deck.size() && out.size() < count; i++) {
			Identifier id = Identifier.tryParse(deck.get(i));
			Optional<Holder.Reference<VillagerTrade>> card = id == null
				? Optional.<Holder.Reference<VillagerTrade>>empty()
				: trades.get(ResourceKey.create(Registries.VILLAGER_TRADE, id));
			if (card.isPresent() && tier(card.get()) <= tier) {
				out.add(deck.get(i));
			}
		}
		return out;
	}

	/** Remove a card from the deck. */
	static void take(TraderState state, String card) {
		List<String> deck = new ArrayList<>(state.deck());
		if (deck.remove(card)) {
			state.setDeck(deck);
		}
	}

	/** Put a card back somewhere in the back half of the deck, never at the front. */
	static void giveBack(TraderState state, String card) {
		List<String> deck = new ArrayList<>(state.deck());
		int from = deck.size() / 2;
		// Insert index ranges from size/2 to size inclusive: with 5 cards, from 2 to 5; an empty
		// deck puts it at 0.
		deck.add(from + RANDOM.nextInt(deck.size() - from + 1), card);
		state.setDeck(deck);
	}

	static int tier(Holder<VillagerTrade> card) {
		for (int t = 0; t < TIERS; t++) {
			if (card.is(Trades.tag("rare_t" + t))) {
				return t;
			}
		}
		// A card with no tier tag counts as the highest tier, so it appears only at tier 4 or
		// above.
		return TIERS - 1;
	}

	/** Whether the card is tagged as a repeatable rare. */
	static boolean repeatable(ServerLevel level, String card) {
		Holder<VillagerTrade> trade = Trades.trade(level, card);
		return trade != null && trade.is(Trades.tag("rare_repeatable"));
	}
}
