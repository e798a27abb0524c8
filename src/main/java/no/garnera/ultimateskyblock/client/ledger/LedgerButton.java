package no.garnera.ultimateskyblock.client.ledger;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.ui.page.LedgerLayout;
import no.garnera.ultimateskyblock.ui.page.LedgerMotion;
import no.garnera.ultimateskyblock.ui.page.PageButton;

import org.jspecify.annotations.Nullable;

/**
 * A button drawn with the ledger's own sprites, in one of several styles. It keeps the vanilla
 * widget contract, so it takes focus, narrates and answers the keyboard.
 */
public final class LedgerButton extends AbstractButton {

    public enum Style {
        /** A plate with an optional icon, a detail line and cost chips at the right. */
        ROW,
        HALF,
        FOOTER,
        /** A panel tab, drawn wider while selected. */
        TAB,
        /** A check box and its label. */
        TOGGLE,
        PAGER,
        /** A tall card with the item at double size, its name and a detail under a rule. */
        CARD
    }

    private final Style style;
    /** Primary buttons get the lit sprite and colour. */
    private final PageButton.Look look;
    private boolean enabled;
    private @Nullable Component reason;
    private final Runnable action;
    private @Nullable ItemStack icon;
    /** Stack size shown with the icon; 1 or less shows none. */
    private int count;
    /** Line under the title; empty keeps the button to one line. */
    private Component detail = Component.empty();
    /** Cost chips, drawn at the right edge of a ROW. */
    private List<PageButton.Cost> costs = List.of();
    /** A ROW or TAB that is currently chosen. */
    private boolean selected;
    /** A TAB that shows only its icon, its words moved to the tooltip. */
    private boolean compact;
    /** A TOGGLE's state, read on each draw. */
    private @Nullable BooleanSupplier ticked;
    /** Whether a CARD is the chosen one, read on each draw. */
    private @Nullable BooleanSupplier picked;
    /** A TAB's spoken name, used instead of its label. */
    private @Nullable Component position;
    /** The tooltip text the button was given. */
    private @Nullable Component given;
    /** When a press was last refused, for the shake; -1 if never. */
    private long refusedAt = -1L;
    /** The visible band of a scrolled list; unbounded until clipped. */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;
    private int baseY;

    LedgerButton(int x, int y, int w, int h, Component text, Style style, PageButton.Look look, boolean enabled,
            @Nullable Component refusal, Runnable action) {
        super(x, y, w, h, text);
        this.style = style;
        this.look = look;
        this.enabled = enabled;
        // Only a disabled button keeps the refusal as its narrated reason; an enabled one drops
        // it, so narration never speaks a stale reason.
        this.reason = enabled ? null : refusal;
        this.action = action;
        // The refusal is kept as tooltip text even when enabled, unlike in follow, which clears it
        // once the button is enabled.
        this.given = refusal;
        // The tooltip is built after every field it reads is set; the builders below rebuild it
        // again whenever the label room or chips change.
        tip();
    }

    /** A footer-style plate that is always enabled. */
    public static LedgerButton plaque(int x, int y, int w, int h, Component text, PageButton.Look look,
            Runnable action) {
        return new LedgerButton(x, y, w, h, text, Style.FOOTER, look, true, null, action);
    }

    /**
     * Rebuilds the tooltip: the given text, else the label when it doesn't fit, followed by every
     * cost that can't be paid.
     */
    private void tip() {
        Component explanation = given;
        // A tab that hides or can't show its detail moves its words into the tooltip.
        if (explanation == null && style == Style.TAB && (compact || !detail.getString().isEmpty()
                && height < 26)) {
            explanation = detail.getString().isEmpty() ? getMessage()
                    : Component.empty().append(getMessage()).append(": ").append(detail);
        } else if (explanation == null && style != Style.CARD && !LedgerText.fits(Minecraft.getInstance().font,
                getMessage(), labelWidth())) {
            explanation = getMessage();
        }
        // Only costs the player can't pay are listed.
        for (PageButton.Cost cost : costs) {
            // A negative have marks a payout, which is never short; payable costs are drawn as
            // plain chips and need no words.
            if (cost.have() < 0 || cost.payable()) {
                continue;
            }
            Component words = chipWords(cost);
            // Each unpaid cost goes on its own line, after the given text or the label when one
            // was chosen.
            explanation = explanation == null ? words : Component.empty().append(explanation).append("\n").append(
                    words);
        }
        setTooltip(explanation == null ? null : Tooltip.create(explanation));
    }

