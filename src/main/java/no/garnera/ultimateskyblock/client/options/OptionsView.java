package no.garnera.ultimateskyblock.client.options;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import no.garnera.ultimateskyblock.client.ClientAccessibility;
import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.echo.EchoSettings;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.network.OptionsPayload;

/**
 * The options screen's model and drawing: a grid of option rows, each a label with its current
 * value in words, plus a tooltip strip describing the hovered or focused row.
 */
public final class OptionsView {

    /** The rows, in display order. */
    public static final List<OptionSpec> SPECS = List.of(
            OptionSpec.choice("hudMode", "compact", "full", "off"),
            OptionSpec.sw("showCoordinates"),
            OptionSpec.choice("trackerMode", "auto", "always", "off"),
            OptionSpec.choice("trackerCollapseSeconds", "5", "10", "20", "40", "120"),
            OptionSpec.sw("lookAtReadout"),
            OptionSpec.sw("jadeBridge"),
            OptionSpec.sw("sourceLines"),
            OptionSpec.sw("hints"),
            OptionSpec.choice("chatMoments", "all", "rare", "off"),
            OptionSpec.choice("perkHold", "hold", "double_tap", "sneak"),
            OptionSpec.choice("perkHoldMs", "300", "450", "600", "900", "1200", "1500"),
            OptionSpec.choice("hudTextScale", "100", "125", "150", "200"),
            OptionSpec.sw("reduceMotion"),
            OptionSpec.sw("cameraShake"),
            OptionSpec.sw("reduceFlashes"),
            OptionSpec.choice("timingAssist", "1.0", "1.25", "1.5", "2.0"),
            OptionSpec.sw("durabilityPing"),
            OptionSpec.sw("skillXpBar"),
            OptionSpec.sw("skillToasts"),
            OptionSpec.sw("autoPlayLetterVoices"),
            OptionSpec.sw("echoBedEnabled"),
            OptionSpec.choice("echoBedDuckDb", "4.0", "4.5", "5.0", "5.5", "6.0"),
            OptionSpec.sw("ambience"),
            OptionSpec.sw("music"));

    /** Number of columns in the grid. */
    public static final int COLS = 2;

    /** Size of one cell, a label/value pair. */
    public static final int CELL_W = 140;
    /**
     * Rows are CELL_H + 1 apart, so there is one pixel between rows.
     */
    public static final int CELL_H = 12;
    /** The gap between columns. */
    public static final int GAP = 4;

    private OptionsView() {
    }

    /**
     * One row's widget. The label and the value are separate so the value can be coloured apart; the
     * action closes over the spec.
     *
     * @param narration the row read aloud as label and value together.
     * @param title the row's full name, for the tooltip heading.
     * @param tip the row's description, for the tooltip body.
     */
    public record Item(Component label, Component value, Component narration, Component title, Component tip,
            Runnable action) {
    }

    /** Every row plus the two action rows, fresh from the live config, so a cycled value reads the
     * moment it changes. */
    public static List<Item> items() {
        ClientConfig config = ClientConfig.get();
        List<Item> out = new ArrayList<>();
        for (OptionSpec spec : SPECS) {
            // Built on every call, so a cycled value reads correctly the moment items() is
            // rebuilt.
            Component value = valueWords(spec, spec.current(config));
            Component title = Component.translatable(spec.labelKey());
            out.add(new Item(
                    Component.translatable(spec.shortKey()),
                    value,
                    Component.translatable("accessibility.ultimateskyblock.option", title, value),
                    title,
                    Component.translatable(spec.tooltipKey()),
                    () -> change(spec)));
        }
        Component hints = Component.translatable("screen.ultimateskyblock.options.reset_hints");
        // An empty value has zero width, so extract() gives the label the whole cell and draws no
        // value text.
        out.add(new Item(hints, Component.empty(),
                Component.translatable("accessibility.ultimateskyblock.option_button", hints), hints,
                Component.translatable("screen.ultimateskyblock.options.reset_hints.tip"),
                OptionsView::resetHints));
        Component haunts = Component.translatable("screen.ultimateskyblock.options.haunts");
        // Haunts state comes from the server through the session; the shown state only flips once
        // the server answers.
        Component state = onOff(ClientSession.hauntsOn());
        out.add(new Item(haunts, state,
                Component.translatable("accessibility.ultimateskyblock.option", haunts, state), haunts,
                Component.translatable("screen.ultimateskyblock.options.haunts.tip"),
                OptionsView::toggleHaunts));
        return out;
    }

    /** The two words a switch's state is said in — the game's own, same as a vanilla toggle. */
    private static Component onOff(boolean on) {
        return Component.translatable(on ? "options.on" : "options.off");
    }

    /** A value as a word a human reads. A switch is on/off; a number reads as itself; every other
     * choice is a lang key. */
    private static Component valueWords(OptionSpec spec, String value) {
        if (spec.kind() == OptionSpec.Kind.SWITCH) return onOff(Boolean.parseBoolean(value));
        // Values starting with a digit, like "450" or "1.25", print as is; "auto" becomes
        // ...options.value.auto. An empty value falls through to the lang key.
        if (!value.isEmpty() && Character.isDigit(value.charAt(0))) return Component.literal(value);
        return Component.translatable("screen.ultimateskyblock.options.value." + value);
    }

