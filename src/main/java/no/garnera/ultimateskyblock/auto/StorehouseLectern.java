/*
 * Rewrites the pages of a stock book on a lectern with an index of the containers around it, and
 * answers clicks on item lines in that book. A use-block hook calls open(), which gets a Reading
 * through readingSliced(). That either reuses a fresh cached reading, returns the partial reading
 * of a running Scan, or starts a Scan. A Scan reads SLICE containers per work-queue job, and
 * complete() caches the result and rewrites the book again. find() and mark() recount the
 * containers listed in the cached reading. If the counts they used were stale, they queue a
 * background refresh. CACHE, SCANS, REFRESHING and categories are shared static state, and
 * forget() clears them all when the server stops.
 */
package no.garnera.ultimateskyblock.auto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.hall.CodexRules;
import no.garnera.ultimateskyblock.inventory.InventoryActions;
import no.garnera.ultimateskyblock.network.PayloadGuard;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The stock lectern: opening a stock book on a lectern reads the chests, barrels,
 * shulker boxes and home waybarrels around it and writes an index into the book's
 * pages. Clicking an item line sends a find request that highlights the containers
 * holding that item.
 */
public final class StorehouseLectern {
	/** Custom click-event id sent back by item lines in the stock book. */
	public static final Identifier FIND = Identifier.fromNamespaceAndPath("ultimateskyblock", "storehouse_find");

	/**
	 * Prefix for every translation key used here; chat messages and index lines are built as KEY
	 * plus a suffix.
	 */
	private static final String KEY = "auto.ultimateskyblock.storehouse.";
	/** Body lines per written page. */
	private static final int LINES_PER_PAGE = 14;
	/**
	 * When this many readings are cached, stale or future-dated entries are purged; if the cache
	 * is still full, it is emptied.
	 */
	private static final int CACHE_MAX = 32;
	/**
	 * Completed readings keyed by key(), i.e. dimension plus packed lectern position; partial
	 * readings are never stored here.
	 */
	private static final Map<String, Reading> CACHE = new HashMap<>();
	/**
	 * Item id to codex category; an empty map means not loaded yet, and it is always replaced
	 * whole, never mutated.
	 */
	private static Map<String, String> categories = Map.of();

	/**
	 * Per-container item counts keyed by item id string, used by mark() to pick which containers
	 * to recount.
	 */
	public record Held(BlockPos pos, Map<String, Long> counts) {}
	/**
	 * tick is the game time at which the scan started, not when it finished, so a long sliced scan
	 * ages from its start.
	 */
	public record Reading(long tick, StorehouseIndex.Index index, List<Held> held) {}

	private StorehouseLectern() {}

