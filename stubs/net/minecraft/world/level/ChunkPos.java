// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: written from the mod's calls only.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long pack(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static long pack(BlockPos pos) {
        return pack(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public long pack() {
        return pack(x, z);
    }

    public static ChunkPos unpack(long packed) {
        return new ChunkPos((int) packed, (int) (packed >>> 32));
    }

    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }
    /**
     * Offset 8 here; the game puts the middle block at offset 7.
     */
    public int getMiddleBlockX() { return (x << 4) + 8; }
    public int getMiddleBlockZ() { return (z << 4) + 8; }

    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(pos);
    }
}
