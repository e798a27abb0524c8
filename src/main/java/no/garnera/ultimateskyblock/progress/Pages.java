package no.garnera.ultimateskyblock.progress;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.page.Page;
import no.garnera.ultimateskyblock.ui.page.PageActionTable;
import no.garnera.ultimateskyblock.ui.page.PageActions;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.ui.page.PageModel;
import no.garnera.ultimateskyblock.ui.page.PagePlaces;

import org.jspecify.annotations.Nullable;

/** The page builder every book/codex/map/help screen goes through: it counts the open and hands the page to
 *  {@link PageActions}. */
public final class Pages {

    /** Width of a full-width line or button. */
    public static final int WIDE = 300;
    /** Half-width: two actions per row. */
    public static final int HALF = 150;

    /** Where a step stands: its word and its colour. */
    public enum State {
        DONE("page.ultimateskyblock.done", ChatFormatting.GREEN),
        NOW("page.ultimateskyblock.now", ChatFormatting.GOLD),
        LOCKED("page.ultimateskyblock.locked", ChatFormatting.DARK_GRAY);

        private final String key;
        private final ChatFormatting colour;

        State(final String key, final ChatFormatting colour) {
            this.key = key;
            this.colour = colour;
        }
    }

    /**
     * Index 0 is a placeholder so a tier indexes its numeral directly; roman(0) still gets the
     * plain number from the range check.
     */
    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI"};

    private Pages() {
    }

    /** A tier as a Roman numeral ("VI"); outside 1-6 it falls back to the plain number so the label is never
     *  blank. */
    public static String roman(int tier) {
        // For example, roman(4) gives "IV" and roman(7) gives "7".
        return tier >= 1 && tier < ROMAN.length ? ROMAN[tier] : String.valueOf(tier);
    }

    /** A full-width line. */
    public static PageBlock.Text line(final Component text) {
        return new PageBlock.Text(text, Pages.WIDE);
    }

    /** The real item beside a caption. */
    public static PageBlock.Item icon(final net.minecraft.world.item.Item item, final Component text) {
        // Items.AIR is what a registry lookup of an unknown id yields, so the fallback shows
        // paper.
        Item shown = item == Items.AIR ? Items.PAPER : item; // a data typo must not ship a literal minecraft:air icon
        return new PageBlock.Item(BuiltInRegistries.ITEM.getKey(shown), text);
    }

