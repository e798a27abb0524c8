package no.garnera.ultimateskyblock.trader;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.home.Homes;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.PostObjects;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The trader's reputation: one total, earned and spent, with tiers read from
 * thresholds that pacts and solo play can adjust.
 */
public final class Reputation
{
    /** Where earned reputation came from, for telemetry. */
    public enum Source
    {
        TRADE,
        BOUNTY,
        RUG,
        WANTED,
        TROPHY,
        SERVICE,
        WORKS,
        LETTER,
        HALL,
        FAIR,
        SCENE,
        CONTRACT,
        OTHER
    }

    public record Status(int total, int tier, int floor, int spare, int next) {}

    /** Earned reputation per source not yet reported, summed between reports. */
    private static final Map<Source, Integer> PENDING = new EnumMap<>(Source.class);

    static final String BAR = "solo_tier_bar";

    private Reputation() {}

    public static void register()
    {
        // Earnings not yet reported are dropped when the server stops, so none leak into the next
        // server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PENDING.clear());

        // Solo banking is rechecked whenever a player joins or leaves.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> bankSolo(server));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            server.execute(() -> bankSolo(server)));

        // One line per source every 20 ticks, not one per earning event.
        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) ->
        {
            // Sums are flushed once a second; nothing is sent when there are no earnings.
            if (server.getTickCount() % 20 != 0 || PENDING.isEmpty()) return;
            PENDING.forEach((source, sum) ->
            {
                String name = source.name().toLowerCase(Locale.ROOT);
                Telemetry.note(server, "rep_earned", name + ":" + sum, null);
                VisTelemetry.earned(server, name, sum);
            });
            PENDING.clear();
        });
    }

    // ==================================================================
    // Thresholds
    // ==================================================================

    /** The configured thresholds as adjusted by pacts. */
    private static int[] base(MinecraftServer server)
    {
        int[] base = SkyblockConfig.get().reputationThresholds;
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++)
            out[i] = Pacts.reputationThreshold(server, base[i]);
        return out;
    }

    public static boolean alone(MinecraftServer server)
    {
        // Spectators do not count toward being alone.
        int online = (int) server.getPlayerList().getPlayers().stream()
            .filter(p -> !p.isSpectator()).count();
        return ReputationRules.alone(online, SkyblockConfig.get().soloEnabled);
    }

    /** The current thresholds: pact-adjusted, with the first bar lowered by the banked or solo bar. */
    public static int[] thresholds(MinecraftServer server)
    {
        return ReputationRules.thresholds(base(server), alone(server),
            SkyblockConfig.get().soloTierOneFactor,
            (int) TeamState.get(server).counter(BAR));
    }

    /** Banks the lowered solo first bar once a lone player's reputation reaches it. */
    public static void bankSolo(MinecraftServer server)
    {
        if (!SkyblockState.isSkyblock(server)) return;
        int bar = ReputationRules.toBank(TraderState.get(server).reputation(), base(server),
            alone(server), SkyblockConfig.get().soloTierOneFactor,
            (int) TeamState.get(server).counter(BAR));
        if (bar > 0)
        {
            TeamState.get(server).add(BAR, bar);
            Telemetry.note(server, "rep_solo_bar", bar + ":" + TraderState.get(server).reputation(), null);
        }
    }

    // ==================================================================
    // Queries
    // ==================================================================

    public static Status status(MinecraftServer server)
    {
        int[] th = thresholds(server);
        int total = TraderState.get(server).reputation();
        // The tier is capped by the book cap, so floor and spare follow the capped tier, not the
        // earned one.
        int tier = Math.min(ReputationRules.tier(total, th), Trader.bookCap(server));
        return new Status(total, tier, ReputationRules.floor(tier, th),
            ReputationRules.spare(total, tier, th), ReputationRules.next(tier, th));
    }

    /** Reputation above the current tier's floor. */
    public static int spare(MinecraftServer server)
    {
        return status(server).spare();
    }

    /** Whether the amount can be paid from spare reputation. */
    public static boolean canSpend(MinecraftServer server, int amount)
    {
        // Negative amounts are refused. Zero always passes and is free.
        return amount >= 0 && amount <= spare(server);
    }

    public static int earn(MinecraftServer server, int amount, Source source, @Nullable ServerPlayer who)
    {
        if (amount <= 0) return 0;
        TraderState trader = TraderState.get(server);
        // The tier is taken before the gain so that post objects refresh only when the tier
        // actually changes.
        int tier = trader.reputationTier(server);
        trader.addReputation(amount);
        PENDING.merge(source, amount, Integer::sum);
        // Banking runs after the gain, so the earning that reaches the solo bar banks it straight
        // away.
        bankSolo(server);
        if (trader.reputationTier(server) != tier)
            PostObjects.refresh(server);
        Homes.check(server);
        return amount;
    }

    private static int spendCalls = 0;

    /** How many spend attempts have been made. */
    public static int spendCalls()
    {
        return spendCalls;
    }

    public static boolean spend(MinecraftServer server, int amount, String reason, @Nullable ServerPlayer who)
    {
        // Counted before any checks, so refused attempts count too.
        spendCalls++;
        if (!canSpend(server, amount)) return false;
        if (amount > 0)
        {
            TraderState.get(server).addReputation(-amount);
            Telemetry.note(server, "rep_spent", clean(reason) + ":" + amount, who);
            VisTelemetry.spent(server, amount);
        }
        return true;
    }

    /** Takes up to the given amount of reputation, never below zero; returns what was taken. */
    public static int penalise(MinecraftServer server, int amount)
    {
        TraderState state = TraderState.get(server);
        // Example: asking for 50 when holding 30 takes 30; a negative amount takes 0.
        int taken = Math.min(Math.max(0, amount), state.reputation());
        state.addReputation(-taken);
        return taken;
    }

    private static String clean(String reason)
    {
        // Lowercased, with any character outside the allowed set turned into "_", and cut to 80
        // characters for telemetry.
        String s = reason.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_:/.,-]", "_");
        return s.length() > 80 ? s.substring(0, 80) : s;
    }

}
