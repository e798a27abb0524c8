// Stand-in for Minecraft's net.minecraft.core.dispenser.DefaultDispenseItemBehavior: by default a dispenser drops one item.
package net.minecraft.core.dispenser;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
    @Override
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        return execute(source, stack);
    }

    protected ItemStack execute(BlockSource source, ItemStack stack) {
        // The split-off item is simply lost here; the game throws it out and plays the dispense
        // sound and animation.
        stack.split(1);
        return stack;
    }

    /** Throwing the item into the world is left to the level stand-in; here it only happens in the game. */
    public static void spawnItem(Level level, ItemStack stack, int accuracy, Direction direction, Position position) {
    }
}
