/*
 * Writes a tally's counts into a written book when a player shift-uses a book and quill on a tally
 * block. register hooks block use. On the client it answers from swallowsOnClient alone. On the
 * server it checks spectator, shift, item, block entity, active works, config and permissions,
 * then calls use, which checks the unlock, builds the book with write and hands it over. write
 * gathers order lines and calls pages, which measures each entry with wrappedLines, packs entries
 * into pages of LINES_PER_PAGE lines and caps the book at MAX_PAGES.
 */
package no.garnera.ultimateskyblock.tally;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.Unlocks;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Works;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.tally.LedgerRules.Book;
import no.garnera.ultimateskyblock.tally.LedgerRules.Stop;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

/** The farm ledger: a written book of a tally's totals, written when a book and quill is shift-used
 *  on the tally. The pages are measured in the book font's glyph widths, so that they fit the
 *  client's own wrap. */
public final class FarmLedgerBook {

    public static final int PAGE_WIDTH = 114;
    /**
     * Line budget that pack fills per page, including the blank line charged between entries.
     */
    public static final int LINES_PER_PAGE = 14;
    /**
     * Page cap for the whole book; the summary always takes one, so the breakdown and orders share
     * at most 19.
     */
    public static final int MAX_PAGES = 20;
    /** The width a line may fill before it wraps, a little under the page width. */
    private static final int SAFE_WIDTH = PAGE_WIDTH - 4;
    /**
     * Titles longer than this many chars are cut, not rejected.
     */
    private static final int TITLE_MAX = 32;
    private static final String KEY = "auto.ultimateskyblock.ledger.";

    private FarmLedgerBook() {}

    /**
     * Text paired with its wrapped line count, measured once so pack can add up lines without
     * measuring again.
     */
    record Entry(Component text, int lines) {
        static Entry of(final Component text) { return new Entry(text, wrappedLines(text.getString())); }
    }

    /**
     * needed and best are shown as grouped numbers on one order's entry.
     */
    public record OrderLine(Component title, long needed, long best) {}

