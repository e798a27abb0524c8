package no.garnera.ultimateskyblock.skill.perks.farming;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.content.ModBlockEntities;

import org.jspecify.annotations.Nullable;

/**
 * The Scarecrow: a player-owned block that reaps the ripe crops around it into a nearby bin (see
 * {@link ScarecrowBlockEntity}). Placing one needs the perk and a free place under the owner's cap
 * (see {@link Scarecrows}); a comparator reads its gauge.
 */
public class ScarecrowBlock extends BaseEntityBlock implements MachineRedstone.Gauge {

    public static final MapCodec<ScarecrowBlock> CODEC = simpleCodec(ScarecrowBlock::new);

    public ScarecrowBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<ScarecrowBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Returning null cancels the placement; mayPlace tells the player why first.
        if (ctx.getLevel() instanceof ServerLevel level && ctx.getPlayer() instanceof ServerPlayer player
                && !Scarecrows.mayPlace(level, player)) {
            return null;
        }
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Only a server player placer becomes the owner; a scarecrow placed any other way never
        // ticks.
        if (level instanceof ServerLevel server && by instanceof ServerPlayer player
                && level.getBlockEntity(pos) instanceof ScarecrowBlockEntity scarecrow) {
            scarecrow.owner(player.getUUID());
            Scarecrows.get(server.getServer()).add(server, pos, player.getUUID());
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ScarecrowBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level,
            BlockState state, BlockEntityType<T> type) {
        // Reaping runs only on the server. The client gets no ticker at all.
        return level.isClientSide() ? null : createTickerHelper(type, ModBlockEntities.SCARECROW,
            ScarecrowBlockEntity::serverTick);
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
        return level.getBlockEntity(pos) instanceof ScarecrowBlockEntity scarecrow ? scarecrow.gauge() : 0;
    }
}
