// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame: a frame on a block face holding one stack.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private static final EntityType<ItemFrame> TYPE = EntityType.Builder.<ItemFrame>of(ItemFrame::new, MobCategory.MISC)
            .sized(0.5F, 0.5F).build(null);

    private ItemStack item = ItemStack.EMPTY;
    private int rotation;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        super(TYPE, level);
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        setDirection(direction);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        // Copies the full count; Minecraft's frame keeps a copy of one item.
        this.item = stack.copy();
    }

    public void setItem(ItemStack stack, boolean update) {
        // The update flag is ignored.
        setItem(stack);
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation % 8;
    }
}
