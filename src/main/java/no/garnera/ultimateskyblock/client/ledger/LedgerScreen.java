/*
 * Shows a page described by a server-sent PageModel as a native screen and sends the player's
 * choices back. The constructor and update() reset the per-model state (toggle ticks, picked card,
 * page and scroll). init() then asks LedgerLayout for rectangles and builds one LedgerButton per
 * tab, content slot, take, footer and pager button. Every click goes through ask(): it either
 * raises a confirmation strip, which rebuilds the screen with the other widgets disabled, or calls
 * press()/send(), which ship the action, the current tick values and the model token. Painting
 * offsets everything by the opening rise and draws scrolled content under a scissor; textBoxes()
 * and problems() report the same geometry for checking.
 */
package no.garnera.ultimateskyblock.client.ledger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ui.TextBoxes;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.network.PageActionPayload;
import no.garnera.ultimateskyblock.network.PageClosePayload;
import no.garnera.ultimateskyblock.ui.page.LedgerLayout;
import no.garnera.ultimateskyblock.ui.page.LedgerMotion;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.ui.page.PageModel;

import org.jspecify.annotations.Nullable;

/**
 * The ledger page, drawn natively.
 *
 * {@link PageModel} holds everything shown and {@code update()} replaces it;
 * the model's token goes with every action and with the close packet.
 */
public class LedgerScreen extends Screen implements TextBoxes {
    /**
     * Replaced wholesale by update(); picked, ticks and every index held by a widget lambda refer
     * to this model.
     */
    private PageModel model;
    /**
     * Null until init() has run; input and narration methods check for that, but the paint methods
     * assume init() already happened.
     */
    private LedgerLayout.Result layout;

    /**
     * Index passed to layout.onPage(); update() resets it to 0 and init() falls back to 0 when a
     * resize leaves fewer pages.
     */
    private int page;
    /**
     * One entry per Toggle block, in block order, so entry k belongs to the k-th toggle; the whole
     * array is sent with every action.
     */
    private boolean[] ticks;
    /**
     * Time base for rise(); update() keeps it when the new model names the same place, so the
     * opening slide is not replayed.
     */
    private long openedAt;

    /// Index of the chosen card, or -1 when there is none.
    private int picked = -1;
    /**
     * Footer button acting on the picked card; it is null when the layout has no take rect or no
     * card is picked, and init() recreates it.
     */
    private @Nullable LedgerButton take;
    /** The pending confirmation, or null when nothing is being asked. */
    private @Nullable Strip strip;

    /**
     * Stops removed() from sending a second close packet for the same model; update() clears it so
     * the new token can be closed.
     */
    private boolean closeSent;

    /**
     * Every widget this screen added. Widgets placed in a scrolling content
     * window are also in {@link #scrolled}, so they can be clipped and
     * offset together.
     */
    private final List<LedgerButton> controls = new ArrayList<>();
    /**
     * Vertical content offset in pixels, kept between 0 and layout.maxScroll() by init() and
     * scrollTo().
     */
    private int scroll;
    private final List<LedgerButton> scrolled = new ArrayList<>();
    /**
     * Last mouse position seen by extractRenderState(); mouseIn() and the hover tooltips in the
     * paint helpers read these.
     */
    private int mouseX, mouseY;

    /**
     * The action to send on confirm, the words shown in the footer, and the time it was raised,
     * which drives the slide in drawStrip().
     */
    private record Strip(int action, Component words, long at) {}

    /**
     * The layout is not built here; Screen runs init() once the screen has its size.
     */
    public LedgerScreen(PageModel model) {
        super(model.title());
        this.model = model;
        this.ticks = initialTicks(model);
        this.picked = initialPick(model);
        this.openedAt = Util.getMillis();
    }

    /**
     * For blocks [Text, Toggle(initial true), Toggle(initial false)] this yields [true, false].
     */
    private static boolean[] initialTicks(PageModel model) {
        List<PageBlock.Toggle> toggles = toggles(model);
        boolean[] out = new boolean[toggles.size()];
        for (int i = 0; i < out.length; i++) out[i] = toggles.get(i).initial();
        return out;
    }

    /** The card marked as picked, else the first enabled card, else the first card. */
    private static int initialPick(PageModel model) {
        // For buttons [row, disabled card, enabled card] with none marked picked: first becomes 1,
        // firstEnabled becomes 2, and 2 is returned; with no cards at all the result is -1.
        int first = -1, firstEnabled = -1;
        for (int i = 0; i < model.buttons().size(); i++) {
            PageModel.Button b = model.buttons().get(i);
            if (!b.card()) continue;
            // A card marked picked wins at once, even when it is disabled.
            if (b.dress().picked()) return i;
            if (first < 0) first = i;
            if (firstEnabled < 0 && b.enabled()) firstEnabled = i;
        }
        return firstEnabled >= 0 ? firstEnabled : first;
    }

    /**
     * The order here matches ticks and the indexOf lookup that TOGGLE widgets use in init().
     */
    private static List<PageBlock.Toggle> toggles(PageModel model) {
        List<PageBlock.Toggle> out = new ArrayList<>();
        for (PageBlock block : model.blocks()) {
            if (block instanceof PageBlock.Toggle t) out.add(t);
        }
        return out;
    }

    public PageModel model()                 { return model; }
    public LedgerLayout.Result layout()      { return layout; }
    public int page()                        { return page; }
    public int picked()                      { return picked; }
    public boolean confirming()              { return strip != null; }
    /**
     * Returns a copy, so callers cannot add or remove the screen's widgets.
     */
    public List<LedgerButton> controls()     { return List.copyOf(controls); }

    /**
     * Adopt a new model. The opening animation restarts unless the place is
     * the same, and focus returns to a widget with the same label if one
     * still exists.
     */
    public void update(PageModel next) {
        // An empty place never counts as the same place, so such updates always restart the
        // opening animation.
        boolean samePlace = !next.place().isEmpty() && next.place().equals(model.place());
        // The label is read before rebuilding, because rebuildWidgets() replaces every widget and
        // the old focused object disappears.
        String focused = getFocused() instanceof LedgerButton b ? b.getMessage().getString() : null;

        this.model = next;
        this.ticks = initialTicks(next);
        this.picked = initialPick(next);
        // A pending confirmation is dropped, since its action belonged to the old model's token.
        this.strip = null;
        this.closeSent = false;
        this.page = 0;
        this.scroll = 0;
        if (!samePlace) this.openedAt = Util.getMillis();

        // Runs init() again with the new model and with page and scroll already reset.
        rebuildWidgets();

        // Focus is matched by label text; when several widgets share the label, the first in
        // controls gets it.
        if (focused != null) {
            for (LedgerButton control : controls) {
                if (control.getMessage().getString().equals(focused)) {
                    setFocused(control);
                    break;
                }
            }
        }
        triggerImmediateNarration(false);
    }

