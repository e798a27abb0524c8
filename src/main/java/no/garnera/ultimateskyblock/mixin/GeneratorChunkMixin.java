/*
 * Runs after every block change in a loaded chunk, passing GeneratorSpeed the chunk, position,
 * returned prior state and new state, then telling RoomWatch the position changed.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import no.garnera.ultimateskyblock.place.RoomWatch;
import no.garnera.ultimateskyblock.world.GeneratorSpeed;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Keeps the generator cache and the room watches current as blocks change in loaded chunks.
@Mixin(LevelChunk.class)
public abstract class GeneratorChunkMixin {
    /**
     * RETURN lets the hook read the value vanilla hands back after the block is set, used here as
     * the prior state.
     */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void ultimateskyblock$generatorRemoved(
        BlockPos pos,
        BlockState state,
        int flags,
        CallbackInfoReturnable<BlockState> cir
    ) {
        // Runs for any level the chunk belongs to, client or server.
        GeneratorSpeed.changed((LevelChunk) (Object) this, pos, cir.getReturnValue(), state);
        // Room watches are only touched for chunks of a server level.
        if (((LevelChunk) (Object) this).getLevel() instanceof ServerLevel level) RoomWatch.touch(level, pos);
    }
}
