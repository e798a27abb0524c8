// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class DispenserBlock extends BaseEntityBlock {
    public static final EnumProperty<net.minecraft.core.Direction> FACING = BlockStateProperties.FACING;

    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only FACING is added here; the game's dispenser also has a TRIGGERED property.
        builder.add(FACING);
    }

    /** No block entity is kept for this block by the stand-in. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    /** What dispensing each item does. */
    public static final java.util.Map<net.minecraft.world.item.Item, net.minecraft.core.dispenser.DispenseItemBehavior> DISPENSER_REGISTRY = new java.util.HashMap<>();

    /**
     * A plain HashMap gives null for an item with no behaviour, where the game's registry falls
     * back to a default dispense behaviour.
     */
    public static void registerBehavior(net.minecraft.world.level.ItemLike item, net.minecraft.core.dispenser.DispenseItemBehavior behavior) {
        DISPENSER_REGISTRY.put(item.asItem(), behavior);
    }
}
