// Stand-in for Minecraft's net.minecraft.core.QuartPos: 4-block (biome) coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}
    public static int fromBlock(int block) { return block >> 2; }
    public static int toBlock(int quart) { return quart << 2; }
    public static int fromSection(int section) { return section << 2; }
    public static int toSection(int quart) { return quart >> 2; }
}
