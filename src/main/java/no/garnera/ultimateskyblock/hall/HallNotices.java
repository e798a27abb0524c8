package no.garnera.ultimateskyblock.hall;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.progress.RewardArchive;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;

/** Hall notices: one-slot requests posted one at a time; the first frame shows the wanted item, and filling it pays a gift. */
public final class HallNotices {
	public static final String BUNDLE = "_notice";
	/** Prefix of a finished notice's entry in the run's gift list. */
	private static final String MARK = "notice:";
	/** State after a notice is filled: "done:" plus the day it was filled. */
	private static final String DONE = "done:";
	/**
	 * Loaded once from the bundled catalogue and kept as an unmodifiable list; volatile so a list
	 * published by one thread is seen whole by others. Two threads may both parse it on first use,
	 * which only repeats the same read.
	 */
	private static volatile List<Notice> notices;

	private HallNotices() {}

	public record Notice(String id, int tier, HallData.Slot slot, HallData.Gift gift) {}

	public static void register() {
		HallFurniture.register(HallNotices::pick);
		HallFurniture.register(HallNotices::hang);
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			try {
				warm(server);
			} catch (RuntimeException e) {
				UltimateSkyblock.LOGGER.warn("The Hall's notices could not be read", e);
			}
		});
	}

	/** Runs the notice paths once at startup so a catalogue or state mistake shows up early. */
	static void warm(MinecraftServer server) {
		for (Notice notice : all()) {
			giftStack(notice);
			shownStack(notice);
			byId(notice.id());
		}
		// Runs the pure rules on sample input so a broken catalogue or state shows up at startup
		// instead of on the first tick.
		next(all(), List.of(), 1);
		mayShow("", 0L);
		mayShow(DONE + "1", 2L);
		HallStateData data = HallState.peek(server).data();
		// Writes the run's notice back unchanged, so the save path runs once at startup.
		data.withRun(r -> r.withNotice(data.run().notice())).stamped();
		HandIn.today(server);
		TeamState.peek(server).openTier();
	}

	public static List<Notice> all() {
		List<Notice> now = notices;
		if (now == null) {
			List<Notice> out = new java.util.ArrayList<>();
			try (Reader reader = new InputStreamReader(
					HallNotices.class.getResourceAsStream("/data/ultimateskyblock/hall/notices.json"),
					StandardCharsets.UTF_8)) {
				com.google.gson.JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
				for (JsonElement element : array) {
					JsonObject o = element.getAsJsonObject();
					JsonObject gift = o.getAsJsonObject("gift");
					out.add(new Notice(o.get("id").getAsString(), o.get("tier").getAsInt(),
							HallData.parseSlot(o.getAsJsonObject("slot")),
							new HallData.Gift(gift.get("item").getAsString(), gift.get("count").getAsInt())));
				}
			} catch (IOException | RuntimeException e) {
				throw new IllegalStateException("hall/notices.json missing or unreadable", e);
			}
			notices = now = List.copyOf(out);
		}
		return now;
	}

	public static Optional<Notice> byId(String id) {
		return all().stream().filter(n -> n.id().equals(id)).findFirst();
	}

	/** The next notice to post: the first in catalogue order within the open tier that wasn't filled yet. */
	public static Optional<Notice> next(List<Notice> all, List<String> filled, int openTier) {
		// Both the filled check and the tier check must pass, so lower-tier leftovers post before
		// anything new. With openTier 2, an unfilled tier-1 notice listed after a tier-2 one still
		// loses to the earlier tier-2 entry, because catalogue order decides.
		return all.stream()
				.filter(n -> !filled.contains(MARK + n.id()) && n.tier() <= openTier)
				.findFirst();
	}

	/** Whether another notice may be posted: none shown yet, or the last one was filled on an earlier day. */
	public static boolean mayShow(String state, long day) {
		// No notice posted yet this run, so the first one may go up at once.
		if (state.isEmpty()) return true;
		// A posted notice not yet filled holds its id, not the "done:" prefix, so it blocks a new
		// post. "done:3" allows a post from day 4 on, never on day 3 itself.
		return state.startsWith(DONE) && parseDay(state) < day;
	}

	private static long parseDay(String state) {
		try {
			// "done:12" gives 12.
			return Long.parseLong(state.substring(DONE.length()));
		} catch (NumberFormatException e) {
			// An unreadable day counts as far in the future, so a damaged state never lets a
			// second notice post.
			return Long.MAX_VALUE;
		}
	}

	private static boolean on(MinecraftServer server) {
		return SkyblockConfig.get().hallEnabled && HallKeys.hallNoticesEnabled() && Hall.mended(server, "landing")
				&& HallState.peek(server).data().placed();
	}

	/** The posted notice, or nothing. */
	public static Optional<Notice> current(MinecraftServer server) {
		String state = HallState.peek(server).data().run().notice();
		return on(server) && !state.isEmpty() && !state.startsWith(DONE) ? byId(state) : Optional.empty();
	}

	/** The posted notice as a one-slot bundle, so the usual hand-in rules apply to it. */
	public static HallData.Bundle bundle(Notice notice) {
		// This is a one-slot bundle under the reserved "_notice" key on the landing, so counts are
		// stored apart from real bundles.
		return new HallData.Bundle(BUNDLE, "landing", 1, false, false, false, -1, notice.gift(), false,
				List.of(notice.slot()));
	}

	/** Furniture tick: drops a notice missing from the catalogue and posts the next one when allowed. */
	static void pick(MinecraftServer server, ServerLevel level, HallStateData data) {
		// A save marked newer is left untouched.
		if (!on(server) || data.newer()) return;
		String shown = data.run().notice();
		// A posted id that the catalogue no longer has is cleared, so the frame and hand-in never
		// point at a missing notice.
		if (!shown.isEmpty() && !shown.startsWith(DONE) && byId(shown).isEmpty()) {
			HallState.get(server).update(d -> d.withRun(r -> r.withNotice("")));
			shown = "";
		}
		// A notice is still posted, or one was filled today, so nothing new goes up.
		if (!mayShow(shown, HandIn.today(server))) return;
		next(all(), data.run().gifts(), TeamState.peek(server).openTier())
				.ifPresent(n -> HallState.get(server).update(d -> d.withRun(r -> r.withNotice(n.id()))));
	}

	/** Furniture tick: refreshes the frames. */
	static void hang(MinecraftServer server, ServerLevel level, HallStateData data) {
		if (!on(server) || data.newer()) return;
		show(server, level);
	}

	/** Puts the posted notice's item in the first frame and empties the others. */
	static void show(MinecraftServer server, ServerLevel level) {
		HallStateData data = HallState.peek(server).data();
		java.util.List<BlockPos> frames = HallFrames.cells(data);
		Optional<Notice> shown = current(server);
		// Every frame after the first is cleared each tick, so stale items from an earlier layout
		// do not linger.
		for (int i = 0; i < frames.size(); i++) {
			HallFrames.show(level, frames.get(i),
					i == 0 && shown.isPresent() ? shownStack(shown.get()) : ItemStack.EMPTY);
		}
	}

	private static ItemStack shownStack(Notice notice) {
		// Only the first accepted item key is shown in the frame. An unknown or unparsable key
		// shows an empty frame instead of failing.
		Identifier id = Identifier.tryParse(notice.slot().items().keySet().iterator().next());
		return id == null || !BuiltInRegistries.ITEM.containsKey(id)
				? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(id));
	}

	/** Hands a held stack in to the posted notice; filling it finishes the notice and pays the gift. */
	static HandIn.Result hold(ServerPlayer player, ItemStack stack) {
		var server = player.level().getServer();
		Optional<Notice> shown = current(server);
		HallStateData data = HallState.peek(server).data();
		if (shown.isEmpty() || data.newer()) return HandIn.Result.NOTHING_FITS;
		Notice notice = shown.get();
		HallRules.Offered offered = HandIn.offered(stack);
		if (HallRules.slotFor(bundle(notice), offered, data.countsOf(BUNDLE), data.claimedOf(BUNDLE)).isEmpty()) {
			return HandIn.Result.NOTHING_FITS;
		}
		HallData.Slot slot = notice.slot();
		int units = HallRules.units(slot, offered);
		int have = data.count(BUNDLE, slot.id());
		// This is the fewest items that reach the slot's count, rounded up, and capped by the
		// stack. With count 10, have 3 and 4 units per item, ceil(7/4) = 2 items are taken.
		int items = Math.min(stack.getCount(), (slot.count() - have + units - 1) / units);
		// take decides how much of the offered units counts toward the slot. The stack then loses
		// only the items worked out above.
		int now = have + HallRules.take(have, slot.count(), items * units);
		Component name = stack.getHoverName();
		stack.shrink(items);
		HallState.get(server).update(d -> d.withCount(BUNDLE, slot.id(), now));
		Overlay.send(player, Component.translatable("hall.ultimateskyblock.notice.filled",
				name, now, slot.count()).withStyle(ChatFormatting.GREEN));
		if (now < slot.count()) return HandIn.Result.FILLED;
		finish(server, player, notice);
		return HandIn.Result.BUNDLE_DONE;
	}

	private static void finish(MinecraftServer server, ServerPlayer player, Notice notice) {
		long day = HandIn.today(server);
		// The slot count is reset to zero so the shared bundle key starts empty for the next
		// notice.
		HallState.get(server).update(d -> d.withCount(BUNDLE, notice.slot().id(), 0)
				.withRun(r -> {
					java.util.List<String> gifts = new java.util.ArrayList<>(r.gifts());
					// The "notice:" entry in the gift list is what next() checks, so a filled
					// notice is never posted again.
					gifts.add(MARK + notice.id());
					// The notice state records the fill day, which holds the next post back until
					// a later day.
					return r.withGifts(gifts).withNotice(DONE + day);
				}));
		ItemStack gift = giftStack(notice);
		if (!gift.isEmpty()) {
			// The gift goes straight into the inventory only when it fits. Otherwise it is queued
			// as a delivery keyed by the notice id.
			if (RewardArchive.fits(player, java.util.List.of(gift))) {
				player.getInventory().placeItemBackInInventory(gift.copy(), net.minecraft.util.Prediction.SERVER_ONLY);
				Overlay.send(player, Component.translatable("hall.ultimateskyblock.notice.gift",
						gift.getCount(), gift.getHoverName()));
			} else {
				Deliveries.queue(server, "hall_gift/notice_" + notice.id(),
						"A gift from the Hall: " + gift.getCount() + " " + gift.getHoverName().getString(),
						java.util.List.of(gift.copy()));
			}
		}
		Telemetry.note(server, "hall_notice", notice.id(), player);
		// The frames are refreshed at once in the overworld, so the filled item vanishes without
		// waiting for the next tick.
		show(server, server.overworld());
	}

	/** The gift as a stack; empty when the catalogue names an item that doesn't exist. */
	public static ItemStack giftStack(Notice notice) {
		Identifier id = Identifier.tryParse(notice.gift().item());
		return id == null || !BuiltInRegistries.ITEM.containsKey(id)
				? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(id), notice.gift().count());
	}
}
