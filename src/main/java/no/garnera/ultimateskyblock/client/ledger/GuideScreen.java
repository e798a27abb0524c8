package no.garnera.ultimateskyblock.client.ledger;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

import no.garnera.ultimateskyblock.client.knowledge.KnowledgeView;
import no.garnera.ultimateskyblock.client.skill.SkillsScreen;
import no.garnera.ultimateskyblock.network.OptionsPayload;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.ui.page.PageModel;

/**
 * Reads the Guide Book as a ledger screen, one page at a time. Each page's in-book links become
 * buttons, the book's chapters become tabs, and the footer turns pages, closes the screen and, on
 * some pages, hands off to the skills/knowledge screen.
 *
 * <p>A page's heading is its first line; the rest is its body (see {@link #heading} and {@link #body}).
 */
public class GuideScreen extends LedgerScreen {

    public static final String TITLE = "Skyblock Guide";
    public static final String AUTHOR = "The Void";

    /** The chapter headings, in reading order. */
    private static final java.util.List<String> CHAPTERS = java.util.List.of(
            "Skyblock Guide", "Start here", "Topics", "More pages", "Wider world");
    /** The tab's item sprite, by chapter heading. */
    private static final java.util.Map<String, String> CHAPTER_ITEMS = java.util.Map.of(
            "Skyblock Guide", "written_book", "Start here", "oak_sapling", "Topics", "compass",
            "More pages", "paper", "Wider world", "map");
    /** Pages that hand off to the skills/knowledge screen — heading → where. */
    private static final java.util.Map<String, String> INTO_K = java.util.Map.of(
            "Skills", "SKILLS", "Oaths", "SKILLS",
            "Hunting", "KNOWLEDGE:CREATURES", "Fishing", "KNOWLEDGE:FISH");
    private static final int INTO_K_ACTION = 100_000;                    // footer-only: jump to the K-screen

    private final java.util.List<Component> pages;
    private int at;

    /** Open the book at a page, clamped to the book's range. */
    public GuideScreen(java.util.List<Component> pages, int from) {
        // The clamp runs before the list is copied because the model is built inside the super
        // call. On an empty book, size - 1 is -1 and max(0, …) gives 0, which model treats as the
        // empty page.
        super(model(pages, Math.max(0, Math.min(from, pages.size() - 1))));
        this.pages = java.util.List.copyOf(pages);
        this.at = Math.max(0, Math.min(from, pages.size() - 1));
    }

    /** Using the Guide Book on the client opens it here, at its first page, and tells the server it was read. */
    public static void register() {
        UseItemCallback.EVENT.register((player, level, hand) -> {
            ItemStack stack = player.getItemInHand(hand);
            if (!level.isClientSide() || player != Minecraft.getInstance().player || !isGuide(stack)) {
                return InteractionResult.PASS;
            }
            Minecraft.getInstance().gui.setScreen(new GuideScreen(pages(stack), 0));
            if (ClientPlayNetworking.canSend(OptionsPayload.TYPE)) {
                ClientPlayNetworking.send(new OptionsPayload(OptionsPayload.Action.GUIDE_READ));
            }
            // FAIL ends the use on the client, so the server never opens the plain book screen over this one.
            return InteractionResult.FAIL;
        });
    }

    /** Is this the Guide Book? Read by its title and author. */
    public static boolean isGuide(ItemStack stack) {
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        return book != null && TITLE.equals(book.title().raw()) && AUTHOR.equals(book.author());
    }

    /** The book's pages as components, or none if the stack holds no written book. */
    public static java.util.List<Component> pages(ItemStack stack) {
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        return book == null ? java.util.List.of()
                : book.getPages(Minecraft.getInstance().isTextFilteringEnabled());
    }

    /** Which page we're on, and how many. */
    public int pageIndex() { return at; }
    public int pageCount() { return pages.size(); }

    /** -1 closes, the "Go there" action hands off, anything else is a page to turn to. */
    @Override void press(int msg) {
        if (msg == -1) { super.press(msg); return; }
        // Any message at or above INTO_K_ACTION is the handoff, so page indexes must stay below
        // 100,000 or a page turn would be read as "Go there".
        if (msg >= INTO_K_ACTION) { intoK(heading(pages.get(at))); return; }
        turnTo(msg);
    }

