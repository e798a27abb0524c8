/*
 * Keeps world-wide tallies per creature kind in saved data obtained through lazyOverworld: a slain
 * count, the first kill's name and day, and an optional watched plinth position. Each mutator
 * calls setDirty so the changes are saved, and setWatch does so only when something actually
 * changes. The codec treats each map as optional and reads a missing one as empty.
 */
package no.garnera.ultimateskyblock.bestiary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

import org.jspecify.annotations.Nullable;

/**
 * World-wide plinth data per creature kind: how many were slain, the first kill's name and day, and the
 * position of the plinth watching the kind.
 */
public class PlinthState extends LazyData {
	/** The name and day recorded with the first kill of a kind. */
	public record First(String name, long day) {
		static final Codec<First> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("name").forGetter(First::name),
				Codec.LONG.fieldOf("day").forGetter(First::day)).apply(i, First::new));
	}

	public static final Codec<PlinthState> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("slain", Map.of()).forGetter(s -> s.slain),
			Codec.unboundedMap(Codec.STRING, First.CODEC).optionalFieldOf("first", Map.of()).forGetter(s -> s.first),
			Codec.unboundedMap(Codec.STRING, GlobalPos.CODEC).optionalFieldOf("watch", Map.of()).forGetter(s -> s.watch)
	).apply(i, PlinthState::new));
	public static final SavedDataType<PlinthState> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("ultimateskyblock", "plinths"),
			PlinthState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

	private final Map<String, Long> slain;
	private final Map<String, First> first;
	private final Map<String, GlobalPos> watch;

	public PlinthState() {
		this(Map.of(), Map.of(), Map.of());
	}

	private PlinthState(Map<String, Long> slain, Map<String, First> first, Map<String, GlobalPos> watch) {
		// Copies each map into a HashMap because the no-arg constructor passes the immutable
		// Map.of(), and merge, put and clear would throw on that.
		this.slain = new HashMap<>(slain);
		this.first = new HashMap<>(first);
		this.watch = new HashMap<>(watch);
	}

	public static PlinthState get(MinecraftServer server) {
		return lazyOverworld(server, TYPE);
	}

	public void slew(String kind, String name, long day) {
		// The first kill of a kind stores 1 and each later kill adds one, so a third kill leaves
		// 3; putIfAbsent keeps the name and day from that first call only.
		slain.merge(kind, 1L, Long::sum);
		first.putIfAbsent(kind, new First(name, day));
		setDirty();
	}

	public long slain(String kind) {
		return slain.getOrDefault(kind, 0L);
	}

	public Optional<First> first(String kind) {
		return Optional.ofNullable(first.get(kind));
	}

	public @Nullable GlobalPos watch(String kind) {
		return watch.get(kind);
	}

	public void setWatch(String kind, @Nullable GlobalPos pos) {
		if (pos == null) {
			// Removing a kind that has no position leaves the data unchanged and clean.
			if (watch.remove(kind) != null) {
				setDirty();
			}
		} else if (!pos.equals(watch.put(kind, pos))) {
			setDirty();
		}
	}

	/** Clears all counts, first kills and watched positions. */
	public void reset() {
		slain.clear();
		first.clear();
		watch.clear();
		setDirty();
	}
}
