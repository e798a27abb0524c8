package no.garnera.ultimateskyblock.run;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.Catalyst;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * A record of how the run unfolded. One JSON object per line, written to
 * {@code <world>/ultimateskyblock-timeline.jsonl}, stamped with the run's
 * active ticks.
 *
 * <p>Every line records the raw tick count alongside the hours derived from
 * it. A snapshot is taken every {@code timelineSnapshotTicks} active ticks
 * (never more often than every 1200).
 *
 * <p>The {@link #MILESTONE_ITEMS} map decides which codex items earn a line.
 * Each catalyst ore is noted the first time it appears.
 *
 * <p>Rows carry their own {@code v} format version, and the actor is the
 * event's player or null.
 *
 * <p>Every file error is caught, warned at most once a minute and otherwise
 * ignored.
 */
public final class Timeline {

    /** Distinct set of catalyst ores already noted on the timeline. */
    private static final String FIRST_ORES = "timeline_ores";

    private static final Map<String, String> MILESTONE_ITEMS = Map.ofEntries(
            Map.entry("minecraft:iron_ingot", "first_iron"),
            Map.entry("minecraft:bucket", "bucket"),
            Map.entry("minecraft:obsidian", "obsidian"),
            Map.entry("minecraft:blaze_rod", "blaze_rod"),
            Map.entry("minecraft:diamond", "first_diamond"),
            Map.entry("minecraft:enchanting_table", "enchanting_table"),
            Map.entry("minecraft:ender_eye", "ender_eye"),
            Map.entry("minecraft:totem_of_undying", "totem"),
            Map.entry("minecraft:wither_skeleton_skull", "wither_skull"),
            Map.entry("minecraft:nether_star", "nether_star"),
            Map.entry("minecraft:elytra", "elytra"),
            Map.entry("minecraft:netherite_ingot", "netherite"),
            Map.entry("minecraft:beacon", "beacon"),
            Map.entry("ultimateskyblock:skyforge", "skyforge"));

    /** The timeline's row shape. */
    public static final int FORMAT = 2;

    private static Path sizedPath;
    private static long size;
    private static boolean full;

    private static boolean needNewline;
    private static long lastWarn;

    private Timeline() {
    }

    public static void register() {
        Catalyst.listen((level, pos, ore, catalyst) -> {
            Telemetry.count(level.getServer(), "generator_ores", 1);
            // The per-kind counters are kept only while Telemetry reports counting.
            if (Telemetry.counting(level.getServer())) {
                String kind = oreKind(ore);
                if (kind != null) Telemetry.count(level.getServer(), "generator_ores." + kind, 1);
            }
            // Ores with no catalyst are counted above but never get a timeline line.
            if (catalyst == null) return;
            // only the first ore of each catalyst earns a line
            if (TeamState.get(level.getServer()).addDistinct(FIRST_ORES, catalyst)) {
                note(level.getServer(), "catalyst", catalyst, null);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(Timeline::tick);
        Telemetry.register();
        TripWatch.register();
        // Reset on both start and stop so the static tally never carries over from a previous
        // server in the same process.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> reset());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
    }

    /** The telemetry ore kind of a mined block — "iron", "quartz", … or null. */
    static String oreKind(Block ore) {
        // Example: deepslate_iron_ore becomes iron; nether_quartz_ore becomes quartz;
        // ancient_debris becomes netherite.
        String path = BuiltInRegistries.BLOCK.getKey(ore).getPath();
        if (path.equals("ancient_debris")) return "netherite";
        if (!path.endsWith("_ore")) return null;
        path = path.substring(0, path.length() - "_ore".length());
        // Only one deepslate_ prefix is stripped, after the _ore suffix is removed.
        path = path.startsWith("deepslate_") ? path.substring("deepslate_".length()) : path;
        return path.equals("nether_quartz") ? "quartz" : path;
    }

    /**
     * A freeform moment in a catalogue vocabulary (see {@link Telemetry#check}).
     * The actor is the caller's — the player the event is about, or null.
     */
    public static void note(MinecraftServer server, String event, String what, ServerPlayer who) {
        Telemetry.check(event, true);
        noteChecked(server, event, what, who);
    }

    /** The write behind {@link #note}, without the vocabulary check. */
    static void noteChecked(MinecraftServer server, String event, String what, ServerPlayer who) {
        JsonObject line = stamp(server, event);
        // Null means the timeline is disabled or this is not a skyblock world; nothing is written.
        if (line == null) return;
        line.addProperty("what", what);
        if (who != null) line.addProperty("who", who.getGameProfile().name());
        write(server, line);
    }

    /** A moment carrying structured detail. */
    public static void line(MinecraftServer server, String event, String what,
                            ServerPlayer who, JsonObject extra) {
        Telemetry.check(event, true);
        JsonObject line = stamp(server, event);
        if (line == null) return;
        line.addProperty("what", what);
        if (who != null) line.addProperty("who", who.getGameProfile().name());
        // Keys in extra replace any same-named stamp fields, including event or v.
        extra.entrySet().forEach(e -> line.add(e.getKey(), e.getValue()));
        write(server, line);
    }

    /** Codex entry — the item decides whether the moment is worth a line. */
    public static void codex(MinecraftServer server, String item, ServerPlayer who) {
        // Items missing from MILESTONE_ITEMS write nothing.
        String milestone = MILESTONE_ITEMS.get(item);
        if (milestone != null) note(server, "item", milestone, who);
    }

    /** Takes a snapshot each time another block of active ticks has passed. */
    private static void tick(MinecraftServer server) {
        // clamp: a too-small setting must not flood the timeline with snapshots
        int every = Math.max(1200, SkyblockConfig.get().timelineSnapshotTicks);
        // Checked once a second (every 20 server ticks) and only with players online.
        if (server.getTickCount() % 20 != 0 || !SkyblockState.isSkyblock(server)) return;
        if (server.getPlayerList().getPlayers().isEmpty()) return;
        long active = SkyblockState.get(server).activeTicks();
        TeamState team = TeamState.get(server);
        // Example: at 7000 active ticks with every=1200, due is 5; if the counter reads 3, it is
        // raised to 5 and one snapshot is written, not two.
        long due = active / every;
        if (due <= team.counter("ultimateskyblock:timeline_snapshots")) return;
        team.add("ultimateskyblock:timeline_snapshots", due - team.counter("ultimateskyblock:timeline_snapshots"));
        snapshot(server);
    }

    /** A full progress line: skill levels per member and the team counters. */
    public static void snapshot(MinecraftServer server) {
        TeamState team = TeamState.get(server);
        JsonObject line = stamp(server, "snapshot");
        if (line == null) return;

        // keyed by name for the reader (the uuid when the member is offline),
        // with the uuid alongside in "ids"
        JsonObject crew = new JsonObject();
        JsonObject ids = new JsonObject();
        for (String member : team.members()) {
            // Member strings must be valid UUIDs, or fromString throws.
            UUID id = UUID.fromString(member);
            JsonObject skills = new JsonObject();
            for (Skill skill : Skill.values()) {
                JsonObject s = new JsonObject();
                s.addProperty("level", Skills.level(server, id, skill));
                s.addProperty("xp", Skills.xp(server, id, skill));
                skills.add(skill.id(), s);
            }
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            String name = online != null ? online.getGameProfile().name() : member;
            // Two members resolving to the same name key would overwrite each other in crew and
            // ids.
            crew.add(name, skills);
            ids.addProperty(name, member);
        }
        line.add("crew", crew);
        line.add("ids", ids);

        JsonObject counters = new JsonObject();
        for (String counter : new String[]{
                "ultimateskyblock:bounties", "ultimateskyblock:catalyst_ores", "ultimateskyblock:void_catches",
                "ultimateskyblock:deaths", "ultimateskyblock:skyforge_tempered"}) {
            counters.addProperty(counter, team.counter(counter));
        }
        counters.addProperty("codex", team.distinct("codex").size());
        counters.addProperty("farmed", team.distinct("farmed").size());
        line.add("counters", counters);
        // Telemetry adds its fields before the write, so they land on the same line.
        Telemetry.addToSnapshot(server, line);
        write(server, line);
    }

    /** The common head of every timeline line, or null outside a skyblock run. */
    private static JsonObject stamp(MinecraftServer server, String event) {
        if (!SkyblockConfig.get().timelineEnabled || !SkyblockState.isSkyblock(server)) return null;
        SkyblockState state = SkyblockState.get(server);
        TeamState team = TeamState.get(server);
        JsonObject line = new JsonObject();
        // active hours (72000 ticks an hour)
        line.addProperty("hours", Math.round(state.activeTicks() / 720.0) / 100.0); // 2 decimals
        line.addProperty("ticks", state.activeTicks());
        line.addProperty("day", team.lastDawn());
        line.addProperty("run", state.run());
        line.addProperty("tier", team.openTier());
        line.addProperty("online", server.getPlayerList().getPlayerCount());
        line.addProperty("v", FORMAT);
        // the crew as of this moment
        line.addProperty("crew_size", team.members().size());
        line.addProperty("event", event);
        return line;
    }

    private static void write(MinecraftServer server, JsonObject line) {
        Path path = path(server);
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            // The sink gets the line before the cap check, so it still receives lines the capped
            // file drops.
            sink(bytes);
            // the size is tracked per path, and re-seeded the moment the file
            // shrinks beneath the tally (a restored world swaps the file under
            // the same path)
            long actual = Files.exists(path) ? Files.size(path) : 0;
            // The tally is re-seeded from disk when the path changes or the file on disk is
            // smaller than the tally; a file that grew elsewhere keeps the old, lower tally.
            if (!path.equals(sizedPath) || actual < size) {
                sizedPath = path;
                size = actual;
                full = false;
                // A non-empty file whose last byte is not a newline gets one prepended to the next
                // line written.
                needNewline = actual > 0 && !endsWithNewline(path, actual);
            }
            // at the cap one telemetry_full line is written and later lines
            // are dropped; the sink above still receives every line
            long cap = SkyblockConfig.get().telemetryMaxBytes;
            // The cap counts only this file's bytes; a line that would cross it is dropped whole
            // rather than cut short.
            if (size + bytes.length > cap) {
                // Only the first over-cap line writes the telemetry_full marker, and that marker
                // may itself push the file past the cap.
                if (!full) {
                    full = true;
                    JsonObject end = stamp(server, "telemetry_full");
                    if (end != null) {
                        end.addProperty("what", Long.toString(cap));
                        sink((end + "\n").getBytes(StandardCharsets.UTF_8));
                        Files.writeString(path, end + "\n", StandardCharsets.UTF_8,
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                }
                return;
            }
            // Any line that fits clears the full flag, so a later overflow writes a fresh
            // telemetry_full line.
            full = false;
            // a file can end without a newline (truncated mid-line);
            // prepending one keeps the fragment on its own line instead of
            // fusing it with this valid one
            if (needNewline) {
                bytes = ("\n" + line + "\n").getBytes(StandardCharsets.UTF_8);
                needNewline = false;
            }
            Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // The tally adds exactly what was appended, including any prepended newline.
            size += bytes.length;
        } catch (IOException | RuntimeException e) {
            // Warnings are throttled to one a minute; the failed line is lost, not retried.
            long now = System.currentTimeMillis();
            if (now - lastWarn > 60_000) {
                lastWarn = now;
                UltimateSkyblock.LOGGER.warn("Could not write the run's timeline to {}", path, e);
            }
        }
    }

    /**
     * The optional stream sink: the same line, appended to the path named by
     * the system property {@code ultimateskyblock.telemetry.sink}. Nothing is
     * written when the property is unset; failures are only logged.
     */
    private static void sink(byte[] bytes) {
        String sink = System.getProperty("ultimateskyblock.telemetry.sink");
        if (sink == null) return;
        try {
            Files.write(Path.of(sink), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException e) {
            UltimateSkyblock.LOGGER.warn("Could not write the telemetry sink {}", sink, e);
        }
    }

    /** Forget the size tally so the next write re-reads it from disk. */
    public static void reset() {
        sizedPath = null;
        size = 0;
        full = false;
        needNewline = false;
    }

    /** Whether the byte before {@code length} is a newline. */
    private static boolean endsWithNewline(Path file, long length) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            // Callers pass length > 0, so the seek never goes below 0.
            raf.seek(length - 1);
            return raf.read() == '\n';
        }
    }

    public static Path path(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("ultimateskyblock-timeline.jsonl");
    }

    public static String id(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }
}
