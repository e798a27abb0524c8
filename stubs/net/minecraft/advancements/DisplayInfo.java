// Stand-in for Minecraft's net.minecraft.advancements.DisplayInfo: how an advancement shows (icon, title, description).
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.ItemStackTemplate;

public record DisplayInfo(ItemStackTemplate icon, Component title, Component description, boolean hidden) {
    /**
     * Reads only icon, title, description and hidden, unlike Minecraft's codec, which also takes
     * frame, background, show_toast and announce_to_chat.
     */
    public static final Codec<DisplayInfo> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemStackTemplate.CODEC.fieldOf("icon").forGetter(DisplayInfo::icon),
            ComponentSerialization.CODEC.fieldOf("title").forGetter(DisplayInfo::title),
            ComponentSerialization.CODEC.fieldOf("description").forGetter(DisplayInfo::description),
            Codec.BOOL.optionalFieldOf("hidden", false).forGetter(DisplayInfo::hidden))
            .apply(i, DisplayInfo::new));

    public boolean isHidden() {
        return hidden;
    }
}
