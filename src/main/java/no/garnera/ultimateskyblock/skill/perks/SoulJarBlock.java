package no.garnera.ultimateskyblock.skill.perks;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The Soul Jar: a jar that banks experience (see {@link SoulJars}). A use puts the carried partial
 * level in, a sneaking use takes enough out to reach the next level, and a damaged mending item
 * used on it is repaired from the jars in range.
 */
public class SoulJarBlock extends BaseEntityBlock {

    public static final MapCodec<SoulJarBlock> CODEC = simpleCodec(SoulJarBlock::new);

    public SoulJarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<SoulJarBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Returning null cancels the placement; mayPlace tells the player why first.
        if (ctx.getLevel() instanceof ServerLevel && ctx.getPlayer() instanceof ServerPlayer player
                && !SoulJars.mayPlace(player)) {
            return null;
        }
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Only a server player placer becomes the owner and has the jar recorded as theirs.
        if (level instanceof ServerLevel && by instanceof ServerPlayer player
                && level.getBlockEntity(pos) instanceof SoulJarBlockEntity jar) {
            SoulJars.placed(player, jar);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SoulJarBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything but a damaged mending item falls through to useWithoutItem.
        if (!SoulJars.mendable(held)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (player instanceof ServerPlayer server) SoulJars.mend(server, held);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof SoulJarBlockEntity jar) {
            if (server.isShiftKeyDown()) SoulJars.withdraw(server, jar);
            else SoulJars.deposit(server, jar);
        }
        // SUCCESS is returned on the client too, so both sides agree the click was consumed.
        return InteractionResult.SUCCESS;
    }
}
