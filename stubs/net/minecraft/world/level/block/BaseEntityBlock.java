// Stand-in for Minecraft's net.minecraft.world.level.block.BaseEntityBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The ticker, when the block entity type asked for is the expected one. */
    @SuppressWarnings("unchecked")
    protected static <E extends net.minecraft.world.level.block.entity.BlockEntity, A extends net.minecraft.world.level.block.entity.BlockEntity>
            net.minecraft.world.level.block.entity.BlockEntityTicker<A> createTickerHelper(
            net.minecraft.world.level.block.entity.BlockEntityType<A> type, net.minecraft.world.level.block.entity.BlockEntityType<E> expected,
            net.minecraft.world.level.block.entity.BlockEntityTicker<? super E> ticker) {
        return expected == type ? (net.minecraft.world.level.block.entity.BlockEntityTicker<A>) ticker : null;
    }
}
