package no.garnera.ultimateskyblock.trader;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.PostObjects;

import org.jspecify.annotations.Nullable;

/**
 * A charter hook near the post. A charter banner used on it is hung there ({@link CharterHanging});
 * an empty hand takes the banner down again, or opens the charter on offer while the hook shows
 * one. OPEN marks a hook that counts among the open hooks, HUNG a hook with a banner, and OFFER
 * the one hook showing the charter the trader could grant next ({@link PostObjects}).
 */
public class CharterHookBlock extends BaseEntityBlock {

    public static final MapCodec<CharterHookBlock> CODEC = simpleCodec(CharterHookBlock::new);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty HUNG = BooleanProperty.create("hung");
    public static final BooleanProperty OFFER = BooleanProperty.create("offer");

    /** A hook showing an offer glows brightest; an open hook with a banner glows faintly. */
    public static int light(BlockState state) {
        if (state.getValue(OFFER)) return 7;
        return state.getValue(OPEN) && state.getValue(HUNG) ? 3 : 0;
    }

    public CharterHookBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(OPEN, false)
                .setValue(HUNG, false)
                .setValue(OFFER, false));
    }

    @Override
    protected MapCodec<CharterHookBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OPEN, HUNG, OFFER);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CharterHookBlockEntity(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only a new hook is recorded; state changes of the same hook land here too.
        if (level instanceof ServerLevel server && !oldState.is(this)) CharterHanging.placed(server, pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // The hook's record goes with the block; its banner was dropped by the block entity.
        CharterHanging.removed(level, pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything but a charter banner falls through to the empty-hand use.
        if (!stack.has(Charters.CHARTER)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (!(player instanceof ServerPlayer who) || who.isSpectator()) return InteractionResult.SUCCESS;
        CharterHanging.Result result = CharterHanging.hang(who, GlobalPos.of(level.dimension(), pos.immutable()),
                stack.copyWithCount(1));
        // The hook keeps its own copy, so one banner leaves the hand only once it hangs.
        if (result == CharterHanging.Result.HUNG) stack.shrink(1);
        Overlay.send(who, Component.translatable("charter.ultimateskyblock.hang."
                + result.name().toLowerCase(Locale.ROOT)).withStyle(result == CharterHanging.Result.HUNG
                        ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!(player instanceof ServerPlayer who) || who.isSpectator()) return InteractionResult.SUCCESS;
        if (state.getValue(OFFER)) {
            // The offer opens the charter's page at this hook, and counts as seen.
            PostObjects.offerSeen(who);
            HitchingPost.openOffer(who, pos);
        } else if (state.getValue(HUNG) && CharterHanging.takeDown(who, GlobalPos.of(level.dimension(), pos.immutable()))) {
            Overlay.send(who, Component.translatable("charter.ultimateskyblock.hang.taken_down")
                    .withStyle(ChatFormatting.GRAY));
        }
        return InteractionResult.SUCCESS;
    }
}