    /** Pin the single live objective at the top. */
    public static PageBlock.Lede next(final Component what) {
        return new PageBlock.Lede(Component.empty()
                .append(Component.translatable("page.ultimateskyblock.next").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD))
                .append(" ")
                .append(what));
    }

    /** A numbered step: a headline with the name and the state's word in its colour, and the detail below it. */
    public static Component step(final State state, final int number, final Component name, final Component detail) {
        MutableComponent head = Component.translatable("page.ultimateskyblock.step", number, name,
                Component.translatable(state.key)).withStyle(state.colour);
        return Component.empty().append(head).append("\n")
                .append(detail.copy().withStyle(state == State.LOCKED
                        ? ChatFormatting.DARK_GRAY : ChatFormatting.GRAY));
    }

    /** Ordered steps, one per line. */
    public static PageBlock.Text path(final Component... steps) {
        MutableComponent text = Component.empty();
        for (int i = 0; i < steps.length; i++) {
            // A newline goes only between steps, so the text has no leading or trailing blank
            // line.
            text.append(i == 0 ? "" : "\n").append(steps[i]);
        }
        return line(text);
    }

    /** Derive the telemetry segment for a screen title from its translation key, e.g.
     *  {@code screen.ultimateskyblock.runs} → {@code screen.runs}; titles without a key give {@code page}. */
    static String screen(final Component title) {
        if (title.getContents() instanceof TranslatableContents text) {
            // Drop the namespace ("screen.ultimateskyblock.churn" → "screen.churn") so ids stay short.
            String key = text.getKey().replace("ultimateskyblock.", "").replaceAll("[^a-z0-9.]", "_");
            // A bare "ultimateskyblock." key would strip to empty; "page" keeps the counter name
            // from ending in a dot.
            return key.isEmpty() ? "page" : key;
        }
        return "page";
    }

    /** A half-width (two-up) action; tip null for self-explanatory buttons. */
    public static PageButton half(final Component label, @Nullable final Component tip, @Nullable final String command) {
        return button(label, tip, Pages.HALF, command);
    }

    /** A full-width action. */
    public static PageButton row(final Component label, @Nullable final Component tip, @Nullable final String command) {
        return button(label, tip, Pages.WIDE, command);
    }

    /** A button at an explicit width. */
    public static PageButton button(final Component label, @Nullable final Component tip, final int width,
            @Nullable final String command) {
        return PageButton.of(label, tip, width, command);
    }

    /** Visible but disabled; the tip explains why. */
    public static PageButton disabled(final Component label, final Component reason, final int width) {
        return PageButton.disabled(label, reason, width);
    }

    /** A hub: two columns with a Done button. */
    public static void hub(final ServerPlayer player, final String kind, final Component title,
            final List<? extends PageBlock> body, final List<PageButton> actions) {
        open(player, kind, title, body, actions, 2, null);
    }

    /** A page with one footer button: {@code back} is the command that returns to the screen this one hangs
     *  off; null gives a Done button instead. */
    public static void open(final ServerPlayer player, final String kind, final Component title,
            final List<? extends PageBlock> body, final List<PageButton> actions, final int columns,
            @Nullable final String back) {
        // With no back command the exit button is Done and its command is null.
        PageButton exit = button(Component.translatable(back == null ? "gui.done" : "gui.back"), null,
                Pages.HALF, back);
        deliver(player, kind, title, body, actions, columns, List.of(exit));
    }

    /** A page whose footer is only the given button, or nothing when it is null. */
    public static void choose(final ServerPlayer player, final String kind, final Component title,
            final List<? extends PageBlock> body, final List<PageButton> actions, final int columns,
            @Nullable final PageButton close) {
        // With a null close button the page has no footer at all, so the player must leave through
        // one of the actions.
        deliver(player, kind, title, body, actions, columns, close == null ? List.of() : List.of(close));
    }

    /** A question with its two answers and nothing else; the yes button is drawn as primary. */
    public static void confirm(final ServerPlayer player, final String kind, final Component title,
            final List<? extends PageBlock> body, final PageButton yes, final PageButton decline) {
        // The answers go in the footer, not the action grid, so the page offers nothing but yes
        // and no.
        deliver(player, kind, title, body, List.of(), 1,
                List.of(yes.withLook(PageButton.Look.PRIMARY), decline));
    }

    /** Something that happened rather than a question asked: one column and a single footer action. */
    public static void notice(final ServerPlayer player, final String kind, final Component title,
            final List<? extends PageBlock> body, final PageButton action) {
        deliver(player, kind, title, body, List.of(), 1, List.of(action));
    }

    /** A place page with its own crest, status, footer, tabs and rail. */
    public static void place(final ServerPlayer player, final String kind, final Component title,
            final Identifier crest, final Component status, final List<? extends PageBlock> body,
            final List<PageButton> actions, final List<PageButton> footer, final List<PageActionTable.Tab> tabs,
            final PageModel.Rail rail) {
        // Same kind check as deliver: PagePlaces resolves the place from the kind, so a blank kind
        // is rejected before anything is counted.
        if (kind.isBlank()) {
            throw new IllegalArgumentException("a page needs a kind id (UX-MAP-003)");
        }
        // Every open is counted before delivery, including pages that reuse a title.
        Telemetry.count(player.level().getServer(), player, "ui.open." + screen(title), 1L);
        // Place pages always use one column and take their crest and status from the caller rather
        // than from PagePlaces.
        PageActions.deliver(player, new Page(kind, PagePlaces.place(kind), title, crest, status,
                new java.util.ArrayList<>(body), List.copyOf(actions), 1, List.copyOf(footer),
                List.copyOf(tabs), rail));
    }

    /** Close the page this player holds. */
    public static void close(final ServerPlayer player) {
        PageActions.close(player);
    }

    private static void deliver(final ServerPlayer player, final String kind, final Component title,
            final List<? extends PageBlock> body, final List<PageButton> actions, final int columns,
            final List<PageButton> footer) {
        if (kind.isBlank()) {
            // Every screen must declare its kind.
            throw new IllegalArgumentException("a page needs a kind id (UX-MAP-003)");
        }
        Telemetry.count(player.level().getServer(), player, "ui.open." + screen(title), 1L);
        // The body is copied into a mutable list and the actions into an unmodifiable one; the
        // footer is passed on as given.
        PageActions.deliver(player, new Page(kind, PagePlaces.place(kind), title, PagePlaces.crest(kind),
                Component.empty(), new java.util.ArrayList<>(body), List.copyOf(actions), columns, footer));
    }
}
