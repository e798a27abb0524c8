// Stand-in for Minecraft's net.minecraft.world.level.block.BrushableBlock: suspicious sand or gravel; its block entity
// (BrushableBlockEntity) holds the loot a brush uncovers, and once brushed clean it turns into its plain block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game's block, it never falls when unsupported.
 */
public class BrushableBlock extends BaseEntityBlock {
    private final Block turnsInto;

    public BrushableBlock(Block turnsInto, BlockBehaviour.Properties properties) {
        super(properties);
        this.turnsInto = turnsInto;
    }

    /** The block left once the loot is brushed out: sand or gravel. */
    public Block getTurnsInto() {
        return turnsInto;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BrushableBlockEntity(pos, state);
    }
}
