package no.garnera.ultimateskyblock.trader;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.biome.Biome;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.home.Homes;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.progress.Keystones;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.PostObjects;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** The charters: which ones may be bought, what they cost, which are hung on the hooks near
 *  the post and therefore active, and the banners that carry them. The ledger lives in
 *  TraderState; the pure rules are in CharterRules. */
public final class Charters {
	public static final String SATCHEL = "satchel";
	public static final String WILDS = "wilds";
	public static final String DEEP = "deep";
	public static final String HUNT = "hunt";
	public static final String GUILD = "guild";
	public static final String LONGSTAY = "longstay";
	public static final String ROUNDS = "rounds";
	public static final String ALMANAC = "almanac";
	public static final List<String> ALL = List.of(SATCHEL, WILDS, DEEP, HUNT, GUILD, LONGSTAY,
		ROUNDS, ALMANAC);

	private static final String NS = "ultimateskyblock";

	/** The id of the component that holds the charter a banner carries; it is persisted and
	 *  synced to clients. */
	public static final String NS_ID = NS + ":charter";
	/**
	 * Registered from the static initializer, so merely loading this class registers the
	 * component; the id must stay stable because banners persist it.
	 */
	public static final DataComponentType<String> CHARTER = Registry.register(
		BuiltInRegistries.DATA_COMPONENT_TYPE,
		Identifier.fromNamespaceAndPath(NS, "charter"),
		DataComponentType.<String>builder()
			.persistent(Codec.STRING)
			.networkSynchronized(ByteBufCodecs.STRING_UTF8)
			.build());

	/**
	 * Set on server start and cleared on stop; it backs the server-less active(TraderState,
	 * String) variant.
	 */
	private static @Nullable MinecraftServer bound;

	private Charters() {
	}

	/** Whether the charter's unlock condition has been met. */
	public static boolean eligible(MinecraftServer server, TraderState state, String charter) {
		return switch (charter) {
			case SATCHEL, WILDS, LONGSTAY -> true;
			case HUNT -> state.unlocked(Persona.MIRA);
			case GUILD -> state.unlocked(Persona.PELL);
			// DEEP needs both the Ness persona and enough wanted sinks, against the configured
			// threshold.
			case DEEP -> state.unlocked(Persona.NESS) && state.sinks().wanted() >= SkyblockConfig.get().nessDeepAt;
			// ROUNDS opens as soon as any one of the three personas is unlocked.
			case ROUNDS -> state.unlocked(Persona.NESS) || state.unlocked(Persona.MIRA) || state.unlocked(Persona.PELL);
			// Unknown ids are never eligible, so buy() also rejects them through this switch.
			default -> false;
		};
	}

	/** The hooks open right now: the base, a per-tier bonus and the capped comfort hooks, within
	 *  the configured maximum. */
	public static int openHooks(MinecraftServer server) {
		SkyblockConfig cfg = SkyblockConfig.get();
		return CharterRules.openHooks(cfg.charterHooksBase, cfg.charterHooksPerTier, Trader.tier(server),
			Homes.comfortHooks(server), cfg.comfortHookMax, cfg.charterHooksMax);
	}

	/** How many more charters may be bought: the capped own-cap minus what's owned. */
	public static int rights(MinecraftServer server, TraderState state) {
		SkyblockConfig cfg = SkyblockConfig.get();
		// The cap uses the hooks open now, so losing tier or comfort can drop rights to zero
		// without removing owned charters.
		return CharterRules.rights(CharterRules.ownCap(openHooks(server), cfg.charterOwnExtra,
			cfg.charterMax), state.sinks().charters().size());
	}

	/** The price of the next charter: the cost list indexed by how many are owned, the last
	 *  entry once the list runs out. */
	public static int price(TraderState state) {
		return CharterRules.price(SkyblockConfig.get().charterCosts, state.sinks().charters().size());
	}

