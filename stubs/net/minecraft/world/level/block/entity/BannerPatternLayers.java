// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPatternLayers: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.world.item.DyeColor;

public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());
    /** The layers in order, each {"pattern": id, "color": name}; the patterns are read through the registries. */
    public static final Codec<BannerPatternLayers> CODEC = Layer.CODEC.listOf().xmap(BannerPatternLayers::new, BannerPatternLayers::layers);

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {
        /**
         * Only a registered pattern id is read here, where the game's codec also takes a pattern
         * written out inline.
         */
        public static final Codec<Layer> CODEC = RecordCodecBuilder.create(i -> i.group(
                RegistryFixedCodec.create(Registries.BANNER_PATTERN).fieldOf("pattern").forGetter(Layer::pattern),
                Codec.stringResolver(DyeColor::getSerializedName, name -> DyeColor.byName(name, null)).fieldOf("color").forGetter(Layer::color))
                .apply(i, Layer::new));
    }

    public static class Builder {
        private final List<Layer> layers = new ArrayList<>();

        public Builder add(Holder<BannerPattern> pattern, DyeColor color) {
            layers.add(new Layer(pattern, color));
            return this;
        }

        /** Adds the pattern if the lookup has it; leaves it out otherwise. */
        public Builder addIfRegistered(net.minecraft.core.HolderGetter<BannerPattern> patterns,
                net.minecraft.resources.ResourceKey<BannerPattern> key, DyeColor color) {
            patterns.get(key).ifPresent(pattern -> add(pattern, color));
            return this;
        }

        public BannerPatternLayers build() {
            return new BannerPatternLayers(List.copyOf(layers));
        }
    }
}
