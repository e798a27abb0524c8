/*
 * Keeps a saved, server-wide list of placed farm blocks, each with a kind string, dimension, block
 * position and owner UUID, obtained through LazyData and written with the codec. Callers add
 * entries when blocks are placed and remove them when they go. count prunes entries of the kind
 * before tallying, using a caller-supplied predicate to decide whether a loaded block still
 * stands. Each change that alters the list calls setDirty.
 */
package no.garnera.ultimateskyblock.skill.perks.farming;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Saved record of placed farm blocks (troughs and pots): their kind, dimension, position and owner.
 */
public class FarmPlaces extends LazyData {

    public static final String TROUGH = "trough";
    public static final String POT = "pot";

    public record Place(String kind, ResourceKey<Level> dimension, BlockPos pos, UUID owner) {
        static final Codec<Place> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("kind").forGetter(Place::kind),
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Place::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(Place::pos),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(Place::owner)).apply(i, Place::new));
    }

    /**
     * A missing "places" field decodes as an empty list, so data with no recorded places still
     * loads.
     */
    public static final Codec<FarmPlaces> CODEC = RecordCodecBuilder.create(i -> i.group(
        Place.CODEC.listOf().optionalFieldOf("places", List.of()).forGetter(s -> s.places)).apply(i, FarmPlaces::new));

    public static final SavedDataType<FarmPlaces> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("ultimateskyblock", "farm_places"),
        FarmPlaces::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final List<Place> places;

    public FarmPlaces() { this(List.of()); }

    /**
     * Copies into an ArrayList because List.of() is immutable, and add, remove, prune and reset
     * all mutate this list.
     */
    private FarmPlaces(List<Place> places) { this.places = new ArrayList<>(places); }

    public static FarmPlaces get(MinecraftServer server) { return lazy(server, TYPE); }

    /** How many places of this kind the owner has, after pruning the ones that no longer stand. */
    public int count(MinecraftServer server, String kind, UUID owner, BiPredicate<ServerLevel, BlockPos> stands) {
        prune(server, kind, stands);
        int count = 0;
        // Adds one for each place whose kind and owner both match; other kinds were not pruned and
        // are skipped here.
        for (Place place : places) count += place.kind().equals(kind) && place.owner().equals(owner) ? 1 : 0;
        return count;
    }

    /** Drops places of this kind whose level is gone, or that are loaded and no longer stand; unloaded ones stay. */
    public void prune(MinecraftServer server, String kind, BiPredicate<ServerLevel, BlockPos> stands) {
        boolean dropped = places.removeIf(place -> {
            if (!place.kind().equals(kind)) return false;
            ServerLevel level = server.getLevel(place.dimension());
            // && binds tighter than ||, so a place is dropped when its level is missing, or when
            // its position is loaded and the predicate says the block no longer stands. Unloaded
            // positions are kept because they cannot be checked.
            return level == null || level.isLoaded(place.pos()) && !stands.test(level, place.pos());
        });
        if (dropped) setDirty();
    }

    /** Every recorded place of a kind, without pruning. */
    public List<Place> of(String kind) {
        List<Place> out = new ArrayList<>();
        for (Place place : places) if (place.kind().equals(kind)) out.add(place);
        return out;
    }

    public void add(String kind, ServerLevel level, BlockPos pos, UUID owner) {
        // Clearing the spot first means re-adding at the same dimension and position, even with
        // another kind or owner, replaces the entry rather than duplicating it.
        remove(level, pos);
        places.add(new Place(kind, level.dimension(), pos.immutable(), owner));
        setDirty();
    }

    public void remove(ServerLevel level, BlockPos pos) {
        // Matches on dimension and position only, whatever the kind or owner.
        if (places.removeIf(place -> place.dimension() == level.dimension() && place.pos().equals(pos))) setDirty();
    }

    /**
     * Clears every kind for every owner.
     */
    public void reset() { places.clear(); setDirty(); }
}
