// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset: the dimensions a world type makes,
// each with its dimension type and its generator's noise settings (the parts of a world_preset file the stand-in reads).
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

public record WorldPreset(Map<Identifier, Dimension> dimensions) {
    /** {"generator": {"type": ..., "settings": <noise settings id>}}; settings is absent for other generators. */
    public record Generator(Identifier type, Optional<Holder<NoiseGeneratorSettings>> settings) {
        static final Codec<Generator> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("type").forGetter(Generator::type),
                RegistryFixedCodec.create(Registries.NOISE_SETTINGS).lenientOptionalFieldOf("settings").forGetter(Generator::settings))
                .apply(i, Generator::new));
    }

    public record Dimension(Identifier type, Generator generator) {
        static final Codec<Dimension> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("type").forGetter(Dimension::type),
                Generator.CODEC.fieldOf("generator").forGetter(Dimension::generator))
                .apply(i, Dimension::new));
    }

    /** A world_preset file: {"dimensions": {"minecraft:overworld": {...}, ...}}. */
    public static final Codec<WorldPreset> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Identifier.CODEC, Dimension.CODEC).fieldOf("dimensions").forGetter(WorldPreset::dimensions))
            .apply(i, WorldPreset::new));
}