    /** Turn the page — from an in-book link, a chapter tab or the footer. */
    public void turnTo(int index) {
        int to = Math.max(0, Math.min(index, pages.size() - 1));
        // Turning to the current page, including a clamped out-of-range index, does nothing and
        // plays no sound.
        if (to == at) return;
        at = to;
        update(model(pages, at));
        LedgerSounds.play(LedgerSounds.Ui.PAGE_TURN);
    }

    /** "Go there": open the skills screen on the section this page talks about. */
    private void intoK(String heading) {
        String target = INTO_K.get(heading);
        SkillsScreen screen = SkillsScreen.forKey();
        // The screen is opened before a section is chosen, so openKnowledge or openSkills acts on
        // the screen that is already shown.
        Minecraft.getInstance().gui.setScreen(screen);
        // A null target or a non-KNOWLEDGE target falls through to the skills view. The part after
        // the prefix must match a Section constant, or valueOf throws.
        if (target != null && target.startsWith("KNOWLEDGE:")) {
            screen.openKnowledge(KnowledgeView.Section
                    .valueOf(target.substring("KNOWLEDGE:".length())));
        } else screen.openSkills();
    }

    /** A book link — the in-book page and what it says. */
    private record Link(Component label, int page) {}

    /** Render one page of the book. */
    static PageModel model(java.util.List<Component> pages, int at) {
        // An empty book renders a blank page rather than indexing into an empty list.
        Component here = pages.isEmpty() ? Component.empty() : pages.get(at);
        String heading = heading(here);
        Component body = body(here);
        java.util.List<Link> links = new java.util.ArrayList<>();
        links(body, links);

        // A tab per chapter in the book; the last chapter reached is the selected one.
        java.util.List<PageModel.Tab> tabs = new java.util.ArrayList<>();
        int current = -1;
        for (String chapter : CHAPTERS) {
            int p = indexOf(pages, chapter);
            // Picks the latest chapter starting at or before the current page, so pages between
            // chapter headings select the chapter they fall under.
            if (p >= 0 && p <= at) current = Math.max(current, p);
        }
        // Chapters whose heading appears on no page get no tab. With duplicate headings, indexOf
        // takes the first page.
        for (String chapter : CHAPTERS) {
            int p = indexOf(pages, chapter);
            if (p < 0) continue;
            // The cover chapter at page 0 shows a translated label instead of its heading text.
            Component label = p == 0 ? Component.translatable("screen.ultimateskyblock.ledger.guide.cover")
                    : Component.literal(chapter);
            tabs.add(new PageModel.Tab(label,
                    Identifier.withDefaultNamespace(CHAPTER_ITEMS.get(chapter)), p, p == current));
        }

        // An index page (a few links with little other text) shows no letter, only its links as
        // buttons; any other page shows its heading and body as a letter.
        java.util.List<PageBlock> blocks = new java.util.ArrayList<>();
        java.util.List<PageModel.Button> doors = new java.util.ArrayList<>();
        // A page counts as an index when it has at least 3 links and fewer than 24 letters outside
        // them. For example, 4 links plus a 10-letter heading counts as an index; 2 links with no
        // prose does not.
        boolean index = links.size() >= 3 && words(body, links) < 24;
        if (!index) blocks.add(new PageBlock.Letter(Component.literal(heading), body, Component.empty()));
        for (Link link : links)
            doors.add(new PageModel.Button(link.label(),
                    java.util.Optional.of(Component.translatable("screen.ultimateskyblock.ledger.guide.link", link.label())), 300,
                    link.page(), PageButton.Look.NORMAL, link.page() >= 0 && link.page() < pages.size()));

        // Previous/next and the way out live in the footer on every page. "Go there" rides as the
        // primary action when this page carries a K handoff.
        java.util.List<PageModel.Button> footer = new java.util.ArrayList<>();
        footer.add(new PageModel.Button(Component.translatable("screen.ultimateskyblock.ledger.guide.previous"),
                java.util.Optional.empty(), 150, at - 1, PageButton.Look.NORMAL, at > 0));
        footer.add(new PageModel.Button(Component.translatable("screen.ultimateskyblock.ledger.guide.next"),
                java.util.Optional.empty(), 150, at + 1, PageButton.Look.NORMAL, at < pages.size() - 1));
        // The handoff button appears only when the page's heading is a key of INTO_K. The press
        // path relies on this, since it looks the heading up again.
        if (INTO_K.containsKey(heading))
            footer.add(new PageModel.Button(Component.translatable("screen.ultimateskyblock.ledger.guide.into_k"),
                    java.util.Optional.of(Component.translatable("screen.ultimateskyblock.ledger.guide.into_k.tip")),
                    150, INTO_K_ACTION, PageButton.Look.PRIMARY, true));
        footer.add(new PageModel.Button(Component.translatable("gui.done"), java.util.Optional.empty(), 150, -1,
                PageButton.Look.NORMAL, true));

        // An index page titles the screen with its own heading, while prose pages carry the book
        // title and show the heading in the letter.
        return new PageModel(0, "guide", "guide", Component.literal(index ? heading : TITLE),
                Identifier.withDefaultNamespace("written_book"),
                Component.translatable("screen.ultimateskyblock.ledger.page", at + 1, Math.max(1, pages.size())),
                // An index page shows a contents line instead of a letter.
                tabs, PageModel.Rail.NONE,
                index && blocks.isEmpty()
                        ? java.util.List.of(new PageBlock.Text(Component.translatable("screen.ultimateskyblock.ledger.guide.contents"), 300))
                        : blocks, doors, 1,
                footer);
    }