	public static void register() {
		// Always returns PASS so the normal lectern interaction still follows; this hook only
		// rewrites the book first.
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)) return InteractionResult.PASS;
			if (sp.isSpectator()) return InteractionResult.PASS;
			// Sneaking with an item in hand is left alone, matching the case where using the block
			// is skipped.
			if (sp.isSecondaryUseActive() && !sp.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
			BlockEntity blockEntity = level.getBlockEntity(hit.getBlockPos());
			if (blockEntity instanceof LecternBlockEntity lectern
				&& lectern.getBook().is(ModItems.STOCK_BOOK)
				&& on(server.getServer())) {
				Features.guard("storehouse", () -> open(sp, server, lectern));
			}
			return InteractionResult.PASS;
		});

		// Using a stock book from the hand resets it to the default stock content, so an index
		// written on a lectern is not carried away in the player's hand.
		UseItemCallback.EVENT.register((player, level, hand) -> {
			if (!(player instanceof ServerPlayer sp) || !player.getItemInHand(hand).is(ModItems.STOCK_BOOK)) return InteractionResult.PASS;
			restore(player.getItemInHand(hand));
			if (on(sp.level().getServer())) Hints.deed(sp, "stock_book_read");
			return InteractionResult.PASS;
		});

		ServerLifecycleEvents.SERVER_STOPPED.register(server -> forget());
		// A data pack reload can change the codex advancements, so the table is emptied and
		// rebuilt by the next scan.
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> categories = Map.of());
	}

	/**
	 * Writes only when the content differs; a stack without written book content is left
	 * untouched.
	 */
	public static void restore(ItemStack book) {
		WrittenBookContent now = book.get(DataComponents.WRITTEN_BOOK_CONTENT);
		if (now != null && !now.equals(ModItems.stockBookContent())) {
			book.set(DataComponents.WRITTEN_BOOK_CONTENT, ModItems.stockBookContent());
		}
	}

	/** Clears cached readings, running scans and the category table. */
	public static void forget() {
		CACHE.clear();
		REFRESHING.clear();
		SCANS.clear();
		failSliceIn = 0;
		categories = Map.of();
	}

	/** The storehouse only works when enabled and in a skyblock world. */
	static boolean on(MinecraftServer server) {
		return SkyblockConfig.get().storehouseEnabled && SkyblockState.isSkyblock(server);
	}

	private static void open(ServerPlayer player, ServerLevel level, LecternBlockEntity lectern) {
		BlockPos at = lectern.getBlockPos();
		String key = key(level, at);
		Reading before = CACHE.get(key);
		Reading reading = readingSliced(level, at, player.getUUID());
		// Partial readings are not cached, so they fail the second test; a cached reading reused
		// unchanged fails the first.
		if (reading != before && CACHE.get(key) == reading) {
			// Only a reading that was freshly completed and cached by this open is counted.
			Telemetry.note(level.getServer(), "storehouse_read",
				reading.index().containers() + ":" + reading.index().kinds().size(), player);
		}
		show(level, at, lectern, reading);
		Hints.deed(player, "stock_book_read");
	}

	/**
	 * Works on a copy of the book and sets it back, then notifies neighbours so comparator output
	 * follows the new page count.
	 */
	private static void show(ServerLevel level, BlockPos at, LecternBlockEntity lectern, Reading reading) {
		ItemStack book = lectern.getBook().copy();
		book.set(DataComponents.WRITTEN_BOOK_CONTENT, ModItems.stockBookContent().withReplacedPages(pages(reading, at)));
		lectern.setBook(book);
		level.updateNeighbourForOutputSignal(at, lectern.getBlockState().getBlock());
	}

	/** Scans still in progress, per lectern. */
	private static final Map<String, Scan> SCANS = new HashMap<>();
	/** Test hook: when positive, counts down once per slice and throws when it reaches zero. */
	static int failSliceIn;
	/**
	 * Cost in microseconds given to WorkQueue.submit for each scan continuation job.
	 */
	private static final int SLICE_JOB_MICROS = 600;
	/**
	 * Find requests farther than this from the lectern centre are dropped; compared squared, so 8
	 * blocks allows a distance of up to 64 squared.
	 */
	private static final double FIND_REACH = 8.0;
	/**
	 * Upper bound on containers highlighted by one find; containers past it still count toward the
	 * totals.
	 */
	public static final int MAX_MARKS = 48;

	/**
	 * Returns a fresh cached reading, the partial reading of a scan already running, or starts a
	 * new scan that continues over later work-queue slices if it cannot finish now.
	 */
	static Reading readingSliced(ServerLevel level, BlockPos lectern, UUID opener) {
		String key = key(level, lectern);
		Reading cached = CACHE.get(key);
		long now = level.getGameTime();
		// Fresh means 0 <= age < storehouseCacheTicks; with 100 ticks and a reading from tick
		// 1000, tick 1099 reuses it and tick 1100 rescans. A negative age counts as stale.
		if (cached != null && now - cached.tick() >= 0L
			&& now - cached.tick() < SkyblockConfig.get().storehouseCacheTicks) {
			return cached;
		}
		Scan running = SCANS.get(key);
		if (running != null) {
			// A running scan is returned as is without advancing it, and its opener is not
			// changed.
			return running.reading();
		}
		// Categories must exist before the scan builds its index, since Scan.reading() looks them
		// up.
		loadCategories(level.getServer());
		Scan scan;
		try (Perf.Timer timer = Perf.time("storehouse.read")) {
			scan = new Scan(level, lectern);
		}
		// Stored so that a scan finishing on a later slice can still credit the player who opened
		// it.
		scan.opener = opener;
		SCANS.put(key, scan);
		return advance(key, scan, false);
	}

	private static Reading advance(String key, Scan scan, boolean later) {
		boolean done;
		try (Perf.Timer timer = Perf.time("storehouse.read")) {
			// Test hook: a positive counter is decremented per slice and throws on reaching zero.
			if (failSliceIn > 0 && --failSliceIn == 0) {
				throw new IllegalStateException("injected slice failure");
			}
			done = scan.step(SLICE);
		} catch (RuntimeException e) {
			// A failed scan is dropped so the next open starts a new one instead of resuming a
			// broken state.
			SCANS.remove(key);
			throw e;
		}
		if (!done) {
			Runnable next = () -> {
				// The job does nothing if forget() or a newer scan has replaced this one.
				if (SCANS.get(key) != scan) {
					return;
				}
				Features.guard("storehouse", () -> advance(key, scan, true));
			};
			if (WorkQueue.submit(StorehouseLectern.class, SLICE_JOB_MICROS, next)) {
				// The book shows this partial reading until complete() rewrites it on a later
				// slice.
				return scan.reading();
			}
			// The queue refused the job, so the rest of the scan runs now.
			try (Perf.Timer timer = Perf.time("storehouse.read")) {
				if (failSliceIn > 0 && --failSliceIn == 0) {
					throw new IllegalStateException("injected slice failure");
				}
				// With an unlimited budget the step runs until the candidates or the container cap
				// run out, so it always finishes and its result is not needed.
				scan.step(Integer.MAX_VALUE);
			} catch (RuntimeException e) {
				SCANS.remove(key);
				throw e;
			}
		}
		return complete(key, scan, later);
	}

	private static Reading complete(String key, Scan scan, boolean later) {
		// Removed before caching so scanning() turns false as soon as the result exists.
		SCANS.remove(key);
		Reading fresh = scan.reading();
		long now = scan.level.getGameTime();
		if (CACHE.size() >= CACHE_MAX) {
			CACHE.values().removeIf(r -> now - r.tick() >= SkyblockConfig.get().storehouseCacheTicks || now < r.tick());
			// If every cached entry is still fresh, the whole cache is dropped; 32 fresh entries
			// become 0, then this one makes 1.
			if (CACHE.size() >= CACHE_MAX) {
				CACHE.clear();
			}
		}
		CACHE.put(key, fresh);
		BlockPos at = scan.lectern;
		// Only a scan finishing on a later slice rewrites the book itself, after checking that the
		// lectern still holds a stock book and the feature is on; a first-slice finish is shown by
		// open().
		if (later && scan.level.isLoaded(at) && scan.level.getBlockEntity(at) instanceof LecternBlockEntity be
			&& be.getBook().is(ModItems.STOCK_BOOK) && on(scan.level.getServer())) {
			// Background refreshes pass a null opener and so record no telemetry.
			if (scan.opener != null) {
				Telemetry.note(scan.level.getServer(), "storehouse_read",
					fresh.index().containers() + ":" + fresh.index().kinds().size(),
					scan.level.getServer().getPlayerList().getPlayer(scan.opener));
			}
			show(scan.level, at, be, fresh);
		}
		return fresh;
	}

	public static boolean scanning(ServerLevel level, BlockPos lectern) {
		return SCANS.containsKey(key(level, lectern));
	}

	/** Handles a find request sent by clicking an item line in the stock book. */
	public static void find(ServerPlayer player, Optional<Tag> payload) {
		if (payload.isEmpty() || !(payload.get() instanceof CompoundTag tag) || player.isSpectator()) {
			return;
		}
		// Missing coordinates default to Integer.MIN_VALUE, which is then treated as invalid.
		int x = tag.getIntOr("x", Integer.MIN_VALUE);
		int y = tag.getIntOr("y", Integer.MIN_VALUE);
		int z = tag.getIntOr("z", Integer.MIN_VALUE);
		Identifier item = Identifier.tryParse(tag.getStringOr("item", ""));
		if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE || z == Integer.MIN_VALUE || item == null
			|| !BuiltInRegistries.ITEM.containsKey(item) || !on(player.level().getServer())
			|| !PayloadGuard.allow(player, "storehouse_find", 10)) {
			return;
		}
		BlockPos at = new BlockPos(x, y, z);
		ServerLevel level = player.level();
		// The lectern must be within reach, in a loaded chunk and still hold a stock book; a
		// distance exactly equal to the reach passes.
		if (!(player.distanceToSqr(Vec3.atCenterOf(at)) > FIND_REACH * FIND_REACH) && level.isLoaded(at)
			&& level.getBlockEntity(at) instanceof LecternBlockEntity lectern
			&& lectern.getBook().is(ModItems.STOCK_BOOK)) {
			Features.guard("storehouse", () -> mark(player, level, at, item));
		}
	}

	private static void mark(ServerPlayer player, ServerLevel level, BlockPos lectern, Identifier item) {
		// Uses only the cached reading and never scans; with no reading, the result is the
		// found_none message.
		Reading reading = cached(level, lectern);
		String id = item.toString();
		Item wanted = BuiltInRegistries.ITEM.getValue(item);
		int containers = 0;
		long total = 0L;
		List<BlockPos> lit = new ArrayList<>(MAX_MARKS);
		boolean fromOld = false;
		try (Perf.Timer timer = Perf.time("storehouse.find")) {
			if (reading != null) {
				Set<BlockPos> visited = new HashSet<>();
				for (Held held : reading.held()) {
					// Only containers the reading lists for this item are checked, and each
					// position in visited is skipped.
					if (!held.counts().containsKey(id) || !level.isLoaded(held.pos()) || visited.contains(held.pos())) {
						continue;
					}
					if (lit.size() >= MAX_MARKS) {
						// Past the highlight cap the cached counts are used instead of recounting.
						if (level.getBlockEntity(held.pos()) instanceof BlockEntity be
							&& !be.isRemoved() && be instanceof Container) {
							containers++;
							total += held.counts().get(id);
							// fromOld becomes true only when cached counts are used from a stale
							// reading.
							fromOld |= stale(level, reading);
						}
						continue;
					}
					// Below the cap, the live contents are recounted by item; a container emptied
					// since the reading adds nothing and is not highlighted.
					Container container = level.getBlockEntity(held.pos()) instanceof BlockEntity be
						? InventoryActions.openableContainer(null, level, be, visited) : null;
					long count = 0L;
					for (int i = 0; container != null && i < container.getContainerSize(); i++) {
						ItemStack stack = container.getItem(i);
						if (stack.is(wanted)) {
							count += stack.getCount();
						}
					}
					if (count > 0L) {
						containers++;
						total += count;
						if (lit.size() < MAX_MARKS) {
							lit.add(held.pos());
						}
					}
				}
			}
		}
		if (fromOld) {
			// Stale cached counts were shown, so a background refresh is queued for the next find.
			refreshLater(level, lectern);
		}
		for (BlockPos pos : lit) {
			Signals.emitToAlways(player, pos, Signals.Tier.NOTABLE, Signals.cue("find.nearby"));
		}
		Component name = itemName(id);
		// Grouped with commas in the root locale, e.g. 12345 becomes "12,345".
		String amount = String.format(Locale.ROOT, "%,d", total);
		// No containers gives found_none, one gives found_one with the amount, and more also
		// passes the container count.
		Overlay.send(player,
			containers == 0
				? Component.translatable(KEY + "found_none", name)
				: containers == 1
					? Component.translatable(KEY + "found_one", amount, name)
					: Component.translatable(KEY + "found", containers, amount, name));
		Telemetry.note(level.getServer(), "storehouse_find", item.getPath(), player);
	}

	private static boolean stale(ServerLevel level, Reading reading) {
		long age = level.getGameTime() - reading.tick();
		// The same freshness rule as readingSliced(), inverted.
		return age < 0L || age >= SkyblockConfig.get().storehouseCacheTicks;
	}

	/** Lecterns with a queued background refresh. */
	private static final Set<String> REFRESHING = new HashSet<>();
	private static final int REFRESH_JOB_MICROS = 2000;
	/** Containers read per scan slice. */
	public static final int SLICE = 96;

	private static void refreshLater(ServerLevel level, BlockPos lectern) {
		String key = key(level, lectern);
		// Only one refresh per lectern is queued at a time.
		if (!REFRESHING.add(key)) {
			return;
		}
		Runnable job = () -> {
			try {
				if (level.isLoaded(lectern)
					&& level.getBlockEntity(lectern) instanceof LecternBlockEntity be
					&& be.getBook().is(ModItems.STOCK_BOOK) && on(level.getServer())) {
					// Starts a sliced scan with no opener; when it finishes on a later slice,
					// complete() rewrites the book.
					Features.guard("storehouse", () -> readingSliced(level, lectern, null));
				}
			} finally {
				// Cleared even if the job throws, so later finds can queue another refresh.
				REFRESHING.remove(key);
			}
		};
		if (!WorkQueue.submit(StorehouseLectern.class, REFRESH_JOB_MICROS, job)) {
			// A refused job must not leave the key behind, or no refresh could ever be queued
			// again.
			REFRESHING.remove(key);
		}
	}

	/** Reads the lectern's containers in one go, unless a fresh cached reading exists. */
	public static Reading reading(ServerLevel level, BlockPos lectern) {
		// Synchronous variant: reads everything at once and ignores SCANS, so a sliced scan for
		// the same lectern may later overwrite this cache entry.
		String key = key(level, lectern);
		Reading cached = CACHE.get(key);
		long now = level.getGameTime();
		if (cached != null && now - cached.tick() >= 0L
			&& now - cached.tick() < SkyblockConfig.get().storehouseCacheTicks) {
			return cached;
		}
		loadCategories(level.getServer());
		Reading fresh;
		try (Perf.Timer timer = Perf.time("storehouse.read")) {
			fresh = scan(level, lectern);
		}
		if (CACHE.size() >= CACHE_MAX) {
			CACHE.values().removeIf(r -> now - r.tick() >= SkyblockConfig.get().storehouseCacheTicks || now < r.tick());
			if (CACHE.size() >= CACHE_MAX) {
				CACHE.clear();
			}
		}
		CACHE.put(key, fresh);
		return fresh;
	}

	/** The cached reading for a lectern, fresh or stale, or null if there is none. */
	public static @Nullable Reading cached(ServerLevel level, BlockPos lectern) {
		return CACHE.get(key(level, lectern));
	}

	private static String key(ServerLevel level, BlockPos pos) {
		// Dimension id plus "@" and the packed block position, so equal coordinates in different
		// dimensions get different keys.
		return level.dimension().identifier() + "@" + pos.asLong();
	}

	private static Reading scan(ServerLevel level, BlockPos lectern) {
		Scan scan = new Scan(level, lectern);
		scan.step(Integer.MAX_VALUE);
		return scan.reading();
	}

	/** Resumable read of the containers in the box around one lectern, nearest first. */
	private static final class Scan {
		final ServerLevel level;
		final BlockPos lectern;
		final long tick;
		final int max;
		/**
		 * Laid out as minX, maxX, minY, maxY, minZ, maxZ, the order inside() reads.
		 */
		final int[] box;

		final List<BlockEntity> candidates = new ArrayList<>();
		/**
		 * Positions already read, shared with openableContainer and the waybarrel pass so no
		 * container is counted twice.
		 */
		final Set<BlockPos> visited = new HashSet<>();
		final List<StorehouseIndex.Box> boxes = new ArrayList<>();
		final List<Held> held = new ArrayList<>();
		/** Set when a chunk inside the box was not loaded. */
		boolean partial;
		boolean finished;

		/**
		 * Index of the next candidate; it advances past skipped entries too.
		 */
		int next;
		UUID opener;

		Scan(ServerLevel level, BlockPos lectern) {
			this.level = level;
			this.lectern = lectern;
			this.tick = level.getGameTime();
			SkyblockConfig c = SkyblockConfig.get();
			this.max = c.storehouseMaxContainers;
			int radius = c.storehouseRadiusBlocks;
			// With radius 16 and a lectern at x=100, x runs from 84 to 116; y is clamped to the
			// world's build limits.
			int minX = lectern.getX() - radius, maxX = lectern.getX() + radius;
			int minZ = lectern.getZ() - radius, maxZ = lectern.getZ() + radius;
			int minY = Math.max(level.getMinY(), lectern.getY() - c.storehouseHalfHeightBlocks);
			int maxY = Math.min(level.getMaxY(), lectern.getY() + c.storehouseHalfHeightBlocks);
			this.box = new int[] {minX, maxX, minY, maxY, minZ, maxZ};
			// Shifting by 4 gives chunk coordinates and floors negatives correctly; x from 84 to
			// 116 covers chunks 5 to 7.
			for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
				for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
					// getChunkNow does not load chunks; a missing one marks the reading partial
					// instead.
					LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
					if (chunk == null) {
						partial = true;
						continue;
					}
					for (BlockEntity be : chunk.getBlockEntities().values()) {
						BlockPos p = be.getBlockPos();
						if (p.getX() >= minX && p.getX() <= maxX && p.getZ() >= minZ && p.getZ() <= maxZ
							&& p.getY() >= minY && p.getY() <= maxY
							&& (be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity
								|| be instanceof ShulkerBoxBlockEntity)) {
							candidates.add(be);
						}
					}
				}
			}
			sortNearest(candidates, lectern);
		}

		/** Reads up to {@code containers} more candidates; returns true once the scan is finished. */
		boolean step(int containers) {
			if (finished) return true;
			int read = 0;
			// The budget counts every candidate taken, including removed or skipped ones, so it
			// bounds the work rather than the boxes added.
			while (next < candidates.size() && boxes.size() < max && read < containers) {
				BlockEntity be = candidates.get(next++);
				read++;
				if (be.isRemoved() || visited.contains(be.getBlockPos())) {
					continue;
				}
				Container container = InventoryActions.openableContainer(null, level, be, visited);
				if (container == null) {
					continue;
				}
				String name = be instanceof BaseContainerBlockEntity named && named.hasCustomName()
					? named.getCustomName().getString() : "";
				add(boxes, held, name, where(lectern, be.getBlockPos()), be.getBlockPos(), container);
			}
			// Waybarrels are added only once regular containers are exhausted or the cap is hit,
			// so they come after every chest regardless of distance.
			if (next >= candidates.size() || boxes.size() >= max) {
				addWaybarrels(level, lectern, box, visited, boxes, held, max);
				finished = true;
			}
			return finished;
		}

		Reading reading() {
			// partial is set if a chunk was missing or the scan is unfinished; held is copied so
			// later steps do not change this snapshot.
			StorehouseIndex.Index index = StorehouseIndex.build(boxes, StorehouseLectern::category)
				.withPartial(partial || !finished);
			return new Reading(tick, index, List.copyOf(held));
		}
	}

	private static void sortNearest(List<BlockEntity> candidates, BlockPos lectern) {
		// The distance is computed once per entity; List.sort is stable, so ties keep chunk
		// iteration order.
		record Near(BlockEntity be, double dist) {}
		List<Near> near = new ArrayList<>(candidates.size());
		for (BlockEntity be : candidates) {
			near.add(new Near(be, be.getBlockPos().distSqr(lectern)));
		}
		near.sort(Comparator.comparingDouble(Near::dist));
		for (int i = 0; i < near.size(); i++) {
			candidates.set(i, near.get(i).be());
		}
	}

	/**
	 * Cache of item id strings keyed by item object identity.
	 */
	private static final Map<Item, String> IDS = new IdentityHashMap<>();

	private static String idOf(Item item) {
		return IDS.computeIfAbsent(item, i -> BuiltInRegistries.ITEM.getKey(i).toString());
	}

	private static void add(List<StorehouseIndex.Box> boxes, List<Held> held, String name, String where, BlockPos pos,
		Container container) {
		// used counts non-empty slots; stacks of one item are summed, so 64 plus 10 cobblestone
		// gives 74.
		int size = container.getContainerSize();
		Map<Item, long[]> byItem = new IdentityHashMap<>();
		int used = 0;
		for (int i = 0; i < size; i++) {
			ItemStack stack = container.getItem(i);
			if (!stack.isEmpty()) {
				used++;
				byItem.computeIfAbsent(stack.getItem(), k -> new long[1])[0] += stack.getCount();
			}
		}
		Map<String, Long> counts = new HashMap<>(byItem.size() * 2);
		byItem.forEach((item, n) -> counts.put(idOf(item), n[0]));
		boxes.add(new StorehouseIndex.Box(name, where, used, size, counts));
		// The Box and the Held entry share the same counts map, with Held seeing it through a
		// read-only view.
		held.add(new Held(pos, Collections.unmodifiableMap(counts)));
	}

	/** Adds loaded home waybarrels inside the box that the container scan did not already read. */
	private static void addWaybarrels(ServerLevel level, BlockPos lectern, int[] box, Set<BlockPos> visited,
		List<StorehouseIndex.Box> boxes, List<Held> held, int max) {
		// Waybarrels are read through Waybarrels.peek, limited to home-mode barrels in this
		// dimension, inside the box, unvisited and in loaded chunks, and added nearest first up to
		// the cap.
		if (!SkyblockConfig.get().waybarrelEnabled) {
			return;
		}
		Waybarrels data = Waybarrels.peek(level.getServer());
		record Found(BlockPos pos, Container stacks) {}
		List<Found> found = new ArrayList<>();
		for (Waybarrels.Home home : data.homes()) {
			BlockPos p = home.pos().pos();
			if (home.pos().dimension().equals(level.dimension()) && inside(box, p) && !visited.contains(p)) {
				LevelChunk chunk = level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4);
				if (chunk != null && chunk.getBlockEntity(p) instanceof WaybarrelBlockEntity barrel
					&& barrel.mode() == WaybarrelBlockEntity.Mode.HOME) {
					found.add(new Found(p, barrel));
				}
			}
		}
		found.sort(Comparator.comparingDouble(f -> f.pos().distSqr(lectern)));
		for (Found f : found) {
			if (boxes.size() >= max) {
				break;
			}
			// visited.add also guards against two homes at the same position.
			if (visited.add(f.pos())) {
				add(boxes, held, "", where(lectern, f.pos()), f.pos(), f.stacks());
			}
		}
	}

	private static boolean inside(int[] box, BlockPos p) {
		// Bounds are inclusive on every axis.
		return p.getX() >= box[0] && p.getX() <= box[1] && p.getY() >= box[2] && p.getY() <= box[3]
			&& p.getZ() >= box[4] && p.getZ() <= box[5];
	}

	/** Encodes the offset as "n|direction" parts joined by commas, or "here". */
	static String where(BlockPos from, BlockPos to) {
		List<String> parts = new ArrayList<>();
		axis(parts, to.getX() - from.getX(), "east", "west");
		axis(parts, to.getY() - from.getY(), "up", "down");
		axis(parts, to.getZ() - from.getZ(), "south", "north");
		return parts.isEmpty() ? "here" : String.join(",", parts);
	}

	private static void axis(List<String> parts, int d, String plus, String minus) {
		if (d != 0) {
			parts.add(Math.abs(d) + "|" + (d > 0 ? plus : minus));
		}
	}

	/** Turns a {@link #where} token back into translated text. */
	static Component placeText(String token) {
		if (token.equals("here")) {
			return Component.translatable(KEY + "here");
		}
		MutableComponent out = Component.empty();
		String[] parts = token.split(",");
		for (int i = 0; i < parts.length; i++) {
			String[] part = parts[i].split("\\|");
			if (i > 0) {
				out.append(Component.translatable(KEY + "list_sep"));
			}
			out.append(Component.translatable(KEY + "dir." + part[1], part[0]));
		}
		return out;
	}

	private static String category(String item) {
		// Items with no codex category map to the empty string.
		return categories.getOrDefault(item, "");
	}

	/** Builds the item-to-category table from the codex advancements' criteria, once per reload. */
	static void loadCategories(MinecraftServer server) {
		// A non-empty table is kept until reload; if no codex advancement is found, the table
		// stays empty and is rebuilt on every scan.
		if (!categories.isEmpty()) {
			return;
		}
		Map<String, String> table = new HashMap<>();
		for (String category : CodexRules.CATEGORIES) {
			AdvancementHolder holder = server.getAdvancements()
				.get(Identifier.fromNamespaceAndPath("ultimateskyblock", "codex/" + category));
			if (holder != null) {
				// Criterion names serve as item ids; an item in several categories keeps the first
				// in CodexRules.CATEGORIES order.
				holder.value().criteria().keySet().forEach(item -> table.putIfAbsent(item, category));
			}
		}
		categories = Map.copyOf(table);
	}

	private static List<Filterable<Component>> pages(Reading reading, BlockPos lectern) {
		int max = SkyblockConfig.get().storehousePageCount;
		List<Filterable<Component>> out = new ArrayList<>();
		// StorehouseIndex.pages splits the index into at most storehousePageCount pages of
		// LINES_PER_PAGE lines; lines are joined by newlines, with none after the last line.
		for (List<StorehouseIndex.Line> page : StorehouseIndex.pages(reading.index(), max, LINES_PER_PAGE)) {
			MutableComponent text = Component.empty();
			for (int i = 0; i < page.size(); i++) {
				text.append(line(page.get(i), lectern));
				if (i < page.size() - 1) {
					text.append("\n");
				}
			}
			out.add(Filterable.passThrough(text));
		}
		return out;
	}

	private static Component line(StorehouseIndex.Line line, BlockPos lectern) {
		List<Object> args = new ArrayList<>();
		for (int i = 0; i < line.args().size(); i++) {
			String arg = line.args().get(i);
			// An argument equal to the line's item shows the item's name; box_at lines turn their
			// other arguments into place text; anything else stays a raw string.
			args.add(!line.item().isEmpty() && arg.equals(line.item()) ? itemName(arg)
				: line.key().equals("box_at") ? placeText(arg) : arg);
		}
		MutableComponent text = Component.translatable(KEY + line.key(), args.toArray());
		if (line.item().isEmpty()) {
			return text;
		}
		// Item lines carry the lectern position and item id back to find().
		CompoundTag payload = new CompoundTag();
		payload.putInt("x", lectern.getX());
		payload.putInt("y", lectern.getY());
		payload.putInt("z", lectern.getZ());
		payload.putString("item", line.item());
		return text.withStyle(Style.EMPTY.withClickEvent(new ClickEvent.Custom(FIND, Optional.of(payload))));
	}

	private static Component itemName(String id) {
		// An id that does not parse is shown as literal text.
		Identifier item = Identifier.tryParse(id);
		return item == null ? Component.literal(id)
			: BuiltInRegistries.ITEM.getValue(item).getDefaultInstance().getHoverName();
	}
}
