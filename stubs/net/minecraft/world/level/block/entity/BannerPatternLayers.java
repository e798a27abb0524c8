// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPatternLayers: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.item.DyeColor;

public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {}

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
