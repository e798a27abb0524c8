/*
 * Builds one visit's offers: each add method appends an offer and records its index, as a string
 * key, in a side table. apply then writes the offers into a merchant's list, and visit packs the
 * tables into a saved visit.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import no.garnera.ultimateskyblock.credit.VoidLedger;

import org.jspecify.annotations.Nullable;

/**
 * What the stall shows this visit: the offers, plus side tables from offer indices to the
 * bounties, rares and lines they belong to.
 */
final class Stall {

	final List<MerchantOffer> offers = new ArrayList<>();
	final List<Integer> bounties = new ArrayList<>();
	/**
	 * Stays -1 while no hot bounty is added; a later hot bounty replaces an earlier one.
	 */
	int hot = -1;
	final Map<String, String> rares = new HashMap<>();
	final Map<String, Long> board = new HashMap<>();
	final List<Integer> rug = new ArrayList<>();
	final Map<String, String> lines = new HashMap<>();
	final List<String> orders = new ArrayList<>();
	final List<VoidLedger.Entry> lost = new ArrayList<>();
	boolean punch;

	int add(MerchantOffer offer) {
		offers.add(offer);
		// Indices start at zero and match offer positions, because apply puts the stall offers
		// first.
		return offers.size() - 1;
	}

	int bounty(MerchantOffer offer, @Nullable Long serial, boolean hot) {
		int index = add(offer);
		bounties.add(index);
		if (serial != null) board.put(Integer.toString(index), serial);
		if (hot) this.hot = index;
		return index;
	}

	int rare(MerchantOffer offer, String card, boolean rug) {
		int index = add(offer);
		rares.put(Integer.toString(index), card);
		if (rug) this.rug.add(index);
		return index;
	}

	int line(MerchantOffer offer, String key) {
		int index = add(offer);
		lines.put(Integer.toString(index), key);
		return index;
	}

	void apply(MerchantOffers target, boolean keepVanilla) {
		// The vanilla offers are copied before the clear, so they follow the stall's: with three
		// stall offers, vanilla starts at index 3.
		List<MerchantOffer> vanilla = keepVanilla ? new ArrayList<>(target) : List.of();
		target.clear();
		target.addAll(offers);
		target.addAll(vanilla);
	}

	TraderState.Visit visit(Persona persona) {
		return new TraderState.Visit(bounties, hot, rares, persona.id(), board, rug, lines, 0,
				List.of(), orders, punch, lost);
	}
}
