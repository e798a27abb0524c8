// Stand-in for Minecraft's net.minecraft.SharedConstants: game-wide constants.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}

    public static final boolean IS_RUNNING_IN_IDE = false;
    public static final boolean DEBUG_DISABLE_FEATURES = false;
    public static final int TICKS_PER_SECOND = 20;
    public static final int TICKS_PER_MINUTE = 1200;
    public static final int TICKS_PER_GAME_DAY = 24000;
    public static final int WORLD_RESOLUTION = 16;
}
