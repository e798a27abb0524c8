// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: a block entity's client data.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Holds the block entity itself, where the game's packet holds an update tag.
 */
public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntity blockEntity) implements Packet<ClientGamePacketListener> {
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity);
    }
}
