/*
 * Carries one page screen over the network as an immutable record, with a single stream codec,
 * CODEC, built from the private write and read methods. Those two methods handle every field in
 * one fixed order. The nested Tab, Rail and Button records each have their own composite codec,
 * and page blocks go through PageBlock.CODEC. Shorter constructors fill in Rail.NONE, an empty tab
 * detail or Dress.NONE, so callers can leave those parts out.
 */
package no.garnera.ultimateskyblock.ui.page;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * One page screen as it goes over the wire: title, crest, status, tabs, rail, blocks and
 * buttons, laid out in the given number of columns, plus a footer row.
 */
public record PageModel(int token, String kind, String place, Component title, Identifier crest,
        Component status, List<Tab> tabs, Rail rail, List<PageBlock> blocks, List<Button> buttons,
        int columns, List<Button> footer) {

    public static final int CLOSE = -1;

    /** Constructor without a rail: uses {@link Rail#NONE}. */
    public PageModel(int token, String kind, String place, Component title, Identifier crest,
            Component status, List<Tab> tabs, List<PageBlock> blocks, List<Button> buttons,
            int columns, List<Button> footer) {
        // Puts Rail.NONE in the rail slot, so a model built here reports rail().isEmpty() as true.
        this(token, kind, place, title, crest, status, tabs, Rail.NONE, blocks, buttons,
                columns, footer);
    }

    /** Section tab: a label with an optional detail line, an icon and an action. */
    public record Tab(Component label, Component detail, Identifier icon, int action,
            boolean selected) {
        /**
         * Leaves the detail as an empty component. The TAB codec still writes it, so both forms
         * decode to the same five-field record.
         */
        public Tab(Component label, Identifier icon, int action, boolean selected) {
            this(label, Component.empty(), icon, action, selected);
        }
    }

    /**
     * A rail with a title, a count and a note. {@link #NONE} stands in for a model that has
     * no rail to draw.
     */
    public record Rail(Component title, int count, Component note) {
        public static final Rail NONE = new Rail(Component.empty(), 0, Component.empty());

        /**
         * Looks only at the text of title and note and ignores count. A rail with count 5 but a
         * blank title and note counts as empty, just as NONE does.
         */
        public boolean isEmpty() {
            return title.getString().isEmpty() && note.getString().isEmpty();
        }
    }

    /** One button: label, optional tooltip, width, action, look, enabled state and dress. */
    public record Button(Component label, Optional<Component> tooltip, int width, int action,
            PageButton.Look look, boolean enabled, PageButton.Dress dress) {
        public Button(Component label, Optional<Component> tooltip, int width, int action,
                PageButton.Look look, boolean enabled) {
            this(label, tooltip, width, action, look, enabled, PageButton.Dress.NONE);
        }

        /**
         * True when the dress shape is CARD; cards() uses this to ask whether any main button is a
         * card.
         */
        public boolean card() {
            return dress.shape() == PageButton.Shape.CARD;
        }
    }

    /**
     * Field order is the wire order: label, detail, icon, action as a var-int, then the selected
     * flag. Both ends must use this same order.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Tab> TAB = StreamCodec.composite(
            ComponentSerialization.TRUSTED_STREAM_CODEC,
            Tab::label,
            ComponentSerialization.TRUSTED_STREAM_CODEC,
            Tab::detail, Identifier.STREAM_CODEC, Tab::icon, ByteBufCodecs.VAR_INT, Tab::action,
            ByteBufCodecs.BOOL, Tab::selected,
            (l, d, ic, a, s) -> new Tab(l, d, ic, a, s));
    /**
     * The count is sent as a var-int even for NONE, so every page carries a full rail on the wire.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Rail> RAIL = StreamCodec.composite(
            ComponentSerialization.TRUSTED_STREAM_CODEC,
            Rail::title, ByteBufCodecs.VAR_INT, Rail::count,
            ComponentSerialization.TRUSTED_STREAM_CODEC,
            Rail::note, Rail::new);
    /**
     * Look goes over the wire by ordinal and is read back through Look.values(). Reordering or
     * inserting enum constants changes what an index means, and an index outside the array throws
     * on decode. The tooltip goes through ByteBufCodecs.optional, which writes a presence flag
     * before the component.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Button> BUTTON = StreamCodec.composite(
            ComponentSerialization.TRUSTED_STREAM_CODEC,
            Button::label,
            ByteBufCodecs.optional(
                    ComponentSerialization.TRUSTED_STREAM_CODEC),
            Button::tooltip,
            ByteBufCodecs.VAR_INT, Button::width, ByteBufCodecs.VAR_INT, Button::action,
            ByteBufCodecs.idMapper((i -> PageButton.Look.values()[i]), Enum::ordinal), Button::look,
            ByteBufCodecs.BOOL, Button::enabled,
            PageButton.Dress.CODEC, Button::dress,
            (l, t, w, a, k, e, d) -> new Button(l, t, w, a, k, e, d));

    /** Most entries each list carries on the wire. */
    public static final int MAX_ITEMS = 64;

    /**
     * Scans only the main buttons, never the footer, so a card that appears only in the footer
     * gives false.
     */
    public boolean cards() {
        return buttons.stream().anyMatch(Button::card);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, PageModel> CODEC =
            StreamCodec.of(PageModel::write, PageModel::read);

    /**
     * Each list codec is capped at MAX_ITEMS. A list of 65 tabs, blocks or buttons makes encoding
     * fail rather than being cut short.
     */
    private static void write(RegistryFriendlyByteBuf buf, PageModel m) {
        buf.writeVarInt(m.token);
        ByteBufCodecs.STRING_UTF8.encode(buf, m.kind);
        ByteBufCodecs.STRING_UTF8.encode(buf, m.place);
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.title);
        Identifier.STREAM_CODEC.encode(buf, m.crest);
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.status);
        TAB.apply(ByteBufCodecs.list(MAX_ITEMS)).encode(buf, m.tabs);
        RAIL.encode(buf, m.rail);
        PageBlock.CODEC.apply(ByteBufCodecs.list(MAX_ITEMS)).encode(buf, m.blocks);
        BUTTON.apply(ByteBufCodecs.list(MAX_ITEMS)).encode(buf, m.buttons);
        buf.writeVarInt(m.columns);
        BUTTON.apply(ByteBufCodecs.list(MAX_ITEMS)).encode(buf, m.footer);
    }

    /**
     * Java evaluates constructor arguments left to right, so each decode call reads the bytes that
     * write produced for the matching field. That only holds while this order matches write
     * exactly.
     */
    private static PageModel read(RegistryFriendlyByteBuf buf) {
        return new PageModel(buf.readVarInt(), ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf),
                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                Identifier.STREAM_CODEC.decode(buf),
                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                TAB.apply(ByteBufCodecs.list(MAX_ITEMS)).decode(buf),
                RAIL.decode(buf),
                PageBlock.CODEC.apply(ByteBufCodecs.list(MAX_ITEMS)).decode(buf),
                BUTTON.apply(ByteBufCodecs.list(MAX_ITEMS)).decode(buf),
                buf.readVarInt(),
                BUTTON.apply(ByteBufCodecs.list(MAX_ITEMS)).decode(buf));
    }
}