    /** The in-book links of a page's body, walked off its {@link ClickEvent.ChangePage} events; a
     *  link's own children are not searched further. */
    private static void links(Component node, java.util.List<Link> out) {
        if (node.getStyle().getClickEvent() instanceof ClickEvent.ChangePage change) {
            // ChangePage numbers pages from 1; the stored index is 0-based, so page 1 becomes
            // index 0. A link to page 0 or past the end yields an index the door disables.
            out.add(new Link(Component.literal(node.getString().trim()), change.page() - 1));
            return;
        }
        for (Component child : node.getSiblings()) links(child, out);
    }

    /** The number of letters in the body outside its links — the index-vs-prose test. */
    private static int words(Component body, java.util.List<Link> links) {
        String text = body.getString();
        // Each label's text is removed from the whole body, including repeats elsewhere in the
        // prose, so the letter count only shrinks for links.
        for (Link link : links) text = text.replace(link.label().getString(), "");
        return (int) text.chars().filter(Character::isLetter).count();
    }

    private static int indexOf(java.util.List<Component> pages, String heading) {
        for (int i = 0; i < pages.size(); i++) if (heading(pages.get(i)).equals(heading)) return i;
        return -1;
    }

    /** A page's heading: its first sibling when the page is an empty root with children, else its first line. */
    static String heading(Component page) {
        // Books whose page root is an empty text with children keep the heading as the first
        // child. Otherwise the heading is the text up to the first newline.
        if (!page.getSiblings().isEmpty()
                && page.getContents() instanceof PlainTextContents first && first.text().isEmpty()) {
            return page.getSiblings().getFirst().getString().trim();
        }
        String raw = page.getString();
        int line = raw.indexOf('\n');
        return (line < 0 ? raw : raw.substring(0, line)).trim();
    }

    /** A page's prose: everything after the heading, with leading whitespace of the first plain-text
     *  part dropped. */
    static Component body(Component page) {
        java.util.List<Component> siblings = page.getSiblings();
        if (!siblings.isEmpty()
                && page.getContents() instanceof PlainTextContents first && first.text().isEmpty()) {
            // [heading span, post-heading parts, …]: skip the heading, strip the leading whitespace.
            MutableComponent rest = Component.empty();
            boolean skipped = false;
            // The first sibling is the heading and is skipped. Only the first plain, childless
            // text part after it loses leading whitespace.
            for (Component sibling : siblings.subList(1, siblings.size())) {
                if (!skipped && sibling.getSiblings().isEmpty()
                        && sibling.getContents() instanceof PlainTextContents text) {
                    String stripped = text.text().stripLeading();
                    // Whitespace-only parts before any content are dropped entirely, so they don't
                    // count as the first part.
                    if (stripped.isEmpty()) continue;                       // whitespace-only part: drop it
                    rest.append(Component.literal(stripped).withStyle(sibling.getStyle()));
                    skipped = true;
                } else {
                    // A styled or nested part ends the stripping as well, and is appended
                    // untouched.
                    skipped = true;
                    rest.append(sibling);
                }
            }
            return rest;
        }
        String raw = page.getString();
        int line = raw.indexOf('\n');
        // A page with no newline has no body.
        return Component.literal(line < 0 ? "" : raw.substring(line + 1).stripLeading());
    }
}
