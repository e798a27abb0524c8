package no.garnera.ultimateskyblock.lead;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.Reputation;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The lead ledger loader, plus the lead ware and bounty helpers.
 */
public final class Leads {
	/** The line value that marks a lead ware offer. */
	public static final String LINE = "lead";

	/**
	 * One lead, as read from book/leads.json.
	 *
	 * @param challenge the advancement that opens the lead, or null when none does
	 */
	public record Lead(String id, String rung, String kind, boolean exists, String text, int costBasis, @Nullable String challenge) {
	}

	/**
	 * Replaced wholesale on each load and read without locks; volatile lets other threads see the
	 * new list.
	 */
	private static volatile List<Lead> leads = List.of();

	private Leads() {
	}

	public static void register() {
		ServerLifecycleEvents.SERVER_STARTED.register(Leads::load);
		// Reloaded on data pack reload as well as start-up, so edits to the ledger take effect
		// without a restart.
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
	}

	/**
	 * A read failure keeps whatever was parsed before the error, and an absent resource yields an
	 * empty list; either way the old list is replaced.
	 */
	private static void load(MinecraftServer server) {
		List<Lead> read = new ArrayList<>();
		server.getResourceManager().getResource(Identifier.fromNamespaceAndPath("ultimateskyblock", "book/leads.json"))
				.ifPresent(resource -> {
					try (Reader reader = resource.openAsReader()) {
						JsonArray array = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("leads");
						for (JsonElement element : array) {
							JsonObject o = element.getAsJsonObject();
							read.add(new Lead(
									o.get("id").getAsString(),
									o.get("rung").getAsString(),
									o.get("kind").getAsString(),
									o.get("exists").getAsBoolean(),
									o.get("text").getAsString(),
									o.get("cost_basis").getAsInt(),
									o.has("challenge") ? o.get("challenge").getAsString() : null));
						}
					} catch (IOException | RuntimeException e) {
						UltimateSkyblock.LOGGER.warn("Could not read book/leads.json", e);
					}
				});
		leads = List.copyOf(read);
	}

	public static @Nullable Lead byId(String id) {
		for (Lead lead : leads) {
			if (lead.id().equals(id)) {
				return lead;
			}
		}
		return null;
	}

	/** The leads an advancement opens. Leads without a challenge answer to no advancement. */
	public static List<Lead> forChallenge(String advancementId) {
		List<Lead> out = new ArrayList<>();
		for (Lead lead : leads) {
			// Called on the advancement id, so a lead with a null challenge never matches.
			if (advancementId.equals(lead.challenge())) {
				out.add(lead);
			}
		}
		return out;
	}

	/** The trade path of a lead's ware; anything but the iron lead maps to the gold trade. */
	public static String tradePath(String leadId) {
		return leadId.equals("L-IRON-1") ? "lead/iron_offcuts" : "lead/gilders_gold";
	}

	/** Which ware a trade buys from. The outputs are disjoint, so the result answers it. */
	public static String wareOf(MerchantOffer offer) {
		// Relies on the iron ware being the only one that yields iron ingots; any other result
		// counts as gold.
		return offer.getResult().is(Items.IRON_INGOT) ? "L-IRON-1" : "L-GOLD-1";
	}

	/** Whether a ware is open on this server; never outside a Skyblock world. */
	public static boolean open(MinecraftServer server, String leadId) {
		if (!SkyblockState.isSkyblock(server)) {
			return false;
		}
		return LeadMath.wareOpen(leadId, TeamState.get(server).openTier(), Reputation.status(server).tier(), TraderState.get(server).traded(),
				SkyblockConfig.get());
	}

	/** Uses this trader will allow against this ware, for the bounties the camp has paid him. */
	public static int uses(MinecraftServer server, String leadId, WanderingTrader trader) {
		return LeadMath.wareUses(leadId, Reputation.status(server).tier(), LeadState.get(server).bounties(trader.getUUID()),
				SkyblockConfig.get());
	}

