// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a player's block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Breaks the block as the player would: removed from the level (drops are left to the block). */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        if (level.getBlockState(pos).isAir()) return false;
        return level.destroyBlock(pos, false, player);
    }
}
