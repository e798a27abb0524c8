package no.garnera.ultimateskyblock.ui.page;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.network.PageActionPayload;
import no.garnera.ultimateskyblock.network.PageClosePayload;
import no.garnera.ultimateskyblock.network.PagePayload;
import no.garnera.ultimateskyblock.network.PayloadGuard;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * Server half of the action channel: resolves ledger clicks to the
 * commands they stand for and dispatches them.
 *
 * <p>The command string never crosses the wire. The server resolves an
 * action number against the command table this class delivered last,
 * which a forged or stale number simply misses.
 *
 * <p>Commands run as the player, so any permission checks are those of the
 * dispatched command itself.
 */
public final class PageActions {

	/**
	 * At most one live table per player; delivering a new page replaces the old one.
	 */
	private static final Map<UUID, PageActionTable> OPEN = new ConcurrentHashMap<>();
	/** Token of each player's last finished table, so a late click is rejected silently. */
	private static final Map<UUID, Integer> DONE = new ConcurrentHashMap<>();
	/** Taps that see every page as it is delivered and every command as it is run. */
	private static final List<BiConsumer<ServerPlayer, Page>> WATCHERS = new CopyOnWriteArrayList<>();
	private static final List<BiConsumer<ServerPlayer, String>> RUNS = new CopyOnWriteArrayList<>();
	/**
	 * Only read and bumped inside the synchronized deliver, so tokens stay unique while that
	 * holds; after int overflow they go negative and eventually repeat.
	 */
	private static int next = 1;

	private PageActions() {
	}

	/** Wires both directions of the channel, plus the hook that forgets a departing player. */
	public static void register() {
		ServerPlayNetworking.registerGlobalReceiver(PageActionPayload.TYPE, (payload, context) -> {
			// Both receivers pass through PayloadGuard first, with their own key and argument,
			// before any table lookup.
			if (PayloadGuard.allow(context.player(), "page_action", 2)) {
				handle(context.player(), payload);
			}
		});
		ServerPlayNetworking.registerGlobalReceiver(PageClosePayload.TYPE, (payload, context) -> {
			if (PayloadGuard.allow(context.player(), "page_close", 1)) {
				closed(context.player(), payload.token());
			}
		});
		// Without this hook both maps would keep entries for players who have left.
		Leaving.register("page_actions", player -> forget(player.getUUID()));
	}

	/** Drops any open page and finished-token record left by this player. */
	private static void forget(UUID player) {
		OPEN.remove(player);
		DONE.remove(player);
	}

	/** Sends the page to the player together with the action table that resolves its clicks. */
	public static synchronized void deliver(ServerPlayer player, Page page) {
		int token = next++;
		// A page with no tabs of its own gets the place tabs for its kind, and its actions lose
		// whatever the rail already shows.
		List<PageActionTable.Tab> tabs = page.tabs().isEmpty()
				? PagePlaces.tabs(player, page.kind()) : page.tabs();
		Page shown = !tabs.isEmpty() && page.tabs().isEmpty()
				? page.withActions(PagePlaces.withoutRail(page.actions(), tabs)) : page;
		List<String> commands = new ArrayList<>();
		// The model build fills commands in wire index order, so the table below must use this
		// same list.
		PageModel model = PageActionTable.model(token, shown, tabs, commands);
		List<PageBlock.Toggle> toggles = new ArrayList<>();
		for (PageBlock block : model.blocks()) {
			if (block instanceof PageBlock.Toggle toggle) {
				toggles.add(toggle);
			}
		}
		// The old table's token moves to DONE so a late click on the replaced page is dropped
		// quietly instead of reported stale.
		PageActionTable before = OPEN.put(player.getUUID(), new PageActionTable(token, commands, toggles));
		if (before != null) {
			DONE.put(player.getUUID(), before.token());
		}
		for (BiConsumer<ServerPlayer, Page> watcher : WATCHERS) {
			watcher.accept(player, shown);
		}
		// Clients without the channel still get the table registered, though they can never click
		// it.
		if (ServerPlayNetworking.canSend(player, PagePayload.TYPE)) {
			ServerPlayNetworking.send(player, new PagePayload(model));
		}
	}

