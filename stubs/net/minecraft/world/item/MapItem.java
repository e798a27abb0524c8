// Stand-in for Minecraft's net.minecraft.world.item.MapItem: a filled map, whose data the level keeps by map id.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import org.jspecify.annotations.Nullable;

public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }

    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        applyNewSavedData(level, stack, x, z, scale, trackingPosition, unlimitedTracking);
        return stack;
    }

    /** Makes fresh map data centred near x, z, stores it in the level under a new id and puts that id on the stack. */
    public static void applyNewSavedData(Level level, ItemStack stack, int x, int z, int scale,
            boolean trackingPosition, boolean unlimitedTracking) {
        MapItemSavedData data = MapItemSavedData.createFresh(x, z, (byte) scale, trackingPosition, unlimitedTracking,
                level.dimension());
        MapId id = level.getFreeMapId();
        level.setMapData(id, data);
        stack.set(DataComponents.MAP_ID, id);
    }

    public static @Nullable MapItemSavedData getSavedData(ItemStack stack, Level level) {
        MapId id = stack.get(DataComponents.MAP_ID);
        return id == null ? null : level.getMapData(id);
    }
}
