// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool: a jigsaw pool.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
    /** Whether pieces keep their shape (rigid) or follow the terrain. */
    public enum Projection { TERRAIN_MATCHING, RIGID }
}
