package no.garnera.ultimateskyblock.contract;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.bestiary.ThreatState;
import no.garnera.ultimateskyblock.festival.Festivals;
import no.garnera.ultimateskyblock.trader.Reputation;

/**
 * Thin delegations to the outside systems contracts depend on: the festival
 * calendar, the threat valley and reputation.
 */
public final class Outside {

    private Outside() {}

    /** Whether today is a festival day. */
    public static boolean festival(MinecraftServer server) {
        return Festivals.isFestivalDay(server);
    }

    /** Whether the threat is active and the clock is within the valley window after its peak. */
    public static boolean valley(MinecraftServer server) {
        // No valley is reported while no threat is active, whatever the stored peak end.
        if (!Threat.active(server)) {
            return false;
        }
        long ends = ThreatState.get(server).peakEnds();
        // A peak end of zero or less means no peak has ended, so there is no valley.
        return ends > 0
                && server.overworld().getOverworldClockTime()
                < ends + SkyblockConfig.get().threatValleyMinutes * 1200L;
    }

    /** Earns reputation from a contract. */
    static int reputation(MinecraftServer server, int amount,
            @org.jspecify.annotations.Nullable ServerPlayer who) {
        // All contract reputation is tagged with the CONTRACT source; the player may be null.
        return Reputation.earn(server, amount,
                no.garnera.ultimateskyblock.trader.Reputation.Source.CONTRACT, who);
    }
}
