// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: the difficulty at a place and time.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        // Ignores the level time, inhabited time and moon brightness, unlike the game, which
        // scales the effective difficulty by them.
        this.effectiveDifficulty = base == Difficulty.PEACEFUL ? 0.0F : base.ordinal() + 0.0F;
    }

    public Difficulty getDifficulty() {
        return base;
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }
}
