package no.garnera.ultimateskyblock.ui.page;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Page.
 *
 * @param kind    what kind of page this is
 * @param place   where it is
 * @param title   the page's title across the top
 * @param crest   the id of the page's crest
 * @param status  the page's status line
 * @param body    the page's blocks
 * @param actions what the page offers
 * @param columns how many columns the actions fill
 * @param footer  the footer's buttons
 */
public record Page(
        String kind,
        String place,
        Component title,
        Identifier crest,
        Component status,
        List<? extends PageBlock> body,
        List<PageButton> actions,
        int columns,
        List<PageButton> footer,
        /** The rail's tabs. */
        List<PageActionTable.Tab> tabs,
        PageModel.Rail rail) {
    /**
     * A page without tabs or a rail.
     */
    public Page(String kind, String place, Component title, Identifier crest, Component status, List<? extends PageBlock> body, List<PageButton> actions, int columns, List<PageButton> footer) {
        // The no-tab form gives an empty tab list and Rail.NONE.
        this(kind, place, title, crest, status, body, actions, columns, footer, List.of(), PageModel.Rail.NONE);
    }

    /**
     * The same page with other actions; every other field is kept.
     *
     * @param next the new actions
     * @return the page
     */
    public Page withActions(List<PageButton> next) {
        // Only the actions change; the body and footer lists are passed on as they are.
        return new Page(kind, place, title, crest, status, body, next, columns, footer, tabs, rail);
    }
}
