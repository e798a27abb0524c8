// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPatterns: keys of the vanilla banner patterns.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BannerPatterns {
    public static final ResourceKey<BannerPattern> BORDER = key("border");
    public static final ResourceKey<BannerPattern> BRICKS = key("bricks");
    public static final ResourceKey<BannerPattern> CIRCLE_MIDDLE = key("circle");
    public static final ResourceKey<BannerPattern> CROSS = key("cross");
    public static final ResourceKey<BannerPattern> CURLY_BORDER = key("curly_border");
    public static final ResourceKey<BannerPattern> FLOWER = key("flower");
    public static final ResourceKey<BannerPattern> GRADIENT = key("gradient");
    public static final ResourceKey<BannerPattern> GRADIENT_UP = key("gradient_up");
    public static final ResourceKey<BannerPattern> HALF_HORIZONTAL = key("half_horizontal");
    public static final ResourceKey<BannerPattern> RHOMBUS_MIDDLE = key("rhombus");
    public static final ResourceKey<BannerPattern> SKULL = key("skull");
    public static final ResourceKey<BannerPattern> STRIPE_BOTTOM = key("stripe_bottom");
    public static final ResourceKey<BannerPattern> STRIPE_CENTER = key("stripe_center");
    public static final ResourceKey<BannerPattern> TRIANGLES_BOTTOM = key("triangles_bottom");

    private BannerPatterns() {}

    /** The vanilla data pack's entries for these keys (the stand-in knows no more of them). */
    public static void bootstrap(net.minecraft.core.Registry<BannerPattern> registry) {
        for (ResourceKey<BannerPattern> key : java.util.List.of(BORDER, BRICKS, CIRCLE_MIDDLE, CROSS, CURLY_BORDER, FLOWER,
                GRADIENT, GRADIENT_UP, HALF_HORIZONTAL, RHOMBUS_MIDDLE, SKULL, STRIPE_BOTTOM, STRIPE_CENTER, TRIANGLES_BOTTOM)) {
            registry.registerEntry(key, new BannerPattern(key.identifier(), "block.minecraft.banner." + key.identifier().getPath()));
        }
    }

    private static ResourceKey<BannerPattern> key(String name) {
        return ResourceKey.create(Registries.BANNER_PATTERN, Identifier.withDefaultNamespace(name));
    }
}
