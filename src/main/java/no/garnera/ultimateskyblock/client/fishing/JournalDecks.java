package no.garnera.ultimateskyblock.client.fishing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.skill.SkillsScreen;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.network.DecksPayload;

/** The Decks page of the journal: a rule line, then one row per deck with how many of its cards have
 *  been seen and how far through it is, with the deck's cards as a hover tooltip. The Knowledge-menu
 *  cells mirror the same rows so assistive tech and the visual hit targets never drift apart. */
public final class JournalDecks {
    private static final int X = 10; // content x relative to the window's left edge
    private static final int Y = 24; // first list row, below the rule line
    private static final int LINE = 11;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA8A8A8; // rule line and unhovered rows
    private static final int GOLD = 0xFFFFD35A; // every card of the deck seen

    private JournalDecks() {
    }

    /** True when at least one deck has a card the player has seen. */
    public static boolean shown() {
        for (DecksPayload.Deck deck : ClientJournal.decks()) {
            // A deck whose seen list holds no true, or is empty, does not count.
            if (deck.seen().contains(Boolean.TRUE)) {
                return true;
            }
        }
        return false;
    }

    /** Deck progress rows beneath the rule line, with a card-list tooltip on hover. */
    public static void extract(GuiGraphicsExtractor graphics, Font font, int left, int top, int height,
            int mouseX, int mouseY) {
        List<DecksPayload.Deck> decks = ClientJournal.decks();
        int y = top + Y;
        List<Component> tooltip = null;
        Component rule = Component.translatable("screen.ultimateskyblock.journal.decks_rule");
        int ruleW = JournalView.titleWidth(font, left, X);
        graphics.text(font, TextFit.line(font, rule, ruleW), left + X, top + 8, DIM, false);
        if (!TextFit.fits(font, rule, ruleW)
                && JournalView.inside(mouseX, mouseY, left + X, top + 7, ruleW, 10)) {
            tooltip = List.of(rule);
        }
        for (DecksPayload.Deck deck : decks) {
            // Rows stop once one would run past the window bottom, so later decks are not drawn.
            if (y + 8 > top + height) {
                break;
            }
            // The seen list is read index for index with the cards list, so both must be the same
            // length.
            int seen = (int) deck.seen().stream().filter(b -> b).count();
            Component line = Component.translatable("screen.ultimateskyblock.journal.deck",
                    name(deck), seen, deck.cards().size(), deck.left(), deck.size());
            boolean hovered = JournalView.inside(mouseX, mouseY, left + X, y - 1, 232, LINE);
            graphics.text(font, TextFit.line(font, line, 232), left + X, y,
                    seen == deck.cards().size() ? GOLD : hovered ? TEXT : DIM, false);
            if (hovered) {
                // Only the hovered row's card list is shown, replacing the rule tooltip.
                tooltip = cards(deck);
            }
            y += LINE;
        }
        if (tooltip != null) {
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        }
    }

    /** The deck's cards — seen ones by their real names, the rest as unseen — for the hover tooltip. */
    private static List<Component> cards(DecksPayload.Deck deck) {
        List<Component> lines = new ArrayList<>();
        lines.add(name(deck).copy().withStyle(ChatFormatting.GOLD));
        for (int i = 0; i < deck.cards().size(); i++) {
            ItemStack card = deck.cards().get(i);
            // Unseen cards show a placeholder so their names stay hidden until seen.
            lines.add(deck.seen().get(i)
                    ? card.getHoverName().copy().withStyle(ChatFormatting.WHITE)
                    : Component.translatable("screen.ultimateskyblock.journal.deck_unseen")
                            .withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    private static Component name(DecksPayload.Deck deck) {
        return Component.translatable("deck.ultimateskyblock." + deck.name());
    }

    /** The Knowledge-menu cells: one per deck, spoken with the same progress counts. */
    public static List<SkillsScreen.Cell> cells(int left, int top, int maxBottom) {
        List<SkillsScreen.Cell> out = new ArrayList<>();
        List<DecksPayload.Deck> decks = ClientJournal.decks();
        int y = top + Y;
        for (int i = 0; i < decks.size(); i++) {
            DecksPayload.Deck deck = decks.get(i);
            // Uses the same top, step and 232 width as the drawn rows so each cell sits over its
            // row; the bottom limit here is the cell's lower edge.
            if (y - 1 + LINE > maxBottom) {
                break;
            }
            int seen = (int) deck.seen().stream().filter(b -> b).count();
            out.add(new SkillsScreen.Cell(Component.translatable(
                    "accessibility.ultimateskyblock.knowledge.deck",
                    name(deck), seen, deck.cards().size(), i + 1, decks.size()),
                    left + X, y - 1, 232, LINE, null, () -> cards(deck)));
            y += LINE;
        }
        return out;
    }

    /** Deck rows take no clicks. */
    public static boolean clicked(Font font, int left, int top, double mouseX, double mouseY) {
        return false;
    }
}
