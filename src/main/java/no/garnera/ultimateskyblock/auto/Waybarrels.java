/*
 * Keeps a saved record of home waybarrels and of the item loads waiting at outposts, and ships
 * those loads into their linked home barrels. Homes are keyed by the home barrel's position, and
 * loads by outpost position. Each load has a fixed number of slots, an optional home link and a
 * due flag. At each overworld dawn, every linked load that holds items is marked due and
 * delivered. A load whose home chunk was not loaded stays due and is retried one tick after that
 * chunk loads. Delivery works only on chunks that are already loaded and never forces one to load.
 */
package no.garnera.ultimateskyblock.auto;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.hall.HallRepairRules;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

public class Waybarrels extends LazyData {

	/**
	 * The overworld clock is sampled every 20 server ticks, so dawn is found by comparing two
	 * samples taken 20 ticks apart.
	 */
	private static final int DAWN_CHECK_TICKS = 20;

	/**
	 * The lodestone is a block position in the same dimension as pos; homeAt matches on that
	 * dimension.
	 */
	public record Home(GlobalPos pos, BlockPos lodestone) {
		static final Codec<Home> CODEC = RecordCodecBuilder.create(i -> i.group(
				GlobalPos.CODEC.fieldOf("pos").forGetter(Home::pos),
				BlockPos.CODEC.fieldOf("lodestone").forGetter(Home::lodestone)
		).apply(i, Home::new));
	}

	public record Load(GlobalPos outpost, Optional<GlobalPos> home, NonNullList<ItemStack> items, boolean due) {
		/**
		 * Decoding always yields exactly LOAD_STACKS slots: a shorter saved list is padded with
		 * empty stacks and a longer one is cut off. Encoding writes the list as it stands.
		 */
		static final Codec<NonNullList<ItemStack>> ITEMS = ItemStack.OPTIONAL_CODEC.listOf().xmap(
				list -> {
					NonNullList<ItemStack> items = empty();
					for (int i = 0; i < list.size() && i < items.size(); i++) items.set(i, list.get(i));
					return items;
				},
				items -> items
		);

		/**
		 * Items are left out of the save when stacks() is 0 and rebuilt as empty slots on load; a
		 * missing due reads as false.
		 */
		static final Codec<Load> CODEC = RecordCodecBuilder.create(i -> i.group(
				GlobalPos.CODEC.fieldOf("outpost").forGetter(Load::outpost),
				GlobalPos.CODEC.optionalFieldOf("home").forGetter(Load::home),
				ITEMS.optionalFieldOf("items").forGetter(load -> load.stacks() == 0
						? Optional.<NonNullList<ItemStack>>empty()
						: Optional.of(load.items())),
				Codec.BOOL.optionalFieldOf("due", false).forGetter(Load::due)
		).apply(i, (outpost, home, items, due) -> new Load(outpost, home,
				items.orElseGet(Load::empty), due)));

		private static NonNullList<ItemStack> empty() {
			return NonNullList.withSize(WaybarrelRules.LOAD_STACKS, ItemStack.EMPTY);
		}

		/**
		 * Counts occupied slots, not items: two slots holding 64 and 1 give 2.
		 */
		public int stacks() {
			int n = 0;
			for (ItemStack stack : this.items) n += stack.isEmpty() ? 0 : 1;
			return n;
		}
	}

	/**
	 * Both maps are saved as plain lists and rebuilt into maps by the private constructor.
	 */
	public static final Codec<Waybarrels> CODEC = RecordCodecBuilder.create(i -> i.group(
			Home.CODEC.listOf().optionalFieldOf("homes", List.of()).forGetter(w -> List.copyOf(w.homes.values())),
			Load.CODEC.listOf().optionalFieldOf("loads", List.of()).forGetter(w -> List.copyOf(w.loads.values()))
	).apply(i, Waybarrels::new));

	public static final SavedDataType<Waybarrels> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("ultimateskyblock", "waybarrels"),
			Waybarrels::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

	private final Map<GlobalPos, Home> homes = new HashMap<>();
	private final Map<GlobalPos, Load> loads = new HashMap<>();

	public Waybarrels() {
		this(List.of(), List.of());
	}

	/**
	 * If two entries share a key, the later one in the list replaces the earlier.
	 */
	private Waybarrels(List<Home> homes, List<Load> loads) {
		for (Home home : homes) this.homes.put(home.pos(), home);
		for (Load load : loads) this.loads.put(load.outpost(), load);
	}

	public static Waybarrels get(MinecraftServer server) {
		return lazy(server, TYPE);
	}

	public static Waybarrels peek(MinecraftServer server) {
		return lazyPeek(server, TYPE);
	}

