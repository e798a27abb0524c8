/*
 * Exposes the shulker box block's non-public canOpen check as a static method that code outside
 * the block can call.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Makes the shulker box's {@code canOpen} check reachable from outside the block. */
@Mixin(ShulkerBoxBlock.class)
public interface ShulkerBoxBlockInvoker {

    @Invoker("canOpen")
    static boolean ultimateskyblock$canOpen(BlockState state, Level level, BlockPos pos,
                                            ShulkerBoxBlockEntity box) {
        // Mixin replaces this body with a call to canOpen, so the throw is reached only if the
        // invoker was never applied.
        throw new AssertionError();
    }
}
