// Stand-in for Minecraft's net.minecraft.world.level.block.WeatheringCopper: written from the mod's calls only.
package net.minecraft.world.level.block;

public interface WeatheringCopper {
    enum WeatherState { UNAFFECTED, EXPOSED, WEATHERED, OXIDIZED }
}
