package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

import no.garnera.ultimateskyblock.mechanic.VoidAlchemy;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.perks.GroveTender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Grows trees: two moments on the one trunk forming. At HEAD the Skills hear
 * a tree is about to grow; at RETURN a grown tree is reported to the Skills
 * and the Grove Tender, and a pale oak to the void alchemy.
 */
@Mixin(TreeGrower.class)
public class TreeGrowerMixin {
    @Inject(method = "growTree", at = @At("HEAD"))
    private void ultimateskyblock$saplings(ServerLevel level, ChunkGenerator generator, BlockPos pos,
                                           BlockState state, RandomSource random,
                                           CallbackInfoReturnable<Boolean> cir) {
        // Fires on every attempt, including ones that go on to fail.
        Skills.treeGrowing(level, pos, state);
    }

    @Inject(method = "growTree", at = @At("RETURN"))
    private void ultimateskyblock$creakingHeart(ServerLevel level, ChunkGenerator generator, BlockPos pos,
                                                BlockState state, RandomSource random,
                                                CallbackInfoReturnable<Boolean> cir) {
        // Identity comparison with the vanilla pale oak grower; only a successful pale oak growth
        // reaches the alchemy.
        if (cir.getReturnValueZ() && (Object) this == TreeGrower.PALE_OAK) {
            VoidAlchemy.paleOakGrown(level, pos, random);
        }
        if (cir.getReturnValueZ()) {
            // Reported only on success; a failed attempt got only the HEAD notice.
            Skills.onTreeGrown(level, pos, state);
            GroveTender.grown(level, pos);
        }
    }
}
