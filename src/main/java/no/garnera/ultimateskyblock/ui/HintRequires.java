/*
 * Decides whether a hint's requirement string holds for a player right now. A requirement is a
 * key, optionally followed by ':' and an argument. test splits it with nameOf and argumentOf, then
 * dispatches on the key to pact rules, the team's open tier, hall rewards, hall room progress or
 * the board-near-trader check. An unknown key, a missing argument or a malformed argument yields
 * false rather than throwing.
 */
package no.garnera.ultimateskyblock.ui;

import java.util.function.Predicate;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.bestiary.HuntBoardState;
import no.garnera.ultimateskyblock.hall.Hall;
import no.garnera.ultimateskyblock.hall.HallCatalog;
import no.garnera.ultimateskyblock.hall.HallRewards;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.TraderState;

import org.jspecify.annotations.Nullable;

public final class HintRequires {
    /** How close the hunt board and the trader's post must be to count as together. */
    public static final double BOARD_AT_POST = 32.0;

    private HintRequires() {}

    /** True when the named predicate currently holds for this player. */
    public static boolean test(ServerPlayer player, String predicate) {
        MinecraftServer server = player.level().getServer();
        String name = nameOf(predicate);
        // Only the first ':' splits, so "room_restored:a:b" gives the name "room_restored" and the
        // argument "a:b".
        String argument = argumentOf(predicate);
        return switch (name) {
            case "wakes_allowed" -> Pacts.wakesAllowed(server, player);
            case "tier" -> tierAtLeast(TeamState.get(server).openTier(), argument);
            case "WORKS" -> HallRewards.has(server, HallRewards.Effect.WORKS);
            case "STOREHOUSE" -> HallRewards.has(server, HallRewards.Effect.STOREHOUSE);
            case "WAYBARREL" -> HallRewards.has(server, HallRewards.Effect.WAYBARREL);
            case "haunts_allowed" -> Pacts.hauntsAllowed(server);
            case "room_restored" -> anyRoom(argument, room -> Hall.restored(server, room));
            case "room_mended" -> anyRoom(argument, room -> Hall.mended(server, room));
            case "board_at_post" -> boardAtPost(server);
            default -> false; // an unknown predicate withholds the hint
        };
    }

    /** The predicate's key — the part before any ':' argument. */
    static String nameOf(String predicate) {
        int colon = predicate.indexOf(':');
        return colon < 0 ? predicate : predicate.substring(0, colon);
    }

    /** The predicate's argument, or null when it has none. */
    static @Nullable String argumentOf(String predicate) {
        int colon = predicate.indexOf(':');
        return colon < 0 ? null : predicate.substring(colon + 1);
    }

    /**
     * The argument is trimmed before parsing. With open tier 3, "tier: 2" gives 3 >= 2, true.
     * "tier" with no argument, or "tier:x", gives false.
     */
    static boolean tierAtLeast(int openTier, @Nullable String argument) {
        if (argument == null) return false;
        try {
            return openTier >= Integer.parseInt(argument.trim());
        } catch (NumberFormatException badNumber) {
            return false;
        }
    }

    /** No argument means "any room". */
    private static boolean anyRoom(@Nullable String room, Predicate<String> has) {
        // An empty argument, as in "room_restored:", also means any room. The check is true when
        // at least one catalogued room passes.
        if (room == null || room.isEmpty()) return HallCatalog.ROOM_IDS.stream().anyMatch(has);
        return has.test(room);
    }

    private static boolean near(GlobalPos a, GlobalPos b) {
        // Posts in different dimensions never count as near. closerThan is strict, so the
        // positions must be less than BOARD_AT_POST blocks apart.
        return a.dimension().equals(b.dimension()) && a.pos().closerThan(b.pos(), BOARD_AT_POST);
    }

    /** The opened hunt board, or the hung object, lies near the trader's post. */
    public static boolean boardAtPost(MinecraftServer server) {
        HuntBoardState board = HuntBoardState.get(server);
        TraderState trader = TraderState.get(server);
        // Without a trader post, neither the opened board nor a hung object can count.
        if (trader.post() == null) return false;
        // The opened hunt board is checked first, and only with a known board position. Otherwise
        // the hung object from PostObjects is tried.
        if (board.opened() && board.board() != null && near(board.board(), trader.post())) return true;
        GlobalPos hungBoard = PostObjects.hung(server);
        return hungBoard != null && near(hungBoard, trader.post());
    }
}
