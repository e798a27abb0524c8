/*
 * Lets other code change the block a block display entity shows, by casting it to this interface
 * and calling the generated invoker.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the block display's setBlockState. */
@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayInvoker {
    @Invoker("setBlockState")
    void ultimateskyblock$setBlockState(BlockState blockState);
}
