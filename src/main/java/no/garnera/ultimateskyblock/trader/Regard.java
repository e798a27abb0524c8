/*
 * Tracks one regard number per persona in VisitorsData, defaulting to 0, and reads ranks from the
 * configured thresholds through RegardRules. add caps points, writes them, then queues one scene
 * per rank crossed and may play a scene at once. visitTraded grants per-visit regard once, using a
 * mark in the visit's favours list. register hooks a one-time ledger carry on arrival and runs
 * Gifts every 20 ticks.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Per-persona regard: one number per persona, ranked by thresholds, with
 * scenes queued on rank-ups. The state lives in VisitorsData; the rank math
 * lives in RegardRules.
 */
public final class Regard
{
    /** Highest regard a persona can hold. */
    private static final int CAP = 99;

    /**
     * The mark in the visit's favours list that records the per-visit trade grant as already
     * given.
     */
    static final String TRADED = "traded";

    private Regard() {}

    public static void register()
    {
        // Applies the remembered-persona carry once, on an arrival.
        Arrival.listen((server, persona) ->
        {
            // Runs on each arrival, but carryOnce does its work only while the stored carry flag
            // is unset.
            if (SkyblockConfig.get().regardEnabled && SkyblockState.isSkyblock(server))
                carryOnce(server);
        });
        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) ->
        {
            // Drives gift handling once per 20 server ticks, only on skyblock worlds with regard
            // enabled.
            if (server.getTickCount() % 20 == 0 && SkyblockState.isSkyblock(server)
                && SkyblockConfig.get().regardEnabled)
                Features.guard("regard", () -> Gifts.tick(server));
        });
    }

    public static int points(MinecraftServer server, Persona persona)
    {
        return VisitorsState.peek(server).data().regard().getOrDefault(persona.id(), 0);
    }

    public static int rank(MinecraftServer server, Persona persona)
    {
        // Counts the thresholds reached, e.g. thresholds {10, 30, 60} and 35 points give rank 2.
        return RegardRules.rank(points(server, persona), SkyblockConfig.get().regardThresholds);
    }

    /** Grants this much (capped), queues scenes for the ranks gained, returns the new rank. */
    public static int add(MinecraftServer server, Persona persona, int amount, @Nullable ServerPlayer who)
    {
        // Zero or negative amounts, or regard being off, change nothing and return the current
        // rank.
        if (amount <= 0 || !SkyblockConfig.get().regardEnabled) return rank(server, persona);
        int before = rank(server, persona);
        // Points are capped at CAP, e.g. 95 plus 10 stores 99; the rank before is read first so
        // the gain can be measured.
        int now = Math.min(CAP, points(server, persona) + amount);
        VisitorsState.get(server).update(d -> d.withRegard(persona.id(), now));
        int after = rank(server, persona);
        // One scene is queued per rank crossed: going from rank 0 to 2 queues "<id>:1" and
        // "<id>:2" in order.
        for (int r = before + 1; r <= after; r++)
        {
            final int rank = r;
            VisitorsState.get(server).update(d ->
            {
                List<String> queued = new ArrayList<>(d.scenesQueued());
                queued.add(persona.id() + ":" + rank);
                return d.withScenes(d.scenesSeen(), queued);
            });
            Timeline.note(server, "regard_rank", persona.id() + ":" + r, null);
        }
        // Telemetry fires once per add, however many ranks were crossed.
        if (after > before) VisTelemetry.rank(server, who);
        // A rank-up plays its scene right away if the persona is present.
        if (after > before && SkyblockState.isSkyblock(server)
            && Present.find(server, persona) != null)
            Scenes.play(server, persona);
        return after;
    }

    /** Grants the per-visit regard for the first trade of a visit. */
    public static void visitTraded(MinecraftServer server, Persona persona)
    {
        if (!SkyblockConfig.get().regardEnabled) return;
        VisitorsData.VisitTrack track = VisitorsState.peek(server).data().visit();
        // The mark is written before add runs, so later calls in the same visit return here.
        if (track.favours().contains(TRADED)) return;
        VisitorsState.get(server).update(d ->
        {
            List<String> marks = new ArrayList<>(d.visit().favours());
            marks.add(TRADED);
            return d.withVisit(new VisitorsData.VisitTrack(marks, d.visit().gifts(), d.visit().patronFree()));
        });
        add(server, persona, SkyblockConfig.get().regardPerVisit, null);
    }

    private static void carryOnce(MinecraftServer server)
    {
        VisitorsData data = VisitorsState.peek(server).data();
        if (data.carryApplied()) return;
        VisitorsState.get(server).update(d -> d.withCarry(true, d.remembered()));
        LedgerCarry.apply(server);
    }

    /** Display lines: rank with points toward the next threshold (or the top rank), taste and patron. */
    public static List<Component> lines(MinecraftServer server, Persona persona)
    {
        SkyblockConfig cfg = SkyblockConfig.get();
        int rank = rank(server, persona);
        List<Component> out = new ArrayList<>();
        // Rank counts the thresholds reached, so with ascending thresholds thresholds[rank] is the
        // next bar. For example, {10, 30, 60} at rank 2 shows 60, and rank 3 gives -1 and the top
        // line.
        int next = rank >= cfg.regardThresholds.length ? -1 : cfg.regardThresholds[rank];
        out.add(next < 0
            ? Component.translatable("regard.ultimateskyblock.top",
                Component.translatable("regard.ultimateskyblock.rank." + rank))
            : Component.translatable("regard.ultimateskyblock.line",
                Component.translatable("regard.ultimateskyblock.rank." + rank),
                points(server, persona), next));
        // The loved-taste line appears from rank 1 on.
        if (rank >= 1)
            out.add(Component.translatable("taste.ultimateskyblock.loves",
                Component.translatable("taste.ultimateskyblock.loved." + persona.id())));
        // The patron line appears only for the persona that Patron.current returns.
        if (Patron.current(server) == persona)
            out.add(Component.translatable("regard.ultimateskyblock.patron.line"));
        return out;
    }
}
