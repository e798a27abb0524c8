/*
 * Runs the ambition system for a Skyblock world. It loads ambition definitions from
 * book/ambitions.json into a static list, and on every 20th server tick it grows the opening
 * window while players are online, sealing it with no ambition once WindowRules.closes agrees.
 * Before sealing, using the stored lectern opens a choice page. choose then seals at once for a
 * lone living player, or starts a token-guarded proposal that agree and decline settle. After
 * sealing, evaluate marks the steps that are met, rewrites the lectern book and clears the
 * ambition when no steps remain. The pending proposal and the loaded data are static state shared
 * by all these paths.
 */
package no.garnera.ultimateskyblock.ambition;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.ambition.AmbitionData.Ambition;
import no.garnera.ultimateskyblock.ambition.AmbitionData.Step;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Feats;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.run.Glory;
import no.garnera.ultimateskyblock.run.RunLedger;
import no.garnera.ultimateskyblock.run.Runs;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.NightClock;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Ambitions: during an opening window the crew picks one goal at the lectern;
 * the choice is sealed once and its steps are checked as the run goes on.
 * Off outside a Skyblock world.
 */
public final class Ambitions {

	/** Perf label for the tick hook. */
	public static final String TICK_LABEL = "ambitions.tick";

	/** Telemetry event names used by ambitions. */
	public static final List<String> EVENTS = List.of(
			"ambitions_carved", "ambitions_step", "ambitions_cleared", "ambitions_rule");

	/**
	 * Replaced as a whole immutable list on each successful load; volatile so other threads read
	 * the latest reference. Until the first load the list is empty, so find returns null and the
	 * page offers only none.
	 */
	private static volatile List<Ambition> data = List.of();
	/**
	 * Holds at most one pending crew proposal. A new choose replaces it, and seal, decline and
	 * server stop set it to null.
	 */
	private static @Nullable Proposal proposal;

	private Ambitions() {
	}

	/**
	 * agreed is a mutable set that agree adds to in place. expires is the last server tick on
	 * which the token still counts.
	 */
	private record Proposal(String token, String choice, UUID proposer, Set<UUID> agreed, long expires) {}

