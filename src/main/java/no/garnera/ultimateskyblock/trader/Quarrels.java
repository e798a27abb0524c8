/*
 * Keeps quarrel records in VisitorsData and runs them in three steps. give checks that a quarrel
 * is open, spends reputation and writes a record that says which side has the word and on which
 * dawn it falls due. tick runs once every 20 server ticks. When a record's due dawn comes, it
 * places the winning side's piece and marks the record applied. adjust sums the edits of every
 * applied side into trade values. Definitions are loaded lazily from bundled JSON and cached for
 * all of these steps.
 */
package no.garnera.ultimateskyblock.trader;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Quarrels between two personas over one piece. Giving a side the word costs
 * reputation and adds regard; once the due dawn comes, the side's trade edits
 * apply and its piece is placed in the world.
 */
public final class Quarrels
{
    /**
     * Outcomes of give: OFF when regard is disabled or the world is not skyblock; NOT_OPEN for a
     * bad number, a closed quarrel or an outside persona; SAME when that side already has the
     * word; SHORT when the spend failed; GIVEN on success.
     */
    public enum Result { GIVEN, NOT_OPEN, SHORT, SAME, OFF }

    /**
     * Caches parsed definitions by quarrel number, filled on first lookup by def.
     */
    private static final Map<Integer, QuarrelRules.Def> DEFS = new HashMap<>();

    private Quarrels() {}

