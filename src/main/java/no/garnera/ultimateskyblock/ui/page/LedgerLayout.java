package no.garnera.ultimateskyblock.ui.page;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The ledger's layout pass: places every block and button, fits the footer's buttons and the pager, and reports what does not fit.
 */
public final class LedgerLayout {
    private LedgerLayout() {
    }

    /** The widest frame. */
    public static final int FRAME_W = 385;
    /** The frame's height before it grows to fit. */
    public static final int FRAME_H = 226;
    /** The frame's own border around the well. */
    public static final int BORDER = 9;
    /** The header band's height. */
    public static final int HEADER = 18;
    /** Where the content starts, below the header band. */
    public static final int TOP = 21;
    /** The footer band's height. */
    public static final int FOOTER = 24;
    /** The rail's width when it has tabs. */
    public static final int RAIL = 90;
    /** The rail's width when the page is compact. */
    public static final int RAIL_COMPACT = 24;
    /** The gutter between the rail and the content, and between split columns. */
    public static final int GUTTER = 6;
    /** The height of one line of text. */
    public static final int LINE = 10;
    /** A button row's height. */
    public static final int ROW_H = 18;
    /** A half button's height. */
    public static final int HALF_H = 20;
    /** The gap between two stacked pieces. */
    public static final int GAP = 3;
    /** An item row's icon square. */
    public static final int ICON_H = 18;
    /** Below this screen width the layout is compact. */
    public static final int COMPACT_BELOW = 400;
    /** The pager's width. */
    public static final int PAGER_W = 66;
    /** A tall tab's height: a label and the detail under it. */
    public static final int TAB_TALL = 26;
    /** The rail title's height. */
    public static final int RAIL_TITLE = 12;
    /** A card's box. */
    public static final int CARD_BOX = 34;
    /** How tall a card stretches at most to fill the page. */
    public static final int CARD_MAX_H = 120;
    /** A card's width at most. */
    public static final int CARD_MAX_W = 140;
    /** A stacked row's height. */
    public static final int STACK_H = 22;
    /** A portrait's picture width, beside which its text wraps. */
    public static final int PORTRAIT_TEXT = 46;
    /** A section heading's height. */
    public static final int SECTION_H = 12;
    /** The scroll bar's width when a page scrolls. */
    public static final int SCROLL_BAR = 5;
    /** The content width from which a letter's page splits into two columns. */
    public static final int SPLIT_FROM = 240;

    /** Measures text: how wide it is, and how many lines it wraps to. */
    public interface Measure {
        int width(Component content);

        int lines(Component content, int wrapWidth);
    }

    /** The kind of a laid-out piece. */
    public enum Slot {
        TEXT, LEDE, ICON, TOGGLE, ROW, HALF, CARD, LETTER, STATUS, STACK, SECTION, PORTRAIT;

        /** A button -- row, half or card. The rest are prose. */
        public boolean button() {
            return this == ROW || this == HALF || this == CARD;
        }
    }

    /** One piece of content, placed, by its index into the block list (or the button list for buttons). For TEXT and LETTER blocks the piece is a run of
     *  wrapped lines; {@code firstLine} and {@code lineCount} name that run. */
    public record Placed(Slot slot, int index, int page, Rect rect, int firstLine, int lineCount) {
    }

    /** A rectangle, as x, y, width, height. */
    public record Rect(int x, int y, int w, int h) {
        public int right() {
            return x + w;
        }

        public int bottom() {
            return y + h;
        }

        public boolean inside(int width, int height) {
            return x >= 0 && y >= 0 && right() <= width && bottom() <= height;
        }
    }