    /** The button's action: cycle the value, then notify whatever depends on the changed field. */
    public static void change(OptionSpec spec) {
        ClientConfig config = ClientConfig.get();
        String next = spec.next(config);
        spec.set(config, next);
        // These fields are read elsewhere: letter voices by EchoSettings, and flash or timing
        // settings by the server, which ClientAccessibility.send updates.
        if (spec.field().equals("autoPlayLetterVoices")) EchoSettings.changed();
        if (spec.field().equals("reduceFlashes") || spec.field().equals("timingAssist")) {
            ClientAccessibility.send();
        }
    }

    /** Ask the server to put the one-shot tutorial hints back. */
    private static void resetHints() {
        send(OptionsPayload.Action.RESET_HINTS);
    }

    /** Ask the server to toggle Haunts. */
    private static void toggleHaunts() {
        send(ClientSession.hauntsOn() ? OptionsPayload.Action.HAUNTS_OFF : OptionsPayload.Action.HAUNTS_ON);
    }

    private static void send(OptionsPayload.Action action) {
        // Without the server side of this mod the request is silently dropped, and the row does
        // nothing.
        if (ClientPlayNetworking.canSend(OptionsPayload.TYPE)) {
            ClientPlayNetworking.send(new OptionsPayload(action));
        }
    }

    // ---- grid geometry ----

    public static int gridLeft(int panelLeft, int panelWidth) {
        // Centres the grid in the panel: with a 320-wide panel, (320 - (2*140 + 4)) / 2 = 18
        // pixels from its left edge.
        return panelLeft + (panelWidth - (COLS * CELL_W + GAP)) / 2;
    }

    public static int cellX(int index, int gridLeft) {
        // The hard-coded 4 matches GAP; if the two differ, the grid is no longer centred.
        return gridLeft + (index % COLS) * (CELL_W + 4);
    }

    public static int cellY(int index, int gridTop) {
        return gridTop + (index / COLS) * (CELL_H + 1);
    }

    /** The cell pointed at, or -1. */
    public static int at(double x, double y, int count, int gridLeft, int gridTop) {
        // A linear scan is fine for about 26 cells. Gaps between cells hit nothing and return -1.
        for (int i = 0; i < count; i++) {
            int cx = cellX(i, gridLeft);
            int cy = cellY(i, gridTop);
            if (x >= cx && x < cx + CELL_W && y >= cy && y < cy + CELL_H) return i;
        }
        return -1;
    }

    /** Draw the grid plus the description strip for the hovered or focused row. */
    public static void extract(GuiGraphicsExtractor graphics, Font font, List<Item> items, int gridLeft, int gridTop,
            int mouseX, int mouseY, int focused) {
        int hovered = at(mouseX, mouseY, items.size(), gridLeft, gridTop);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            int x = cellX(i, gridLeft);
            int y = cellY(i, gridTop);
            graphics.fill(x, y, x + CELL_W, y + CELL_H, i == hovered ? 0x80404050 : 0x60000000);
            graphics.outline(x, y, CELL_W, CELL_H, 0xFF8B8B93);
            int valueW = font.width(item.value());
            // Truncated, never clipped, so the label stays readable beside its value.
            graphics.text(font, TextFit.line(font, item.label(), CELL_W - 6 - (valueW > 0 ? valueW + 4 : 0)), x + 3, y + 2, 0xFFE0E0E0, false);
            if (valueW > 0) graphics.text(font, item.value(), x + CELL_W - 3 - valueW, y + 2, 0xFFFFAA00, false);
        }
        // The description strip: the hovered row, else the focused one — so a keyboard walk and a
        // mouse stroke read the same.
        int shown = hovered >= 0 ? hovered : focused;
        // focused may be -1, or stale after the list changes length, so it is range-checked before
        // use.
        if (shown >= 0 && shown < items.size()) {
            Item item = items.get(shown);
            List<Component> lines = new ArrayList<>();
            lines.add(item.title().copy().withStyle(ChatFormatting.WHITE));
            // Wrapped at 200 pixels and flattened to plain gray text, which drops any styling the
            // lang string carried.
            for (FormattedCharSequence line : font.split(item.tip(), 200)) {
                StringBuilder text = new StringBuilder();
                line.accept((index, style, cp) -> {
                    text.appendCodePoint(cp);
                    return true;
                });
                lines.add(Component.literal(text.toString()).withStyle(ChatFormatting.GRAY));
            }
            // Keyboard focus anchors the tooltip under the middle of the cell, since the mouse may
            // be anywhere.
            int tx = hovered >= 0 ? mouseX : cellX(shown, gridLeft) + CELL_W / 2;
            int ty = hovered >= 0 ? mouseY : cellY(shown, gridTop) + CELL_H;
            graphics.setComponentTooltipForNextFrame(font, lines, tx, ty);
        }
    }
}
