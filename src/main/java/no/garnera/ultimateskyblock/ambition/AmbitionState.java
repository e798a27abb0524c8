/*
 * Holds one world's ambition progress as saved data: the opening-window tick count, whether and
 * what was sealed, the completed step ids, the cleared flag, the lectern position, the active rule
 * ids with a home biome, and a checked flag. The codec rebuilds it from disk and fills each absent
 * field with its default, and get obtains the server's instance through LazyData.lazy. Every
 * mutator asks newer() first and returns without touching any field when it is true. changed()
 * also marks the data dirty only when newer() is false. So a world whose stored schema
 * Schema.newer reports as ahead of SCHEMA keeps exactly what was read.
 */
package no.garnera.ultimateskyblock.ambition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Schema;

import org.jspecify.annotations.Nullable;

/** Per-world ambition state; writes are ignored when the stored schema is newer. */
public class AmbitionState extends LazyData {

	public static final int SCHEMA = 1;
	/**
	 * Every field except the schema is optional with a default, so a save without "done" loads as
	 * an empty set and one without "lectern" loads as null. The done set is written as a list copy
	 * because the codec field is a List.
	 */
	public static final Codec<AmbitionState> CODEC = RecordCodecBuilder.create(i -> i.group(
			Schema.FIELD.forGetter(s -> s.schema),
			Codec.INT.optionalFieldOf("window_ticks", 0).forGetter(s -> s.windowTicks),
			Codec.BOOL.optionalFieldOf("sealed", false).forGetter(s -> s.sealed),
			Codec.STRING.optionalFieldOf("chosen", "").forGetter(s -> s.chosen),
			Codec.STRING.listOf().optionalFieldOf("done", List.of()).forGetter(s -> List.copyOf(s.done)),
			Codec.BOOL.optionalFieldOf("cleared", false).forGetter(s -> s.cleared),
			BlockPos.CODEC.optionalFieldOf("lectern").forGetter(s -> Optional.ofNullable(s.lectern)),
			Codec.STRING.listOf().optionalFieldOf("rules", List.of()).forGetter(s -> s.rules),
			Codec.STRING.optionalFieldOf("home_biome", "").forGetter(s -> s.homeBiome),
			Codec.BOOL.optionalFieldOf("checked", false).forGetter(s -> s.checked)
	).apply(i, (schema, window, sealed, chosen, done, cleared, lectern, rules, biome, checked) -> {
		// A stored schema of zero or below is read as SCHEMA, so 0 becomes 1. Any positive value
		// is kept so that newer() can compare it.
		AmbitionState state = new AmbitionState(schema <= 0 ? SCHEMA : schema);
		state.windowTicks = window;
		state.sealed = sealed;
		state.chosen = chosen;
		// Adding into the LinkedHashSet drops repeated ids and keeps the saved order.
		state.done.addAll(done);
		state.cleared = cleared;
		state.lectern = lectern.orElse(null);
		// Copied into an ArrayList so the field never holds the decoded list itself.
		state.rules = new ArrayList<>(rules);
		state.homeBiome = biome;
		state.checked = checked;
		return state;
	}));

	/**
	 * A world with no saved file gets a state from the no-argument constructor, at SCHEMA; a
	 * loaded world goes through CODEC.
	 */
	public static final SavedDataType<AmbitionState> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("ultimateskyblock", "ambitions"),
			AmbitionState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

	private final int schema;
	private int windowTicks;
	private boolean sealed;
	private String chosen = "";
	/**
	 * Ids of completed steps, in insertion order, in the form ambitionId:stepId that Ambitions
	 * builds.
	 */
	private final Set<String> done = new LinkedHashSet<>();
	private boolean cleared;
	private @Nullable BlockPos lectern;
	private List<String> rules = new ArrayList<>();
	private String homeBiome = "";
	// Set once the first tick after a load has settled the window.
	private boolean checked;

	public AmbitionState() {
		this(SCHEMA);
	}

	private AmbitionState(int schema) {
		this.schema = schema;
	}

	public static AmbitionState get(MinecraftServer server) {
		return lazy(server, TYPE);
	}

	public boolean newer() {
		return Schema.newer(schema, SCHEMA);
	}

	private void changed() {
		if (!newer()) setDirty();
	}

	public int windowTicks() {
		return windowTicks;
	}

	public void addWindowTicks(int ticks) {
		if (newer()) return;
		windowTicks += ticks;
		changed();
	}

	public boolean sealed() {
		return sealed;
	}

	/** One-way: either an ambition was carved or the window closed with "none". */
	public void seal(String ambition) {
		// Callers test sealed() before calling this. An empty string records the none outcome.
		if (newer()) return;
		sealed = true;
		chosen = ambition;
		changed();
	}

	public String chosen() {
		return chosen;
	}

	public Set<String> done() {
		// Returns a read-only view over the live set, so it reflects later markDone calls.
		return Collections.unmodifiableSet(done);
	}

	/** @return true when the step id was newly recorded. */
	public boolean markDone(String step) {
		// When newer() is true, the && skips done.add, so nothing is recorded and false is
		// returned. A duplicate id also returns false and does not mark the data dirty.
		boolean added = !newer() && done.add(step);
		if (added) changed();
		return added;
	}

	public boolean cleared() {
		return cleared;
	}

	public void setCleared() {
		if (newer()) return;
		cleared = true;
		changed();
	}

	public @Nullable BlockPos lectern() {
		return lectern;
	}

	public void setLectern(BlockPos pos) {
		if (newer()) return;
		// Stores an immutable copy so that a mutable position passed in cannot later move the
		// stored lectern.
		lectern = pos.immutable();
		changed();
	}

	public List<String> rules() {
		return Collections.unmodifiableList(rules);
	}

	public String homeBiome() {
		return homeBiome;
	}

	/** Replaces the rule list and the home biome. */
	public void setRules(List<String> rules, String homeBiome) {
		if (newer()) return;
		// Copies the list, so later changes to the caller's list do not reach the stored rules.
		this.rules = new ArrayList<>(rules);
		this.homeBiome = homeBiome;
		changed();
	}

	public boolean checked() {
		return checked;
	}

	public void markChecked() {
		if (newer()) return;
		// Persisted through the codec like the other fields, so once set it stays set across
		// reloads.
		checked = true;
		changed();
	}
}
