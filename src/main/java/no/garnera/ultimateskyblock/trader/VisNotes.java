/*
 * Supplies the Vis note pages to the shared Notes system under the id vis. For a looked-at target,
 * keyState encodes which page applies as a short state string, and matches only checks that this
 * string is non-empty. note later splits the string into a kind and an argument and builds the
 * page, mostly by delegating to the Hall, hitching post, wares and favour pages. Home pages are
 * built here from HomeLines, limited to a visitor or block within 8 blocks.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import no.garnera.ultimateskyblock.ui.Notes;

import org.jspecify.annotations.Nullable;

/** The notes provider for the Vis pages: trader, favour, Hall and home books. */
public final class VisNotes implements no.garnera.ultimateskyblock.ui.Notes.Provider {
  public static final String ID = "vis";

  public static void register() {
    no.garnera.ultimateskyblock.ui.Notes.register(new VisNotes());
  }

  @Override
  public String id() {
    return ID;
  }

  @Override
  public boolean matches(ServerPlayer player, no.garnera.ultimateskyblock.ui.Notes.Target target) {
    return !keyState(player, target).isEmpty();
  }

  @Override
  public String keyState(ServerPlayer player, no.garnera.ultimateskyblock.ui.Notes.Target target) {
    // Outside a server level there is no page, which is signalled by the empty string.
    if (!(player.level() instanceof ServerLevel level)) return "";
    BlockPos pos = target.pos();
    // A block target is checked for a Hall ledger first. Any other block gets a home page only if
    // HomeLines has something to say about it, and the state then carries its coordinates, for
    // example "home 10 64 -3".
    if (pos != null) {
      // A Hall ledger opens the page of its own room.
      if (level.getBlockEntity(pos) instanceof no.garnera.ultimateskyblock.hall.HallLedgerBlockEntity ledger
          && no.garnera.ultimateskyblock.hall.HallCatalog.ROOM_IDS.contains(ledger.room())) {
        return "hall_room " + ledger.room();
      }
      return no.garnera.ultimateskyblock.home.HomeLines.about(player, level, target).isEmpty() ? ""
          : "home " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }
    // A visitor entity with home lines gets the visitor page.
    return target.entity() != null
        && !no.garnera.ultimateskyblock.home.HomeLines.about(player, level, target).isEmpty()
          ? "visitor" : "";
  }

  @Override
  public Notes.@Nullable Note note(ServerPlayer player, String state) {
    // Splits at the first space only, so "home 10 64 -3" gives kind home and argument "10 64 -3".
    // A state without a space is all kind with an empty argument, and an unknown kind gives null.
    int sp = state.indexOf(' ');
    String kind = sp < 0 ? state : state.substring(0, sp);
    String arg = sp < 0 ? "" : state.substring(sp + 1).trim();
    return switch (kind) {
      case "hall_room" -> no.garnera.ultimateskyblock.hall.HallPages.roomNote(player, arg);
      case "home" -> homeNote(player, arg);
      // The visitor page ignores which entity was targeted and looks up the nearest visitor again.
      case "visitor" -> homeNote(player, "");
      case "hall_notes" -> no.garnera.ultimateskyblock.hall.HallPages.notesNote(player);
      case "bounties" -> HitchingPost.bountiesNote(player);
      // A missing or non-numeric bounty number becomes -1.
      case "bounty" -> HitchingPost.bountyNote(player, parse(arg));
      case "rug" -> HitchingPost.rugNote(player);
      case "pins" -> HitchingPost.pinsNote(player);
      case "who" -> HitchingPost.whoNote(player);
      // An unknown persona id falls back to the who page.
      case "wares" -> no.garnera.ultimateskyblock.trader.Persona.byId(arg) == null
          ? HitchingPost.whoNote(player)
          : Wares.showNote(player, no.garnera.ultimateskyblock.trader.Persona.byId(arg));
      case "orders" -> HitchingPost.ordersNote(player);
      case "charters" -> HitchingPost.chartersNote(player);
      case "charter" -> HitchingPost.charterPageNote(player, arg);
      case "wilds" -> HitchingPost.wildsNote(player);
      case "summons" -> HitchingPost.summonsNote(player);
      case "help" -> HitchingPost.helpNote(player);
      case "favours" -> Favours.pageNote(player);
      default -> null;
    };
  }

  /** The home page for the nearest visitor, or for the block at the given coordinates. */
  private static Notes.@Nullable Note homeNote(ServerPlayer player, String arg) {
    if (!(player.level() instanceof ServerLevel level)) return null;
    List<no.garnera.ultimateskyblock.home.HomeLines.Line> homeLines;
    if (arg.isEmpty()) {
      // The nearest visitor within reach stands in for a home.
      Entity entity = visitorEntity(player);
      // A visitor farther than 8 blocks, or none in this level, gives no lines and so no page.
      homeLines = entity == null || entity.distanceTo(player) > 8
          ? List.of()
          : no.garnera.ultimateskyblock.home.HomeLines.about(player, level,
              new no.garnera.ultimateskyblock.ui.Notes.Target(null, entity));
    } else {
      String[] parts = arg.split(" ");
      // Anything but exactly three parts, or a part that is not an integer, gives no page.
      if (parts.length != 3) return null;
      BlockPos pos;
      try {
        pos = new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
      } catch (NumberFormatException e) {
        return null;
      }
      // Only a loaded block near the player is described.
      homeLines = !player.blockPosition().closerThan(pos, 8) || !level.hasChunkAt(pos)
          ? List.of()
          : no.garnera.ultimateskyblock.home.HomeLines.about(player, level,
              new no.garnera.ultimateskyblock.ui.Notes.Target(pos, null));
    }
    // No lines means no page at all, rather than an empty one.
    if (homeLines.isEmpty()) return null;
    return new Notes.Note("notes", net.minecraft.network.chat.Component.translatable("home.ultimateskyblock.page.title"),
        homeLines.stream()
            .map(l -> no.garnera.ultimateskyblock.progress.Pages.line(
                no.garnera.ultimateskyblock.home.HomeLines.pageLine(l)))
            .toList(), List.of(), 1, null);
  }

  /**
   * Scans every present visitor on the server and keeps the closest one in the player's level.
   * Returns null when none shares the level; on a tie, the first one found is kept.
   */
  private static @Nullable Entity visitorEntity(ServerPlayer player) {
    Entity best = null;
    for (Present p : Present.all(player.level().getServer())) {
      Entity e = p.entity();
      if (e.level() == player.level() && (best == null || e.distanceTo(player) < best.distanceTo(player))) {
        best = e;
      }
    }
    return best;
  }

  /**
   * Returns -1 for input that is not a long.
   */
  private static long parse(String s) {
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
