// Stand-in for Minecraft's net.minecraft.network.chat.Component: styled text (literal, translatable or key name)
// followed by sibling components. getString() gives the plain rendered text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
        return c;
    }

    /**
     * Keeps pieces in visit order, left to right; Minecraft gets the order from the current
     * Language's getVisualOrder.
     */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visit((style, text) -> {
            parts.add(FormattedCharSequence.forward(text, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    default List<Component> toFlatList() {
        return toFlatList(Style.EMPTY);
    }

    default List<Component> toFlatList(Style style) {
        List<Component> out = new ArrayList<>();
        visit((s, text) -> {
            if (!text.isEmpty()) out.add(literal(text).withStyle(s));
            return Optional.empty();
        }, style);
        return out;
    }

    /**
     * Finds only this component or an equal sibling subtree; Minecraft compares flattened styled
     * pieces, so it also finds runs of text inside one.
     */
    default boolean contains(Component other) {
        return equals(other) || getSiblings().stream().anyMatch(s -> s.contains(other));
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
        Style mine = getStyle().applyTo(style);
        Optional<T> r = getContents().visit(consumer, mine);
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer, mine);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static Component nullToEmpty(String text) {
        return text != null ? literal(text) : empty();
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    /**
     * Arguments pass through unchanged; Minecraft first turns each one that is neither a component
     * nor an allowed primitive into its String.valueOf text.
     */
    static MutableComponent translatableEscape(String key, Object... args) {
        return translatable(key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent keybind(String name) {
        return MutableComponent.create(new KeybindContents(name));
    }
}
