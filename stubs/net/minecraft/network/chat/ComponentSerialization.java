// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: component codecs. Components become maps
// ("text"/"translate"+"with"/"keybind", style fields, "extra" siblings); on the wire they go as that map in JSON text.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    public static final Codec<Component> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(encode(ops, input));
        }

        @Override public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(decode(ops, input));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a component: " + e.getMessage());
            }
        }
    };

    /**
     * The same codec as CODEC; Minecraft's flat codec instead stores the component as one JSON
     * string.
     */
    public static final Codec<Component> FLAT_CODEC = CODEC;

    /**
     * Sends the component as JSON text capped at 262144 and never reads the registries;
     * Minecraft's component stream codecs go through NBT with the registry context.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            ComponentSerialization::write, ComponentSerialization::read);
    /**
     * The trusted codecs are the same objects as the plain ones here, unlike in Minecraft.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> TRUSTED_OPTIONAL_STREAM_CODEC = OPTIONAL_STREAM_CODEC;
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = StreamCodec.of(
            ComponentSerialization::write, ComponentSerialization::read);

    private static void write(ByteBuf buf, Component c) {
        FriendlyByteBuf.writeUtf(buf, encode(JsonOps.INSTANCE, c).toString(), 262144);
    }

    private static Component read(ByteBuf buf) {
        return decode(JsonOps.INSTANCE, JsonParser.parseString(FriendlyByteBuf.readUtf(buf, 262144)));
    }

    /**
     * Always builds a map, even for plain unstyled text, which Minecraft writes as a bare string;
     * font and unlisted click or hover events are left out, and other content kinds become their
     * plain text.
     */
    static <T> T encode(DynamicOps<T> ops, Component c) {
        Map<String, T> m = new LinkedHashMap<>();
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            m.put("translate", ops.createString(t.getKey()));
            if (t.getFallback() != null) m.put("fallback", ops.createString(t.getFallback()));
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object a : t.getArgs()) {
                    if (a instanceof Component ac) args.add(encode(ops, ac));
                    else if (a instanceof Number n) args.add(ops.createNumeric(n));
                    else if (a instanceof Boolean b) args.add(ops.createBoolean(b));
                    else args.add(ops.createString(String.valueOf(a)));
                }
                m.put("with", ops.createList(args.stream()));
            }
        } else if (contents instanceof KeybindContents k) {
            m.put("keybind", ops.createString(k.name()));
        } else {
            m.put("text", ops.createString(contents instanceof PlainTextContents p ? p.text() : c.getString()));
        }
        Style s = c.getStyle();
        if (s.getColor() != null) m.put("color", ops.createString(s.getColor().serialize()));
        putFlag(ops, m, "bold", s.boldRaw());
        putFlag(ops, m, "italic", s.italicRaw());
        putFlag(ops, m, "underlined", s.underlinedRaw());
        putFlag(ops, m, "strikethrough", s.strikethroughRaw());
        putFlag(ops, m, "obfuscated", s.obfuscatedRaw());
        if (s.getInsertion() != null) m.put("insertion", ops.createString(s.getInsertion()));
        ClickEvent click = s.getClickEvent();
        if (click != null) {
            Map<String, T> e = new LinkedHashMap<>();
            if (click instanceof ClickEvent.RunCommand r) { e.put("action", ops.createString("run_command")); e.put("command", ops.createString(r.command())); }
            else if (click instanceof ClickEvent.SuggestCommand r) { e.put("action", ops.createString("suggest_command")); e.put("command", ops.createString(r.command())); }
            else if (click instanceof ClickEvent.ChangePage r) { e.put("action", ops.createString("change_page")); e.put("page", ops.createInt(r.page())); }
            else if (click instanceof ClickEvent.CopyToClipboard r) { e.put("action", ops.createString("copy_to_clipboard")); e.put("value", ops.createString(r.value())); }
            else if (click instanceof ClickEvent.OpenUrl r) { e.put("action", ops.createString("open_url")); e.put("url", ops.createString(r.uri().toString())); }
            if (!e.isEmpty()) m.put("click_event", ops.createMap(e));
        }
        if (s.getHoverEvent() instanceof HoverEvent.ShowText h) {
            Map<String, T> e = new LinkedHashMap<>();
            e.put("action", ops.createString("show_text"));
            e.put("value", encode(ops, h.value()));
            m.put("hover_event", ops.createMap(e));
        }
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sib : c.getSiblings()) extra.add(encode(ops, sib));
            m.put("extra", ops.createList(extra.stream()));
        }
        return ops.createMap(m);
    }

    private static <T> void putFlag(DynamicOps<T> ops, Map<String, T> m, String name, Boolean v) {
        if (v != null) m.put(name, ops.createBoolean(v));
    }

    /**
     * Accepts a bare string or a map; a list, which Minecraft's codec reads as a component
     * followed by siblings, throws here and so gives an error from parse.
     */
    static <T> Component decode(DynamicOps<T> ops, T input) {
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.isSuccess()) return Component.literal(plain.getOrThrow());
        Map<String, T> m = ops.getMap(input).getOrThrow();
        MutableComponent c;
        if (m.containsKey("translate")) {
            String key = str(ops, m.get("translate"));
            String fallback = m.containsKey("fallback") ? str(ops, m.get("fallback")) : null;
            List<Object> args = new ArrayList<>();
            if (m.containsKey("with")) {
                for (T a : ops.getStream(m.get("with")).getOrThrow().toList()) {
                    if (ops.getMap(a).isSuccess()) args.add(decode(ops, a));
                    else if (ops.getStringValue(a).isSuccess()) args.add(ops.getStringValue(a).getOrThrow());
                    else args.add(ops.getNumberValue(a).getOrThrow());
                }
            }
            c = MutableComponent.create(new TranslatableContents(key, fallback, args.toArray()));
        } else if (m.containsKey("keybind")) {
            c = Component.keybind(str(ops, m.get("keybind")));
        } else {
            c = Component.literal(m.containsKey("text") ? str(ops, m.get("text")) : "");
        }
        Style s = Style.EMPTY;
        if (m.containsKey("color")) s = s.withColor(TextColor.parseColor(str(ops, m.get("color"))));
        if (m.containsKey("bold")) s = s.withBold(bool(ops, m.get("bold")));
        if (m.containsKey("italic")) s = s.withItalic(bool(ops, m.get("italic")));
        if (m.containsKey("underlined")) s = s.withUnderlined(bool(ops, m.get("underlined")));
        if (m.containsKey("strikethrough")) s = s.withStrikethrough(bool(ops, m.get("strikethrough")));
        if (m.containsKey("obfuscated")) s = s.withObfuscated(bool(ops, m.get("obfuscated")));
        if (m.containsKey("insertion")) s = s.withInsertion(str(ops, m.get("insertion")));
        if (m.containsKey("click_event")) {
            Map<String, T> e = ops.getMap(m.get("click_event")).getOrThrow();
            String action = str(ops, e.get("action"));
            ClickEvent click = switch (action) {
                case "run_command" -> new ClickEvent.RunCommand(str(ops, e.get("command")));
                case "suggest_command" -> new ClickEvent.SuggestCommand(str(ops, e.get("command")));
                case "change_page" -> new ClickEvent.ChangePage(ops.getNumberValue(e.get("page")).getOrThrow().intValue());
                case "copy_to_clipboard" -> new ClickEvent.CopyToClipboard(str(ops, e.get("value")));
                case "open_url" -> new ClickEvent.OpenUrl(URI.create(str(ops, e.get("url"))));
                // Other actions, including show_dialog and custom, decode to no click event here;
                // Minecraft's codec reads those as well.
                default -> null;
            };
            s = s.withClickEvent(click);
        }
        if (m.containsKey("hover_event")) {
            Map<String, T> e = ops.getMap(m.get("hover_event")).getOrThrow();
            if ("show_text".equals(str(ops, e.get("action")))) s = s.withHoverEvent(new HoverEvent.ShowText(decode(ops, e.get("value"))));
        }
        c.setStyle(s);
        if (m.containsKey("extra")) {
            for (T sib : ops.getStream(m.get("extra")).getOrThrow().toList()) c.append(decode(ops, sib));
        }
        return c;
    }

    private static <T> String str(DynamicOps<T> ops, T v) { return ops.getStringValue(v).getOrThrow(); }

    private static <T> boolean bool(DynamicOps<T> ops, T v) { return ops.getBooleanValue(v).getOrThrow(); }
}