    // ================================================================ widgets

    @Override
    public Component getTitle() { return model.title(); }

    @Override
    protected void init() {
        // init() refills both lists after rebuildWidgets() cleared the screen's own widgets; take
        // is reset so follow() never targets a widget from a previous build.
        controls.clear();
        scrolled.clear();
        take = null;
        // The Measure adapter lets the layout size text with this screen's font; lines() is the
        // wrapped line count at the given width.
        layout = LedgerLayout.layout(width, height, model, new LedgerLayout.Measure() {
            @Override public int width(Component text) { return font.width(text); }
            @Override public int lines(Component text, int width) {
                return font.split(text, width).size();
            }
        });
        if (page >= layout.pages()) page = 0;
        // Example: maxScroll 40 and scroll 90 give 40; if maxScroll were negative, the outer max
        // still gives 0.
        scroll = Math.max(0, Math.min(scroll, layout.maxScroll()));

        // Sections: always present, carrying exactly what the model says.
        for (int i = 0; i < model.tabs().size(); i++) {
            // Tab i uses layout rect i, so the layout is expected to return one rect per tab in
            // model order.
            PageModel.Tab tab = model.tabs().get(i);
            LedgerLayout.Rect r = layout.tabs().get(i);
            // Only the spoken position uses "label: detail"; the widget shows the label and detail
            // separately.
            Component name = tab.detail().getString().isEmpty()
                    ? tab.label()
                    : Component.empty().append(tab.label()).append(": ").append(tab.detail());
            Component position = Component.translatable("screen.ultimateskyblock.ledger.section",
                    name, i + 1, model.tabs().size());
            // Tabs call press() directly, so they never raise a confirmation strip.
            add(new LedgerButton(r.x(), r.y(), r.w(), r.h(), tab.label(), LedgerButton.Style.TAB,
                    PageButton.Look.NORMAL, true, null, () -> press(tab.action())
            ).icon(LedgerIcons.stack(tab.icon()), 0)
                .detail(tab.detail())
                .selected(tab.selected())
                .compact(layout.compact())
                .position(position));
        }

        // Content, in reading order.
        List<PageBlock.Toggle> toggles = toggles(model);
        for (LedgerLayout.Placed p : layout.onPage(page)) {
            LedgerLayout.Rect r = p.rect();
            switch (p.slot()) {
                // Row and half buttons go through ask(), so a confirm text in their dress raises
                // the strip first.
                case ROW, HALF -> {
                    PageModel.Button b = model.buttons().get(p.index());
                    LedgerButton button = new LedgerButton(r.x(), r.y(), r.w(), r.h(), b.label(),
                            p.slot() == LedgerLayout.Slot.ROW ? LedgerButton.Style.ROW : LedgerButton.Style.HALF,
                            b.look(), b.enabled(), b.tooltip().orElse(null), () -> ask(b)
                    ).compact(layout.compact());
                    // The icon and its count are set only when the dress has an icon.
                    b.dress().icon().ifPresent(icon -> button.icon(LedgerIcons.stack(icon), b.dress().count()));
                    addContent(button.detail(b.dress().detail())
                            .costs(b.dress().costs()));
                }
                // A card's press picks it, and pressing the already picked card again asks for its
                // action (see pick()).
                case CARD -> {
                    PageModel.Button b = model.buttons().get(p.index());
                    // Copied to a local so the lambdas capture this slot's index.
                    int index = p.index();
                    addContent(new LedgerButton(r.x(), r.y(), r.w(), r.h(), b.label(),
                            LedgerButton.Style.CARD, b.look(), b.enabled(), b.tooltip().orElse(null),
                            () -> pick(index))
                            .icon(b.dress().icon().map(LedgerIcons::stack).orElse(null),
                                    b.dress().count())
                            .detail(b.dress().detail())
                            .picked(() -> picked == index));
                }
                // p.index() points into model.blocks(); at converts it to the toggle's position in
                // ticks.
                case TOGGLE -> {
                    PageBlock.Toggle toggle = (PageBlock.Toggle) model.blocks().get(p.index());
                    int at = toggles.indexOf(toggle);
                    addContent(new LedgerButton(r.x(), r.y(), r.w(), r.h(), toggle.label(),
                            LedgerButton.Style.TOGGLE, PageButton.Look.NORMAL, true, null,
                            () -> {
                                // Only the local tick flips; nothing is sent until some action
                                // goes out with the tick values.
                                ticks[at] = !ticks[at];
                                LedgerSounds.play(LedgerSounds.Ui.TOGGLE);
                            }).compact(layout.compact())
                            .ticked(() -> ticks[at]));
                }
                // Every other slot is painted by block() rather than being a widget.
                default -> {}
            }
        }

        // The take button acts on the picked card and follows its caption
        // and enabled state.
        if (layout.take() != null && picked >= 0) {
            LedgerLayout.Rect r = layout.take();
            // Starts with an empty caption; follow() then sets caption, enabled state and tooltip
            // from the picked card.
            take = new LedgerButton(r.x(), r.y(), r.w(), r.h(), Component.empty(),
                    LedgerButton.Style.FOOTER, PageButton.Look.PRIMARY, true, null,
                    () -> ask(model.buttons().get(picked)));
            follow();
            add(take);
        }

        for (int i = 0; i < model.footer().size(); i++) {
            PageModel.Button b = model.footer().get(i);
            // Footer button i takes footer rect i from the layout.
            LedgerLayout.Rect r = layout.footerButtons().get(i);
            add(new LedgerButton(r.x(), r.y(), r.w(), r.h(), b.label(), LedgerButton.Style.FOOTER,
                    b.look(), b.enabled(), b.tooltip().orElse(null), () -> ask(b)));
        }

        // Back is disabled on the first page and next on the last; turn() clamps as well.
        if (layout.pages() > 1) {
            LedgerLayout.Rect back = layout.pagerBack(), next = layout.pagerNext();
            add(new LedgerButton(back.x(), back.y(), back.w(), back.h(), Component.literal("<"),
                    LedgerButton.Style.PAGER, PageButton.Look.NORMAL, page > 0, null, () -> turn(-1)));
            add(new LedgerButton(next.x(), next.y(), next.w(), next.h(), Component.literal(">"),
                    LedgerButton.Style.PAGER, PageButton.Look.NORMAL, page < layout.pages() - 1, null, () -> turn(1)));
        }

        // A pending confirmation survives a rebuild.
        if (strip != null) raiseStrip();
    }