	public static void register() {
		ServerLifecycleEvents.SERVER_STARTED.register(Ambitions::load);
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
		// Restore the long-night clock after a restart.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			if (SkyblockState.isSkyblock(server)) {
				NightClock.restore(server, RuleChanges.active(server, "long_nights"));
			}
		});
		ServerLifecycleEvents.SERVER_STOPPING.register(NightClock::reset);
		// The field is static, so it is cleared here; otherwise a pending proposal would survive
		// past the server that created it.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> proposal = null);
		ServerTickEvents.END_SERVER_TICK.register(Ambitions::tick);
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			// Only a server player in a server level of an enabled Skyblock world gets past this
			// check; everything else falls through to normal block use.
			if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl) || !on(sl.getServer())) {
				return InteractionResult.PASS;
			}
			AmbitionState state = AmbitionState.get(sl.getServer());
			// A click on the registered lectern before sealing opens the choice page and consumes
			// the interaction. After sealing, PASS lets normal lectern use happen.
			if (state.lectern() != null && state.lectern().equals(hit.getBlockPos()) && !state.sealed()) {
				page(sp);
				return InteractionResult.SUCCESS_SERVER;
			}
			return InteractionResult.PASS;
		});
		AmbitionFeeds.register();
		AmbitionCommands.register();
	}

	static boolean on(MinecraftServer server) {
		return SkyblockConfig.get().ambitionsEnabled && SkyblockState.isSkyblock(server);
	}

	private static void load(MinecraftServer server) {
		// If the resource is missing, or if reading or parsing throws, data keeps its previous
		// list, so a failed reload leaves the last good definitions in place.
		server.getResourceManager()
				.getResource(Identifier.fromNamespaceAndPath("ultimateskyblock", "book/ambitions.json"))
				.ifPresent(resource -> {
					try (Reader reader = resource.openAsReader()) {
						data = List.copyOf(AmbitionData.ambitions(reader));
					} catch (IOException | RuntimeException e) {
						UltimateSkyblock.LOGGER.warn("Could not read book/ambitions.json", e);
					}
				});
	}

	static @Nullable Ambition find(String id) {
		// Scans the list and returns the first match. An id with no loaded definition, such as the
		// empty id stored for none, gives null.
		return data.stream().filter(a -> a.id().equals(id)).findFirst().orElse(null);
	}

	static List<Ambition> all() {
		return data;
	}

	private static void tell(MinecraftServer server, Component line) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) Overlay.sendQueued(player, line);
	}

	private static void tick(MinecraftServer server) {
		// Work runs only on ticks divisible by 20, which is once a second at the normal 20 ticks
		// per second, and only while on() holds.
		if (server.getTickCount() % 20 != 0 || !on(server)) return;
		try (Perf.Timer t = Perf.time(TICK_LABEL)) {
			tickOn(server);
		}
	}

	private static void tickOn(MinecraftServer server) {
		AmbitionState state = AmbitionState.get(server);
		if (!state.checked()) {
			// Once per load: a world that never counted window time but is already
			// past its first dawn gets its window closed with no ambition.
			state.markChecked();
			// Closes the window with none when nothing is sealed, no window time was ever counted,
			// and TeamState's lastDawn is above 1.
			if (!state.sealed() && state.windowTicks() == 0
					&& TeamState.get(server).lastDawn() > 1L) {
				state.seal("");
			}
		}
		// Runs before the sealed test, so the long-night clock keeps advancing or resetting
		// whether or not a choice exists.
		longNights(server);
		if (!state.sealed()) {
			// Window time only accrues while someone is online. Each call adds 20 ticks, matching
			// the 20-tick interval above.
			if (!server.getPlayerList().getPlayers().isEmpty()) {
				state.addWindowTicks(20);
				SkyblockConfig cfg = SkyblockConfig.get();
				if (WindowRules.closes(state.windowTicks(), cfg.pactWindowTicks,
						TeamState.get(server).openTier(), cfg.pactWindowMinBookTier)) {
					// Sealing with the empty string records the none outcome. Unlike a crew
					// choice, this path sends the window_closed message itself.
					state.seal("");
					Telemetry.note(server, "ambitions_carved", "none", null);
					tell(server, Component.translatable("ambition.ultimateskyblock.window_closed"));
				}
			}
			return;
		}
		// tickOn only runs on multiples of 20, so this test picks every other call: at tick 20
		// nothing happens and at tick 40 evaluate runs. Steps are therefore checked every 40
		// ticks.
		if (server.getTickCount() % 40 == 0) evaluate(server);
	}

	/** Marks newly met steps of the chosen ambition and clears it once all are done. */
	public static void evaluate(MinecraftServer server) {
		if (!on(server)) return;
		AmbitionState state = AmbitionState.get(server);
		Ambition ambition = find(state.chosen());
		// Returns early when nothing is sealed, when the choice is none or not among the loaded
		// ambitions, or when the ambition is already cleared. The setCleared call in clear makes
		// later calls stop here.
		if (!state.sealed() || ambition == null || state.cleared()) return;
		StepRules.Metrics metrics = new ServerMetrics(server);
		int[] counts = SkyblockConfig.get().ambitionStepCounts;
		// A team of zero or one member counts as solo for StepRules.
		boolean solo = TeamState.get(server).members().size() <= 1;
		boolean changed = false;
		for (Step step : ambition.steps()) {
			// Step ids are namespaced by ambition, so ambition a with step b is stored as a:b,
			// which is the key bookText looks up.
			String id = ambition.id() + ":" + step.id();
			if (!state.done().contains(id) && StepRules.done(step, counts, metrics, solo)) {
				state.markDone(id);
				Telemetry.note(server, "ambitions_step", id, null);
				changed = true;
			}
		}
		// The book is rewritten only when at least one step was newly marked.
		if (changed) writeBook(server);
		// A negative index from nextUndone means no step is left, which triggers the clear. This
		// test runs even when no step changed on this pass.
		if (StepRules.nextUndone(ambition, state.done()) < 0) clear(server, ambition);
	}

	private static void clear(MinecraftServer server, Ambition ambition) {
		AmbitionState state = AmbitionState.get(server);
		state.setCleared();
		Runs.victory(server, "ambition");
		// The signal goes to the lectern when one is set, and otherwise to the island position
		// from SkyblockState.
		BlockPos at = state.lectern() != null ? state.lectern() : SkyblockState.get(server).island();
		Signals.emit(server.overworld(), at, Signals.Tier.MILESTONE, Signals.cue("ambition.done"));
		// Record the clear in the run ledger.
		SkyblockState run = SkyblockState.get(server);
		// The ledger key is ambition.<id> with value 1, stored under the current series and run.
		RunLedger.defaultPut(run.series(), run.run(),
				"ambition." + ambition.id(), 1L);
		Telemetry.note(server, "ambitions_cleared", ambition.id(), null);
		if (Feats.noSecondDawn(server)) Telemetry.note(server, "dawn_cleared", ambition.id(), null);
	}

	/**
	 * Adds the chosen ambition, whether it was cleared and the active rules to a Glory;
	 * returns the base unchanged when there is nothing to add.
	 */
	public static Glory glory(MinecraftServer server, Glory base) {
		if (!on(server)) return base;
		AmbitionState state = AmbitionState.get(server);
		// There is nothing to add when the choice is none (the empty string) and no rules are
		// active.
		if (state.chosen().isEmpty() && state.rules().isEmpty()) return base;
		// Keeps the base's heat, pacts, cleared, legend and dawn, and replaces the ambition, its
		// cleared flag and the rules with a copy.
		return new Glory(base.heat(), base.pacts(), base.cleared(), base.legend(),
				state.chosen(), state.cleared(), List.copyOf(state.rules()), base.dawn());
	}

	// — The window page ---------------------------------------------------------

	private static void page(ServerPlayer player) {
		List<PageBlock> body = List.of(Pages.line(Component.translatable("ambition.ultimateskyblock.choose_body")));
		List<PageButton> actions = new ArrayList<>();
		// Adds one row per loaded ambition, each carrying the command that chooses it, followed by
		// a row for none.
		for (Ambition ambition : data) {
			actions.add(Pages.row(
					Component.translatable("ambition.ultimateskyblock." + ambition.id() + ".title"),
					Component.translatable("ambition.ultimateskyblock." + ambition.id() + ".tip"),
					"skyblock ambition choose " + ambition.id()));
		}
		actions.add(Pages.row(Component.translatable("ambition.ultimateskyblock.choose_none"), null,
				"skyblock ambition choose none"));
		Pages.open(player, "crew_decision", Component.translatable("ambition.ultimateskyblock.choose_title"),
				body, actions, 1, null);
	}

	private static List<ServerPlayer> living(MinecraftServer server) {
		// Spectators and ghosts are excluded, so only these players count towards a crew decision.
		return server.getPlayerList().getPlayers().stream()
				.filter(p -> !p.isSpectator() && !Ghosts.isGhost(p)).toList();
	}

	/** Carving an intent. Solo seals instantly; with a crew it becomes a proposal. */
	public static int choose(ServerPlayer player, String id) {
		MinecraftServer server = player.level().getServer();
		boolean none = id.equals("none");
		// Refused when the feature is off, the window is already sealed, or the id is neither none
		// nor a loaded ambition.
		if (!on(server) || AmbitionState.get(server).sealed() || !(none || find(id) != null)) {
			Overlay.send(player, Component.translatable("ambition.ultimateskyblock.refused"));
			return 0;
		}
		String choice = none ? "" : id;
		List<ServerPlayer> crew = living(server);
		// One or zero living players seal without asking anyone. Zero can happen when the chooser
		// is a spectator or a ghost.
		if (crew.size() <= 1) {
			seal(server, choice, player);
			return 1;
		}
		// Masking with Long.MAX_VALUE clears the sign bit, so the token is the hex form of a
		// non-negative random long.
		String token = Long.toHexString(server.overworld().getRandom().nextLong() & Long.MAX_VALUE);
		Set<UUID> agreed = new HashSet<>();
		agreed.add(player.getUUID());
		// The proposal starts with the proposer already agreed and expires 2400 ticks later, which
		// is two minutes at 20 ticks per second. It replaces any earlier proposal, whose token
		// then no longer matches.
		proposal = new Proposal(token, choice, player.getUUID(), agreed, server.getTickCount() + 2400L);
		Component what = Component.translatable(none
				? "ambition.ultimateskyblock.choose_none"
				: "ambition.ultimateskyblock." + id + ".title");
		tell(server, Component.translatable("ambition.ultimateskyblock.proposed", player.getDisplayName(), what));
		// Every other living player gets an agree/decline page carrying the token, so an answer
		// only counts for this proposal.
		for (ServerPlayer other : crew) {
			if (other != player) {
				Pages.open(other, "crew_decision",
						Component.translatable("ambition.ultimateskyblock.agree_title"),
						List.of(Pages.line(Component.translatable("ambition.ultimateskyblock.proposed",
								player.getDisplayName(), what))),
						List.of(
								Pages.half(Component.translatable("ambition.ultimateskyblock.agree_button"),
										null, "skyblock ambition agree " + token),
								Pages.half(Component.translatable("ambition.ultimateskyblock.decline_button"),
										null, "skyblock ambition decline " + token)),
						2, null);
			}
		}
		return 1;
	}

	private static @Nullable Proposal current(MinecraftServer server, String token) {
		Proposal p = proposal;
		// A proposal is valid only for the matching token, up to and including the expiry tick,
		// and only while the window is still unsealed.
		return p != null && p.token().equals(token) && server.getTickCount() <= p.expires()
				&& !AmbitionState.get(server).sealed() ? p : null;
	}

	public static int agree(ServerPlayer player, String token) {
		MinecraftServer server = player.level().getServer();
		Proposal p = on(server) ? current(server, token) : null;
		if (p == null) {
			Overlay.send(player, Component.translatable("ambition.ultimateskyblock.stale"));
			return 0;
		}
		p.agreed().add(player.getUUID());
		// The crew is read again at agree time. With A, B and C alive, A proposes and B agrees,
		// giving {A,B}, which is not yet everyone; once C agrees, the choice seals. A player who
		// left no longer blocks, while a player who joined must also agree.
		Set<UUID> living = living(server).stream().map(Entity::getUUID).collect(Collectors.toSet());
		// The last player to agree is the one passed to seal, and so the one credited in
		// telemetry.
		if (p.agreed().containsAll(living)) seal(server, p.choice(), player);
		return 1;
	}

	public static int decline(ServerPlayer player, String token) {
		MinecraftServer server = player.level().getServer();
		if (!on(server) || current(server, token) == null) {
			Overlay.send(player, Component.translatable("ambition.ultimateskyblock.stale"));
			return 0;
		}
		// A single decline drops the whole proposal; trying again needs a fresh choose.
		proposal = null;
		tell(server, Component.translatable("ambition.ultimateskyblock.declined", player.getDisplayName()));
		return 1;
	}

	private static void seal(MinecraftServer server, String choice, ServerPlayer who) {
		AmbitionState state = AmbitionState.get(server);
		state.seal(choice);
		// Clearing the proposal here makes any agree or decline page still open answer as stale.
		proposal = null;
		writeBook(server);
		Telemetry.note(server, "ambitions_carved", choice.isEmpty() ? "none" : choice, who);
		// Only a real ambition gets the carve signal and the sealed message; none gets neither.
		if (!choice.isEmpty()) {
			BlockPos at = state.lectern() != null ? state.lectern() : SkyblockState.get(server).island();
			Signals.emit(server.overworld(), at, Signals.Tier.NOTABLE, Signals.cue("ambition.carve"));
			tell(server, Component.translatable("ambition.ultimateskyblock.sealed",
					Component.translatable("ambition.ultimateskyblock." + choice + ".title")));
		}
	}

	// — The book ----------------------------------------------------------------

	/** The lectern page text for whatever this world carries. */
	public static String bookText(MinecraftServer server) {
		AmbitionState state = AmbitionState.get(server);
		Ambition ambition = find(state.chosen());
		// Covers both the none outcome and a chosen id with no loaded definition.
		if (ambition == null) {
			return Component.translatable("ambition.ultimateskyblock.book_none").getString();
		}
		List<String> steps = new ArrayList<>();
		List<Boolean> done = new ArrayList<>();
		for (Step step : ambition.steps()) {
			steps.add(Component.translatable(
					"ambition.ultimateskyblock." + ambition.id() + ".step." + step.id()).getString());
			done.add(state.done().contains(ambition.id() + ":" + step.id()));
		}
		// Step titles and their done flags are passed in the same order as the ambition's steps.
		// The returned lines are joined by newlines into one page.
		return String.join("\n", AmbitionBook.lines(
				Component.translatable("ambition.ultimateskyblock." + ambition.id() + ".title").getString(),
				steps, done));
	}

	static void writeBook(MinecraftServer server) {
		AmbitionState state = AmbitionState.get(server);
		// Nothing is written until a lectern position is stored, and nothing is written if the
		// block there is no longer a lectern.
		if (state.lectern() == null) return;
		if (!(server.overworld().getBlockEntity(state.lectern()) instanceof LecternBlockEntity lectern)) return;
		ItemStack book = new ItemStack(ModItems.RUN_BOOK);
		// Builds a written book with a single page holding bookText. setBook replaces whatever
		// book the lectern held.
		book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
				Filterable.passThrough("The Run"), "The Void", 0,
				List.of(Filterable.passThrough(Component.literal(bookText(server)))), true));
		lectern.setBook(book);
	}

	// — Long Nights -------------------------------------------------------------

	private static void longNights(MinecraftServer server) {
		boolean active = RuleChanges.active(server, "long_nights");
		if (active) {
			// Called once per tickOn, so every 20 ticks. While the long_nights rule is active the
			// clock advances by 0.5 per call; otherwise it is reset.
			NightClock.tick(server, 0.5F);
		} else {
			NightClock.reset(server);
		}
	}
}
