// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: the frame's partial tick.
package net.minecraft.client;

/**
 * Only the partial tick, unlike the game's tracker.
 */
public interface DeltaTracker {
    DeltaTracker ZERO = ignoreFrozen -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);
}
