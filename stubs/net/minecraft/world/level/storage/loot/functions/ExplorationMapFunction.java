// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.ExplorationMapFunction: turns an empty map
// into a map of the nearest start of a destination structure (within the search radius, in chunks, of the loot's
// origin), marked with the decoration; any other item is left as it is.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public class ExplorationMapFunction implements LootItemFunction {
    /** A decoration by its id (the stand-in's types are not a registry). */
    private static final Codec<Holder<MapDecorationType>> DECORATION = Identifier.CODEC.xmap(
            id -> id.equals(MapDecorationTypes.RED_X.value().assetId()) ? MapDecorationTypes.RED_X : Holder.direct(new MapDecorationType(id)),
            holder -> holder.value().assetId());
    /** {"destination": structure(s), "decoration": id, "zoom": n, "search_radius": chunks, "skip_existing_chunks": bool}. */
    public static final MapCodec<ExplorationMapFunction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.holderSet(Registries.STRUCTURE).fieldOf("destination").forGetter(f -> f.destination),
            DECORATION.optionalFieldOf("decoration", MapDecorationTypes.RED_X).forGetter(f -> f.mapDecoration),
            Codec.INT.xmap(Integer::byteValue, Byte::intValue).optionalFieldOf("zoom", (byte) 2).forGetter(f -> f.zoom),
            Codec.INT.optionalFieldOf("search_radius", 50).forGetter(f -> f.searchRadius),
            Codec.BOOL.optionalFieldOf("skip_existing_chunks", true).forGetter(f -> f.skipKnownStructures))
            .apply(i, ExplorationMapFunction::new));

    private final HolderSet<Structure> destination;
    private final Holder<MapDecorationType> mapDecoration;
    private final byte zoom;
    private final int searchRadius;
    private final boolean skipKnownStructures;

    public ExplorationMapFunction(HolderSet<Structure> destination, Holder<MapDecorationType> mapDecoration, byte zoom,
            int searchRadius, boolean skipKnownStructures) {
        this.destination = destination;
        this.mapDecoration = mapDecoration;
        this.zoom = zoom;
        this.searchRadius = searchRadius;
        this.skipKnownStructures = skipKnownStructures;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        return run(stack, context);
    }

    protected ItemStack run(ItemStack stack, LootContext context) {
        Vec3 origin = context.getOptional(LootContextParams.ORIGIN);
        if (!stack.is(Items.MAP) || origin == null) return stack;
        ServerLevel level = context.getLevel();
        Pair<BlockPos, Holder<Structure>> found = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, destination, BlockPos.containing(origin), searchRadius, skipKnownStructures);
        if (found == null) return stack;
        // Minecraft also paints the biome preview onto the new map at this point; this stub skips
        // that step.
        ItemStack map = MapItem.create(level, found.getFirst().getX(), found.getFirst().getZ(), zoom, true, true);
        MapItemSavedData.addTargetDecoration(map, found.getFirst(), "+", mapDecoration);
        return map;
    }

    @Override
    public MapCodec<ExplorationMapFunction> codec() {
        return CODEC;
    }
}