    public static void register() {
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            final ItemStack held = player.getItemInHand(hand);
            // The client decides from what it can see alone and answers SUCCESS only for a
            // shift-use on a tally; the server does every other check and all the writing.
            if (level.isClientSide()) {
                final boolean tall = swallowsOnClient(player.isShiftKeyDown(), player.isSpectator(),
                    held.is(Items.WRITABLE_BOOK), level.getBlockState(hit.getBlockPos()).getBlock() instanceof TallyBlock);
                return tall ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return InteractionResult.PASS;
            if (sp.isSpectator() || !sp.isShiftKeyDown() || !held.is(Items.WRITABLE_BOOK)) return InteractionResult.PASS;
            final var be = sl.getBlockEntity(hit.getBlockPos());
            // Each failing check returns PASS, so the use goes on to other handlers; only a tally
            // block entity in a level with active works, with the ledger enabled and the player
            // allowed to act at that position, reaches use.
            if (!(be instanceof TallyBlockEntity tally) || !Works.active(sl.getServer())
                || !SkyblockConfig.get().farmLedgerEnabled
                || !sl.mayInteract(sp, hit.getBlockPos())
                || !sp.mayUseItemAt(hit.getBlockPos(), hit.getDirection(), held)) {
                return InteractionResult.PASS;
            }
            return use(sp, sl, hit.getBlockPos(), tally, hand);
        });
    }

    /** For the client: true only for a non-spectator shift-using a book and quill on a tally. */
    static boolean swallowsOnClient(final boolean shift, final boolean spectator,
                                    final boolean writableBook, final boolean onTally) {
        return shift && !spectator && writableBook && onTally;
    }

    /** Trades one book and quill for a written ledger, unless the ledger is still locked. */
    static InteractionResult use(final ServerPlayer player, final ServerLevel level, final BlockPos pos,
                                 final TallyBlockEntity tally, final InteractionHand hand) {
        // A locked ledger still answers SUCCESS, but nothing is consumed or written; the player
        // only sees the locked message.
        if (!Unlocks.open(level.getServer(), Unlocks.Piece.FARM_LEDGER)) {
            Overlay.send(player, Component.translatable(KEY + "locked"));
            return InteractionResult.SUCCESS;
        }
        final ItemStack ledger = write(level, pos, tally);
        // Players with infinite materials keep their book and quill.
        if (!player.hasInfiniteMaterials()) player.getItemInHand(hand).shrink(1);
        // When the inventory cannot take the ledger, it is dropped at the player instead.
        if (!player.getInventory().add(ledger)) player.drop(ledger, false, Prediction.SERVER_ONLY);
        final Book book = tally.book();
        Signals.emit(level, pos, Signals.Tier.MINOR, Signals.cue("ledger.written"));
        // The note is the count of book kinds, a colon, then the run total; for example, 3 kinds
        // and 1,520 items give "3:1520".
        Telemetry.note(level.getServer(), "farm_ledger_written",
            book.kinds().size() + ":" + total(book, false), player);
        Hints.deed(player, "farm_ledger_written");
        return InteractionResult.SUCCESS;
    }

    public static ItemStack write(final ServerLevel level, final BlockPos pos, final TallyBlockEntity tally) {
        try (Perf.Timer ignored = Perf.time("farmledger.write")) {
            // Days count from 1: clock time 0 to 23999 gives day 1 and 24000 gives day 2, with
            // floorDiv rounding down.
            final long day = Math.floorDiv(level.getOverworldClockTime(), 24000L) + 1L;
            final var pages = new ArrayList<Filterable<Component>>();
            for (final Component p : pages(tally.book(), orderLines(level, tally))) {
                pages.add(Filterable.passThrough(p));
            }
            final ItemStack out = new ItemStack(ModItems.FARM_LEDGER);
            // Generation 0 with the pages marked resolved; the author line carries the day number.
            out.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(title(tally)),
                Component.translatable(KEY + "author", day).getString(),
                0, pages, true));
            return out;
        }
    }

    /** The pages, sized to the screen: a summary, then the kind breakdown, then the orders. The orders
     *  are given their room first; the breakdown drops entries from its tail, keeping "other" last,
     *  until it fits in what is left. */
    public static List<Component> pages(final Book book, final List<OrderLine> orders) {
        // Order entries are packed first, so their page count fixes the room left for the
        // breakdown.
        final List<List<Entry>> orderPages = pack(orders.stream().map(FarmLedgerBook::orderEntry).toList());
        // room is what the summary and the orders leave, never below zero; for example, 3 order
        // pages leave 16 and 25 leave 0.
        final int room = (MAX_PAGES - 1) - Math.min(orderPages.size(), MAX_PAGES - 1);
        final List<Entry> kinds = new ArrayList<>(kindEntries(book));
        List<List<Entry>> kindPages = pack(kinds);
        // Removing the entry before "other" when it is present keeps "other" last. The loop stops
        // at one entry, so a single entry that still overflows is cut by the sublist below.
        while (kindPages.size() > room && kinds.size() > 1) {
            kinds.remove(kinds.size() - (hasOther(book) ? 2 : 1));
            kindPages = pack(kinds);
        }
        final List<Component> out = new ArrayList<>();
        out.add(summary(book));
        // Clamping to room caps the breakdown even when one entry is left and is still too long.
        for (final List<Entry> p : kindPages.subList(0, Math.min(room, kindPages.size()))) out.add(join(p));
        // Orders fill what remains under MAX_PAGES; they are cut only when they alone need more
        // than 19 pages.
        for (final List<Entry> p : orderPages.subList(0, Math.min(MAX_PAGES - out.size(), orderPages.size()))) {
            out.add(join(p));
        }
        return out;
    }

    /** Cuts entries into pages, charging one line for the gap before every entry after a page's first. */
    private static List<List<Entry>> pack(final List<Entry> entries) {
        final List<List<Entry>> out = new ArrayList<>();
        var page = new ArrayList<Entry>();
        int used = 0;
        for (final Entry e : entries) {
            // Every entry after the first on a page also pays one line for the blank gap that join
            // puts before it.
            int cost = used == 0 ? e.lines() : e.lines() + 1;
            // used > 0 puts an entry taller than a page alone on its own page rather than leaving
            // an empty one. For example, with 10 lines used, a 5-line entry costs 6; since 16 >
            // 14, it opens a new page at cost 5.
            if (used > 0 && used + cost > LINES_PER_PAGE) {
                out.add(page);
                page = new ArrayList<>();
                used = 0;
                cost = e.lines();
            }
            page.add(e);
            used += cost;
        }
        if (!page.isEmpty()) out.add(page);
        return out;
    }

    /** Joins a page's entries with a blank line between each. */
    private static Component join(final List<Entry> page) {
        final var joined = Component.empty();
        for (int i = 0; i < page.size(); i++) {
            // The double newline is the blank line pack charged for.
            joined.append(i == 0 ? page.get(i).text() : Component.literal("\n\n").append(page.get(i).text()));
        }
        return joined;
    }

    private static String title(final TallyBlockEntity tally) {
        final Component custom = tally.components().get(DataComponents.CUSTOM_NAME);
        // A custom name on the tally wins over the translated default title.
        final String raw = custom == null ? Component.translatable(KEY + "title").getString() : custom.getString();
        return raw.length() > TITLE_MAX ? raw.substring(0, TITLE_MAX) : raw;
    }

    private static Component summary(final Book book) {
        final var page = Component.empty();
        page.append(line("hour", grouped(book.hour())));
        page.append(line("best", grouped(book.best())));
        page.append(line("today", grouped(total(book, true))));
        page.append(line("run", grouped(total(book, false))));
        page.append(line("passed", grouped(book.passed())));

        // A heading for the three stop times, which follow in whole minutes.
        page.append(Component.translatable(KEY + "stopped")).append("\n");
        page.append(line("stop.blocked", minutes(book.stoppedTicks(Stop.BLOCKED))));
        page.append(line("stop.starved", minutes(book.stoppedTicks(Stop.STARVED))));
        // Built without line(), so the page ends without a trailing newline.
        page.append(Component.translatable(KEY + "p1.stop.unattended",
            minutes(book.stoppedTicks(Stop.UNATTENDED))));
        return page;
    }

    private static MutableComponent line(final String key, final String value) {
        return Component.translatable(KEY + "p1." + key, value).append("\n");
    }

    private static long total(final Book book, final boolean today) {
        // Starts from "other", then adds every kind the book lists.
        long sum = today ? book.today("other") : book.run("other");
        for (final String k : book.kinds()) sum += today ? book.today(k) : book.run(k);
        return sum;
    }

    private static List<Entry> kindEntries(final Book book) {
        final var kinds = new ArrayList<>(book.kinds());
        kinds.remove("other");
        kinds.removeIf(k -> book.run(k) <= 0);
        // Kinds are sorted by run total, then by the current hour, both descending, then by name.
        // Zero-run kinds are dropped first, and "other" is added last only when it has counted
        // something.
        kinds.sort(Comparator.comparingLong(book::run).reversed()
            .thenComparing(Comparator.<String>comparingLong(book::hour).reversed())
            .thenComparing(Comparator.naturalOrder()));
        if (hasOther(book)) kinds.add("other");

        final List<Entry> out = new ArrayList<>();
        for (final String k : kinds) {
            // Each entry is five lines before wrapping: name, hour, best, today and run.
            out.add(Entry.of(Component.empty()
                .append(kindName(k)).append("\n")
                .append(Component.translatable(KEY + "kind.hour", grouped(book.hour(k)))).append("\n")
                .append(Component.translatable(KEY + "kind.best", grouped(book.best(k)))).append("\n")
                .append(Component.translatable(KEY + "kind.today", grouped(book.today(k)))).append("\n")
                .append(Component.translatable(KEY + "kind.run", grouped(book.run(k))))));
        }
        return out;
    }

    private static boolean hasOther(final Book book) {
        return book.run("other") > 0;
    }

    private static Component kindName(final String key) {
        if ("other".equals(key)) return Component.translatable(KEY + "other");
        // Any other key is read as an item id and shown by the item's translated name.
        return Component.translatable(BuiltInRegistries.ITEM.getValue(Identifier.parse(key)).getDescriptionId());
    }

    private static Entry orderEntry(final OrderLine line) {
        return Entry.of(Component.translatable(KEY + "order", line.title(), grouped(line.needed()), grouped(line.best())));
    }

    /** One line per unfinished order that weighs an item this tally has counted. */
    private static List<OrderLine> orderLines(final ServerLevel level, final TallyBlockEntity tally) {
        final TeamState team = TeamState.get(level.getServer());
        final Book book = tally.book();
        final TallyWindow win = tally.window();
        final List<OrderLine> out = new ArrayList<>();
        for (final Works.Order order : Works.orders().values()) {
            // An order is skipped when the team has finished it, or when none of its weighted
            // items has a run total or a count in the current window.
            if (Works.done(team, order)
                || order.weights().keySet().stream()
                    .noneMatch(k -> book.run(k) > 0 || win.totals().containsKey(k))) continue;
            long sum = 0;
            // The current window's weighted sum; for example, 30 of an item weighted 2 adds 60.
            // Multiplying as long keeps large products from overflowing int.
            for (final var row : win.totals().entrySet()) sum += (long) order.weight(row.getKey()) * row.getValue();
            out.add(new OrderLine(Component.translatable("advancements.ultimateskyblock.works." + order.id() + ".title"),
                (order.perHour() + 5) / 6, Math.max(book.bestWindow(order.id()), sum)));
        }
        return out;
    }

    static String grouped(final long v) {
        final String digits = Long.toString(v);
        // A minus sign is copied through and left out of the grouping.
        final int first = v < 0 ? 1 : 0;
        final int groups = digits.length() - first;
        final var out = new StringBuilder(digits.length() + groups / 3);
        out.append(digits, 0, first);
        for (int i = 0; i < groups; i++) {
            // A comma goes before each digit that has a multiple of three digits after it, so
            // -1234567 gives -1,234,567.
            if (i > 0 && (groups - i) % 3 == 0) out.append(',');
            out.append(digits.charAt(first + i));
        }
        return out.toString();
    }

    /**
     * 1200 ticks make a minute at 20 ticks a second; the division truncates, so 3599 ticks show as
     * 2.
     */
    static String minutes(final long ticks) { return grouped(ticks / 1200L); }

    /** A glyph's advance in pixels in the book font. */
    static int advance(final char c) {
        // Any character not listed, digits and most letters included, counts as 6.
        return switch (c) {
            case 'i', '!', '|', ';', ':', ',', '.', '\'' -> 2;
            case 't' -> 4;
            case ' ', 'I', '[', ']', '(', ')', '{', '}', '*', '"' -> 4;
            case 'f', 'k', '<', '>' -> 5;
            case 'l' -> 3;
            case '~', '@' -> 7;
            default -> 6;
        };
    }

    static int width(final String s) {
        int sum = 0;
        for (int i = 0; i < s.length(); i++) sum += advance(s.charAt(i));
        return sum;
    }

    /** Lines the client's own wrap will produce for this text: greedy over measured words, with a word
     *  wider than a line cut across as many lines as it needs. */
    public static int wrappedLines(final String text) {
        // Each newline-separated segment costs at least one line, so an empty text or a blank
        // segment still counts one.
        int lines = 0;
        final int len = text.length();
        int start = 0;
        while (true) {
            final int newline = text.indexOf('\n', start);
            final int end = newline < 0 ? len : newline;
            int lineWidth = 0;
            int i = start;
            lines++;
            while (true) {
                final int space = text.indexOf(' ', i);
                // A word runs to the next space inside this segment, or to the segment's end.
                final int word = space >= 0 && space <= end ? space : end;
                int w = width(text, i, word);
                // The first word on a line takes no space before it; later words need room for the
                // space as well as themselves.
                if (lineWidth > 0 && lineWidth + advance(' ') + w <= SAFE_WIDTH) {
                    lineWidth += advance(' ') + w;
                } else {
                    // A word that does not fit starts a new line, unless the current line is still
                    // empty.
                    if (lineWidth > 0) { lines++; lineWidth = 0; }
                    int cut = i;
                    // A word wider than SAFE_WIDTH is cut into chunks of as many glyphs as fit,
                    // one extra line per chunk. For example, 20 six-wide glyphs are 120; 18 fit in
                    // 108, and the 12 left stay on a second line.
                    while (w > SAFE_WIDTH) {
                        int fit = 0;
                        int run = 0;
                        while (run + advance(text.charAt(cut + fit)) <= SAFE_WIDTH) {
                            run += advance(text.charAt(cut + fit));
                            fit++;
                        }
                        // Math.max keeps the cut moving even if no glyph fits.
                        cut += Math.max(fit, 1);
                        w = width(text, cut, word);
                        lines++;
                    }
                    lineWidth = w;
                }
                if (word >= end) break;
                i = word + 1;
            }
            // Returns once the last segment, which has no newline after it, is done.
            if (newline < 0) return lines;
            start = newline + 1;
        }
    }

    /**
     * Sums advances over chars from index from up to, but not including, to.
     */
    private static int width(final String s, final int from, final int to) {
        int sum = 0;
        for (int i = from; i < to; i++) sum += advance(s.charAt(i));
        return sum;
    }
}