	public @Nullable Home home(GlobalPos pos) {
		return this.homes.get(pos);
	}

	/**
	 * Linear scan over all homes; the first one whose dimension and lodestone position match is
	 * returned.
	 */
	public @Nullable Home homeAt(GlobalPos lodestone) {
		for (Home home : this.homes.values()) {
			if (home.pos().dimension().equals(lodestone.dimension())
					&& home.lodestone().equals(lodestone.pos())) return home;
		}
		return null;
	}

	public @Nullable Load load(GlobalPos outpost) {
		return this.loads.get(outpost);
	}

	public List<Home> homes() {
		return List.copyOf(this.homes.values());
	}

	public List<Load> loads() {
		return List.copyOf(this.loads.values());
	}

	public int links() {
		int n = 0;
		for (Load load : this.loads.values()) n += load.home().isPresent() ? 1 : 0;
		return n;
	}

	public void addHome(Home home) {
		// Map.put returns the previous value, so a new home or a changed one marks the data dirty,
		// while re-adding an identical home does not.
		if (!home.equals(this.homes.put(home.pos(), home))) setDirty();
	}

	public void forgetHome(GlobalPos pos) {
		if (this.homes.remove(pos) != null) setDirty();
	}

	/**
	 * An existing load comes back unchanged; only a new one is created empty and unlinked, and
	 * marks the data dirty.
	 */
	public Load addOutpost(GlobalPos outpost) {
		Load load = this.loads.get(outpost);
		if (load == null) {
			load = new Load(outpost, Optional.empty(),
					NonNullList.withSize(WaybarrelRules.LOAD_STACKS, ItemStack.EMPTY), false);
			this.loads.put(outpost, load);
			setDirty();
		}
		return load;
	}

	/**
	 * Replaces any earlier link but keeps the load's items and due flag; the data is always marked
	 * dirty.
	 */
	public void bind(GlobalPos outpost, GlobalPos home) {
		Load load = addOutpost(outpost);
		this.loads.put(outpost, new Load(outpost, Optional.of(home), load.items(), load.due()));
		setDirty();
	}

	public void markDue(GlobalPos outpost, boolean due) {
		Load load = this.loads.get(outpost);
		if (load != null && load.due() != due) {
			this.loads.put(outpost, new Load(outpost, load.home(), load.items(), due));
			setDirty();
		}
	}

	public void forgetOutpost(GlobalPos outpost) {
		if (this.loads.remove(outpost) != null) setDirty();
	}

	/**
	 * Returns the stored list itself, so edits change the saved load; deliver edits it in place
	 * and then calls setDirty.
	 */
	public @Nullable NonNullList<ItemStack> view(GlobalPos outpost) {
		Load load = this.loads.get(outpost);
		return load == null ? null : load.items();
	}