    LedgerButton icon(@Nullable ItemStack stack, int bought) {
        this.icon = stack;
        this.count = bought;
        tip();
        return this;
    }

    LedgerButton detail(Component text) {
        this.detail = text;
        tip();
        return this;
    }

    LedgerButton costs(List<PageButton.Cost> chips) {
        // Copied so later changes to the caller's list can't shift the chips between tooltip and
        // draw.
        this.costs = List.copyOf(chips);
        tip();
        return this;
    }

    /**
     * No tooltip rebuild here: selection changes only the sprite and colour, not the words.
     */
    LedgerButton selected(boolean truth) {
        this.selected = truth;
        return this;
    }

    LedgerButton compact(boolean truth) {
        this.compact = truth;
        tip();
        return this;
    }

    LedgerButton ticked(BooleanSupplier check) {
        this.ticked = check;
        return this;
    }

    LedgerButton picked(BooleanSupplier mark) {
        this.picked = mark;
        return this;
    }

    LedgerButton position(Component name) {
        this.position = name;
        return this;
    }

    /** Updates label and state in place; a disabled button takes the refusal as its tooltip. */
    void follow(Component text, boolean bool, @Nullable Component refusal) {
        setMessage(text);
        this.enabled = bool;
        this.reason = bool ? null : refusal;
        this.given = bool ? null : refusal;
        tip();
    }

    /** Sets the visible band and remembers the unscrolled position. */
    LedgerButton clip(int top, int bottom) {
        this.clipTop = top;
        this.clipBottom = bottom;
        // The current y becomes the unscrolled origin, so clip must be called before any scrollTo.
        this.baseY = getY();
        return this;
    }

    /** Moves the button up from its unscrolled position by the scroll offset. */
    void scrollTo(int scroll) {
        // With base 100 and scroll 30 the button sits at y 70.
        setY(baseY - scroll);
    }

    /** The unscrolled y. */
    int baseY() {
        return baseY;
    }

    /** Whether any part of the button lies inside the visible band. */
    public boolean showing() {
        // Touching the band counts as showing; a button clipped at its top still shows its lower
        // part.
        return getY() + getHeight() > clipTop && getY() < clipBottom;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // The pointer outside the visible band never hovers or clicks the button, even where it is
        // drawn past the clip.
        return mouseY >= clipTop && mouseY < clipBottom && super.isMouseOver(mouseX, mouseY);
    }

    boolean enabledNow() {
        return enabled;
    }

    public Style style() {
        return style;
    }

    /** Whether this is picked right now. */
    public boolean pickedNow() {
        return picked != null && picked.getAsBoolean();
    }

    @Override
    public void onPress(InputWithModifiers input) {
        if (!enabled) {
            // A refused press shakes the button and plays a refusal sound.
            refusedAt = Util.getMillis();
            // Only an unpaid cost plays the can't-pay sound; payouts and fully paid costs fall
            // back to the plain deny.
            LedgerSounds.play(costs.stream().anyMatch(c -> c.have() >= 0 && !c.payable())
                    ? LedgerSounds.Ui.CANT_PAY : LedgerSounds.Ui.DENY);
        } else {
            action.run();
        }
    }