    /**
     * Put the confirmation strip up: every other widget is disabled, those in
     * the footer are hidden, and confirm and cancel buttons take their place.
     */
    private void raiseStrip() {
        // Widgets above the footer's top edge stay visible but inert; those at or below it are
        // hidden so the strip can use the footer.
        LedgerLayout.Rect footer = layout.footer();
        for (LedgerButton b : controls) { b.active = false; b.visible = b.getY() < footer.y(); }

        Component yes = Component.translatable("screen.ultimateskyblock.ledger.confirm");
        Component no = Component.translatable("screen.ultimateskyblock.ledger.cancel");
        // Each width is the text plus 16 pixels of padding, with a floor; cancel text 40 pixels
        // wide gives max(48, 56) = 56.
        int noW = Math.max(48, font.width(no) + 16);
        int yesW = Math.max(56, font.width(yes) + 16);
        int y = footer.y() + 3;
        // Cancel sits 2 pixels from the footer's right edge, and confirm sits 4 pixels to its
        // left.
        int x = footer.right() - 2 - noW;
        LedgerButton cancel = new LedgerButton(x, y, noW, 20, no, LedgerButton.Style.FOOTER,
                PageButton.Look.NORMAL, true, null, this::cancelStrip);
        x -= yesW + 4;
        // Captured because strip is cleared before send() runs inside the lambda.
        Strip asked = strip;
        LedgerButton confirm = new LedgerButton(x, y, yesW, 20, yes, LedgerButton.Style.FOOTER,
                PageButton.Look.PRIMARY, true, null, () -> {
            // Clearing the strip and rebuilding before send() re-enables the other widgets; ticks
            // survive the rebuild, so the sent values are the same.
            strip = null;
            LedgerSounds.play(LedgerSounds.Ui.CONFIRM);
            rebuildWidgets();
            send(asked.action());
        });
        add(confirm);
        add(cancel);
        // Focusing confirm lets the keyboard accept straight away; setFocused() skips its card
        // logic for a non-card.
        setFocused(confirm);
    }

    private void cancelStrip() {
        // The rebuild that follows restores the normal footer, because init() only raises the
        // strip when strip is set.
        strip = null;
        LedgerSounds.play(LedgerSounds.Ui.CANCEL);
        rebuildWidgets();
        triggerImmediateNarration(false);
    }

    /**
     * Registered as a renderable widget, so Screen draws it in its own render pass.
     */
    private void add(LedgerButton button) {
        controls.add(addRenderableWidget(button));
    }

    /** Content proper — variants, cards, authored rows: the zone that scrolls. */
    private void addContent(LedgerButton button) {
        // When the layout does not scroll, content widgets are ordinary widgets.
        if (!layout.scroll()) { add(button); return; }
        LedgerLayout.Rect window = layout.content();
        // Limits the widget to the window's vertical range and shifts it by the current scroll.
        button.clip(window.y(), window.bottom()).scrollTo(scroll);
        scrolled.add(button);
        // Registered for input only; drawn under the content clip in
        // extractRenderState.
        controls.add(addWidget(button));
    }

    // ====================================================== scroll and focus

    public int scroll() { return scroll; }

    /** Scroll the content to {@code to}, clamped to the scrollable range. */
    public void scrollTo(int to) {
        // Clamps into 0..maxScroll and moves every scrolled widget; when the clamped value is
        // unchanged, nothing happens.
        int next = Math.max(0, Math.min(to, layout.maxScroll()));
        if (next == scroll) return;
        scroll = next;
        for (LedgerButton b : scrolled) b.scrollTo(next);
    }