	/** Tells the client to close and forgets its commands, so a late click misses. */
	public static void close(ServerPlayer player) {
		PageActionTable before = OPEN.remove(player.getUUID());
		if (before != null) {
			DONE.put(player.getUUID(), before.token());
		}
		if (ServerPlayNetworking.canSend(player, PageClosePayload.TYPE)) {
			// Token 0 here differs from the echoed token the other close messages carry.
			ServerPlayNetworking.send(player, new PageClosePayload(0));
		}
	}

	/** Forgets a player's commands after the client closed its own screen, unless a newer page replaced them. */
	static void closed(ServerPlayer player, int token) {
		PageActionTable table = OPEN.get(player.getUUID());
		// The two-argument remove only succeeds if the table was not swapped meanwhile, so a close
		// that races a newer delivery leaves the newer page open.
		if (table != null && table.token() == token
				&& OPEN.remove(player.getUUID(), table)) {
			DONE.put(player.getUUID(), token);
		}
	}

	/** Dispatches the command behind an action number through the server commands, as the player. */
	static void handle(ServerPlayer player, PageActionPayload payload) {
		PageActionTable table = OPEN.get(player.getUUID());
		Optional<String> command = table == null ? Optional.empty()
				: table.resolve(payload.token(), payload.action(), payload.ticks());
		if (command.isEmpty()) {
			Integer done = DONE.get(player.getUUID());
			// A repeat click on a page that already ran or closed is ignored without the stale
			// message.
			if (done != null && done == payload.token()) {
				return;
			}
			Overlay.send(player, Component.translatable("screen.ultimateskyblock.ledger.stale"));
			if (ServerPlayNetworking.canSend(player, PageClosePayload.TYPE)) {
				ServerPlayNetworking.send(player, new PageClosePayload(payload.token()));
			}
			return;
		}
		// A single leading slash is dropped because the command is run without it; "/spawn" and
		// "spawn" run the same.
		String run = command.get().startsWith("/") ? command.get().substring(1) : command.get();
		for (BiConsumer<ServerPlayer, String> watcher : RUNS) {
			watcher.accept(player, run);
		}
		player.level().getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), run);
		// Marked done before checking OPEN, so a second click with this token is dropped silently.
		DONE.put(player.getUUID(), payload.token());
		PageActionTable now = OPEN.get(player.getUUID());
		// If the command delivered a new page, its token differs and that page stays open; only
		// the clicked page is closed.
		if (now == null || now.token() == payload.token()) {
			OPEN.remove(player.getUUID());
			if (ServerPlayNetworking.canSend(player, PageClosePayload.TYPE)) {
				ServerPlayNetworking.send(player, new PageClosePayload(payload.token()));
			}
		}
	}

	/** Seams for the in-game suite, kept off the public surface. */
	static final class Hooks {
		private Hooks() {
		}

		public static void watch(BiConsumer<ServerPlayer, Page> watcher) {
			WATCHERS.add(watcher);
		}

		public static void onRun(BiConsumer<ServerPlayer, String> watcher) {
			RUNS.add(watcher);
		}

		public static void unwatchRuns(BiConsumer<ServerPlayer, String> watcher) {
			RUNS.remove(watcher);
		}

		public static java.util.List<String> offered(ServerPlayer player) {
			PageActionTable table = OPEN.get(player.getUUID());
			return table == null ? java.util.List.of() : table.commands();
		}

		/** The token the player's open page was delivered under, -1 when nothing is open. */
		public static int token(ServerPlayer player) {
			PageActionTable table = OPEN.get(player.getUUID());
			return table == null ? -1 : table.token();
		}

		/** Runs an action number as the client's click would, reporting whether a page was open. */
		public static boolean press(ServerPlayer player, int action) {
			PageActionTable table = OPEN.get(player.getUUID());
			if (table == null) {
				return false;
			}
			// An empty ticks list makes every toggle read its initial state.
			handle(player, new PageActionPayload(table.token(), action, java.util.List.of()));
			return true;
		}

		/** Sends a click exactly as a stale or forged payload would arrive. */
		public static void send(ServerPlayer player, int token, int action) {
			handle(player, new PageActionPayload(token, action, java.util.List.of()));
		}

		/** Applies the client-close handshake exactly as its packet does. */
		public static void closed(ServerPlayer player, int token) {
			PageActions.closed(player, token);
		}

		/** Drops a player's open page and finished-token record exactly as the departure hook does. */
		public static void left(ServerPlayer player) {
			PageActions.forget(player.getUUID());
		}
	}
}
