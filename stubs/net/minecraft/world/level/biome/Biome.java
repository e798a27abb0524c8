// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome's precipitation and temperature.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }

    private final Precipitation precipitation;
    private final float temperature;
    private final MobSpawnSettings mobSettings;

    public Biome(Precipitation precipitation, float temperature, MobSpawnSettings mobSettings) {
        this.precipitation = precipitation;
        this.temperature = temperature;
        this.mobSettings = mobSettings;
    }

    public Biome(Precipitation precipitation, float temperature) {
        this(precipitation, temperature, MobSpawnSettings.EMPTY);
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    public boolean hasPrecipitation() {
        return precipitation != Precipitation.NONE;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    /** Snow where it is cold enough, else rain (or none in a dry biome). */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (!hasPrecipitation()) return Precipitation.NONE;
        // pos and seaLevel are ignored, so height never turns rain to snow, as it can in
        // Minecraft.
        return temperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }
}
