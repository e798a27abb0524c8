package no.garnera.ultimateskyblock.skill.perks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.auto.MachineRedstone;

/**
 * A copper tap set into the side of a log (see {@link SapTap}). FACING points away from the log.
 * While not full it drips a sap on random ticks; a use takes the sap, and a comparator reads how
 * full it is.
 */
public class SapTapBlock extends Block implements MachineRedstone.Gauge {
    /** The most sap a tap holds. */
    private static final int HOLD = 8;

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Sap runs from 0 to HOLD, giving nine levels. A tap below HOLD keeps random ticking.
     */
    public static final IntegerProperty SAP = IntegerProperty.create("sap", 0, HOLD);
    /** A resin clump waiting in the tap, set now and then on pale oak. */
    public static final BooleanProperty RESIN = BooleanProperty.create("resin");

    public SapTapBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(SAP, 0).setValue(RESIN, false));
    }

    /** The most sap a tap holds. */
    public static int hold() {
        return HOLD;
    }

    /** Only a tap with room left ticks, so a full one costs nothing. */
    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return state.getValue(SAP) < HOLD;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        SapTap.drip(level, pos, state, random);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // An empty tap gives nothing, so the use passes on.
        if (state.getValue(SAP) <= 0 && !state.getValue(RESIN)) return InteractionResult.PASS;
        // Only the server hands out sap. A client, or a player that is not a server player, just
        // gets SUCCESS.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer taker) {
            SapTap.take(taker, server, pos, state);
        }
        // SUCCESS on the client too, so the hand swings while the server hands out the sap.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        return MachineRedstone.read(this, level, pos);
    }

    @Override
    public int signal(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A block that is no longer this tap reads 0. Only the sap level feeds the signal; resin
        // has no effect on it.
        return state.is(this) ? MachineSignals.sap(state.getValue(SAP)) : 0;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it implies for the current facing, so it reuses
        // rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, because the constructor's default state
        // sets each of them.
        builder.add(FACING, SAP, RESIN);
    }
}
