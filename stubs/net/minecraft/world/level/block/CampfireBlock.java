// Stand-in for Minecraft's net.minecraft.world.level.block.CampfireBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class CampfireBlock extends BaseEntityBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final EnumProperty<net.minecraft.core.Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CampfireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
        registerDefaultState(stateDefinition.any().setValue(LIT, true).setValue(WATERLOGGED, false));
    }

    /** Food with a campfire recipe, used on a lit campfire, goes onto it to cook. */
    @Override
    protected net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state,
            net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        // Unlike the game, which first checks that the held item has a campfire recipe, this stub
        // passes any item to placeFood.
        if (state.getValue(LIT) && level instanceof net.minecraft.server.level.ServerLevel server
                && level.getBlockEntity(pos) instanceof CampfireBlockEntity campfire && campfire.placeFood(server, player, stack)) {
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return net.minecraft.world.InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** A lit campfire's block entity cooks on the server (CampfireBlockEntity.cookTick). */
    @Override
    public <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(
            net.minecraft.world.level.Level level, BlockState state, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        // The game's campfire also ticks on the client while lit, for its smoke, and on the server
        // while unlit, to cool its food; this stub gives no ticker in either case.
        if (!(level instanceof net.minecraft.server.level.ServerLevel) || !state.getValue(LIT)) return null;
        // The game builds this check with RecipeManager.createCheck, which remembers the last
        // recipe it matched; this one looks the recipe up again on every call.
        net.minecraft.world.item.crafting.RecipeManager.CachedCheck<net.minecraft.world.item.crafting.SingleRecipeInput,
                net.minecraft.world.item.crafting.CampfireCookingRecipe> check = (input, l) -> ((net.minecraft.server.level.ServerLevel) l)
                        .recipeAccess().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CAMPFIRE_COOKING, input, l);
        return (l, pos, s, be) -> {
            if (be instanceof CampfireBlockEntity campfire) CampfireBlockEntity.cookTick((net.minecraft.server.level.ServerLevel) l, pos, s, campfire, check);
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The game's campfire also has a SIGNAL_FIRE property, which this stub leaves out of its
        // state definition.
        builder.add(LIT, WATERLOGGED, FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CampfireBlockEntity(pos, state);
    }
}
