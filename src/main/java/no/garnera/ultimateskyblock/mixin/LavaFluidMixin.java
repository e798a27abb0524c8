/*
 * Changes two parts of lava behaviour. The block set where spreading lava meets water is replaced
 * with the one Catalyst returns for that position. Each lava random tick is first offered to
 * VoidAlchemy, which can consume it.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.LavaFluid;

import no.garnera.ultimateskyblock.mechanic.VoidAlchemy;
import no.garnera.ultimateskyblock.world.Catalyst;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LavaFluid.class)
public class LavaFluidMixin {

	/**
	 * When lava spreads into water, the block it forms is chosen by the catalyst.
	 */
	@WrapOperation(method = "spreadTo", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/LevelAccessor;setBlockAndUpdate(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z"))
	private boolean ultimateskyblock$catalyst(LevelAccessor level, BlockPos pos, BlockState state,
	                                          Operation<Boolean> original) {
		// Catalyst needs a Level, so for any other LevelAccessor vanilla's state is written
		// unchanged. Either way the original setBlockAndUpdate still performs the write and
		// returns its result.
		return original.call(level, pos, level instanceof Level serverLevel
			? Catalyst.stone(serverLevel, pos) : state);
	}

	/**
	 * When VoidAlchemy reports it handled the tick, vanilla's lava random tick, which can start
	 * fires nearby, is skipped entirely; otherwise it runs as normal.
	 */
	@Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$geode(ServerLevel level, BlockPos pos, FluidState fluid,
	                                    RandomSource random, CallbackInfo ci) {
		if (VoidAlchemy.lavaRandomTick(level, pos, fluid, random)) {
			ci.cancel();
		}
	}

}