	public static void registerHooks() {
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			bind(server);
			init(server);
		});
		// Clearing on stop keeps a stopped server from being reached through the static variant.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> bind(null));
		// Every trader arrival refreshes the charter track.
		Arrival.listen((server, persona) -> arrive(server));
	}

	public static void register() {
		// Loading the class registers the component in its static init; event wiring is in
		// registerHooks().
	}

	/** The banner item for a charter, carrying its id and its translated name. */
	public static ItemStack banner(String charter) {
		ItemStack stack = new ItemStack(ModItems.CHARTER);
		stack.set(CHARTER, charter);
		stack.set(DataComponents.ITEM_NAME, Component.translatable("charter.ultimateskyblock." + charter));
		return stack;
	}

	/** Remember the live server behind the static shims. */
	public static void bind(@Nullable MinecraftServer server) {
		bound = server;
	}

	/** The charters hung on hooks within the hook radius of the post, in hook order; only the
	 *  first openHooks hooks in range count. */
	public static List<String> hung(MinecraftServer server) {
		TraderState state = TraderState.get(server);
		// Without a post no hook is in range, so nothing counts as hung.
		if (state.post() == null) {
			return List.of();
		}
		int radius = SkyblockConfig.get().charterHookRadius;
		int open = openHooks(server);
		List<String> out = new ArrayList<>();
		int index = 0;
		for (VisitorsData.Hook hook : VisitorsState.peek(server).data().hooks()) {
			// Hooks in other dimensions are skipped before the distance test, since their
			// coordinates are not comparable.
			if (!hook.pos().dim().equals(state.post().dimension().identifier().toString())) {
				continue;
			}
			long dx = hook.pos().x() - state.post().pos().getX();
			long dy = hook.pos().y() - state.post().pos().getY();
			long dz = hook.pos().z() - state.post().pos().getZ();
			// Squared distances in long avoid the square root and overflow; a hook exactly at the
			// radius still counts.
			if (dx * dx + dy * dy + dz * dz > (long) radius * radius) {
				continue;
			}
			// Every hook in range consumes an index, even an empty one, so an empty hook still
			// takes one of the open slots.
			if (index++ < open && !hook.charter().isEmpty()) {
				out.add(hook.charter());
			}
		}
		return out;
	}

	/** Whether a charter's effect is live: owned, and in strict mode hung, otherwise among the
	 *  first open-hook count of owned charters. With charters disabled everything owned is active. */
	public static boolean active(MinecraftServer server, String charter) {
		TraderState state = TraderState.get(server);
		if (!state.hasCharter(charter)) {
			return false;
		}
		// With charters disabled, ownership alone decides and hooks play no part.
		if (!SkyblockConfig.get().chartersEnabled) {
			return true;
		}
		VisitorsData.CharterTrack track = VisitorsState.peek(server).data().charters();
		return CharterRules.active(charter, state.sinks().charters(), hung(server), track.strict(),
			openHooks(server));
	}

	/** Variant for callers without a server: uses the bound server, false when none is bound. */
	public static boolean active(TraderState state, String charter) {
		// Returns false while no server is bound, e.g. before start or after stop; the state
		// argument is not consulted.
		return bound != null && active(bound, charter);
	}

	/** On a skyblock server, decides once whether charters run strict (none owned yet) or in
	 *  grace (some already owned), and re-delivers the banners of owned charters. */
	public static void init(MinecraftServer server) {
		if (!SkyblockState.isSkyblock(server)) {
			return;
		}
		VisitorsData.CharterTrack track = VisitorsState.peek(server).data().charters();
		// Strict and grace are each set once; after either is set this returns early, so later
		// restarts keep the first decision.
		if (track.strict() || track.grace()) {
			return; // already decided
		}
		boolean owns = !TraderState.get(server).sinks().charters().isEmpty();
		// Strict exactly when nothing is owned yet, grace exactly when something is; only these
		// two flags change.
		VisitorsState.get(server).update(data -> data.withCharters(new VisitorsData.CharterTrack(
			track.settled(), track.freeSwaps(), track.everHung(), !owns, owns)));
		// Owned charters get their banners delivered again.
		if (owns) {
			for (String charter : TraderState.get(server).sinks().charters()) {
				Deliveries.queue(server, "charter/" + charter,
					"A charter banner (" + charter + ")", List.of(banner(charter)));
			}
		}
	}

	/** A trader arrival: the charters hung now become the settled ones, free swaps reset and a
	 *  fresh visit track starts. */
	public static void arrive(MinecraftServer server) {
		SkyblockConfig cfg = SkyblockConfig.get();
		List<String> hung = hung(server);
		// Whatever is hung at arrival becomes settled and free swaps refill; everHung and the
		// strict/grace flags carry over.
		VisitorsState.get(server).update(data -> data.withCharters(new VisitorsData.CharterTrack(
				hung, cfg.charterFreeSwaps, data.charters().everHung(),
				data.charters().strict(), data.charters().grace()))
			.withVisit(VisitorsData.VisitTrack.NEW.withPatronFree(cfg.patronFreeSwaps)));
	}

	/** Stock the charters at the wanderer's arrival: each unbought, eligible charter becomes one
	 *  offer at the next charter price, its line marked with the charter. */
	static void lay(WanderingTrader trader, ServerLevel level, TraderState state, Stall stall) {
		MinecraftServer server = level.getServer();
		// With no rights left no charter is stocked at all, even eligible ones.
		if (rights(server, state) <= 0) {
			return;
		}
		for (String charter : ALL) {
			if (state.hasCharter(charter) || !eligible(server, state, charter)) {
				continue;
			}
			MerchantOffer offer = Trades.offer(trader, level, NS + ":wandering_trader/tamsin/charter/" + charter);
			if (offer != null) {
				// Every offer uses the same next-charter price, since only one purchase can happen
				// before rights are rechecked.
				stall.line(Trades.priced(offer, price(state)), "charter:" + charter);
			}
		}
	}

	/** Credit a bought charter if it may be bought, and announce it. */
	public static boolean buy(MinecraftServer server, String charter) {
		TraderState state = TraderState.get(server);
		// The same checks as stocking are repeated, so a stale offer cannot credit a charter no
		// longer allowed.
		if (!ALL.contains(charter) || state.hasCharter(charter) || !eligible(server, state, charter)
				|| rights(server, state) <= 0) {
			return false;
		}
		state.addCharter(charter);
		PostObjects.refresh(server);
		Timeline.note(server, "charter", charter, null);
		MomentPayload.broadcast(server, MomentPayload.Rarity.RARE,
			Component.translatable("message.ultimateskyblock.charter_bought",
				Component.translatable("charter.ultimateskyblock." + charter),
				Component.translatable("charter.ultimateskyblock." + charter + ".effect"))
				.withStyle(ChatFormatting.GOLD));
		return true;
	}

	/** A charter sale: credit it and put every charter line of this visit out of stock. */
	static void bought(WanderingTrader trader, TraderState.Visit visit, String charter) {
		MinecraftServer server = ((ServerLevel) trader.level()).getServer();
		// The result of buy is not checked here; the charter lines go out of stock regardless.
		buy(server, charter);
		MerchantOffers offers = trader.getOffers();
		for (var line : visit.lines().entrySet()) {
			// Line keys are offer indexes stored as strings; an index past the current offer list
			// is skipped.
			int index = Integer.parseInt(line.getKey());
			if (line.getValue().startsWith("charter:") && index < offers.size()) {
				offers.get(index).setToOutOfStock();
			}
		}
		Trades.resend(trader);
	}

	/** The biome tag for a wilds group (data/ultimateskyblock/tags/worldgen/biome/wilds/). */
	static TagKey<Biome> tag(String group) {
		return TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath(NS, "wilds/" + group));
	}

	/** The wilds groups this team can see: the groups whose biome tags match an islet it has
	 *  visited. Empty until a visited islet matches one. */
	public static List<String> groups(MinecraftServer server) {
		Set<String> out = new LinkedHashSet<>();
		// Discover all wilds/* biome tags from the registry — not a hardcoded list.
		List<String> all = new ArrayList<>();
		// Groups come from the registered biome tags, so adding a wilds/ tag in data adds a group
		// without code changes.
		server.registryAccess().lookupOrThrow(Registries.BIOME).getTags().forEach(named -> {
			Identifier id = named.key().location();
			if (id.getNamespace().equals(NS) && id.getPath().startsWith("wilds/")) {
				all.add(id.getPath().substring("wilds/".length()));
			}
		});
		// "key" is "dimension:cx,cz"; the chunk's centre block feeds the biome lookup.
		for (String islet : TeamState.get(server).distinct(Keystones.ISLETS_VISITED)) {
			Holder<Biome> biome = biomeOf(server, islet);
			if (biome == null) {
				continue;
			}
			for (String group : all) {
				if (biome.is(tag(group))) {
					out.add(group);
				}
			}
		}
		// The LinkedHashSet keeps first-seen order and drops groups matched by several islets.
		return new ArrayList<>(out);
	}

	private static @Nullable Holder<Biome> biomeOf(MinecraftServer server, String key) {
		int comma = key.lastIndexOf(',');
		// Searching for the colon only before the last comma keeps a namespaced dimension such as
		// "minecraft:overworld:3,-2" parsing as dimension "minecraft:overworld", chunk 3,-2.
		int colon = key.lastIndexOf(':', comma);
		if (comma < 0 || colon < 0) {
			return null;
		}
		Identifier dimension = Identifier.tryParse(key.substring(0, colon));
		ServerLevel level = dimension == null ? null
			: server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
		if (level == null) {
			return null;
		}
		try {
			int x = Integer.parseInt(key.substring(colon + 1, comma));
			int z = Integer.parseInt(key.substring(comma + 1));
			// The chunk's centre at y 64: chunk 3,-2 samples block (56, 64, -24).
			return level.getBiome(new BlockPos(x * 16 + 8, 64, z * 16 + 8));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The wilds group in use: the pick if still visible, else the first seen. */
	static @Nullable String wilds(MinecraftServer server, TraderState state) {
		List<String> groups = groups(server);
		// A saved pick that is no longer visible falls back to the first group seen, without
		// overwriting the saved pick.
		if (!state.sinks().wilds().isEmpty() && groups.contains(state.sinks().wilds())) {
			return state.sinks().wilds();
		}
		return groups.isEmpty() ? null : groups.getFirst();
	}

	/** Pick the wilds group, if the team can see it. */
	public static boolean chooseWilds(MinecraftServer server, String group) {
		if (!groups(server).contains(group)) {
			return false;
		}
		TraderState.get(server).setWilds(group);
		return true;
	}

	/** The charter names held, for the shop header. */
	static Component held(TraderState state) {
		List<Component> names = new ArrayList<>();
		for (String charter : state.sinks().charters()) {
			names.add(Component.translatable("charter.ultimateskyblock." + charter));
		}
		return names.isEmpty() ? Component.translatable("post.ultimateskyblock.no_charters")
			: ComponentUtils.formatList(names, Component.literal(", "));
	}
}
