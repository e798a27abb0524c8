package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.world.Crushing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A falling anvil that lands crushes the block beneath it. */
@Mixin(AnvilBlock.class)
public class AnvilBlockMixin {

    // TAIL: the anvil already stands at its landing spot, so Crushing may chip it.
    @Inject(method = "onLand", at = @At("TAIL"))
    private void ultimateskyblock$crush(Level level, BlockPos pos, BlockState state, BlockState replaced,
                                        FallingBlockEntity falling, CallbackInfo ci) {
        // Only the server crushes, and clients see the block changes it makes.
        if (level instanceof ServerLevel server) Crushing.onAnvilLand(server, pos, state);
    }
}