    /**
     * The whole page, laid out.
     *
     * @param railNote the rail's note, wrapped under the tabs; null where there is none or it does not fit.
     */
    public record Result(
            boolean compact,
            Rect frame,
            Rect well,
            Rect header,
            Rect content,
            Rect footer,
            List<Rect> tabs,
            @Nullable Rect railTitle,
            @Nullable Rect railNote,
            List<Placed> items,
            List<Rect> footerButtons,
            @Nullable Rect take,
            int pages,
            Rect pagerBack,
            Rect pagerNext,
            /** Where the page fails to fit, each written out. */
            List<String> problems,
            /** True when the content scrolls instead of paging. */
            boolean scroll,
            /** The body's extent in pixels, from the content's top: the scroll's range. */
            int scrollHeight) {
        /** How far the content can scroll, in pixels. Always 0 when it does not scroll. */
        public int maxScroll() {
            return scroll ? Math.max(0, scrollHeight - content.h()) : 0;
        }

        /** The pieces on a page. */
        public List<Placed> onPage(int page) {
            return items.stream().filter(p -> p.page() == page).toList();
        }
    }

    /**
     * Lays the page out, growing the frame ten pixels at a time while the content needs more than one page; what still does not fit scrolls.
     */
    public static Result layout(int screenW, int screenH, PageModel model, Measure measure) {
        // At least 120 tall even on a tiny screen, so the frame can be taller than the screen;
        // otherwise FRAME_H, less a 5-pixel margin at each edge.
        int height = Math.max(120, Math.min(FRAME_H, screenH - 10));
        Result result = pack(screenW, screenH, height, model, measure, false);
        // Each step re-runs the whole pack, so the frame grows only until everything fits on one
        // page or the screen margin is reached.
        while (result.pages() > 1 && height + 10 <= screenH - 10) {
            height += 10;
            result = pack(screenW, screenH, height, model, measure, false);
        }
        // The scroll pass uses the tallest height reached, and it is only run when paging still
        // needs more than one page.
        return result.pages() > 1 ? pack(screenW, screenH, height, model, measure, true) : result;
    }

    /** One cursor through a column, page by page. On the scroll pass the height is so large that the page never turns. */
    private static final class Flow {
        final int x, w, top, height;
        int y, page;

        Flow(int x, int w, int top, int height) {
            this.x = x;
            this.w = w;
            this.top = top;
            this.height = height;
        }

        /** Turns the page if {@code h} more pixels would not fit on this one -- except at the top of a page, where a box taller than the page still
         *  places. */
        void room(int h) {
            // The check on y > 0 keeps an oversized box from turning the page forever; such a box
            // overflows instead, and the caller reports it.
            if (y > 0 && y + h > height) {
                page++;
                y = 0;
            }
        }
    }

    /** A letter's height in lines: its heading, its body and one line more. */
    public static int letterLines(PageBlock.Letter letter, int width, Measure measure) {
        // Heading and body each count as at least one line even when empty, so a letter is never
        // shorter than 3 lines.
        return Math.max(1, measure.lines(letter.heading(), width)) + Math.max(1, measure.lines(letter.body(), width)) + 1;
    }

    /** The width a letter's text wraps to inside a box of width {@code w}. */
    public static int letterText(int w) {
        return w - 12;
    }