    public static void register()
    {
        // Runs tick once per 20 server ticks, only on skyblock worlds with regard enabled, wrapped
        // in Features.guard under the "regard" name.
        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) ->
        {
            if (server.getTickCount() % 20 == 0 && SkyblockState.isSkyblock(server)
                && SkyblockConfig.get().regardEnabled)
                Features.guard("regard", () -> tick(server));
        });
    }

    /**
     * On a cache miss, reads /data/ultimateskyblock/quarrel/<n>.json from the classpath. Any IO or
     * runtime failure, a missing resource included, becomes an IllegalStateException naming the
     * path. Because computeIfAbsent stores nothing when its function throws, a later call tries
     * the load again.
     */
    static QuarrelRules.Def def(int number)
    {
        return DEFS.computeIfAbsent(number, n ->
        {
            String path = "/data/ultimateskyblock/quarrel/" + n + ".json";
            try (InputStream in = Quarrels.class.getResourceAsStream(path);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
            {
                return QuarrelRules.parse(JsonParser.parseReader(reader).getAsJsonObject());
            }
            catch (IOException | RuntimeException e)
            {
                throw new IllegalStateException("quarrel data missing: " + path, e);
            }
        });
    }

    /** The quarrels open right now: tier reached and both personas unlocked. */
    public static List<Integer> openNumbers(MinecraftServer server)
    {
        TraderState state = TraderState.get(server);
        List<Integer> out = new ArrayList<>();
        // Quarrel numbers are fixed at 1 to 4, so every call loads or reuses all four definitions,
        // and any missing file throws out of here.
        for (int n = 1; n <= 4; n++)
        {
            QuarrelRules.Def def = def(n);
            if (QuarrelRules.open(def, Trader.tier(server),
                state.unlocked(Persona.byId(def.a().persona())),
                state.unlocked(Persona.byId(def.b().persona()))))
                out.add(n);
        }
        return out;
    }

    /** Spends reputation to give a side the word on an open quarrel. */
    public static Result give(MinecraftServer server, int number, Persona side, ServerPlayer who)
    {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!cfg.regardEnabled || !SkyblockState.isSkyblock(server)) return Result.OFF;
        // The range check comes before cfg.quarrelCosts[number - 1] is indexed; a persona that is
        // neither side of this quarrel is also rejected.
        if (number < 1 || number > 4 || !openNumbers(server).contains(number)
            || def(number).side(side.id()) == null) return Result.NOT_OPEN;

        // Records are keyed by the number as a string, the same key that adjust and tick parse
        // back.
        VisitorsData.Quarrel now = VisitorsState.peek(server).data().quarrels().get(Integer.toString(number));
        if (now != null && now.latest().equals(side.id())) return Result.SAME;
        // Reputation is spent before any state changes, so a SHORT result leaves the quarrel
        // untouched.
        if (!Reputation.spend(server, cfg.quarrelCosts[number - 1], "quarrel:" + number + ":" + side.id(), who))
            return Result.SHORT;

        long today = TeamState.get(server).lastDawn();
        VisitorsData.Quarrel next;
        // With no record, the new side falls due quarrelDelayDawns after the last dawn, e.g.
        // lastDawn 10 and delay 2 give day 12. A switch before the record is applied keeps the due
        // day and the piece. Once applied, picking the applied side again rebuilds the record
        // without a fifth argument. Picking the other side keeps the applied side's edits live,
        // passes the new side as the fifth argument and makes it due at the next dawn.
        if (now == null)
            next = new VisitorsData.Quarrel(side.id(), today + cfg.quarrelDelayDawns, false, VisitorsData.PosRef.NONE);
        else if (!now.applied())
            next = new VisitorsData.Quarrel(side.id(), now.dueDay(), false, now.piece());
        else if (side.id().equals(now.side()))
            next = new VisitorsData.Quarrel(now.side(), now.dueDay(), true, now.piece());
        else
            next = new VisitorsData.Quarrel(now.side(), today + 1, true, now.piece(), side.id());

        // The quarrels map is copied and replaced whole through withQuarrels rather than edited in
        // place.
        VisitorsState.get(server).update(d ->
        {
            Map<String, VisitorsData.Quarrel> all = new HashMap<>(d.quarrels());
            all.put(Integer.toString(number), next);
            return d.withQuarrels(all);
        });
        // Every successful give adds cfg.quarrelRegard to the chosen persona, even when it only
        // switches an unapplied side.
        Regard.add(server, side, cfg.quarrelRegard, who);
        Timeline.note(server, "quarrel_word", number + ":" + side.id(), who);
        VisTelemetry.quarrel(server, number, side.id(), who);
        Cues.emit(who.level(), who.blockPosition(), "NOTABLE", "quarrel.word");
        return Result.GIVEN;
    }

    /** A trade value with the edits of all applied quarrel sides. */
    public static int adjust(MinecraftServer server, String key, int base)
    {
        // Returns base unchanged when regard is off or the summed delta is zero, so the floor of 1
        // applies only when some edit touches the key. For example, base 5 with edits of -3 and -4
        // gives max(1, -2) = 1.
        if (!SkyblockConfig.get().regardEnabled) return base;
        int delta = 0;
        for (Map.Entry<String, VisitorsData.Quarrel> e : VisitorsState.peek(server).data().quarrels().entrySet())
        {
            VisitorsData.Quarrel q = e.getValue();
            if (!q.applied()) continue;
            // Only the applied side, q.side(), counts, so a pending switch changes no prices until
            // tick applies it; a side id the definition does not know adds 0.
            QuarrelRules.Side side = def(Integer.parseInt(e.getKey())).side(q.side());
            delta += side == null ? 0 : side.edits().getOrDefault(key, 0);
        }
        return delta == 0 ? base : QuarrelRules.adjust(base, delta);
    }

    /** Applies quarrels whose due dawn has come and places their pieces. */
    public static void tick(MinecraftServer server)
    {
        if (!SkyblockConfig.get().regardEnabled) return;
        long today = TeamState.get(server).lastDawn();
        for (Map.Entry<String, VisitorsData.Quarrel> e :
            new ArrayList<>(VisitorsState.peek(server).data().quarrels().entrySet()))
        {
            VisitorsData.Quarrel q = e.getValue();
            if (q.applied() && q.pending().isEmpty()) continue;
            // Waits until the last dawn reaches the due day; applied records with no pending side
            // were already skipped.
            if (today < q.dueDay()) continue;
            int number = Integer.parseInt(e.getKey());
            String side = q.latest();

            // A failed placement keeps the previous piece; the edits still apply.
            VisitorsData.PosRef piece;
            try
            {
                // Passes the previously applied side, or "" if none, with the old piece position,
                // so the placer knows what it replaces.
                piece = QuarrelPieces.place(server, number, side, q.applied() ? q.side() : "", q.piece());
            }
            catch (RuntimeException ex)
            {
                UltimateSkyblock.LOGGER.warn("Quarrel {} piece failed; the edits still apply", number, ex);
                piece = q.piece();
            }
            // An effectively final copy so the update lambda can capture the chosen position.
            VisitorsData.PosRef placed = piece;
            VisitorsState.get(server).update(d ->
            {
                Map<String, VisitorsData.Quarrel> all = new HashMap<>(d.quarrels());
                // Stores the latest side as applied, keeping the due day and the placed or
                // previous piece.
                all.put(e.getKey(), new VisitorsData.Quarrel(side, q.dueDay(), true, placed));
                return d.withQuarrels(all);
            });
            Timeline.note(server, "quarrel_world", number + ":" + side, null);

            TraderState state = TraderState.get(server);
            // The world cue plays at the trader's post only when a post exists.
            if (state.post() != null)
                Cues.emit(server.overworld(), state.post().pos(), "MAJOR", "quarrel.world");
        }
    }
}
