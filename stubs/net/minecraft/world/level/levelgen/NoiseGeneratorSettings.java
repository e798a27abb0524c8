// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings: written from the mod's calls only.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

public record NoiseGeneratorSettings() {
    /** A noise_settings file; the mod reads only its id, so none of its fields are read. */
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = Codec.unit(NoiseGeneratorSettings::new);
}
