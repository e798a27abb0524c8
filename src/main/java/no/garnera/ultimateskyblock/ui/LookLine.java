package no.garnera.ultimateskyblock.ui;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** One look-at line: an icon, a text line and a state line. */
public record LookLine(ItemStack icon, Component text, Component state) {
    /** The wire shape. */
    public static final StreamCodec<RegistryFriendlyByteBuf, LookLine> CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC, LookLine::icon,
            ComponentSerialization.TRUSTED_STREAM_CODEC, LookLine::text,
            ComponentSerialization.TRUSTED_STREAM_CODEC, LookLine::state,
            LookLine::new);

    @Override
    public boolean equals(Object other) {
        // ItemStack has no value equals; compare with ItemStack.matches
        return other instanceof LookLine line && ItemStack.matches(icon, line.icon)
                && text.equals(line.text) && state.equals(line.state);
    }

    @Override
    public int hashCode() {
        // Uses item and count, which agrees with matches for equal stacks; components are left out
        // of the hash.
        return Objects.hash(icon.getItem(), icon.getCount(), text, state);
    }

    /** A text-only line: no icon, empty state. */
    public static LookLine of(Component text) {
        return new LookLine(ItemStack.EMPTY, text, Component.empty());
    }
}
