/*
 * Maps page kind strings to the place they belong to and to the item shown as their crest, and
 * builds the post's section tabs. tabs() hands out postTabs() only when the kind's place is POST,
 * the player is non-null and HitchingPost.stands agrees. withoutRail() then lets a caller drop
 * buttons whose command a tab already offers. Kinds with no entry fall back to an empty place and
 * a book crest.
 */
package no.garnera.ultimateskyblock.ui.page;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.trader.HitchingPost;

/**
 * Which place each page kind belongs to, the crest it is dressed with, and the tabs of the
 * post.
 */
public final class PagePlaces {

    /** The place the post's tabs belong to. */
    public static final String POST = "post";

    /** kind, place. */
    private static final Map<String, String> PLACE = Map.of(
            "post_hub", POST, "bounties", POST, "rug", POST, "charters", POST, "wares", POST,
            "favours", POST,
            "hall_offer", "hall", "hall_notes", "hall",
            "reward_choice", "waiting");

    /** kind, crest item; kinds not listed get a book. */
    private static final Map<String, String> CREST = Map.ofEntries(
            Map.entry("post_hub", "ultimateskyblock:hitching_post"),
            Map.entry("bounties", "minecraft:emerald"),
            Map.entry("rug", "minecraft:bundle"),
            Map.entry("charters", "minecraft:paper"),
            Map.entry("wares", "ultimateskyblock:hitching_post"),
            Map.entry("favours", "minecraft:name_tag"),
            Map.entry("hall_offer", "ultimateskyblock:hall_ledger"),
            Map.entry("hall_notes", "ultimateskyblock:hall_ledger"),
            Map.entry("oathstone", "ultimateskyblock:oathstone"),
            Map.entry("hunt_board", "ultimateskyblock:hunt_board"),
            Map.entry("skyforge_cores", "ultimateskyblock:skyforge"),
            Map.entry("islet_chart", "ultimateskyblock:islet_chart"),
            Map.entry("reward_choice", "minecraft:bundle"),
            Map.entry("goals", "minecraft:writable_book"),
            Map.entry("menu", "minecraft:writable_book"),
            Map.entry("how", "minecraft:book"),
            Map.entry("notes", "minecraft:book"),
            Map.entry("crew_decision", "minecraft:lectern"),
            Map.entry("rules_next_run", "minecraft:lectern"));

    private PagePlaces() {
    }

    /** kind, label, icon, command. */
    private record Section(String kind, String label, String icon, String command) {
    }

    /**
     * Tabs are built in this list's order. A section's kind decides which tab is selected, and its
     * command is what withoutRail compares against buttons. The wares section shows the visitors
     * label and a cod icon, while CREST dresses wares with the hitching post.
     */
    private static final List<Section> POST_SECTIONS = List.of(
            new Section("post_hub", "screen.ultimateskyblock.ledger.tab.post",
                    "ultimateskyblock:hitching_post", "skyblock visitors post"),
            new Section("bounties", "screen.ultimateskyblock.ledger.tab.bounties", "minecraft:emerald",
                    "skyblock visitors bounties"),
            new Section("wares", "post.ultimateskyblock.hub.visitors", "minecraft:cod",
                    "skyblock visitors who"),
            new Section("rug", "post.ultimateskyblock.hub.rug", "minecraft:bundle",
                    "skyblock visitors rug"),
            new Section("charters", "screen.ultimateskyblock.ledger.tab.charters", "minecraft:paper",
                    "skyblock visitors charters"),
            new Section("favours", "post.ultimateskyblock.hub.favours", "minecraft:name_tag",
                    "skyblock visitors favours"));

    /**
     * Kinds absent from PLACE give an empty string: place("rug") is "post", while place("menu") is
     * "".
     */
    public static String place(String kind) {
        return PLACE.getOrDefault(kind, "");
    }

    /**
     * Parses the mapped string on each call, so crest("goals") gives minecraft:writable_book and
     * an unlisted kind gives minecraft:book.
     */
    public static Identifier crest(String kind) {
        return Identifier.parse(CREST.getOrDefault(kind, "minecraft:book"));
    }

    /** The post's tabs for a post kind while the player stands at a post, else none. */
    public static List<PageActionTable.Tab> tabs(ServerPlayer player, String kind) {
        // An immutable empty list comes back for a kind outside the post (such as hall_offer), a
        // null player, or a player that HitchingPost.stands rejects.
        if (!POST.equals(place(kind)) || player == null
                || !HitchingPost.stands(player))
            return List.of();
        return postTabs(kind);
    }

    /** The post's tabs, selection on the named kind. Every section carries its command. */
    public static List<PageActionTable.Tab> postTabs(String kind) {
        // Yields one tab per section, six in all. A kind not among the sections, say "hall_offer",
        // leaves every tab unselected.
        List<PageActionTable.Tab> out = new ArrayList<>();
        for (Section s : POST_SECTIONS)
            out.add(new PageActionTable.Tab(Component.translatable(s.label()),
                    Identifier.parse(s.icon()), Optional.of(s.command()),
                    s.kind().equals(kind)));
        return out;
    }

    /** Drops the buttons whose command one of the tabs already carries. */
    public static List<PageButton> withoutRail(List<PageButton> buttons, List<PageActionTable.Tab> tabs) {
        // With no tabs, the input list itself is returned rather than a copy.
        if (tabs.isEmpty()) return buttons;
        List<PageButton> out = new ArrayList<>();
        for (PageButton b : buttons) {
            // Buttons with an empty command are always kept. Any other button is dropped when some
            // tab's command equals its command.
            boolean tab = !b.command().isEmpty() && tabs.stream().anyMatch(t -> t.command().equals(b.command()));
            if (!tab) out.add(b);
        }
        return out;
    }
}
