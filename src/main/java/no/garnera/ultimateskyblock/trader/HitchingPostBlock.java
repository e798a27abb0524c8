package no.garnera.ultimateskyblock.trader;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.place.SignalBlock;

import org.jspecify.annotations.Nullable;

/**
 * The hitching post: where visitors dock. Placing it makes it the trader's post, breaking it
 * forgets the post, and using it opens the post's pages. Its state shows what the post knows
 * ({@link HitchingPost#signals}): a visitor present, something ready to collect, lodging owed,
 * and the summons flag. A cue sounded at the post lights it for a while ({@link SignalBlock}).
 */
public class HitchingPostBlock extends Block implements SignalBlock {

    /**
     * These mirror what HitchingPost.signals reports. SUMMONS has no effect on light.
     */
    public static final BooleanProperty VISITOR = BooleanProperty.create("visitor");
    public static final BooleanProperty READY = BooleanProperty.create("ready");
    public static final BooleanProperty LODGING = BooleanProperty.create("lodging");
    public static final BooleanProperty SUMMONS = BooleanProperty.create("summons");

    /** The post's lantern burns while a visitor is docked and glows low while something waits; a signal pulse lights it more. */
    public static int light(BlockState state) {
        // A visitor gives 10. Otherwise READY or LODGING gives 5, and nothing gives 0. A signal
        // pulse can only raise this, never lower it.
        int own = state.getValue(VISITOR) ? 10 : state.getValue(READY) || state.getValue(LODGING) ? 5 : 0;
        return Math.max(own, SignalBlock.light(state.getValue(SIGNAL)));
    }

    public HitchingPostBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // SIGNAL is left at the value stateDefinition.any() gives it.
        registerDefaultState(stateDefinition.any()
                .setValue(VISITOR, false)
                .setValue(READY, false)
                .setValue(LODGING, false)
                .setValue(SUMMONS, false));
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled ticks go to SignalBlock.relax, which handles how a signal pulse fades.
        SignalBlock.relax(level, pos, state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // SIGNAL from SignalBlock must be listed here, or light() reading it would fail on a state
        // without it.
        builder.add(VISITOR, READY, LODGING, SUMMONS, SIGNAL);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placed post becomes the trader's post; only a player placing it is told.
        if (level instanceof ServerLevel server) {
            // A placer that is not a server player is passed as null.
            HitchingPost.placed(server, pos, placer instanceof ServerPlayer player ? player : null);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Forgets the post before neighbours update; a post other than the remembered one is left
        // alone there.
        HitchingPost.removed(level, pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client only reports success; the pages are opened on the server, never for
        // spectators.
        if (player instanceof ServerPlayer who && !who.isSpectator()) {
            HitchingPost.open(who, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