    private static Result pack(int screenW, int screenH, int frameH, PageModel model, Measure measure, boolean scroll) {
        boolean compact = screenW < COMPACT_BELOW;
        // Compact frames take the whole width less 4 on each side; wide ones are capped at
        // FRAME_W.
        int frameW = compact ? screenW - 8 : Math.min(FRAME_W, screenW - 8);
        Rect frame = new Rect((screenW - frameW) / 2, (screenH - frameH) / 2, frameW, frameH);
        Rect well = new Rect(frame.x() + BORDER, frame.y() + BORDER, frameW - 2 * BORDER, frameH - 2 * BORDER);
        Rect header = new Rect(frame.x() + BORDER - 1, frame.y() + BORDER - 1, frameW - 2 * (BORDER - 1), HEADER);
        List<String> problems = new ArrayList<>();

        int footerY = well.bottom() - FOOTER;

        // The rail: its title, then the tabs.
        List<Rect> tabs = new ArrayList<>();
        int railW = model.tabs().isEmpty() ? 0 : (compact ? RAIL_COMPACT : RAIL);
        Rect railTitle = null;
        int tabY = well.y() + TOP;
        if (railW > 0 && !compact && !model.rail().title().getString().isEmpty()) {
            railTitle = new Rect(well.x(), tabY, railW, RAIL_TITLE);
            tabY += RAIL_TITLE + 1;
        }
        // Tall tabs show their detail under the label, but only when they all still fit above the footer.
        boolean tall = !compact && model.tabs().stream().anyMatch(t -> !t.detail().getString().isEmpty());
        // When the tall tabs would overrun, every tab falls back to HALF_H; the problems below are
        // checked with that shorter height.
        if (tall && tabY + model.tabs().size() * (TAB_TALL + 1) > footerY) {
            tall = false;
        }
        int tabH = tall ? TAB_TALL : HALF_H;
        for (int i = 0; i < model.tabs().size(); i++) {
            Rect tab = new Rect(well.x(), tabY + i * (tabH + 1), railW, tabH);
            tabs.add(tab);
            if (tab.bottom() > footerY) {
                problems.add("the rail's tab " + (i + 1) + " runs into the footer");
            }
            // The 26 pixels are kept for the tab's own padding; compact tabs show no label, so
            // they are not measured.
            if (!compact && measure.width(model.tabs().get(i).label()) > railW - 26) {
                problems.add("the tab '" + model.tabs().get(i).label().getString() + "' is cut");
            }
        }

        // The note hangs where the tabs end, wrapped to the rail, and is left out when it does not fit.
        Rect railNote = null;
        if (railW > 0 && !compact && !model.rail().note().getString().isEmpty()) {
            int noteY = tabs.isEmpty() ? tabY : tabs.getLast().bottom() + GAP + 1;
            int noteH = Math.max(1, measure.lines(model.rail().note(), railW - 4)) * LINE;
            // A note that would come within 2 pixels of the footer is dropped, not cut.
            if (noteY + noteH <= footerY - 2) {
                railNote = new Rect(well.x() + 2, noteY, railW - 4, noteH);
            }
        }

        Rect footer = new Rect(well.x(), footerY, well.w(), FOOTER);
        int cx = well.x() + (railW > 0 ? railW + GUTTER : 2);
        // When scrolling, the content narrows by the scroll bar.
        Rect content = new Rect(cx, well.y() + TOP, well.right() - 2 - cx - (scroll ? SCROLL_BAR : 0), footerY - GAP - (well.y() + TOP));
        int cw = content.w(), ch = content.h();
        // The scroll pass never turns the page.
        int room = scroll ? (1 << 20) : ch;

        // The page splits in two only when there is a letter and something else to stand beside it.
        int letterAt = -1;
        for (int i = 0; i < model.blocks().size(); i++) {
            if (model.blocks().get(i) instanceof PageBlock.Letter) {
                letterAt = i;
                break;
            }
        }
        // Only the first letter goes in the main column; any later letter is placed in the aside.
        boolean split = letterAt >= 0 && cw >= SPLIT_FROM && (model.blocks().size() > 1 || !model.buttons().isEmpty());
        // The main column takes 11/20 of what is left after the gutter: with cw 300 that is 294 *
        // 11 / 20 = 161, leaving 133 for the aside.
        int mainW = split ? (cw - GUTTER) * 11 / 20 : cw;

        // The letter takes the main column; everything else flows in the aside, which is the main column when there is no split.
        Flow main = new Flow(cx, mainW, content.y(), room);
        Flow aside = split ? new Flow(cx + mainW + GUTTER, cw - mainW - GUTTER, content.y(), room) : main;

        List<Placed> items = new ArrayList<>();
        if (split) {
            // A letter stretches to fill the view only when paging; when scrolling, filling would
            // add empty space to the scroll range.
            placeLetter(letterAt, (PageBlock.Letter) model.blocks().get(letterAt), main, measure, items, !scroll, ch);
        }
        for (int i = 0; i < model.blocks().size(); i++) {
            if (split && i == letterAt) {
                continue;
            }
            PageBlock block = model.blocks().get(i);
            Flow flow = aside;
            // A TEXT block's lines fill what the current page still shows; the rest carries over to the next page.
            if (block instanceof PageBlock.Text text) {
                int remaining = Math.max(1, measure.lines(text.contents(), flow.w));
                int first = 0;
                while (remaining > 0) {
                    // A page that has no whole line left turns, so the loop always moves forward;
                    // this holds as long as the page is at least LINE tall.
                    int fit = (flow.height - flow.y) / LINE;
                    if (fit <= 0) {
                        flow.page++;
                        flow.y = 0;
                        continue;
                    }
                    int take = Math.min(fit, remaining);
                    items.add(new Placed(Slot.TEXT, i, flow.page, new Rect(flow.x, flow.top + flow.y, flow.w, take * LINE), first, take));
                    flow.y += take * LINE;
                    first += take;
                    remaining -= take;
                }
                // The gap is added once, after the last run, not between runs.
                flow.y += GAP;
                continue;
            }
            if (block instanceof PageBlock.Letter letter) {
                placeLetter(i, letter, flow, measure, items, false, ch);
                continue;
            }
            int h;
            int lines;
            Slot slot;
            switch (block) {
            case PageBlock.Lede lede -> {
                slot = Slot.LEDE;
                lines = Math.max(1, measure.lines(lede.contents(), flow.w - 10));
                h = lines * LINE + 6;
            }
            case PageBlock.Item item -> {
                slot = Slot.ICON;
                lines = Math.max(1, measure.lines(item.contents(), flow.w - ICON_H - 2));
                h = Math.max(ICON_H, lines * LINE + 2);
            }
            case PageBlock.Toggle toggle -> {
                slot = Slot.TOGGLE;
                lines = Math.max(1, measure.lines(toggle.label(), flow.w - HALF_H + 2));
                h = Math.max(ROW_H, lines * LINE + 4);
            }
            case PageBlock.Status status -> {
                slot = Slot.STATUS;
                lines = Math.max(1, measure.lines(status.text(), flow.w - 12));
                h = lines * LINE;
            }
            case PageBlock.Stack stack -> {
                // One line for the name, or two when there is detail under it.
                slot = Slot.STACK;
                lines = stack.detail().getString().isEmpty() ? 1 : 2;
                h = lines == 1 ? 20 : 24;
            }
            case PageBlock.Section section -> {
                slot = Slot.SECTION;
                lines = 1;
                h = SECTION_H;
            }
            case PageBlock.Portrait portrait -> {
                slot = Slot.PORTRAIT;
                lines = Math.max(1, measure.lines(portrait.contents(), flow.w - PORTRAIT_TEXT - 4));
                h = Math.max(40, lines * LINE + 18);
            }
            // Text and Letter were handled above.
            default -> throw new IllegalStateException();
            }
            flow.room(h);
            // Checked after room(), since a block taller than a page is still placed at the top of
            // a new page.
            if (h > flow.height) {
                problems.add("block " + (i + 1) + " is taller than a page (" + h + " > " + flow.height + ")");
            }
            items.add(new Placed(slot, i, flow.page, new Rect(flow.x, flow.top + flow.y, flow.w, h), 0, lines));
            flow.y += h + GAP;
        }

        // The buttons: cards side by side, then halves and rows beneath.
        List<PageModel.Button> buttons = model.buttons();
        Flow flow = aside;
        List<Integer> cards = new ArrayList<>();
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).card()) {
                cards.add(i);
            }
        }
        if (!cards.isEmpty()) {
            int n = cards.size();
            // Cards are centered, each at most CARD_MAX_W wide.
            int w = Math.min(CARD_MAX_W, (flow.w - (n - 1) * 4) / n);
            int cardsX = flow.x + (flow.w - (n * w + (n - 1) * 4)) / 2;
            int need = 0;
            for (int i : cards) {
                need = Math.max(need, cardHeight(buttons.get(i), w, measure));
            }
            // Cards stretch to fill the page, up to CARD_MAX_H.
            flow.room(need);
            // ch - flow.y is what the page still shows below the cursor; a card never shrinks
            // below what its content needs.
            int h = Math.max(need, Math.min(CARD_MAX_H, ch - flow.y));
            if (need > flow.height) {
                problems.add("a card is taller than a page (" + need + " > " + flow.height + ")");
            }
            for (int c = 0; c < n; c++) {
                items.add(new Placed(Slot.CARD, cards.get(c), flow.page, new Rect(cardsX + c * (w + 4), flow.top + flow.y, w, h), 0, 1));
            }
            flow.y += h + GAP;
        }
        // Rows go in two columns when they would not fit the page one above another and every label fits half the width.
        boolean hub = model.columns() >= 2;
        int rows = 0;
        boolean labelsFitHalf = true;
        int halfW = (flow.w - 4) / 2;
        for (PageModel.Button b : buttons) {
            // On a hub, buttons 200 wide or less are halves; the rest, and every non-card button
            // elsewhere, count as rows.
            if (!b.card() && (!hub || b.width() > 200)) {
                rows++;
                labelsFitHalf &= measure.width(b.label()) + 12 <= halfW;
            }
        }
        // Rows go two across only when they overflow the space left, the column is at least 264
        // wide, and every label fits.
        boolean twoColumnRows = rows * (ROW_H + 1) > ch - flow.y && flow.w >= 264 && labelsFitHalf;
        // Halves pair up only when every half's label fits half the width.
        boolean halvesFit = flow.w >= 204;
        for (PageModel.Button b : buttons) {
            if (!b.card() && hub && b.width() <= 200) {
                halvesFit &= measure.width(b.label()) + 8 + (b.dress().icon().isPresent() ? ICON_H : 0) <= halfW;
            }
        }
        int col = 0;
        Slot lineSlot = null;
        int lineH = 0;
        for (int i = 0; i < buttons.size(); i++) {
            PageModel.Button b = buttons.get(i);
            if (b.card()) {
                continue;
            }
            Slot slot = hub && b.width() <= 200 ? Slot.HALF : Slot.ROW;
            int cols = slot == Slot.ROW ? (twoColumnRows ? 2 : 1) : (halvesFit ? 2 : 1);
            int h = slot == Slot.ROW ? rowHeight(b) : HALF_H;
            // Halves add 2 pixels under each line and rows add 1.
            int step = slot == Slot.ROW ? 1 : 2;
            // A new kind of button, or a full line, starts a line of its own.
            if (lineSlot != null && (slot != lineSlot || col >= cols)) {
                flow.y += lineH;
                col = 0;
            }
            if (col == 0) {
                flow.room(h);
            }
            int w = cols == 1 ? flow.w : (flow.w - 4) / 2;
            items.add(new Placed(slot, i, flow.page, new Rect(flow.x + col * (w + 4), flow.top + flow.y, w, h), 0, 1));
            lineSlot = slot;
            // The line grows to its tallest member.
            lineH = Math.max(col == 0 ? 0 : lineH, h + step);
            col++;
        }
        if (lineSlot != null) {
            flow.y += lineH;
        }

        // The pager counts the longer of the two columns.
        int pages = Math.max(main.page, aside.page) + 1;

        // The footer, packed against the right: the take button, then the footer's buttons. The pager sits at the left.
        List<Rect> footerButtons = new ArrayList<>();
        Rect pagerBack = new Rect(footer.x() + 2, footerY + GAP, 20, 20);
        Rect pagerNext = new Rect(footer.x() + 2 + PAGER_W - 20, footerY + GAP, 20, 20);
        int total = 0;
        List<Integer> widths = new ArrayList<>();
        int takeW = 0;
        if (!cards.isEmpty()) {
            // The take button is as wide as its widest label needs.
            for (int i : cards) {
                Component take = buttons.get(i).dress().take().orElse(buttons.get(i).label());
                // Each footer width is the label plus 16, clamped to 48..160.
                takeW = Math.max(takeW, Math.max(48, Math.min(160, measure.width(take) + 16)));
            }
            total += takeW + 4;
        }
        for (PageModel.Button b : model.footer()) {
            int w = Math.max(48, Math.min(160, measure.width(b.label()) + 16));
            widths.add(w);
            total += w;
        }
        total += Math.max(0, widths.size() - 1) * 4;
        // Seventy pixels are held back for the pager when there is more than one page.
        int footerRoom = footer.w() - 4 - (pages > 1 ? 70 : 0);
        while (total > footerRoom) {
            int widest = Math.max(takeW, widths.stream().mapToInt(Integer::intValue).max().orElse(0));
            // Once every button is down to 48, shrinking stops; whatever still overflows is
            // reported below.
            if (widest <= 48) {
                break;
            }
            // Shave the widest button by up to eight pixels, rather than cutting the last one.
            int cut = Math.min(total - footerRoom, widest - Math.max(48, widest - 8));
            if (takeW == widest) {
                takeW -= cut;
            } else {
                // indexOf finds the first button of that width, so of equal widths the leftmost
                // shrinks first.
                widths.set(widths.indexOf(widest), widest - cut);
            }
            total -= cut;
        }
        int x = footer.right() - 2 - total;
        Rect take = null;
        if (takeW > 0) {
            take = new Rect(x, footerY + GAP, takeW, 20);
            x += takeW + 4;
        }
        for (int w : widths) {
            footerButtons.add(new Rect(x, footerY + GAP, w, 20));
            x += w + 4;
        }
        int leftmost = footer.right() - 2 - total;
        if (leftmost < footer.x() + 2 + (pages > 1 ? 70 : 0)) {
            problems.add("the footer's buttons do not fit beside the pager");
        }
        int bottom = 0;
        for (Placed p : items) {
            // The scroll pass only checks horizontally: its content may run past the frame.
            boolean on = scroll ? (p.rect().x() >= 0 && p.rect().right() <= screenW) : p.rect().inside(screenW, screenH);
            if (!on) {
                problems.add(p.slot() + " " + (p.index() + 1) + " is off the screen");
            }
            bottom = Math.max(bottom, p.rect().bottom() - content.y());
        }
        // Two pixels are added below the lowest piece, as the scroll range's end margin.
        return new Result(compact, frame, well, header, content, footer,
                tabs, railTitle, railNote, items, footerButtons, take, pages, pagerBack, pagerNext, problems, scroll, bottom + 2);
    }

    /** A row's height -- taller when it carries both an icon and detail text. */
    public static int rowHeight(PageModel.Button b) {
        // An icon with detail gives 18 + 3 + 3 = 24 pixels; any other row is 18.
        return b.dress().icon().isPresent() && !b.dress().detail().getString().isEmpty() ? ICON_H + GAP + 3 : ROW_H;
    }

    /** A card's height: its box, the wrapped label, a count line when there is more than one, and the wrapped detail. */
    public static int cardHeight(PageModel.Button b, int w, Measure measure) {
        // The 43 fixed pixels cover the card's box and its spacing; wrap width is w - 8.
        int h = 43 + Math.max(1, measure.lines(b.label(), w - LINE + 2)) * LINE;
        if (b.dress().count() > 1) {
            h += LINE;
        }
        if (!b.dress().detail().getString().isEmpty()) {
            h += 5 + measure.lines(b.dress().detail(), w - LINE + 2) * LINE;
        }
        // A card 100 wide, with a two-line label, count 1 and no detail, is 43 + 20 + 5 = 68.
        return h + 5;
    }

    /** Places a letter, carrying its lines over to following pages. With {@code fill}, a piece stretches to the bottom of the view. */
    private static void placeLetter(int index, PageBlock.Letter letter, Flow flow,
                                    Measure measure, List<Placed> items, boolean fill, int view) {
        int total = letterLines(letter, letterText(flow.w), measure);
        int remaining = total;
        int first = 0;
        // A piece needs room for at least three lines and its 8-pixel padding before it starts on
        // the current page.
        flow.room(3 * LINE + 8);
        while (remaining > 0) {
            int fit = (flow.height - flow.y - 8) / LINE;
            if (fit <= 0) {
                flow.page++;
                flow.y = 0;
                continue;
            }
            int take = Math.min(fit, remaining);
            // With fill, each piece reaches the view's bottom; view is the content height, not the
            // flow's height.
            int h = fill ? Math.max(take * LINE + 8, view - flow.y) : take * LINE + 8;
            items.add(new Placed(Slot.LETTER, index, flow.page, new Rect(flow.x, flow.top + flow.y, flow.w, h), first, take));
            flow.y += h + GAP;
            first += take;
            remaining -= take;
            // A letter that carries over always starts its next piece at the top of a new page.
            if (remaining > 0) {
                flow.page++;
                flow.y = 0;
            }
        }
    }
}