	/**
	 * A rebuilt offer: same cost, same product, a new budget of at least one use. The uses already made and the special price carry
	 * across.
	 */
	public static MerchantOffer withUses(MerchantOffer offer, int maxUses) {
		// The max is clamped to at least one.
		MerchantOffer out = new MerchantOffer(offer.getItemCostA(), offer.getItemCostB(), offer.getResult().copy(), offer.getUses(),
				Math.max(1, maxUses), offer.getXp(), offer.getPriceMultiplier(), offer.getDemand());
		out.setSpecialPriceDiff(offer.getSpecialPriceDiff());
		return out;
	}

	/**
	 * Counts a bounty for this trader, then rebuilds each of his lead ware offers whose budget has grown.
	 *
	 * @return whether any ware's budget grew
	 */
	public static boolean bountyTurnedIn(ServerLevel level, WanderingTrader trader, Map<String, String> lines) {
		MinecraftServer server = level.getServer();
		// An empty line map means there are no offers to rebuild, and returning here also keeps
		// the bounty from being counted.
		if (!SkyblockConfig.get().leadsEnabled || !SkyblockState.isSkyblock(server) || lines.isEmpty()) {
			return false;
		}
		// The bounty is recorded before the budgets are recomputed, so the uses below already
		// include it.
		LeadState.get(server).addBounty(trader.getUUID());
		boolean changed = false;
		for (Map.Entry<String, String> line : lines.entrySet()) {
			if (!LINE.equals(line.getValue())) {
				continue;
			}
			// Keys are offer indices as text; a non-numeric key throws here.
			int index = Integer.parseInt(line.getKey());
			// Skips stale indices whose offer list has since shrunk.
			if (index < 0 || index >= trader.getOffers().size()) {
				continue;
			}
			MerchantOffer offer = trader.getOffers().get(index);
			int now = uses(server, wareOf(offer), trader);
			// Budgets only grow here; a smaller recomputed value leaves the offer untouched.
			if (now > offer.getMaxUses()) {
				trader.getOffers().set(index, withUses(offer, now));
				changed = true;
			}
		}
		return changed;
	}

	/** A villager ware sold: the ledger records it, and the hints follow it. */
	public static void bought(MinecraftServer server, MerchantOffer offer, @Nullable ServerPlayer who) {
		record(server, wareOf(offer), offer.getResult().getCount(), who);
		if (who != null && "L-IRON-1".equals(wareOf(offer))) {
			Hints.on(who, "iron_ware_first");
			// Reads the use count after this purchase, so this fires from the second purchase of
			// the offer onwards.
			if (offer.getUses() >= 2) {
				Hints.deed(who, "ware_bulk");
			}
		}
	}

	/**
	 * Record {@code amount} units against a lead, and mark the rung's half once the running count crosses it.
	 *
	 * @param who the maker of the supply, when there is one to credit
	 */
	public static void record(MinecraftServer server, String leadId, int amount, @Nullable ServerPlayer who) {
		Lead lead = byId(leadId);
		// Unknown leads, zero or negative amounts and disabled leads leave the ledger and
		// telemetry untouched.
		if (lead == null || amount <= 0 || !SkyblockConfig.get().leadsEnabled) {
			return;
		}
		LeadState state = LeadState.get(server);
		// Read before recording, so the half check sees this payment's before and after counts.
		int before = state.supplied(lead.rung());
		state.use(leadId, lead.rung(), amount);
		Telemetry.note(server, "leads_used", leadId.toLowerCase(Locale.ROOT), who);
		// Per-player count of the units supplied to this rung.
		Telemetry.count(server, who, "leads.supplied." + lead.rung(), amount);
		if (who != null) {
			Signals.emit(who.level(), who.blockPosition(), Signals.Tier.MINOR, Signals.cue("lead.counted"));
		}
		// markHalf also guards against a rung reaching half a second time, such as after a reload
		// or through another lead on the same rung.
		if (LeadMath.crossedHalf(before, before + amount, lead.costBasis()) && state.markHalf(lead.rung())) {
			Telemetry.note(server, "leads_half", lead.rung(), who);
			if (who != null) {
				Signals.emit(who.level(), who.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("lead.half"));
			}
		}
	}
}
