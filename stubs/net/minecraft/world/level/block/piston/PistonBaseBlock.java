// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonBaseBlock: named by the mod's mixin only.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class PistonBaseBlock extends Block {
    public PistonBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
