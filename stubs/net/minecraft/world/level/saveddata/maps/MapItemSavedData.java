// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData: a map's centre, scale, dimension,
// 128x128 colour bytes and decorations.
package net.minecraft.world.level.saveddata.maps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    /** A marker drawn on a map: its type, where (in map pixels from the centre) and a name. */
    public record Decoration(Holder<MapDecorationType> type, BlockPos pos, String name) {}

    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final byte scale;
    public byte[] colors = new byte[16384];
    private final List<Decoration> decorations = new ArrayList<>();

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking,
            ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.dimension = dimension;
    }

    /** A blank map centred, like the game's, on the middle of the map-sized cell holding the position. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition,
            boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int size = 128 * (1 << scale);
        int cx = Math.floorDiv((int) Math.floor(x + 64.0), size) * size + size / 2 - 64;
        int cz = Math.floorDiv((int) Math.floor(z + 64.0), size) * size + size / 2 - 64;
        return new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, dimension);
    }

    public void updateColor(int x, int z, byte color) {
        if (x < 0 || x >= 128 || z < 0 || z >= 128) return;
        if (colors[x + z * 128] != color) {
            colors[x + z * 128] = color;
            setDirty();
        }
    }

    public void addDecoration(Holder<MapDecorationType> type, BlockPos pos, String name) {
        decorations.add(new Decoration(type, pos, name));
        setDirty();
    }

    public List<Decoration> getDecorations() {
        return List.copyOf(decorations);
    }

    /** Marks a target on the map item; markers are only drawn, so the stand-in keeps none on the item. */
    public static void addTargetDecoration(ItemStack map, BlockPos target, String key, Holder<MapDecorationType> type) {
    }
}
