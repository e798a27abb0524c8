/*
 * Records skyblock telemetry from server hooks and from calls elsewhere in the mod. Join and leave
 * events remember player names and write session notes. Tick hooks time each server tick while
 * Perf measurement is on. count, first and note feed per-world totals in TelemetryState or lines
 * in Timeline. Each entry point checks that it runs on the server thread and catches runtime
 * failures, logging at most one warning a minute through the shared lastWarn. In strict mode, set
 * by a system property, ids are checked against a registry read from a bundled JSON file; meta
 * writes a start-up description line, and addToSnapshot fills a snapshot line with team, player
 * and perf figures.
 */
package no.garnera.ultimateskyblock.run;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.TreeMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;

import org.jspecify.annotations.Nullable;

public final class Telemetry {

    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> {
            remember(server, h.player);
            // A join both refreshes the remembered name and writes a session:join note, and each
            // of the two calls catches its own failures.
            note(server, "session", "join", h.player);
        });
        // The server comes from the player's level, and the name is refreshed before the leave
        // note is written.
        no.garnera.ultimateskyblock.core.Leaving.register("telemetry.session", p -> {
            MinecraftServer server = p.level().getServer();
            remember(server, p);
            note(server, "session", "leave", p);
        });
        // Registered on the same event as SaveGuard.backupOnce; meta reads
        // SaveGuard.previousSavedBy for its upgraded_from field.
        ServerLifecycleEvents.SERVER_STARTED.register(Telemetry::meta);
        // Start records nanoTime while measurement is on (0 otherwise); End subtracts.
        ServerTickEvents.START_SERVER_TICK.register(srv -> tickStart = no.garnera.ultimateskyblock.core.Perf.enabled()
                ? System.nanoTime() : 0L);
        ServerTickEvents.END_SERVER_TICK.register(srv -> {
            // A zero start means measurement was off when the tick began, so lastTickNanos keeps
            // its earlier value and no slow tick is counted.
            if (tickStart != 0L) {
                lastTickNanos = System.nanoTime() - tickStart;
                slowTick(srv, lastTickNanos);
            }
        });
    }
    private static volatile long tickStart;

    private static volatile long lastTickNanos;

    /** Most recent measured tick in nanoseconds, 0 until the first tick. */
    public static long lastTickNanos() { return lastTickNanos; }

    /** A measured tick over the soft target counts as a slow one. */
    public static void slowTick(MinecraftServer server, long nanos) {
        // Perf.enabled is checked again because this method is public and callers other than the
        // tick hook can pass a figure.
        if (no.garnera.ultimateskyblock.core.Perf.enabled()
                && no.garnera.ultimateskyblock.core.Perf.isSlow(nanos)) {
            count(server, "perf.slow_ticks", 1);
        }
    }

    private static boolean usable(MinecraftServer server) {
        if (!server.isSameThread()) {
            // Warn at most once a minute, then drop: a misbehaving caller must not spam, and must not crash us either.
            warn("Telemetry call from a thread other than the server thread dropped", null);
            return false;
        }
        return true;
    }

    private static volatile long lastWarn;

    private static void warn(String what, @Nullable RuntimeException e) {
        long now = System.currentTimeMillis();
        // lastWarn is shared by every kind of warning here, so one message a minute is logged in
        // total: a warning at 0 s logs, one at 30 s is dropped, and one at 61 s logs. Because
        // lastWarn starts at 0, the first warning always logs.
        if (now - lastWarn > 60_000L) {
            lastWarn = now;
            UltimateSkyblock.LOGGER.warn(what, e);
        }
    }

    // Guarded like every public method here: a failure must not kill the calling handler.
    private static void remember(MinecraftServer server, ServerPlayer player) {
        try {
            // Names are kept on skyblock worlds whatever the counter switches say, since this
            // checks isSkyblock and not on.
            if (usable(server) && no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server)) {
                TelemetryState.get(server).rename(player.getUUID().toString(), player.getGameProfile().name());
            }
        } catch (RuntimeException e) {
            warn("Telemetry could not remember a player name", e);
        }
    }

    public static boolean on(MinecraftServer server) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Both the timeline and the counter switches must be on; meta, by contrast, needs only the
        // timeline.
        return cfg.timelineEnabled && cfg.telemetryCountersEnabled
                && no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server);
    }

    /** {@code on} behind the server-thread guard: call sites at threads that only sometimes are one. */
    public static boolean counting(MinecraftServer server) {
        // Unlike usable, a wrong thread returns false here without logging, and a null server is
        // allowed.
        return server != null && server.isSameThread() && on(server);
    }

    public static long value(MinecraftServer server, String key) {
        // Reads straight from the state, without the thread or on guards; an unknown key reads 0.
        return TelemetryState.get(server).crew(key);
    }

    public static long playerValue(MinecraftServer server, ServerPlayer player, String key) {
        // Keyed by the uuid string, the same key that add and remember use.
        return TelemetryState.get(server).player(player.getUUID().toString(), key);
    }

    /** A crew counter; keys are checked against the registry in strict mode. */
    public static void count(MinecraftServer server, String key, long n) {
        count(server, null, key, n);
    }

    public static void count(MinecraftServer server, @Nullable ServerPlayer player, String key, long n) {
        // check sits outside the try, so in strict mode an unregistered key throws to the caller
        // instead of being logged.
        check(key, false);
        try {
            // Zero and negative amounts are dropped before any state is touched.
            if (n <= 0 || !usable(server) || !on(server)) return;
            // A null player adds to the crew total only; a given player adds to both the crew
            // total and that player's own map.
            TelemetryState.get(server).add(player == null ? null : player.getUUID().toString(), key, n);
        } catch (RuntimeException e) {
            warn("Telemetry counter " + key + " failed", e);  // per-tick call sites must never kill the tick
        }
    }

    public static void marker(MinecraftServer server, String key, @Nullable ServerPlayer player) {
        // The registry must hold marker.<key> itself, or a prefix entry ending in * that covers
        // it.
        count(server, player, "marker." + key, 1);
    }

    public static void choice(MinecraftServer server, String setId, String optionId, @Nullable ServerPlayer player) {
        // The pair is joined with a colon before cleaning, so set Boss with option Fire Ring is
        // written as boss:fire_ring.
        note(server, "choice", setId + ":" + optionId, player);
    }

    public static void beat(MinecraftServer server, String system, int n, @Nullable ServerPlayer player) {
        // Example: system quarry with n 3 is noted at most once per world, under the once-key
        // beat:quarry:3 with detail quarry:3.
        first(server, "beat", system + ":" + n, player);
    }

    public static void first(MinecraftServer server, String system, String key, @Nullable ServerPlayer player) {
        check(system, true);
        try {
            // usable and on are tested before once, so while counters are off the key is not used
            // up and the fact can still be noted later. Once a key is in TelemetryState, it is
            // saved with the world and not noted again.
            if (usable(server) && on(server)
                    && TelemetryState.get(server).once(system + ":" + TelemetryJson.clean(key))) {
                Timeline.noteChecked(server, system, TelemetryJson.clean(key), player);
            }
        } catch (RuntimeException e) {
            warn("Telemetry first " + system + " failed", e);
        }
    }

    /** Writes an event to the timeline with its detail cleaned. */
    public static void note(MinecraftServer server, String system, String what, @Nullable ServerPlayer player) {
        check(system, true);
        try {
            // Only the thread guard applies here; unlike first and count, on is not consulted.
            if (usable(server)) Timeline.noteChecked(server, system, TelemetryJson.clean(what), player);
        } catch (RuntimeException e) {
            warn("Telemetry note " + system + " failed", e);
        }
    }

    // Registered ids come from /data/ generated by tools/datagen.py; in strict mode an unregistered id throws.
    private record Registered(java.util.Set<String> events, java.util.Set<String> counters) {}

    private static volatile Registered registered;

    static void check(String id, boolean event) {
        // The system property is read on every call; outside strict mode nothing is loaded or
        // checked.
        if (!Boolean.getBoolean("ultimateskyblock.telemetry.strict")) return;
        Registered reg = registered;
        if (reg == null) {
            var events = new java.util.HashSet<String>();
            var counters = new java.util.HashSet<String>();
            // A missing resource gives a null stream, which the reader constructor rejects with a
            // NullPointerException; the catch turns that into the IllegalStateException below.
            // Because a failed load leaves registered null, the next call tries again.
            try (var in = Telemetry.class.getResourceAsStream("/data/ultimateskyblock/telemetry/events.json");
                 var reader = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
                var root = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                for (var element : root.getAsJsonArray("events")) events.add(element.getAsString());
                for (var element : root.getAsJsonArray("counters")) counters.add(element.getAsString());
            } catch (java.io.IOException | RuntimeException e) {
                throw new IllegalStateException("data/ultimateskyblock/telemetry/events.json is missing or unreadable; run tools/datagen.py", e);
            }
            reg = new Registered(events, counters);
            registered = reg;
        }
        // event chooses which set to match against; known accepts exact ids and prefix entries
        // ending in *.
        if (!TelemetryJson.known(id, event ? reg.events : reg.counters)) {
            throw new IllegalStateException("unregistered telemetry " + (event ? "event" : "counter") + " " + id
                    + " (add it to tools/telemetry_events/<section>.py)");
        }
    }

    private static final Gson GSON = new Gson();

    public static void meta(MinecraftServer server) {
        try {
            // Written only on skyblock worlds with the timeline on, whatever the counter switch
            // says.
            if (!usable(server) || !SkyblockConfig.get().timelineEnabled
                    || !no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server)) return;
            var extra = new JsonObject();
            var loader = FabricLoader.getInstance();
            // A missing mod container gives ? instead of failing the whole line.
            extra.addProperty("mod_version", loader.getModContainer("ultimateskyblock")
                    .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?"));
            extra.addProperty("config_version", SkyblockConfig.get().configVersion);
            extra.addProperty("java", System.getProperty("java.version"));
            extra.addProperty("game", server.getServerVersion());
            extra.addProperty("born", no.garnera.ultimateskyblock.core.WorldAge.born(server));
            // The version that wrote the save before any SaveGuard stamp in this run, or the
            // stored value when nothing was recorded.
            extra.addProperty("upgraded_from", SaveGuard.previousSavedBy(server));
            var feats = new JsonObject();
            for (var f : no.garnera.ultimateskyblock.core.Features.ALL) {
                feats.addProperty(f.id(), f.enabled());
            }
            extra.add("features", feats);
            // Holds the config fields whose JSON differs from a freshly built SkyblockConfig, up
            // to 200 of them.
            extra.add("overrides", TelemetryJson.diff(
                    GSON.toJsonTree(SkyblockConfig.get()).getAsJsonObject(),
                    GSON.toJsonTree(new SkyblockConfig()).getAsJsonObject(), 200));
            var mods = new JsonArray();
            int total = 0;
            for (ModContainer mod : loader.getAllMods()) {
                String id = mod.getMetadata().getId();
                // Mods nested inside another mod and ids starting with fabric- are left out of
                // both the count and the list.
                if (mod.getContainingMod().isPresent() || id.startsWith("fabric-")) continue;
                total++;
                // The total counts every remaining mod while the list stops at 40, so with 55 mods
                // mod_count is 55 and mods names the first 40 seen.
                if (mods.size() < 40) mods.add(id);
            }
            extra.addProperty("mod_count", total);
            extra.add("mods", mods);
            Timeline.line(server, "meta", "ultimateskyblock", null, extra);
        } catch (RuntimeException e) {
            warn("Telemetry meta failed", e);
        }
    }

    /** Adds a registered numeric key to a snapshot line. */
    static void snapshotKey(JsonObject line, String key, Number value) {
        check(key, false);   // snapshot keys need registration too
        line.addProperty(key, value);
    }

    /** Adds the team's totals, per-player counters, marks, reputation, stamps and perf figures to a snapshot line. */
    public static void addToSnapshot(MinecraftServer server, JsonObject line) {
        // One try covers the whole body, so a failure part way leaves the keys added so far in the
        // line and skips the rest.
        try {
        no.garnera.ultimateskyblock.team.TeamState team =
                no.garnera.ultimateskyblock.team.TeamState.get(server);
        JsonObject all = new JsonObject();
        String p = "ultimateskyblock:";
        new TreeMap<>(team.counters()).forEach((k, v) ->
                all.addProperty(k.startsWith(p) ? k.substring(p.length()) : k, v));
        line.add("team", all);
        // Per-player and crew totals, keyed by the players' remembered names.
        TelemetryState tel = TelemetryState.get(server);
        line.add("tel", tel.crewJson());
        JsonObject players = new JsonObject();
        JsonObject marks = new JsonObject();
        var hunt = no.garnera.ultimateskyblock.bestiary.HuntState.get(server);
        // A 1-based position in the member list, used only for the fallback names member_1,
        // member_2 and so on when no name was remembered.
        int member = 0;
        for (String uuid : team.members()) {
            member++;
            ServerPlayer online = null;
            java.util.UUID playerId = null;
            // A member uuid that doesn't parse skips the live-name lookup and counts as 0 marks.
            try {
                playerId = java.util.UUID.fromString(uuid);
                // getPlayer gives null for members who are offline, which skips both the rename
                // and the food points.
                online = server.getPlayerList().getPlayer(playerId);
            } catch (IllegalArgumentException ignored) {
            }
            // Online members get their current handle recorded; departed players keep the names they left with.
            if (online != null) tel.rename(uuid, online.getGameProfile().name());
            String name = tel.name(uuid, "member_" + member);
            JsonObject entry = tel.playerJson(uuid);
            // Food points are only known for members who are online.
            if (online != null) snapshotKey(entry, "food_points", FoodWatch.eaten(online));
            // Entries are keyed by the remembered handle, not the uuid.
            players.add(name, entry);
            marks.addProperty(name, playerId == null ? 0 : hunt.marks(playerId));
        }
        line.add("tel_players", players);
        line.add("marks", marks);
        var trader = no.garnera.ultimateskyblock.trader.TraderState.get(server);
        line.addProperty("rep", trader.reputation());
        line.addProperty("stamps", trader.sinks().stamps());
        JsonObject perf = new JsonObject();
        long over = 0;
        double tick = 0;
        boolean measured = false;
        for (var e : no.garnera.ultimateskyblock.core.Perf.all().entrySet()) {
            JsonObject j = new JsonObject();
            // over is summed across every span, tagged or not.
            over += e.getValue().over;
            // Sum of the mean costs of the tagged spans in TICK_41 that were called at all.
            if (TICK_41.contains(e.getKey()) && e.getValue().calls > 0) {
                tick += e.getValue().meanMicros();
                measured = true;
            }
            j.addProperty("over", e.getValue().over);
            j.addProperty("calls", e.getValue().calls);
            // Rounded to one decimal: 12.345 µs becomes round(123.45) = 123, then 12.3.
            j.addProperty("mean_us", Math.round(e.getValue().meanMicros() * 10) / 10.0);
            j.addProperty("max_us", Math.round(e.getValue().maxMicros() * 10) / 10.0);
            perf.add(e.getKey(), j);
        }
        line.add("perf", perf);
        snapshotKey(line, "perf.over", over);
        // Summed microseconds reported in milliseconds; left out (not zeroed) when measurement is off.
        if (measured && no.garnera.ultimateskyblock.core.Perf.enabled()) {
            // Example: spans summing to 1534.6 µs round to 1535 and are written as 1.535.
            snapshotKey(line, "perf.tick41", Math.round(tick) / 1000.0);
        }
        line.addProperty("signal_drops", no.garnera.ultimateskyblock.place.Signals.takeDroppedSinceSnapshot());
        // Perf.reset runs only after every perf figure is in the line; an exception earlier in
        // this body skips it.
        no.garnera.ultimateskyblock.core.Perf.reset();
        } catch (RuntimeException e) {
            // In strict mode, snapshotKey failures land here and are logged, unlike the check in
            // count, which throws to the caller.
            warn("Telemetry snapshot keys failed", e);
        }
    }

    /** Tagged spans summed into perf.tick41. */
    private static final java.util.Set<String> TICK_41 = java.util.Set.of(
            "bosses.tick", "quarry.tick", "eater.signs", "islets.signal", "allays.tick",
            "defence.tick", "waybarrel.tick", "upgrades.tick", "scarecrow.tick",
            "grove.tick", "bossbars.tick", "threat.dusk", "trader.post_signals");
}
