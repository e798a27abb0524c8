/*
 * Lets a perk stop a fall from turning farmland into dirt, while the rest of the fall handling
 * runs as usual.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.skill.Perks;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A player with Light Step does not trample farmland; the fall itself is left to vanilla. */
@Mixin(FarmlandBlock.class)
public class FarmlandBlockMixin {

    /**
     * Wraps only the turnToDirt call inside fallOn, so the fall itself is untouched and only the
     * trampling can be skipped.
     */
    @WrapOperation(method = "fallOn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/FarmlandBlock;turnToDirt(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)V"))
    private void ultimateskyblock$lightStep(@Nullable Entity entity, BlockState state, Level level, BlockPos pos,
                                            Operation<Void> original) {
        // The entity may be null, as the annotation marks it, and is handed to Perks.lightStep as
        // it is. When that returns true the call is dropped and the farmland stays as it was.
        if (!Perks.lightStep(entity)) original.call(entity, state, level, pos);
    }
}
