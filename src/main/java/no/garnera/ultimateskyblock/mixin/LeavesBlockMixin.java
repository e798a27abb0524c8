/*
 * Speeds up leaf decay only when the config enables fast decay and the server is a skyblock
 * server; otherwise both hooks return at once. A decaying leaf is removed either on a scheduled
 * tick after it first becomes decaying, or on its next random tick. Both paths call LeafDecay.drop
 * and then removeBlock, so the loot comes from the mod instead of vanilla's own decay.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.world.LeafDecay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LeavesBlock.class)
public abstract class LeavesBlockMixin {

	/**
	 * Vanilla's own test for whether a leaf state should decay, shadowed so both hooks apply the
	 * same rule.
	 */
	@Shadow
	protected abstract boolean decaying(BlockState state);

	/**
	 * Leaves that become decaying get a tick scheduled two to eleven ticks later; leaves that
	 * were already decaying on that tick drop their loot and are removed.
	 */
	@Inject(method = "tick", at = @At("TAIL"))
	private void ultimateskyblock$fastDecay(BlockState before, ServerLevel level, BlockPos pos, RandomSource random,
	                                        CallbackInfo ci) {
		if (!ultimateskyblock$fast(level)) {
			return;
		}
		// Re-read after vanilla's tick, which may have updated the leaf's distance or replaced the
		// block.
		BlockState now = level.getBlockState(pos);
		// A leaf that vanilla's update reconnected to a log, or a block that is no longer this
		// leaf, is left alone.
		if (now.getBlock() != (Block) (Object) this || !decaying(now)) {
			return;
		}
		if (decaying(before)) {
			LeafDecay.drop(level, pos, now);
			level.removeBlock(pos, false);
		} else {
			// nextInt(10) gives 0 to 9. On that later tick the before state is already decaying,
			// so the branch above removes the block.
			level.scheduleTick(pos, (Block) (Object) this, 2 + random.nextInt(10));
		}
	}

	/**
	 * Cancelling at HEAD means vanilla's own random-tick decay never runs for a decaying leaf
	 * while fast decay is on.
	 */
	@Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$randomDecay(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
	                                          CallbackInfo ci) {
		if (ultimateskyblock$fast(level) && decaying(state)) {
			LeafDecay.drop(level, pos, state);
			level.removeBlock(pos, false);
			ci.cancel();
		}
	}

	/**
	 * Read on every call rather than cached, so a config change applies from the next tick.
	 */
	private static boolean ultimateskyblock$fast(ServerLevel level) {
		return SkyblockConfig.get().fastLeafDecay && SkyblockState.isSkyblock(level.getServer());
	}

}