    /** Room for the label once the icon, the chips and the padding have had theirs. */
    private int labelWidth() {
        return switch (style) {
            // The 18 makes room for a 16-pixel icon and its gap; chipsWidth already includes 3
            // pixels after each chip.
            case ROW -> width - 8 - (icon != null ? 18 : 0) - chipsWidth(Minecraft.getInstance().font, costs);
            case TAB -> width - 26;
            case TOGGLE -> width - 18;
            default -> width - 8;
        };
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A disabled button neither lights on hover nor on focus.
        boolean lit = (isHoveredOrFocused()) && active;
        // Sideways shake after a refused press.
        int nudge = LedgerMotion.shake(refusedAt < 0 ? -1 : Util.getMillis() - refusedAt,
                ClientConfig.get().reduceMotion);
        // Only x is nudged, so the hit box stays where it was while the drawing shakes.
        int x = getX() + nudge;
        int y = getY();
        Font font = Minecraft.getInstance().font;
        switch (style) {
            case ROW, TOGGLE -> row(graphics, font, x, y, lit);
            case TAB -> tab(graphics, font, x, y, lit);
            case CARD -> card(graphics, font, x, y, lit);
            default -> {
                // The other styles are a plain button with a centred label.
                Identifier plate = !enabled ? LedgerSprites.BUTTON_OFF
                        : look == PageButton.Look.PRIMARY ? LedgerSprites.BUTTON_PRIMARY
                        : lit ? LedgerSprites.BUTTON_HOVER : LedgerSprites.BUTTON;
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, plate, x, y, width, height);
                Component label = LedgerText.remap(getMessage(), LedgerText.Ground.DARK);
                int colour = !enabled ? 0xFFCDBE9B
                        : look == PageButton.Look.PRIMARY ? 0xFFEBCB6A : 0xFFE8DDBE;
                int left = x + 4;
                if (icon != null) {
                    graphics.item(icon, x + 3, y + (height - 16) / 2);
                    left = x + 21;
                }
                FormattedCharSequence text = LedgerText.fit(font, label, x + width - 4 - left);
                // Centred within the space left of the icon, so a label beside an icon centres in
                // the remaining width, not the whole button.
                graphics.text(font, text, left + (x + width - 4 - left - font.width(text)) / 2, y + (height - 8) / 2,
                        colour, true);
            }
        }
        if (isFocused()) {
            // A selected tab is drawn 3 pixels wider.
            focus(graphics, x, y, width + (style == Style.TAB && selected ? 3 : 0), height);
        }
    }

    /** A ROW or TOGGLE plate with its label, icon, detail line, cost chips and lock. */
    private void row(GuiGraphicsExtractor graphics, Font font, int x, int y, boolean lit) {
        Identifier plate = !enabled ? LedgerSprites.PLATE_OFF
                : selected ? LedgerSprites.PLATE_PICKED : lit ? LedgerSprites.PLATE_HOVER : LedgerSprites.PLATE;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, plate, x, y, width, height);
        int tx = x + 5;
        LedgerText.Ground ground = lit && enabled ? LedgerText.Ground.LIT : LedgerText.Ground.DARK;
        if (style == Style.TOGGLE) {
            // The box and its tick, then the wrapped label beside it.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.CHIP, x + 3, y + (height - 12) / 2, 12,
                    12);
            if (ticked != null && ticked.getAsBoolean()) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.GLYPH_CHECK, x + 4, y + (height - 7) / 2,
                        9, 7);
            }
            List<FormattedCharSequence> lines = LedgerText.lines(font, getMessage(), labelWidth(), ground);
            // The extra pixel balances the one-pixel gap added between lines below.
            int ly = y + (height - font.lineHeight * lines.size()) / 2 + 1;
            for (FormattedCharSequence line : lines) {
                LedgerText.draw(graphics, font, line, x + 18, ly, ground);
                ly += font.lineHeight + 1;
            }
            return;
        }
        if (icon != null) {
            graphics.item(icon, x + 3, y + (height - 16) / 2);
            if (count > 1) {
                graphics.itemDecorations(font, icon, x + 3, y + (height - 16) / 2, TextFit.count(count));
            }
            tx = x + 22;
        }
        // A disabled row leaves room for the lock glyph at its right edge.
        int room = labelWidth() - (enabled ? 0 : 10);
        if (!costs.isEmpty()) {
            chips(graphics, font, costs, x + width - 4 - (enabled ? 0 : 10), y + (height - 16) / 2);
        }
        Component label = LedgerText.remap(getMessage(), ground);
        int colour = enabled ? LedgerText.base(ground) : 0xFFCDBE9B;
        // A detail shows only when the row is at least 22 high: 3 top padding, a 10-pixel title
        // line and the detail line.
        boolean two = !detail.getString().isEmpty() && height >= 22;
        int ty = two ? y + 3 : y + (height - 8) / 2;
        graphics.text(font, LedgerText.fit(font, label, room), tx, ty, colour, true);
        if (two) {
            graphics.text(font, LedgerText.fit(font, LedgerText.remap(detail, LedgerText.Ground.DARK), room), tx,
                    ty + 10, 0xFFCDBE9B, true);
        }
        if (!enabled) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.GLYPH_LOCK, x + width - 11,
                    y + (height - 8) / 2, 7, 8);
        }
    }

    /** A CARD: the item at double size in a box, the wrapped name, the count and the detail under a rule. */
    private void card(GuiGraphicsExtractor graphics, Font font, int x, int y, boolean lit) {
        boolean isPicked = pickedNow();
        Identifier plate = !enabled ? LedgerSprites.PLATE_OFF
                : isPicked ? LedgerSprites.PLATE_PICKED : lit ? LedgerSprites.PLATE_HOVER : LedgerSprites.PLATE;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, plate, x, y, width, height);
        int box = LedgerLayout.CARD_BOX;
        int bx = x + (width - box) / 2;
        int by = y + 5;
        // The 34-pixel box fits the 32-pixel item drawn at double size with one pixel of margin
        // each side.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.PLATE_OFF, bx, by, box, box);
        if (icon != null) {
            graphics.pose().pushMatrix();
            // Translate before scaling so the item's origin lands at the box corner in unscaled
            // units.
            graphics.pose().translate(bx + 1, by + 1);
            graphics.pose().scale(2.0F, 2.0F);
            graphics.item(icon, 0, 0);
            graphics.pose().popMatrix();
        }
        // The check takes the lock's corner, so a picked card shows no lock even if it is
        // disabled.
        if (isPicked) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.GLYPH_CHECK, x + width - 13, y + 4, 9, 7);
        } else if (!enabled) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.GLYPH_LOCK, x + width - 11, y + 4, 7, 8);
        }
        int ty = by + box + 4;
        int inner = width - 8;
        int colour = !enabled ? 0xFFCDBE9B : isPicked ? 0xFFEBCB6A : 0xFFE8DDBE;
        for (FormattedCharSequence line : font.split(LedgerText.remap(getMessage(), LedgerText.Ground.DARK), inner)) {
            graphics.text(font, line, x + (width - font.width(line)) / 2, ty, colour, true);
            ty += 10;
        }
        if (count > 1) {
            String tally = "\u00D7" + count;
            graphics.text(font, tally, x + (width - font.width(tally)) / 2, ty, 0xFFCDBE9B, true);
            ty += 10;
        }
        if (!detail.getString().isEmpty()) {
            ty += 2;
            // A two-line rule: a dark line with a lighter line beneath.
            graphics.fill(x + 5, ty, x + width - 5, ty + 1, 0xFF2A1C15);
            graphics.fill(x + 5, ty + 1, x + width - 5, ty + 2, 0xFF8C6A2A);
            ty += 3;
            for (FormattedCharSequence line : LedgerText.lines(font, detail, inner, LedgerText.Ground.DARK)) {
                graphics.text(font, line, x + (width - font.width(line)) / 2, ty, 0xFFE8DDBE, true);
                ty += 10;
            }
        }
    }

    /** A TAB: its sprite, icon, and label with the detail below when there is height for it. */
    private void tab(GuiGraphicsExtractor graphics, Font font, int x, int y, boolean lit) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, selected ? LedgerSprites.TAB : LedgerSprites.TAB_OFF, x, y,
                width + (selected ? 3 : 0), height);
        if (icon != null) {
            graphics.item(icon, x + 3, y + (height - 16) / 2);
        }
        // A compact tab shows only its icon.
        if (compact) {
            return;
        }
        int colour = selected ? 0xFFEBCB6A : lit ? 0xFFE8DDBE : 0xFFCDBE9B;
        if (!detail.getString().isEmpty() && height >= 26) {
            graphics.text(font, LedgerText.fit(font, getMessage(), labelWidth()), x + 22, y + 3, colour, true);
            graphics.text(font, LedgerText.fit(font, detail, labelWidth()), x + 22, y + 14,
                    selected ? 0xFFE8DDBE : 0xFFCDBE9B, true);
        } else {
            graphics.text(font, LedgerText.fit(font, getMessage(), labelWidth()), x + 22, y + (height - 8) / 2, colour,
                    true);
        }
    }

    /** A chip's width: the item, the amount, padding, and a cross when it can't be paid. */
    static int chipWidth(Font font, PageButton.Cost cost) {
        boolean ok = cost.have() < 0 || cost.payable();
        // A chip is 16 for the item, the amount's width, 5 padding and 9 more for the cross when
        // short; amount 64 gives 16 + 12 + 5 = 33 in a font where each digit is 6 wide.
        return 16 + font.width(String.valueOf(cost.amount())) + 5 + (ok ? 0 : 9);
    }

    static int chipsWidth(Font font, List<PageButton.Cost> costs) {
        int w = 0;
        for (PageButton.Cost cost : costs) {
            // Each chip is followed by a 3-pixel gap, matching the step chips takes between chips.
            w += chipWidth(font, cost) + 3;
        }
        return w;
    }

    /** Draws the chips right to left ending at {@code right}; returns the x left of the last one. */
    static int chips(GuiGraphicsExtractor graphics, Font font, List<PageButton.Cost> costs,
            int right, int y) {
        int x = right;
        // Drawn from the last chip backwards so the list's first chip ends up leftmost.
        for (int i = costs.size() - 1; i >= 0; i--) {
            PageButton.Cost cost = costs.get(i);
            boolean pays = cost.have() < 0;
            boolean ok = pays || cost.payable();
            int w = chipWidth(font, cost);
            x -= w;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, ok ? LedgerSprites.CHIP : LedgerSprites.CHIP_NO, x, y,
                    w, 16);
            graphics.item(LedgerIcons.stack(cost.item()), x, y);
            String amount = String.valueOf(cost.amount());
            // Short of the cost, a payout, or a payable cost.
            graphics.text(font, amount, x + 17, y + 4, !ok ? 0xFFFF9A9A
                    : pays ? 0xFFEBCB6A : 0xFFE8DDBE, true);
            if (!ok) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.GLYPH_CROSS, x + w - 10, y + 4, 7, 7);
            }
            x -= 3;
        }
        return x;
    }

    /** A chip in words: a payout, a payable cost, or a cost with what is held and missing. */
    static Component chipWords(PageButton.Cost cost) {
        Component item = cost.unit().getString().isEmpty()
                ? LedgerIcons.stack(cost.item()).getHoverName() : cost.unit();
        if (cost.have() < 0) {
            return Component.translatable("screen.ultimateskyblock.ledger.pays", cost.amount(), item);
        }
        return cost.payable()
                ? Component.translatable("screen.ultimateskyblock.ledger.cost", cost.amount(), item)
                : Component.translatable("screen.ultimateskyblock.ledger.cost_short", cost.amount(), item,
                        cost.have(), cost.amount() - cost.have());
    }

    /** Four corner brackets around a focused widget. */
    public static void focus(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        int gold = 0xFFEBCB6A;
        int l = x - 2;
        int t = y - 2;
        // Brackets sit two pixels outside the widget on every side; each arm is four pixels long.
        int r = x + width + 1;
        int b = y + height + 1;
        graphics.fill(l, t, l + 4, t + 1, gold);
        graphics.fill(l, t, l + 1, t + 4, gold);
        graphics.fill(r - 3, t, r + 1, t + 1, gold);
        graphics.fill(r, t, r + 1, t + 4, gold);
        graphics.fill(l, b, l + 4, b + 1, gold);
        graphics.fill(l, b - 3, l + 1, b + 1, gold);
        graphics.fill(r - 3, b, r + 1, b + 1, gold);
        graphics.fill(r, b - 3, r + 1, b + 1, gold);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, name());
        if (style == Style.TOGGLE && ticked != null) {
            output.add(NarratedElementType.HINT, Component.translatable(ticked.getAsBoolean()
                    ? "screen.ultimateskyblock.ledger.tick.on" : "screen.ultimateskyblock.ledger.tick.off"));
        }
        if (style == Style.CARD && pickedNow()) {
            output.add(NarratedElementType.HINT, Component.translatable("screen.ultimateskyblock.ledger.picked"));
        }
        if (!enabled && reason != null) {
            output.add(NarratedElementType.HINT, Component.translatable("screen.ultimateskyblock.ledger.disabled",
                    reason));
        }
        if (enabled) {
            output.add(NarratedElementType.USAGE, Component.translatable(isFocused()
                    ? "narration.button.usage.focused" : "narration.button.usage.hovered"));
        }
    }

    /** The spoken name: label, count, detail and costs; a TAB with a position speaks that instead. */
    private Component name() {
        if (style == Style.TAB && position != null) {
            // A positioned TAB speaks only its position, without count or costs.
            return position;
        }
        Component said = getMessage();
        if (count > 1 && (style == Style.CARD || style == Style.ROW)) {
            said = Component.empty().append(said).append(" \u00D7" + count);
        }
        // A TAB's detail is left out of its spoken name.
        if (!detail.getString().isEmpty() && style != Style.TAB) {
            said = Component.empty().append(said).append(". ").append(detail);
        }
        for (PageButton.Cost cost : costs) {
            said = Component.empty().append(said).append(", ").append(chipWords(cost));
        }
        return said;
    }

    /** The full spoken text, with the picked and disabled states added. */
    public Component narration() {
        Component said = name();
        if (style == Style.CARD && pickedNow()) {
            said = Component.empty().append(said).append(", ").append(
                    Component.translatable("screen.ultimateskyblock.ledger.picked"));
        }
        return !enabled && reason != null
                ? Component.empty().append(said).append(", ")
                        .append(Component.translatable("screen.ultimateskyblock.ledger.disabled", reason))
                : said;
    }
}
