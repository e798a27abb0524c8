// Stand-in for Minecraft's net.minecraft.world.level.block.CrafterBlock: a crafter that crafts when it gets power: four
// ticks after the signal rises it looks up the crafting recipe for its 3x3 grid (getPotentialResults), hands the result
// out of its front (dispenseItem: into a container there, else dropped) and uses up one of each ingredient.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class CrafterBlock extends BaseEntityBlock {
    /**
     * The game's crafter has a FrontAndTop ORIENTATION property and a CRAFTING flag instead; this
     * stub has a plain FACING and no crafting state.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty TRIGGERED = BlockStateProperties.TRIGGERED;

    public CrafterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TRIGGERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TRIGGERED);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        boolean powered = level.hasNeighborSignal(pos);
        if (powered && !state.getValue(TRIGGERED)) {
            level.scheduleTick(pos, this, 4);
            level.setBlock(pos, state.setValue(TRIGGERED, true), Block.UPDATE_CLIENTS);
        } else if (!powered && state.getValue(TRIGGERED)) {
            level.setBlock(pos, state.setValue(TRIGGERED, false), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!(level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter)) return;
        CraftingInput input = crafter.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> recipe = getPotentialResults(level, input);
        ItemStack result = recipe.map(r -> r.value().assemble(input)).orElse(ItemStack.EMPTY);
        if (result.isEmpty()) {
            level.levelEvent(1050, pos, 0);
            return;
        }
        dispenseItem(level, pos, crafter, result, state, recipe.get());
        for (int slot = 0; slot < crafter.getContainerSize(); slot++) {
            ItemStack used = crafter.getItem(slot);
            if (used.isEmpty()) continue;
            // Unlike the game, which takes the recipe's remaining items and dispenses them out of
            // the front, this stub puts an item's crafting remainder back into its slot once that
            // stack runs out.
            ItemStack remainder = used.getItem().getCraftingRemainder();
            used.shrink(1);
            if (used.isEmpty() && !remainder.isEmpty()) crafter.setItem(slot, remainder);
        }
        crafter.setChanged();
    }

    public static Optional<RecipeHolder<CraftingRecipe>> getPotentialResults(ServerLevel level, CraftingInput input) {
        return level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level);
    }

    /** The result goes into the container in front, or what does not fit drops in front. */
    private void dispenseItem(ServerLevel level, BlockPos pos, CrafterBlockEntity crafter, ItemStack result, BlockState state,
            RecipeHolder<?> recipe) {
        BlockPos front = pos.relative(state.getValue(FACING));
        Container container = HopperBlockEntity.getContainerAt(level, front);
        ItemStack left = result.copy();
        if (container != null) left = HopperBlockEntity.addItem(crafter, container, left, state.getValue(FACING).getOpposite());
        // The game throws what is left out of the front as a moving item entity; popResource here
        // just drops it at the front block.
        if (!left.isEmpty()) Block.popResource(level, front, left);
        level.levelEvent(1049, pos, 0);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CrafterBlockEntity(pos, state);
    }
}
