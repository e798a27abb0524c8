// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPattern: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.Identifier;

public record BannerPattern(Identifier assetId, String translationKey) {
    /** A banner_pattern file: {"asset_id": "...", "translation_key": "..."}. */
    public static final Codec<BannerPattern> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("asset_id").forGetter(BannerPattern::assetId),
            Codec.STRING.fieldOf("translation_key").forGetter(BannerPattern::translationKey))
            .apply(i, BannerPattern::new));
}
