package no.garnera.ultimateskyblock.team;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Per-kind catalyst use counts across the run; a kind's count starts over once it reaches the
 * life the caller gives.
 */
public class CatalystWear extends LazyData {
	public static final Codec<CatalystWear> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT)
			.xmap(CatalystWear::new, s -> s.used);
	public static final SavedDataType<CatalystWear> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("ultimateskyblock", "catalyst_wear"),
			CatalystWear::new,
			CODEC,
			DataFixTypes.SAVED_DATA_COMMAND_STORAGE
	);

	private final Map<String, Integer> used;

	public CatalystWear() {
		this(Map.of());
	}

	private CatalystWear(Map<String, Integer> used) {
		this.used = new HashMap<>(used);
	}

	public static CatalystWear get(MinecraftServer server) {
		return lazy(server, TYPE);
	}

	/// Counts one use of a catalyst kind that dies after `life` uses — at death the kind starts
	/// over at zero. Returns the post-add count, so `add(id, life) >= life` means "this catalyst
	/// just died". Counted per kind, not globally.
	public int add(String kind, int life) {
		// A missing kind counts from zero, so its first use returns 1.
		int uses = used.getOrDefault(kind, 0) + 1;
		// Reaching the life stores zero while still returning the reaching count; a life of one or
		// less resets on every use, and a shorter life passed later also resets as soon as the
		// count reaches it.
		used.put(kind, uses >= life ? 0 : uses);
		setDirty();
		return uses;
	}

	public int used(String kind) {
		return used.getOrDefault(kind, 0);
	}

	public void reset() {
		used.clear();
		setDirty();
	}
}
