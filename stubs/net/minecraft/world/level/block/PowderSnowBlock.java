// Stand-in for Minecraft's net.minecraft.world.level.block.PowderSnowBlock: snow an entity sinks into (it has no
// collision); an entity inside it is in powder snow this tick (Entity.isInPowderSnow), which freezes a living one.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class PowderSnowBlock extends Block {
    public PowderSnowBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects,
            boolean pastEdges) {
        // This does not slow the entity, unlike Minecraft, which makes it stuck in the snow.
        entity.isInPowderSnow = true;
    }
}
