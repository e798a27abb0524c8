/*
 * A room ledger block with a horizontal facing and a fill level, whose room id lives in its block
 * entity. Its outline is four boxes, rotated once per facing in the static block and looked up by
 * state. Placing it turns its front toward the placer. Clicks act only on the server for players
 * who are not spectators: a held item goes to HandIn for the ledger's room, with an overlay
 * message when nothing fits, and an empty hand opens that room's page through HallPages.
 */
package no.garnera.ultimateskyblock.hall;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * A room ledger. Which room it belongs to is stored in its block entity; using an item on it
 * hands the item in to that room, using it empty-handed opens the room's page.
 */
public class HallLedgerBlock extends BaseEntityBlock {
    public static final MapCodec<HallLedgerBlock> CODEC = simpleCodec(HallLedgerBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Ranges from 0 to 4 inclusive, and the default state sets it to 0.
     */
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 4);

    /* Boxes for the north-facing shape: x0, y0, z0, x1, y1, z1. */
    private static final double[][] PARTS = {
            {3, 0, 3, 13, 11, 13},
            {1, 11, 2, 15, 13, 14},
            {2, 13, 4, 14, 15, 12},
            {7, 11, 1, 9, 13, 2},
    };
    /**
     * Filled once in the static block below with one shape per horizontal direction, so the lookup
     * in getShape finds every FACING value.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // North needs no turns, east one, south two and west three. For example, the tab {7, 11,
        // 1, 9, 13, 2} sits at x 7..9, z 1..2. One turn for east gives x 16-2=14 to 16-1=15 and z
        // 7..9. A second turn for south gives x 7..9 and z 14..15.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            /* Each quarter turn is (x,z) -> (16-z, x). */
            int turns = facing == Direction.EAST ? 1 : facing == Direction.SOUTH ? 2
                    : facing == Direction.WEST ? 3 : 0;
            VoxelShape shape = Shapes.empty();
            for (double[] part : PARTS) {
                double x0 = part[0], z0 = part[2], x1 = part[3], z1 = part[5];
                for (int t = 0; t < turns; t++) {
                    // The new x0 comes from z1, not z0, because 16 - z reverses order, and this
                    // keeps x0 below x1.
                    double nx0 = 16 - z1;
                    double nx1 = 16 - z0;
                    double nz0 = x0;
                    double nz1 = x1;
                    x0 = nx0;
                    x1 = nx1;
                    z0 = nz0;
                    z1 = nz1;
                }
                // Y bounds come straight from the part because the turn is about the vertical axis
                // only.
                shape = Shapes.or(shape, Block.box(x0, part[1], z0, x1, part[4], z1));
            }
            SHAPES.put(facing, shape);
        }
    }

    public HallLedgerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(FILL, 0));
    }

    @Override
    protected MapCodec<HallLedgerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FILL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The horizontal direction is the way the placer looks, so its opposite makes the ledger's
        // front face them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level,
            BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every ledger gets its own block entity, which the use handlers read for the room id.
        return new HallLedgerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the server acts; on the client, and for spectators, a held item's click is used up so
        // the item's own use does not run.
        if (!(player instanceof ServerPlayer who) || who.isSpectator()) {
            // An empty hand gives TRY_WITH_EMPTY_HAND so the game goes on to useWithoutItem, and
            // the result is the same on both sides.
            return stack.isEmpty() ? InteractionResult.TRY_WITH_EMPTY_HAND : InteractionResult.SUCCESS;
        }
        // With no ledger block entity here, the held item is not consumed and the click falls
        // through to useWithoutItem.
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof HallLedgerBlockEntity ledger)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // Only NOTHING_FITS sends the message; every other result of the hand-in still ends the
        // click with SUCCESS.
        if (HandIn.hold(who, ledger.room(), stack) == HandIn.Result.NOTHING_FITS) {
            Overlay.send(who, Component.translatable("hall.ultimateskyblock.nothing_fits",
                    stack.getHoverName()));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // SUCCESS is returned in every case, so spectators and clients also use up the click, but
        // only a server player who is not a spectator gets the room page.
        if (player instanceof ServerPlayer who && !who.isSpectator()
                && level.getBlockEntity(pos) instanceof HallLedgerBlockEntity ledger) {
            HallPages.room(who, ledger.room());
        }
        return InteractionResult.SUCCESS;
    }
}
