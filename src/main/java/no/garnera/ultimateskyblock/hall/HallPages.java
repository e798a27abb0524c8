/*
 * Builds the Hall's note pages: one page per room and an overview page listing every room.
 * roomNote reads the room catalogue and Hall state to build body lines and one clickable row per
 * active bundle, using missing for each row's tooltip. For a room that is open but not yet
 * restored, it also sends a ghost preview, throttled per player through the SHOWN map. notesNote
 * and notesRows build the overview, and room and notes open either page by passing its key to
 * VisPages.
 */
package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.forge.IsletCores;
import no.garnera.ultimateskyblock.progress.IslandProjects;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.trader.VisPages;
import no.garnera.ultimateskyblock.ui.GhostPreview;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;

import org.jspecify.annotations.Nullable;

/**
 * The Hall's note pages: one per room, plus the overview of all rooms.
 */
public final class HallPages {
	private static final String KEY = "hall.ultimateskyblock.";

	private HallPages() {}

	/** A room's page: its progress, one row per active bundle, and a ghost preview while it's open but not restored; null for an unknown room. */
	public static Notes.@Nullable Note roomNote(ServerPlayer player, String roomId) {
		MinecraftServer server = player.level().getServer();
		// Unknown ids return null before any catalogue lookup, so HallCatalog.room is only asked
		// for ids listed in ROOM_IDS.
		if (!HallCatalog.ROOM_IDS.contains(roomId)) return null;
		HallData.Room room = HallCatalog.room(roomId);
		HallStateData data = HallState.peek(server).data();
		List<String> active = Hall.activeBundles(server, room);
		// Only active bundles are counted; with three active bundles and one finished, done is 1,
		// shown against room.need().
		int done = (int) active.stream().filter(b -> Hall.bundleDone(server, b)).count();
		List<PageBlock> body = new ArrayList<>();
		// Restored wins over pending, and a room that is neither gets the plain progress line.
		String line = Hall.restored(server, roomId) ? "room.restored"
				: Hall.pending(server, roomId) ? "room.pending" : "room.line";
		body.add(Pages.line(Component.translatable(KEY + line,
				Component.translatable(KEY + "room." + roomId), done, room.need())));
		// The opening hint appears only while the room is closed and unrestored; the hearth has
		// its own wording, while every other room names its tier as a Roman numeral.
		if (!Hall.open(server, room) && !Hall.restored(server, roomId)) {
			body.add(Pages.line((roomId.equals("hearth")
					? Component.translatable(KEY + "opens.hearth")
					: Component.translatable(KEY + "opens.either", Pages.roman(room.tier())))
					.withStyle(ChatFormatting.GRAY)));
		}
		List<PageButton> rows = new ArrayList<>();
		long day = HandIn.today(server);
		boolean moonSeen = false;
		for (String bundleId : active) {
			// Each bundle passes through HallKeys.phased before its moon phase, need and slots are
			// read, so the row and tooltip use that result.
			HallData.Bundle bundle = HallKeys.phased(HallCatalog.bundle(bundleId));
			// A negative moonPhase means no phase; moonSeen stays true once any bundle has one, so
			// the hint call below runs at most once per page build.
			moonSeen |= bundle.moonPhase() >= 0;
			boolean complete = Hall.bundleDone(server, bundleId);
			// A finished bundle shows its full need, so it always reads need out of need, while an
			// unfinished one counts its done slots from the stored counts and bests.
			int slots = complete ? bundle.need() : HallRules.slotsDone(bundle, data.countsOf(bundleId), data.bests());
			Component label = Component.translatable(KEY + "bundle.row",
					Component.translatable("bundle.ultimateskyblock." + bundleId), slots, bundle.need());
			// Only unfinished bundles with at least one hand-filled slot get the give command;
			// complete or islet-only bundles get a null command.
			rows.add(Pages.row(complete ? label.copy().withStyle(ChatFormatting.GREEN) : label,
					missing(bundle, data, day), !complete && handsIn(bundle)
					? "skyblock hall give " + bundleId : null));
		}
		if (moonSeen) Hints.onOwed(player, "moon_bundle_seen");
		if (roomId.equals("hearth")) {
			boolean home = IslandProjects.done(server, "homecoming");
			rows.add(Pages.half(Component.translatable(KEY + (home ? "hearth.journal" : "hearth.gather")),
					Component.translatable(KEY + (home ? "hearth.journal.tip" : "hearth.gather.tip")),
					home ? "skyblock projects homecoming" : "skyblock projects gathering"));
		}
		// The preview is sent only while the room is open and not yet restored, the same window in
		// which its repair is still to do.
		if (!Hall.restored(server, roomId) && Hall.open(server, room)) ghost(player, server, data, roomId);
		return new Notes.Note("hall_offer", Component.translatable("hall.ultimateskyblock.room." + roomId), body, rows, 1, null);
	}

	/**
	 * cells holds the hash of the cell list, and until is the server tick before which the same
	 * preview is not sent again.
	 */
	private record Shown(String room, int cells, long until) {}

	/**
	 * Keyed by player UUID with one entry per player; a concurrent map because pages can be built
	 * for several players.
	 */
	private static final Map<UUID, Shown> SHOWN = new ConcurrentHashMap<>();

	/** Shows the room's ghost preview, skipped while the same cells of the same room were shown to this player recently. */
	private static void ghost(ServerPlayer player, MinecraftServer server, HallStateData data, String roomId) {
		List<GhostPreview.Cell> cells = HallRepair.ghostCells(server.overworld(), data, roomId);
		if (cells.isEmpty()) return;
		long now = server.getTickCount();
		// The list hash stands in for the cells themselves, so a changed cell list usually yields
		// a new hash and shows again before the window ends.
		int hash = cells.hashCode();
		Shown last = SHOWN.get(player.getUUID());
		// With ghostPreviewTicks at 200 and a preview at tick 1000, until is 1200; reopening the
		// same room at tick 1100 with the same cells is skipped, at 1200 it shows again.
		if (last != null && last.room().equals(roomId) && last.cells() == hash && now < last.until()) return;
		GhostPreview.show(List.of(player), cells, 0);
		SHOWN.put(player.getUUID(), new Shown(roomId, hash, now + SkyblockConfig.get().ghostPreviewTicks));
	}

