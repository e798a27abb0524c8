package no.garnera.ultimateskyblock.skill.perks.delver;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.content.ModBlockEntities;

import org.jspecify.annotations.Nullable;

/**
 * The Delver's lamp, the Delver oath's heirloom: while awake it listens for vein faces readied
 * around it and chimes (see {@link DelversLampBlockEntity}).
 */
public class DelversLampBlock extends BaseEntityBlock {

    public static final MapCodec<DelversLampBlock> CODEC = simpleCodec(DelversLampBlock::new);

    public DelversLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<DelversLampBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DelversLampBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level,
            BlockState state, BlockEntityType<T> type) {
        // Listening runs only on the server. The client gets no ticker at all.
        return level.isClientSide() ? null : createTickerHelper(type, ModBlockEntities.DELVERS_LAMP,
            DelversLampBlockEntity::serverTick);
    }
}
