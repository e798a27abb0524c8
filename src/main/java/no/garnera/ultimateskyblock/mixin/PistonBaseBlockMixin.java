package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

import no.garnera.ultimateskyblock.skill.Skills;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Blocks a piston moves take their placed marks with them. */
@Mixin(PistonBaseBlock.class)
public class PistonBaseBlockMixin {

    // The list of blocks to push, as the resolver found it; the marks move the way the blocks go.
    @ModifyExpressionValue(method = "moveBlocks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/piston/PistonStructureResolver;getToPush()Ljava/util/List;"))
    private List<BlockPos> ultimateskyblock$marksMove(List<BlockPos> toPush, @Local(argsOnly = true) Level level,
                                                      @Local(argsOnly = true) Direction facing,
                                                      @Local(argsOnly = true) boolean extending) {
        // Marks move only on a server level. Retracting pulls the blocks back toward the base, so
        // the marks move against the facing.
        if (level instanceof ServerLevel server) Skills.onPistonMove(server, toPush, extending ? facing : facing.getOpposite());
        // The list is returned untouched, so the piston moves exactly what the resolver found.
        return toPush;
    }
}
