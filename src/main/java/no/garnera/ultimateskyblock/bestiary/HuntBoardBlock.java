package no.garnera.ultimateskyblock.bestiary;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The Hunt Board block. A player placing it tells {@link HuntBoard#placed}, and the first board
 * placed becomes the world's board; using it opens the board's page. LIT is the board's lantern,
 * kept by {@link HuntBoard#lantern} while contracts wait.
 */
public class HuntBoardBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public HuntBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults are north and unlit. getStateForPlacement replaces the facing, and LIT stays
        // false until HuntBoard#lantern sets it.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be listed here, or the default state above could not set them.
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the player placing it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The base behaviour runs first, before the board is reported.
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs only for a board placed from an item; the board the post hangs is reported by
        // PostObjects itself.
        if (level instanceof ServerLevel server) {
            // A placer that is not a server player, or no placer at all, is passed on as null.
            HuntBoard.placed(server, pos, placer instanceof ServerPlayer player ? player : null);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The page is opened on the server, never for spectators.
        if (player instanceof ServerPlayer who && !who.isSpectator()) {
            HuntBoard.open(who, pos);
        }
        // SUCCESS is returned on both sides and for spectators too, so the click ends here even
        // when no page opens.
        return InteractionResult.SUCCESS;
    }
}
