/*
 * Opens Vis pages for a player, either by book state through the Notes system or by the fixed page
 * ids listed here.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Vis's pages, by id. */
public final class VisPages {
  private VisPages() {}

  public static int show(ServerPlayer player, String book) {
    // The provider id "vis" matches VisNotes.ID, so the book string is a state that the provider's
    // note decodes.
    return no.garnera.ultimateskyblock.ui.Notes.open(player, "vis", book);
  }

  public static List<String> ids() {
    return List.of("favours", "hall_room_pantry", "hall_room_gallery", "hall_room_hearth",
        "hall_notes");
  }

  /** Opens the page with the given id; true when the page reports 1. */
  public static boolean open(ServerPlayer player, String id) {
    // Each id from ids has a case; any other id returns false without opening anything.
    return switch (id) {
      case "favours" -> Favours.page(player) == 1;
      case "hall_room_pantry" -> no.garnera.ultimateskyblock.hall.HallPages.room(player, "pantry") == 1;
      case "hall_room_gallery" -> no.garnera.ultimateskyblock.hall.HallPages.room(player, "gallery") == 1;
      case "hall_room_hearth" -> no.garnera.ultimateskyblock.hall.HallPages.room(player, "hearth") == 1;
      case "hall_notes" -> no.garnera.ultimateskyblock.hall.HallPages.notes(player) == 1;
      default -> false;
    };
  }
}
