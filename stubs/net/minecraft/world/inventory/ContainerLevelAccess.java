// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerLevelAccess: where a block's menu was opened.
package net.minecraft.world.inventory;

import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    ContainerLevelAccess NULL = action -> {
    };

    /** Runs the action with the level and position, if the menu has them. */
    void execute(BiConsumer<Level, BlockPos> action);

    static ContainerLevelAccess create(Level level, BlockPos pos) {
        return action -> action.accept(level, pos);
    }
}
