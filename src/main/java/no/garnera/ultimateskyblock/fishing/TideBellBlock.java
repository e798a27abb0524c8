package no.garnera.ultimateskyblock.fishing;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Tide Bell heirloom's block (see {@link TideBell}): MOON shows the overworld's moon phase, or
 * {@link #ASLEEP} with no keeper, and CHARGED whether the keeper has a charge banked. Its block
 * entity recasts both; struck by hand it reads them out.
 */
public class TideBellBlock extends BaseEntityBlock {
    public static final MapCodec<TideBellBlock> CODEC = simpleCodec(TideBellBlock::new);

    /** The MOON value of a bell with no keeper, one past the eight moon phases. */
    public static final int ASLEEP = 8;
    public static final IntegerProperty MOON = IntegerProperty.create("moon", 0, ASLEEP);
    public static final BooleanProperty CHARGED = BooleanProperty.create("charged");

    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 14, 13);

    /** A charged bell glows brightest; an awake one faintly; an asleep one not at all. */
    public static int light(BlockState state) {
        if (state.getValue(CHARGED)) return 7;
        return state.getValue(MOON) == ASLEEP ? 0 : 3;
    }

    public TideBellBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(MOON, ASLEEP).setValue(CHARGED, false));
    }

    @Override
    protected MapCodec<TideBellBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MOON, CHARGED);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TideBellBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level,
            BlockState state, BlockEntityType<T> type) {
        // Only the server recasts the bell; the client gets no ticker.
        return level.isClientSide() ? null : createTickerHelper(type, TideBell.TYPE,
                (tickLevel, pos, tickState, bell) -> TideBellBlockEntity.serverTick(
                        tickLevel, pos, tickState, bell));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only the server reads the bell; the client still gets SUCCESS so the hand swings.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer viewer && !viewer.isSpectator()) {
            TideBell.read(server, pos, viewer);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }
}
