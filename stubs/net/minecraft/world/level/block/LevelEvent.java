// Stand-in for Minecraft's net.minecraft.world.level.block.LevelEvent: ids of level events (sounds and particles).
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;
    public static final int PARTICLES_PLANT_GROWTH = 1505;

    private LevelEvent() {}
}