	/**
	 * Shared by every server; NOTED gathers outposts noted during chunk loads and READY holds them
	 * for one more tick. forget clears both when the server stops.
	 */
	private static final Set<GlobalPos> NOTED = new HashSet<>();
	private static final Set<GlobalPos> READY = new HashSet<>();
	/**
	 * -1 means the clock has not been sampled yet.
	 */
	private static long lastClock = -1L;

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(server ->
				Features.guard("waybarrel", () -> onTick(server)));
		ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) ->
				Features.guard("waybarrel", () -> note(level, chunk.getPos())));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> forget());
	}

	public static void forget() {
		NOTED.clear();
		READY.clear();
		lastClock = -1L;
	}

	static boolean on(MinecraftServer server) {
		return SkyblockConfig.get().waybarrelEnabled && SkyblockState.isSkyblock(server);
	}

	private static void onTick(MinecraftServer server) {
		boolean dawn = false;
		// Until the first sample succeeds, the clock is checked every tick instead of every 20
		// ticks.
		if (server.getTickCount() % DAWN_CHECK_TICKS == 0 || lastClock < 0L) {
			if (on(server)) try (Perf.Timer t = Perf.time("waybarrel.tick")) {
				long clock = server.overworld().getOverworldClockTime();
				// The first sample only sets the baseline and never counts as dawn.
				dawn = lastClock >= 0L && HallRepairRules.crossedDawn(lastClock, clock);
				lastClock = clock;
			}
		}
		if (!dawn && NOTED.isEmpty() && READY.isEmpty()) return;

		// Loads noted on chunk load wait one tick in READY before they are delivered.
		List<GlobalPos> noted = List.copyOf(READY);
		READY.clear();
		READY.addAll(NOTED);
		NOTED.clear();
		// The sets rotate even when the feature is off, so notes do not pile up. Example: a chunk
		// loaded during tick T goes to READY at the end of T and is delivered at the end of T+1.
		if (!on(server) || (!dawn && noted.isEmpty())) return;

		try (Perf.Timer t = Perf.time("waybarrel.dawn")) {
			Waybarrels data = peek(server);
			if (dawn) {
				// loads() returns a copy, so markDue can replace entries during the loop. The
				// second loop fetches the loads again so it sees the due flags just set.
				for (Load load : data.loads()) {
					if (load.home().isPresent() && load.stacks() > 0) data.markDue(load.outpost(), true);
				}
			}
			Shipped total = new Shipped();
			for (Load load : data.loads()) {
				if (load.due() && (dawn || noted.contains(load.outpost()))) deliver(server, data, load, total);
			}
			total.report(server);
		}
	}

	private static void note(ServerLevel level, ChunkPos chunk) {
		if (!SkyblockConfig.get().waybarrelEnabled) return;
		try (Perf.Timer t = Perf.time("waybarrel.tick")) {
			noteLoads(level, chunk);
		}
	}

	/**
	 * Only due loads that have a home in the chunk just loaded are noted.
	 */
	private static void noteLoads(ServerLevel level, ChunkPos chunk) {
		for (Load load : peek(level.getServer()).loads()) {
			if (load.due() && load.home()
					.filter(h -> h.dimension().equals(level.dimension())
							&& ChunkPos.containing(h.pos()).equals(chunk))
					.isPresent()) NOTED.add(load.outpost());
		}
	}

	/**
	 * Adds up one pass's deliveries for telemetry, and for a cue at each home that received items.
	 */
	private static final class Shipped {
		int stacks;
		long items;
		int links;
		/**
		 * Used as a set of homes that received at least one item.
		 */
		final Map<GlobalPos, Boolean> homes = new HashMap<>();

		void report(MinecraftServer server) {
			if (this.stacks == 0) return;
			Telemetry.note(server, "waybarrel_shipped", this.stacks + ":" + this.links, null);
			Telemetry.count(server, "waybarrel.items", this.items);
			for (GlobalPos home : this.homes.keySet()) {
				ServerLevel level = server.getLevel(home.dimension());
				if (level != null) Signals.emit(level, home.pos(), Signals.Tier.NOTABLE,
						Signals.cue("waybarrel.ship"));
			}
		}
	}

	private static void deliver(MinecraftServer server, Waybarrels data, Load load, Shipped total) {
		GlobalPos homePos = load.home().orElse(null);
		WaybarrelBlockEntity home = homePos == null ? null : loadedHome(server, homePos);
		// When the home is not loaded, the load stays due, so loading the home's chunk will note
		// it later.
		if (home == null) return;
		NonNullList<ItemStack> items = load.items();
		int stacks = 0;
		long moved = 0L;
		for (int i = 0; i < items.size(); i++) {
			ItemStack stack = items.get(i);
			if (stack.isEmpty()) continue;
			int before = stack.getCount();
			// A copy is offered, so the stored stack changes only through items.set. Any part that
			// does not fit comes back as rest.
			ItemStack rest = HopperBlockEntity.addItem(null, home, stack.copy(), null);
			int left = rest.isEmpty() ? 0 : rest.getCount();
			if (left < before) {
				stacks++;
				moved += before - left;
				// A slot is replaced only when something moved. Example: 64 offered with 20 left
				// over counts one stack and 44 items, and 20 stay in the slot.
				items.set(i, rest.isEmpty() ? ItemStack.EMPTY : rest);
			}
		}
		if (moved > 0L) {
			home.setChanged();
			total.stacks += stacks;
			total.items += moved;
			total.links++;
			total.homes.put(homePos, Boolean.TRUE);
		}
		// The due flag is cleared even if nothing fit, so leftovers wait for the next dawn.
		data.markDue(load.outpost(), false);
		data.setDirty();
	}

	private static @Nullable WaybarrelBlockEntity loadedHome(MinecraftServer server, GlobalPos home) {
		ServerLevel level = server.getLevel(home.dimension());
		if (level == null) return null;
		// A shift by 4 turns a block coordinate into a chunk coordinate, so x -17 becomes chunk
		// -2. getChunkNow returns only a chunk that is already loaded.
		LevelChunk chunk = level.getChunkSource().getChunkNow(home.pos().getX() >> 4, home.pos().getZ() >> 4);
		return chunk != null && chunk.getBlockEntity(home.pos()) instanceof WaybarrelBlockEntity barrel
				&& barrel.mode() == WaybarrelBlockEntity.Mode.HOME ? barrel : null;
	}
}
