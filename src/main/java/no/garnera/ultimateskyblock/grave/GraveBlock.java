package no.garnera.ultimateskyblock.grave;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.content.ModBlockEntities;

import org.jspecify.annotations.Nullable;

/**
 * The grave a death leaves (see {@link Grave}): its block entity holds the pack and XP. Used, it
 * opens like a chest; used while sneaking, it hands over all the player can carry. Once empty it
 * removes itself.
 */
public class GraveBlock extends BaseEntityBlock {

    public static final MapCodec<GraveBlock> CODEC = simpleCodec(GraveBlock::new);

    public GraveBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<GraveBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GraveBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level,
            BlockState state, BlockEntityType<T> type) {
        // Only the server settles graves; the client gets no ticker.
        return level.isClientSide() ? null : createTickerHelper(type, ModBlockEntities.GRAVE,
                (tickLevel, pos, tickState, grave) -> GraveBlockEntity.serverTick(
                        tickLevel, pos, tickState, grave));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (level instanceof ServerLevel && player instanceof ServerPlayer opener && !opener.isSpectator()
                && level.getBlockEntity(pos) instanceof GraveBlockEntity grave) {
            if (opener.isShiftKeyDown()) {
                grave.takeAll(opener);
            } else {
                // Opening hands out the stored XP; the slots are then taken by hand.
                grave.opened(opener);
                opener.openMenu(grave);
            }
        }
        // SUCCESS is returned on the client too, so the hand swings while the server acts.
        return InteractionResult.SUCCESS;
    }
}
