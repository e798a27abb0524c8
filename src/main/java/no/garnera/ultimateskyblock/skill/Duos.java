package no.garnera.ultimateskyblock.skill;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.hardcore.Ghosts;

import org.jspecify.annotations.Nullable;

/**
 * Party checks for {@link Duo duos}: a duo is lit for a player who holds one of its perks while
 * an eligible player in the same level (possibly the player itself) holds the other.
 */
public final class Duos {
    private Duos() {
    }

    /** Whether the player holds one of the duo's perks and a holder of the other is present. */
    public static boolean lit(ServerPlayer player, Duo duo) {
        // The first perk is checked first. A player holding both perks is its own holder, so the
        // duo lights for that player alone.
        return duo.first().has(player)
                ? holder(player, duo.second()) != null
                : duo.second().has(player) && holder(player, duo.first()) != null;
    }

    /**
     * The per-perk light: {@code own} must belong to the duo and be held by the player, and the
     * other perk must have a holder present.
     */
    public static boolean lit(ServerPlayer player, Duo duo, Perk own) {
        // Unlike the two-argument form, this checks the side named by own, even when the player
        // also holds the other perk.
        return duo.has(own) && own.has(player)
                && holder(player, duo.other(own)) != null;
    }

    /** The holder of the duo's other perk, or null when the player holds neither or none is present. */
    public static @Nullable ServerPlayer partner(ServerPlayer player, Duo duo) {
        // When the player holds both perks, this returns the player itself.
        return duo.first().has(player) ? holder(player, duo.second())
                : duo.second().has(player) ? holder(player, duo.first()) : null;
    }

    /**
     * The nearest eligible holder of {@code perk} in the player's level — the player itself when
     * it holds the perk. Null when the player is not eligible or no eligible holder is found.
     */
    public static @Nullable ServerPlayer holder(ServerPlayer player, Perk perk) {
        // An ineligible player gets no holder, even when others nearby hold the perk.
        if (!eligible(player)) {
            return null;
        }
        if (perk.has(player)) {
            return player;
        }
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            // Only players in the same level count. Distance has no upper bound, so any holder in
            // that level qualifies.
            if (other == player || other.level() != player.level() || !eligible(other)
                    || !perk.has(other)) {
                continue;
            }
            double distance = other.distanceToSqr(player);
            // The strict comparison means the first player found wins a tie.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = other;
            }
        }
        return best;
    }

    /** Real, alive, not spectating and not a ghost. */
    private static boolean eligible(ServerPlayer player) {
        return !(player instanceof FakePlayer) && player.isAlive()
                && !player.isSpectator() && !Ghosts.isGhost(player);
    }

}