    /**
     * Works in content coordinates, with a 3-pixel margin. Example: window.y 40, height 100,
     * widget baseY 180 and height 20, scroll 0 give top 140 and bottom 160 > 100, so scroll
     * becomes 63.
     */
    private void reveal(LedgerButton b) {
        LedgerLayout.Rect window = layout.content();
        int top = b.baseY() - window.y();
        int bottom = top + b.getHeight();
        if (top < scroll) scrollTo(top - 3);
        else if (bottom > scroll + window.h()) scrollTo(bottom - window.h() + 3);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is ignored while the strip is up; the positive scrollY of a wheel turned up
        // lowers the offset, so the content moves toward its top.
        if (layout != null && layout.scroll() && strip == null) {
            // Thirty pixels per notch.
            scrollTo(scroll - (int) Math.round(scrollY * 3.0 * 10.0));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Keep the take button in agreement with the picked card. */
    private void follow() {
        // The caption is the dress's take text when present, else the card's label.
        if (take == null || picked < 0) return;
        PageModel.Button card = model.buttons().get(picked);
        take.follow(card.dress().take().orElse(card.label()), card.enabled(), card.tooltip().orElse(null));
    }

    /**
     * Picking an already picked card acts like a second click and asks for its action.
     */
    private void pick(int index) {
        if (picked == index) {
            ask(model.buttons().get(index));
            return;
        }
        picked = index;
        follow();
    }

    @Override
    public void setFocused(@Nullable GuiEventListener focused) {
        // Super first, so the focus is set before it is revealed or turned into a pick.
        super.setFocused(focused);
        // Keep a focused scrolled widget in view.
        if (focused instanceof LedgerButton b && scrolled.contains(b)) reveal(b);

        // Focusing a card picks it.
        if (focused instanceof LedgerButton button
                && button.style() == LedgerButton.Style.CARD && strip == null) {
            // Widgets do not carry their model index, so the card is found by label text; the
            // first card with an equal label is taken.
            for (int i = 0; i < model.buttons().size(); i++) {
                if (model.buttons().get(i).card()
                        && model.buttons().get(i).label().getString().equals(button.getMessage().getString())) {
                    if (picked != i) { picked = i; follow(); }
                    return;
                }
            }
        }
    }

    private void ask(PageModel.Button b) {
        // A disabled button does nothing, even when its action is -1.
        if (!b.enabled()) return;
        // A confirmation is only raised when the dress has confirm text and the action is not the
        // close action -1.
        if (b.dress().confirm().isPresent() && b.action() != -1) {
            strip = new Strip(b.action(), b.dress().confirm().get(), Util.getMillis());
            rebuildWidgets();
            triggerImmediateNarration(false);
            return;
        }
        press(b.action());
    }

    /** Press a button the way a click would. */
    public void askFor(int buttonIndex) { ask(model.buttons().get(buttonIndex)); }
    public void askFooter(int footerIndex) { ask(model.footer().get(footerIndex)); }

    private void turn(int by) {
        // Clamps to the page range; at either end nothing happens, with no sound and no rebuild.
        int next = Math.max(0, Math.min(layout.pages() - 1, page + by));
        if (next == page) return;
        page = next;
        LedgerSounds.play(LedgerSounds.Ui.PAGE_TURN);
        rebuildWidgets();
        triggerImmediateNarration(false);
    }

    /** Action -1 closes the screen; any other action is sent to the server. */
    void press(int action) {
        if (action == -1) {
            LedgerSounds.play(LedgerSounds.Ui.PAGE_CLOSE);
            // super.onClose() skips this class's onClose(), so the Esc footer logic does not run
            // again.
            super.onClose();
            return;
        }
        send(action);
    }

    private void send(int action) {
        // Nothing is sent when the connection cannot take this payload type.
        if (!ClientPlayNetworking.canSend(PageActionPayload.TYPE)) return;
        List<Boolean> values = new ArrayList<>();
        // Every tick is sent, in toggle order, whichever button was pressed.
        for (boolean tick : ticks) values.add(tick);
        ClientPlayNetworking.send(new PageActionPayload(model.token(), action, values));
    }

    // ================================================================== input

    @Override
    public void onClose() {
        // Esc while the strip is up cancels it and leaves the screen open.
        if (strip != null) {
            cancelStrip();
            return;
        }
        // Esc presses the last footer button when it is enabled.
        if (!model.footer().isEmpty()) {
            // When the last footer action is not -1, press() sends it and the screen stays open.
            PageModel.Button exit = model.footer().getLast();
            if (exit.enabled()) {
                press(exit.action());
                return;
            }
        }
        // With no footer, or a disabled last footer button, Esc closes the screen directly.
        LedgerSounds.play(LedgerSounds.Ui.PAGE_CLOSE);
        super.onClose();
    }

    /** Close without pressing the footer's exit button or playing a sound. */
    public void closeQuietly() {
        // removed() still sends the close packet.
        super.onClose();
    }

    @Override
    public void removed() {
        super.removed();
        // Sends one close per model, carrying the token of the model shown at the moment of
        // closing.
        if (!closeSent && ClientPlayNetworking.canSend(PageClosePayload.TYPE)) {
            closeSent = true;
            ClientPlayNetworking.send(new PageClosePayload(model.token()));
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the strip is up, keys get the default handling only, without scrolling or paging.
        if (strip != null) return super.keyPressed(event);
        if (layout != null && layout.scroll()) {
            // One page of scrolling keeps 20 pixels of overlap; a 120-pixel window scrolls by 100.
            int step = layout.content().h() - 20;
            switch (event.key()) {
                case 267 -> { scrollTo(scroll + step); return true; } // PgDn
                case 266 -> { scrollTo(scroll - step); return true; } // PgUp
                case 269 -> { scrollTo(layout.maxScroll()); return true; } // End
                case 268 -> { scrollTo(0); return true; }             // Home
                default -> {}
            }
        }
        // Reached for PgUp or PgDn only when the layout does not scroll, since the scroll branch
        // returned true for them.
        if (layout != null && layout.pages() > 1) {
            if (event.key() == 266) { turn(-1); return true; }
            if (event.key() == 267) { turn(1); return true; }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public Component getNarrationMessage() {
        // Title, then status, page position, the body, and last the strip's words when one is up.
        List<Component> parts = new ArrayList<>();
        parts.add(model.title());
        if (!model.status().getString().isEmpty()) parts.add(model.status());
        if (layout != null && layout.pages() > 1) {
            parts.add(Component.translatable("screen.ultimateskyblock.ledger.page", page + 1, layout.pages()));
        }
        Component body = bodyNarration();
        if (!body.getString().isEmpty()) parts.add(body);
        if (strip != null) parts.add(strip.words());
        return CommonComponents.joinForNarration(parts.toArray(Component[]::new));
    }

    /**
     * The painted blocks of the current page as narration, in reading order.
     * Buttons and toggles narrate themselves; for text and letters only the
     * lines shown on this page are spoken.
     */
    public Component bodyNarration() {
        if (layout == null) return Component.empty();
        List<Component> parts = new ArrayList<>();
        for (LedgerLayout.Placed p : layout.onPage(page)) {
            // Buttons and toggles are skipped because their widgets narrate themselves.
            if (p.slot().button() || p.slot() == LedgerLayout.Slot.TOGGLE) continue;
            PageBlock block = model.blocks().get(p.index());
            switch (block) {
                // Lines are wrapped at the rect width exactly as block() wraps them, so only the
                // lines painted on this page are spoken.
                case PageBlock.Text t -> parts.add(Component.literal(run(
                        LedgerText.lines(font, t.contents(), p.rect().w(), LedgerText.Ground.DARK), p)));
                case PageBlock.Lede l -> parts.add(l.contents());
                case PageBlock.Item i -> parts.add(i.contents());
                case PageBlock.Letter l -> parts.add(Component.literal(run(letterLines(l, p.rect().w()), p)));
                case PageBlock.Status s -> parts.add(s.text());
                // A stack with count 3 reads as its label followed by " ×3".
                case PageBlock.Stack s -> parts.add(s.count() > 1
                        ? Component.empty().append(s.label()).append(" ×" + s.count())
                        : s.label());
                case PageBlock.Section s -> parts.add(s.title());
                case PageBlock.Portrait d -> parts.add(Component.empty().append(d.name()).append(". ").append(d.contents()));
                default -> {}
            }
        }
        return parts.isEmpty() ? Component.empty() : CommonComponents.joinForNarration(parts.toArray(Component[]::new));
    }

    private String run(List<FormattedCharSequence> lines, LedgerLayout.Placed p) {
        StringBuilder out = new StringBuilder();
        for (int i = p.firstLine(); i < Math.min(lines.size(), p.firstLine() + p.lineCount()); i++) {
            // Lines are joined with single spaces, with none before the first.
            out.append(out.isEmpty() ? "" : " ").append(LedgerText.plain(lines.get(i)));
        }
        return out.toString();
    }

    /**
     * A letter's lines, top to bottom: the heading (at least one line), the
     * body (at least one line) and the signature last.
     *
     * When the body's last line begins with "-" or "—" it is taken as the
     * signature instead of the letter's own, and blank lines before it are
     * dropped.
     */
    private List<FormattedCharSequence> letterLines(PageBlock.Letter letter, int w) {
        // The text width inside the letter's border comes from the layout, so it matches the
        // measure used for paging.
        int inner = LedgerLayout.letterText(w);
        List<FormattedCharSequence> lines = new ArrayList<>(
                LedgerText.lines(font, letter.heading(), inner, LedgerText.Ground.PAPER));
        // An empty heading still takes one line, which letter() relies on when it counts heading
        // lines.
        if (lines.isEmpty()) lines.add(FormattedCharSequence.EMPTY);

        List<FormattedCharSequence> body = new ArrayList<>(
                LedgerText.lines(font, letter.body(), inner, LedgerText.Ground.PAPER));
        FormattedCharSequence signature = LedgerText.remap(letter.signature(), LedgerText.Ground.PAPER)
                .getVisualOrderText();
        // Example: body lines "Thanks", "" and "- the keeper" give the signature "- the keeper"
        // and the body "Thanks".
        if (!body.isEmpty()) {
            String last = LedgerText.plain(body.getLast()).trim();
            if (last.startsWith("-") || last.startsWith("\u2014")) {
                // Replaces the letter's own signature with the body's last line.
                signature = body.removeLast();
                while (!body.isEmpty() && LedgerText.plain(body.getLast()).isBlank()) body.removeLast();
            }
        }
        // An empty body still takes one blank line, so the signature is never directly under the
        // heading.
        lines.addAll(body.isEmpty() ? List.of(FormattedCharSequence.EMPTY) : body);
        lines.add(signature);
        return lines;
    }

    // ================================================================= paint

    private int rise() {
        ClientConfig config = ClientConfig.get();
        // The offset depends on the time since opening and is passed the reduce-motion setting.
        return LedgerMotion.rise(Util.getMillis() - openedAt, config.reduceMotion);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // A full-screen gradient is drawn under the frame, before the rise translation.
        graphics.fillGradient(0, 0, width, height, 0x7817142F, 0xBE17142F);

        // Assumes init() has built the layout.
        LedgerLayout.Result l = layout;
        graphics.pose().pushMatrix();
        // Frame, header, title and footer edge all move with the opening rise.
        graphics.pose().translate(0, rise());
        LedgerLayout.Rect f = l.frame();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.FRAME, f.x(), f.y(), f.w(), f.h());
        LedgerLayout.Rect h = l.header();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.HEADER, h.x(), h.y(), h.w(), h.h());

        // Crest, title and status are painted, not widgets.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.CREST, f.x() + 3, f.y() - 3, 24, 24);
        // The crest item sits 4 pixels inside the 24-pixel crest sprite.
        graphics.item(LedgerIcons.stack(model.crest()), f.x() + 7, f.y() + 1);
        // The status takes at most half the header; the title fits the rest.
        int statusW = model.status().getString().isEmpty() ? 0
                : Math.min(font.width(model.status()), h.w() / 2) + 8;
        // Example: header width 200 with a status 150 pixels wide gives statusW = min(150, 100) +
        // 8 = 108, and the title gets what is left between x + 31 and the status.
        int titleW = h.right() - 6 - statusW - (f.x() + 31);
        graphics.text(font, LedgerText.fit(font, LedgerText.remap(model.title(), LedgerText.Ground.DARK), titleW),
                f.x() + 31, h.y() + 5, 0xFFEBCB6A, true);
        if (statusW > 0) {
            FormattedCharSequence status = LedgerText.fit(font,
                    LedgerText.remap(model.status(), LedgerText.Ground.DARK), statusW - 8);
            // The status is right-aligned 6 pixels from the header's right edge.
            graphics.text(font, status, h.right() - 6 - font.width(status), h.y() + 5, 0xFFCDBE9B, true);
        }

        // The footer's top edge: a light line over a dark one.
        LedgerLayout.Rect footer = l.footer();
        graphics.fill(footer.x() + 2, footer.y(), footer.right() - 2, footer.y() + 1, 0xFF8C6A2A);
        graphics.fill(footer.x() + 2, footer.y() + 1, footer.right() - 2, footer.y() + 2, 0xFF2A1C15);
        graphics.pose().popMatrix();
    }

    private boolean mouseIn(LedgerLayout.Rect r) {
        // Rects are in unrisen coordinates, so the mouse's y is shifted back by the rise before
        // testing.
        int y = mouseY - rise();
        return mouseX >= r.x() && mouseX < r.right() && y >= r.y() && y < r.bottom();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Saved for mouseIn() and the tooltips drawn later in this frame.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        var pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(0, rise());

        // The rail and strip are drawn before the widgets, so buttons paint over them.
        rail(graphics);
        if (strip != null) drawStrip(graphics);

        // Buttons first, block paint over them.
        super.extractRenderState(graphics, mouseX, mouseY, a);

        LedgerLayout.Rect window = layout.content();
        boolean scrolling = layout.scroll();
        // The scissor is 3 pixels wider than the window on each side, the same widening
        // textBoxes() uses.
        if (scrolling) graphics.enableScissor(window.x() - 3, window.y(), window.right() + 3, window.bottom());

        // Block paint is clipped to the content window and moves with the
        // scroll, as the scrolled buttons do.
        pose.pushMatrix();
        // Block paint shifts up by the scroll, as scrolled widgets do through their own
        // scrollTo().
        pose.translate(0, -scroll);
        for (LedgerLayout.Placed p : layout.onPage(page)) {
            if (!p.slot().button()) block(graphics, p);
        }
        pose.popMatrix();

        if (scrolling) {
            // Hover is only passed on inside the window; outside it the scrolled widgets get -1,
            // so parts clipped away cannot look hovered.
            boolean inside = mouseX >= window.x() && mouseX < window.right()
                    && mouseY >= window.y() && mouseY < window.bottom();
            for (LedgerButton b : scrolled) {
                // Widgets are drawn here, under the scissor, because addContent() kept them out of
                // the normal render pass.
                if (b.showing()) b.extractRenderState(graphics, inside ? mouseX : -1, inside ? mouseY : -1, a);
            }
            graphics.disableScissor();
            // The scroll bar is drawn after the scissor ends, since it sits right of the window.
            scrollBar(graphics);
        }

        // The note, hints and page number are hidden while the strip is up.
        if (strip == null) {
            // note() returns where it stopped, so the hints start after it.
            int x = note(graphics);
            hints(graphics, x);

            if (layout.pages() > 1) {
                Component label = Component.translatable("screen.ultimateskyblock.ledger.page",
                        page + 1, layout.pages());
                LedgerLayout.Rect back = layout.pagerBack(), next = layout.pagerNext();
                // The page number is centred between the two pager buttons.
                int mid = (back.right() + next.x()) / 2;
                Component number = Component.literal((page + 1) + "/" + layout.pages());
                graphics.text(font, number, mid - font.width(number) / 2, back.y() + 6, 0xFFCDBE9B, true);
                // The spoken-style "page n of m" label shows as a tooltip over the whole pager
                // span.
                if (mouseX >= back.x() && mouseX < next.right() && mouseY >= back.y() && mouseY < back.bottom()) {
                    graphics.setTooltipForNextFrame(label, mouseX, mouseY);
                }
            }
        }

        pose.popMatrix();
    }

    /**
     * A scroll bar beside the content window: the thumb's length is the shown
     * share of the content and its position the scroll offset. Drawn only
     * when the content can scroll.
     */
    private void scrollBar(GuiGraphicsExtractor graphics) {
        // Nothing is drawn when there is nothing to scroll.
        int max = layout.maxScroll();
        if (max <= 0) return;
        LedgerLayout.Rect window = layout.content();
        int x = window.right() + 2;
        graphics.fill(x, window.y(), x + 2, window.bottom(), 0xFF2A1C15);
        // Example: window height 100 with scrollHeight 250 gives a thumb of 40; the outer max
        // keeps it at least 12, and max(1, …) avoids dividing by zero.
        int len = Math.max(12, window.h() * window.h() / Math.max(1, layout.scrollHeight()));
        // Continuing: with max 150 and scroll 75 the thumb starts 60 × 75 / 150 = 30 pixels below
        // the window top.
        int y = window.y() + (window.h() - len) * scroll / max;
        graphics.fill(x, y, x + 2, y + len, 0xFFEBCB6A);
    }

    private void rail(GuiGraphicsExtractor graphics) {
        LedgerLayout.Rect title = layout.railTitle();
        if (title != null) {
            // A count of zero or less shows nothing, and the title then gets the full width.
            String count = model.rail().count() > 0 ? String.valueOf(model.rail().count()) : "";
            int countW = count.isEmpty() ? 0 : font.width(count) + 4;
            int titleW = title.w() - 4 - countW;
            graphics.text(font, LedgerText.fit(font, model.rail().title(), titleW),
                    title.x() + 2, title.y() + 2, 0xFFE8DDBE, true);
            if (!count.isEmpty()) {
                graphics.text(font, count, title.right() - 2 - font.width(count),
                        title.y() + 2, 0xFFEBCB6A, true);
            }
        }
        LedgerLayout.Rect note = layout.railNote();
        if (note != null) {
            int y = note.y();
            Component words = LedgerText.remap(model.rail().note(), LedgerText.Ground.DARK);
            // One line per 10 pixels of height, but at least one.
            int room = Math.max(1, note.h() / 10);
            for (FormattedCharSequence line : TextFit.lines(font, words, note.w(), room)) {
                graphics.text(font, line, note.x(), y, 0xFFCDBE9B, true);
                y += 10;
            }
            // A cut note shows in full on hover.
            if (TextFit.cut(font, words, note.w(), room) && mouseIn(note)) {
                graphics.setTooltipForNextFrame(font, font.split(model.rail().note(), 200), mouseX, mouseY);
            }
        }
    }

    private void block(GuiGraphicsExtractor graphics, LedgerLayout.Placed p) {
        LedgerLayout.Rect r = p.rect();
        PageBlock block = model.blocks().get(p.index());
        switch (block) {
            case PageBlock.Text t -> {
                List<FormattedCharSequence> lines = LedgerText.lines(font, t.contents(), r.w(), LedgerText.Ground.DARK);
                int y = r.y();
                // Only this page's share of the lines is drawn, the same range that run() speaks.
                for (int i = p.firstLine(); i < Math.min(lines.size(), p.firstLine() + p.lineCount()); i++) {
                    LedgerText.draw(graphics, font, lines.get(i), r.x(), y, LedgerText.Ground.DARK);
                    y += 10;
                }
            }
            case PageBlock.Lede l -> {
                // Parchment with a rule under each line.
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.PARCHMENT, r.x(), r.y(), r.w(), r.h());
                int y = r.y() + 4;
                for (FormattedCharSequence line : LedgerText.lines(font, l.contents(), r.w() - 10, LedgerText.Ground.PAPER)) {
                    // The rule under a line is drawn only when it still falls inside the rect.
                    if (y + 9 < r.bottom()) graphics.fill(r.x() + 4, y + 9, r.right() - 4, y + 10, 0x6E8E9AAC);
                    LedgerText.draw(graphics, font, line, r.x() + 5, y, LedgerText.Ground.PAPER);
                    y += 10;
                }
            }
            case PageBlock.Item i -> {
                graphics.item(LedgerIcons.stack(i.item()), r.x(), r.y() + 1);
                List<FormattedCharSequence> lines = LedgerText.lines(font, i.contents(), r.w() - 20, LedgerText.Ground.DARK);
                // Centres the text vertically: height 30 with 2 lines gives (30 − 20) / 2 = 5,
                // plus 1.
                int y = r.y() + Math.max(0, (r.h() - lines.size() * 10) / 2) + 1;
                for (FormattedCharSequence line : lines) {
                    LedgerText.draw(graphics, font, line, r.x() + 20, y, LedgerText.Ground.DARK);
                    y += 10;
                }
            }
            case PageBlock.Letter l -> letter(graphics, l, p);
            case PageBlock.Status s -> {
                int y = r.y();
                Identifier glyph = s.ok() ? LedgerSprites.GLYPH_CHECK : LedgerSprites.GLYPH_CROSS;
                // The check glyph is 9 pixels wide and the cross 7, matching the footer note.
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, glyph, r.x() + 1, y + 1, s.ok() ? 9 : 7, 7);
                for (FormattedCharSequence line : font.split(s.text(), r.w() - 12)) {
                    graphics.text(font, line, r.x() + 12, y, s.ok() ? 0xFF9CFF3C : 0xFFFF9A9A, true);
                    y += 10;
                }
            }
            case PageBlock.Stack s -> {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.PLATE, r.x(), r.y(), r.w(), r.h());
                ItemStack shown = LedgerIcons.stack(s.item());
                int iy = r.y() + (r.h() - 16) / 2;
                graphics.item(shown, r.x() + 3, iy);
                // The count overlay appears only for counts above one.
                if (s.count() > 1) graphics.itemDecorations(font, shown, r.x() + 3, iy, TextFit.count(s.count()));
                boolean two = !s.detail().getString().isEmpty();
                // With a detail, label and detail sit at the top; without one, the label is
                // centred.
                int ty = two ? r.y() + 3 : r.y() + (r.h() - 8) / 2;
                graphics.text(font, LedgerText.fit(font, LedgerText.remap(s.label(), LedgerText.Ground.DARK), r.w() - 26),
                        r.x() + 22, ty, 0xFFE8DDBE, true);
                if (two) {
                    graphics.text(font, LedgerText.fit(font, LedgerText.remap(s.detail(), LedgerText.Ground.DARK), r.w() - 26),
                            r.x() + 22, ty + 10, 0xFFCDBE9B, true);
                }
            }
            case PageBlock.Portrait d -> {
                // A plate with the item drawn at double size, the name and
                // the words beside it.
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.PLATE, r.x(), r.y(), r.w(), r.h());
                // A 34-pixel box holds the 32-pixel item at double scale with a 1-pixel border.
                int box = 34;
                int by = r.y() + (r.h() - box) / 2;
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.PLATE_OFF, r.x() + 3, by, box, box);
                graphics.pose().pushMatrix();
                // The translation comes before the scale, so the item is drawn at 0,0 in scaled
                // space.
                graphics.pose().translate(r.x() + 4, by + 1);
                graphics.pose().scale(2f, 2f);
                graphics.item(LedgerIcons.stack(d.item()), 0, 0);
                graphics.pose().popMatrix();
                int tx = r.x() + 46;
                graphics.text(font, LedgerText.fit(font, LedgerText.remap(d.name(), LedgerText.Ground.DARK), r.right() - 4 - tx),
                        tx, r.y() + 4, 0xFFEBCB6A, true);
                int y = r.y() + 15;
                for (FormattedCharSequence line : LedgerText.lines(font, d.contents(), r.right() - 4 - tx, LedgerText.Ground.DARK)) {
                    LedgerText.draw(graphics, font, line, tx, y, LedgerText.Ground.DARK);
                    y += 10;
                }
            }
            case PageBlock.Section s -> {
                FormattedCharSequence title = LedgerText.fit(font, s.title(), r.w() - 12);
                graphics.text(font, title, r.x(), r.y() + 2, 0xFFEBCB6A, true);
                int from = r.x() + font.width(title) + 5;
                // The rule after the title is drawn only when at least 4 pixels remain before the
                // rect's right edge.
                if (from < r.right() - 4) graphics.fill(from, r.y() + 6, r.right() - 2, r.y() + 7, 0xFF8C6A2A);
            }
            default -> {}
        }
    }

    private void letter(GuiGraphicsExtractor graphics, PageBlock.Letter letter, LedgerLayout.Placed p) {
        LedgerLayout.Rect r = p.rect();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.PARCHMENT, r.x(), r.y(), r.w(), r.h());
        // The rules start at r.y + 13 and step by 10, sitting under text lines drawn from r.y + 4.
        for (int ry = r.y() + 4 + 9; ry < r.bottom() - 3; ry += 10) {
            graphics.fill(r.x() + 4, ry, r.right() - 4, ry + 1, 0x6E8E9AAC);
        }

        List<FormattedCharSequence> lines = letterLines(letter, r.w());
        // Counted the same way as in letterLines(), including the one-line floor, so indices below
        // this are heading lines.
        int headingLines = Math.max(1, LedgerText.lines(font, letter.heading(),
                LedgerLayout.letterText(r.w()), LedgerText.Ground.PAPER).size());
        // Heading lines, body lines, and the signature right-aligned last.
        int y = r.y() + 4;
        for (int i = p.firstLine(); i < Math.min(lines.size(), p.firstLine() + p.lineCount()); i++) {
            FormattedCharSequence line = lines.get(i);
            if (i < headingLines) {
                graphics.text(font, line, r.x() + 6, y, 0xFF2C356B, false);
            } else if (i == lines.size() - 1) {
                graphics.text(font, line, r.right() - 6 - font.width(line), y, 0xFF2C356B, false);
            } else {
                graphics.text(font, line, r.x() + 6, y, 0xFF2A1C15, false);
            }
            y += 10;
        }
    }

    private void drawStrip(GuiGraphicsExtractor graphics) {
        LedgerLayout.Rect footer = layout.footer();
        ClientConfig config = ClientConfig.get();
        // The slide offset comes from the time since the strip was raised.
        int dy = LedgerMotion.strip(Util.getMillis() - strip.at(), config.reduceMotion);
        int top = footer.y() - 2 + dy;
        graphics.fill(footer.x(), top, footer.right(), footer.bottom(), 0x5A1F24);
        graphics.fill(footer.x(), top, footer.right(), top + 1, 0xFF8C6A2A);
        // While the strip is up only confirm and cancel are active, so the leftmost of them bounds
        // the text.
        int buttonsLeft = controls.stream().filter(b -> b.active).mapToInt(LedgerButton::getX).min()
                .orElse(footer.right());
        int x = footer.x() + 14;
        int room = buttonsLeft - 6 - x;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.GLYPH_BANG, footer.x() + 5, footer.y() + 8 + dy, 5, 7);
        List<FormattedCharSequence> lines = TextFit.lines(font,
                LedgerText.remap(strip.words(), LedgerText.Ground.DARK), room, 2);
        int y = lines.size() > 1 ? footer.y() + 2 + dy : footer.y() + 8 + dy;
        for (FormattedCharSequence line : lines) {
            graphics.text(font, line, x, y, 0xFFE8DDBE, true);
            y += 10;
        }
    }

    /**
     * The footer note. With a card picked it is that card's note (or, when
     * the card is disabled, its tooltip); otherwise the costs of the first
     * footer button that has any. Returns the x where the hints may start.
     */
    private int note(GuiGraphicsExtractor graphics) {
        LedgerLayout.Rect footer = layout.footer();
        // Leaves 72 pixels at the left for the pager when there are several pages.
        int x = footer.x() + 2 + (layout.pages() > 1 ? 72 : 0);
        if (picked >= 0 && take != null) {
            PageModel.Button card = model.buttons().get(picked);
            // A disabled card shows its tooltip instead of its note, falling back to the note when
            // it has no tooltip.
            Component note = card.enabled() ? card.dress().note() : card.tooltip().orElse(card.dress().note());
            if (note.getString().isEmpty()) return x;
            int limit = take.getX() - 6;
            int room = limit - x - 12;
            // Gives up when fewer than 30 pixels remain before the take button.
            if (room < 30) return x;
            FormattedCharSequence line = LedgerText.fit(font, note, room);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    card.enabled() ? LedgerSprites.GLYPH_CHECK : LedgerSprites.GLYPH_CROSS,
                    x, footer.y() + 9, card.enabled() ? 9 : 7, 7);
            graphics.text(font, line, x + 11, footer.y() + 9,
                    card.enabled() ? 0xFF9CFF3C : 0xFFFF9A9A, true);
            // The hover area covers the glyph and the whole room given to the text.
            if (!LedgerText.fits(font, note, room) && mouseIn(new LedgerLayout.Rect(x, footer.y() + 7, 11 + room, 12))) {
                graphics.setTooltipForNextFrame(font, font.split(note, 200), mouseX, mouseY);
            }
            // The hints start 8 pixels after the drawn note.
            return x + 11 + font.width(line) + 8;
        }
        // Only the first footer button with costs is shown; if none has costs, nothing is drawn.
        for (PageModel.Button b : model.footer()) {
            if (!b.dress().costs().isEmpty()) return costNote(graphics, x, b);
        }
        return x;
    }

    /**
     * The cost chips of a footer button, drawn only when they fit before the
     * footer buttons. What the player has of the first cost is shown beside
     * them, or as a tooltip when there is no room.
     */
    private int costNote(GuiGraphicsExtractor graphics, int x, PageModel.Button b) {
        LedgerLayout.Rect footer = layout.footer();
        // The limit is 6 pixels before the first footer button, or before the footer's right edge
        // when there are none.
        int limit = (layout.footerButtons().isEmpty() ? footer.right() : layout.footerButtons().getFirst().x()) - 6;
        Component costs = Component.translatable("screen.ultimateskyblock.ledger.costs");
        int chipsX = x + font.width(costs) + 4;
        int w = LedgerButton.chipsWidth(font, b.dress().costs());
        // When the label and every chip do not fit, nothing is drawn and the hints may use the
        // space.
        if (chipsX + w > limit) return x;
        graphics.text(font, costs, x, footer.y() + 9, 0xFFCDBE9B, true);
        LedgerButton.chips(graphics, font, b.dress().costs(), chipsX + w, footer.y() + 5);
        PageButton.Cost first = b.dress().costs().getFirst();
        // The player's holding is shown only when have() is not negative.
        if (first.have() >= 0) {
            Component words = first.payable()
                    ? Component.translatable("screen.ultimateskyblock.ledger.you_have", first.have())
                    : Component.translatable("screen.ultimateskyblock.ledger.you_have_short",
                    first.have(), first.amount() - first.have());
            int tx = chipsX + w + 2;
            if (tx + font.width(words) <= limit) {
                graphics.text(font, words, tx, footer.y() + 9,
                        first.payable() ? 0xFFCDBE9B : 0xFFFF9A9A, true);
            } else if (mouseIn(new LedgerLayout.Rect(x, footer.y() + 3, chipsX + w - x, 18))) {
                graphics.setTooltipForNextFrame(font, font.split(words, 200), mouseX, mouseY);
            }
        }
        // Returning the limit leaves the hints no room after a drawn cost note.
        return limit;
    }

    /** Key hints in the footer, drawn while they fit before the buttons. */
    private void hints(GuiGraphicsExtractor graphics, int from) {
        LedgerLayout.Rect footer = layout.footer();
        int x = from;
        // The hints stop before the take button, else before the first footer button, else at the
        // footer's right edge.
        int limit = take != null ? take.getX() - 6
                : layout.footerButtons().isEmpty() ? footer.right()
                : layout.footerButtons().getFirst().x() - 6;
        // Esc is called "back" when the last footer action is not -1, matching what onClose()
        // presses.
        boolean back = !model.footer().isEmpty() && model.footer().getLast().action() != -1;
        // Only one hint set applies, chosen in this order: scrolling, several pages, a picked
        // card, then the default.
        String[][] keys = layout.scroll()
                ? new String[][]{
                {"PgDn", "screen.ultimateskyblock.ledger.key.scroll"},
                {"Esc", back ? "screen.ultimateskyblock.ledger.key.back" : "screen.ultimateskyblock.ledger.key.close"}}
                : layout.pages() > 1
                ? new String[][]{{"PgDn", "screen.ultimateskyblock.ledger.key.page"}}
                : picked >= 0
                ? new String[][]{{"< >", "screen.ultimateskyblock.ledger.key.pick"}}
                : new String[][]{
                {"Tab", "screen.ultimateskyblock.ledger.key.move"},
                {"Esc", back ? "screen.ultimateskyblock.ledger.key.back" : "screen.ultimateskyblock.ledger.key.close"}};
        int y = footer.y() + 7;
        for (String[] key : keys) {
            Component what = Component.translatable(key[1]);
            // Each key cap is the key text plus 5 pixels, with at least 9.
            int cap = Math.max(9, font.width(key[0]) + 5);
            int need = cap + 3 + font.width(what) + 8;
            if (x + need > limit) return; // the rest no longer fits
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.KEYCAP, x, y, cap, 11);
            graphics.text(font, key[0], x + 3, y + 2, 0xFF2A1C15, false);
            graphics.text(font, what, x + cap + 3, y + 2, 0xFFCDBE9B, true);
            x += need;
        }
    }

    // =========================================================== text safety

    @Override
    public List<ScreenRectangle> textBoxes() {
        List<ScreenRectangle> out = new ArrayList<>();
        int rise = rise();
        LedgerLayout.Result l = layout;
        // Each fixed rect is shifted by the current rise, as it is painted.
        BiConsumer<LedgerLayout.Rect, Integer> add = (r, dy) -> out.add(TextBoxes.box(
                r.x(), r.y() + rise + dy, r.w(), r.h()
        ));
        add.accept(l.frame(), 0);
        add.accept(l.header(), 0);
        add.accept(l.content(), 0);
        add.accept(l.footer(), 0);
        l.tabs().forEach(r -> add.accept(r, 0));
        if (l.railTitle() != null) add.accept(l.railTitle(), 0);
        if (l.railNote() != null) add.accept(l.railNote(), 0);
        // Content boxes are shifted by the scroll and, when scrolling, cut to
        // the content window.
        ScreenRectangle window = TextBoxes.box(l.content().x() - 3, l.content().y() + rise,
                l.content().w() + 6, l.content().h());
        for (LedgerLayout.Placed p : l.onPage(page)) {
            // Block boxes are shifted by the scroll, matching the translation used when painting.
            ScreenRectangle box = TextBoxes.box(p.rect().x(), p.rect().y() - scroll + rise,
                    p.rect().w(), p.rect().h());
            // A box cut by the window can come back null when nothing of it is inside; such boxes
            // are dropped.
            box = l.scroll() ? box.intersection(window) : box;
            if (box != null) out.add(box);
        }
        if (l.pages() > 1) {
            add.accept(new LedgerLayout.Rect(l.pagerBack().x(), l.pagerBack().y(),
                    l.pagerNext().right() - l.pagerBack().x(), l.pagerBack().h()), 0);
        }
        // Visible buttons; scrolled ones are cut to the content window.
        for (LedgerButton b : controls) {
            // Uses the widget's current y, which already includes its scroll offset.
            ScreenRectangle box = TextBoxes.box(b.getX(), b.getY() + rise, b.getWidth(), b.getHeight());
            box = scrolled.contains(b) ? box.intersection(window) : box;
            // Hidden widgets, such as footer buttons under the strip, are left out.
            if (b.visible && box != null) out.add(box);
        }
        return out;
    }

    /** Layout problems plus every button that lies outside the screen. */
    public List<String> problems() {
        // Starts from the layout's own list and adds one message per widget off the screen.
        List<String> out = new ArrayList<>(layout.problems());
        for (LedgerButton b : controls) {
            // A scrolled button's height is judged by its clip, not the
            // screen edge.
            boolean scrolledAway = scrolled.contains(b);
            // Scrolled widgets are tested only horizontally, because their vertical position is
            // bounded by the content clip.
            if (b.getX() < 0 || b.getX() + b.getWidth() > width
                    || (!scrolledAway && (b.getY() < 0 || b.getY() + b.getHeight() > height))) {
                out.add("'" + b.getMessage().getString() + "' is off the screen");
            }
        }
        return out;
    }
}