	/** Opens a room's page. */
	public static int room(ServerPlayer player, String roomId) {
		return VisPages.show(player, "hall_room " + roomId);
	}

	/** True when any slot is filled by hand rather than by an islet. */
	static boolean handsIn(HallData.Bundle bundle) {
		// A slot with no islet is filled by hand; one such slot is enough to offer the give
		// button.
		return bundle.slots().stream().anyMatch(slot -> slot.islet() == null);
	}

	/** The moon-phase line for a phased bundle: today, or the days until its phase. */
	static Component moonLine(HallData.Bundle bundle, long day) {
		Component phase = Component.translatable("bundle.ultimateskyblock.moon.phase." + bundle.moonPhase());
		int days = MoonPhaseRules.daysTo(bundle.moonPhase(), day);
		// Zero days means the phase is today, one day takes the singular wording, and any larger
		// count is passed into the message.
		return days == 0
				? Component.translatable("bundle.ultimateskyblock.moon.today", phase)
				: days == 1
				? Component.translatable("bundle.ultimateskyblock.moon.only.one", phase)
				: Component.translatable("bundle.ultimateskyblock.moon.only", phase, days);
	}

	/** A bundle's tooltip: the moon line, each slot's count with its hints, and the gift line. */
	private static Component missing(HallData.Bundle bundle, HallStateData data, long day) {
		MutableComponent text = Component.empty();
		if (bundle.moonPhase() >= 0) {
			// The moon line is green on a day matching the bundle's phase and gold on other days.
			text.append(moonLine(bundle, day).copy().withStyle(MoonPhaseRules.isDay(bundle.moonPhase(), day)
					? ChatFormatting.GREEN : ChatFormatting.GOLD)).append("\n");
		}
		for (var slot : bundle.slots()) {
			int have = data.count(bundle.id(), slot.id());
			text.append(Component.translatable(KEY + "slot.row",
					Component.translatable(KEY + "slot." + bundle.id() + "." + slot.id()),
					have, slot.count())).append("\n");
			// Islet-fed slots get an extra grey line saying an islet fills them.
			if (slot.islet() != null) {
				text.append(Component.translatable("bundle.ultimateskyblock.islet.fills")
						.withStyle(ChatFormatting.GRAY)).append("\n");
			}
			// An empty calendar string means the slot has no calendar hint.
			if (!slot.calendar().isEmpty()) {
				text.append(Component.translatable("bundle.ultimateskyblock.hint." + slot.calendar())
						.withStyle(ChatFormatting.GRAY)).append("\n");
			}
		}
		// The gift line is added only when BundleGifts yields a non-empty stack for the bundle.
		if (!BundleGifts.stack(bundle).isEmpty()) {
			text.append(Component.translatable(KEY + "gift.row",
					Component.translatable("bundle.ultimateskyblock.gift." + bundle.id()))
					.withStyle(ChatFormatting.GOLD));
		}
		return text;
	}

	/** The overview page: how many rooms are restored, then one row per room and the extra buttons. */
	public static Notes.@Nullable Note notesNote(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		List<PageBlock> body = new ArrayList<>();
		body.add(Pages.line(Component.translatable(KEY + "notes.line",
				Hall.restoredCount(server), HallCatalog.ROOM_IDS.size())));
		return new Notes.Note("hall_notes", Component.translatable("hall.ultimateskyblock.notes.title"),
				body, notesRows(server), 1, null);
	}

	public static int notes(ServerPlayer player) {
		return VisPages.show(player, "hall_notes");
	}

	public static List<PageButton> notesRows(MinecraftServer server) {
		List<PageButton> rows = new ArrayList<>();
		for (String id : HallCatalog.ROOM_IDS) {
			String state = Hall.restored(server, id) ? "state.restored"
					: Hall.pending(server, id) ? "state.pending" : "state.ruin";
			rows.add(Pages.row(Component.translatable(KEY + "notes.room",
					Component.translatable(KEY + "room." + id),
					Component.translatable(KEY + state)),
					Component.translatable(KEY + "notes.reward." + id),
					"skyblock hall room " + id));
		}
		// Core choices are listed only until the trophy room is restored; afterwards the rows
		// disappear.
		if (!Hall.restored(server, "trophy")) {
			for (var core : IsletCores.kinds(server)) {
				// green marks the core the team picked
				boolean chosen = core.kind().equals(HallRewards.picked(server));
				rows.add(Pages.row(Component.translatable(KEY + "core.row",
						Component.translatable("chart.ultimateskyblock.islet." + core.kind())).copy()
						.withStyle(chosen ? ChatFormatting.GREEN : ChatFormatting.WHITE),
						Component.translatable(KEY + "core.tip"), "skyblock hall core " + core.kind()));
			}
		}
		rows.add(Pages.half(Component.translatable("projects.ultimateskyblock.notes"),
				Component.translatable("projects.ultimateskyblock.notes.tip"),
				"skyblock projects notes"));
		// The inspect button appears only once the working project is done.
		if (IslandProjects.done(server, "working")) {
			rows.add(Pages.half(Component.translatable("projects.ultimateskyblock.inspect"),
					Component.translatable("projects.ultimateskyblock.inspect.tip"),
					"skyblock projects inspect"));
		}
		return rows;
	}
}
