/*
 * Reads the private tree grower field of a sapling block, so other code can learn which tree that
 * sapling would grow.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the sapling's tree grower.
 */
@Mixin(SaplingBlock.class)
public interface SaplingBlockAccessor {
    /**
     * Mixin generates this getter; the string must match the field's name in SaplingBlock.
     */
    @Accessor("treeGrower")
    TreeGrower ultimateskyblock$treeGrower();
}
