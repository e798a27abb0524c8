// Stand-in for Minecraft's net.minecraft.world.level.block.SugarCaneBlock: named by the mod's mixin only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
