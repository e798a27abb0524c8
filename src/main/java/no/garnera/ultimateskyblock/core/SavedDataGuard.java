package no.garnera.ultimateskyblock.core;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.run.Runs;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * Checks a save file before anything is read from it, and keeps a good copy of
 * each one.
 *
 * <p>Whenever a file cannot be read, it is set aside as a {@code *.damaged}
 * copy, and the last good copy, if there is one, is moved back into its place.
 *
 * <p>The good copies are renewed every {@link #SNAPSHOT_TICKS} ticks while
 * players are online, once after the server starts, and once more when it
 * stops. Each is written beside its file as {@code *.dat.good}.
 */
public final class SavedDataGuard {

    /** Suffix of the good copies kept beside each file. */
    public static final String GOOD = ".good";

    /** Suffix of a file while a copy of it is still being written. */
    private static final String TMP = ".tmp";

    /**
     * Stamps are in the server's local time zone and to the second, so two setAsides in the same
     * second need the -n suffix below.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneId.systemDefault());

    /** Once every five minutes at 20 ticks a second. */
    static final int SNAPSHOT_TICKS = 6000;

    /** The largest file that is read back into memory to be checked. */
    private static final long MAX_COPY_BYTES = 8 * 1024 * 1024;

    /** How the check of one file ended. */
    public enum Outcome {
        NEW, FINE, RESTORED, UNRECOVERED
    }

    /** One checked file, how it ended, and the name it was set aside under. */
    public record Event(String file, Outcome outcome, String aside) {}

    /** Per server, which of its files have already been checked. */
    private static final Map<MinecraftServer, Set<Object>> CHECKED = new WeakHashMap<>();
    /** Per server, the files with no readable copy left: nothing will be built or stored in their place. */
    private static final Map<MinecraftServer, Set<Object>> DAMAGED = new WeakHashMap<>();
    /** Per server, the types already looked at after being created from nothing. */
    private static final Map<MinecraftServer, Set<Object>> LOOKED = new WeakHashMap<>();
    private static final Map<MinecraftServer, List<Event>> EVENTS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Set<UUID>> TOLD = new WeakHashMap<>();

    private SavedDataGuard() {}

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(SavedDataGuard::snapshotLater);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // The last copy is taken synchronously, before the server is gone.
            snapshotNow(server);
            CHECKED.remove(server);
            DAMAGED.remove(server);
            LOOKED.remove(server);
            EVENTS.remove(server);
            TOLD.remove(server);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % SNAPSHOT_TICKS == 0 && !server.getPlayerList().getPlayers().isEmpty()) {
                snapshotLater(server);
            }
        });
        ServerPlayConnectionEvents.JOIN.register((
                handler, sender, server) -> tell(server, handler.player));
    }

    // --- checking and repairing one file -------------------------------------

    /**
     * Whether the file can be read as an NBT tag, so that the load code does not
     * crash on it afterwards. Both the gzip-compressed and the plain form are read.
     */
    public static boolean readable(Path file) {
        try (var raw = Files.newInputStream(file);
                var in = new BufferedInputStream(raw)) {
            // The first two bytes are peeked and the stream reset, so the NBT reader still starts
            // at byte 0.
            in.mark(2);
            final int first = in.read();
            final int second = in.read();
            in.reset();
            if (first < 0) return false; // a file with nothing in it is no data
            // 0x1f 0x8b is the gzip magic number; anything else is read as plain NBT.
            final boolean gzip = first == 0x1f && second == 0x8b;
            return (gzip ? NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap())
                    : NbtIo.read(new DataInputStream(in))) != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Makes a single file readable again: readable files stay untouched, a
     * damaged one is set aside and, if there is a readable one, replaced by its
     * last good copy.
     */
    public static Event repair(Path file) throws IOException {
        final String name = file.getFileName().toString();
        if (!Files.exists(file)) return new Event(name, Outcome.NEW, "");
        if (readable(file)) return new Event(name, Outcome.FINE, "");

        // The damaged file is moved aside before a good copy is looked for, so even when nothing
        // can be restored it is kept under its own name.
        final Path aside = setAside(file);
        final Path good = file.resolveSibling(name + GOOD);
        if (Files.exists(good) && readable(good)) {
            // Copied beside the file first, then moved in place: a crash never
            // leaves a half-written file behind.
            try {
                copyAtomic(good, file);
            } catch (IOException e) {
                // The good copy could not be put back: the file counts as unrecovered, so nothing
                // is written in its place.
                UltimateSkyblock.LOGGER.error("Could not restore {} from its good copy", name, e);
                return new Event(name, Outcome.UNRECOVERED, aside.getFileName().toString());
            }
            return new Event(name, Outcome.RESTORED, aside.getFileName().toString());
        }
        return new Event(name, Outcome.UNRECOVERED, aside.getFileName().toString());
    }

    /** Moves the file aside under a timestamped name that does not exist yet. */
    public static Path setAside(Path file) throws IOException {
        final String base = file.getFileName() + ".damaged-" + STAMP.format(Instant.now());
        Path aside = file.resolveSibling(base);
        // Counts up from 2 until a free name is found, so an earlier damaged copy is never
        // overwritten.
        for (int n = 2; Files.exists(aside); n++) aside = file.resolveSibling(base + "-" + n);
        moveAtomic(file, aside);
        return aside;
    }

    /**
     * Renews the good copy of one file. Takes nothing if the file does not
     * exist, says {@code false} if it cannot be read either; a corrupt file must
     * never replace the good copy, or the next repair has nothing to restore.
     */
    public static boolean snapshot(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return false;
        // An empty file is no data, and a file above the limit is not read back;
        // its old good copy simply stays.
        if (Files.size(file) == 0 || Files.size(file) > MAX_COPY_BYTES) return false;

        final Path tmp = file.resolveSibling(file.getFileName() + GOOD + TMP);
        try {
            Files.copy(file, tmp, StandardCopyOption.REPLACE_EXISTING);
            // The copy is checked, not the file, so the check sees exactly what would become the
            // good copy.
            if (!readable(tmp)) return false;
            moveAtomic(tmp, file.resolveSibling(file.getFileName() + GOOD));
            return true;
        } catch (NoSuchFileException racedOut) {
            // The file went away between the check and the copy: the good copy
            // from before stays.
            return false;
        } finally {
            // The temporary copy is removed on every path; after a successful move it is already
            // gone.
            Files.deleteIfExists(tmp);
        }
    }

    /** Renews all good copies of a directory. Returns how many were renewed. */
    public static int snapshotAll(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return 0;
        final List<Path> files;
        try (var list = Files.list(dir)) {
            files = list.filter(p -> p.getFileName().toString().endsWith(".dat")).toList();
        }
        int renewed = 0;
        for (Path file : files) {
            if (snapshot(file)) renewed++;
        }
        return renewed;
    }

    /** Copies beside the target and only then moves into place, so that it is fully there or not at all. */
    private static void copyAtomic(Path from, Path to) throws IOException {
        final Path tmp = to.resolveSibling(to.getFileName() + TMP);
        Files.copy(from, tmp, StandardCopyOption.REPLACE_EXISTING);
        moveAtomic(tmp, to);
    }

    private static void moveAtomic(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replacing move where the file system cannot move atomically.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // --- the saved data of a running server -----------------------------------

    /** The directory the saved-data files live in: world/data/ultimateskyblock. */
    public static Path dir(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("ultimateskyblock");
    }

    private static Path file(MinecraftServer server, SavedDataType<?> type) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data")
                .resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    /**
     * Called before the first read of a saved data type: checks and, if needed,
     * repairs its file, once per type and server.
     */
    static void beforeFirstRead(MinecraftServer server, SavedDataType<?> type) {
        // The id is added before the check runs, so a failed check is not retried for this type
        // and server.
        if (!CHECKED.computeIfAbsent(server, k -> new HashSet<>()).add(type.id())) return;
        try {
            final Event event = repair(file(server, type));
            note(server, type, event);
        } catch (IOException | RuntimeException e) {
            // Logged rather than thrown, so the check itself never stops the server start.
            UltimateSkyblock.LOGGER.error("Could not check the saved data {} before reading it", type.id(), e);
        }
    }

    /**
     * Called when the data has just been created from nothing. If the file
     * exists all the same, it could not be read, and writing would overwrite it;
     * so it is set aside, once per type and server.
     *
     * @return whether it must not be written
     */
    static boolean afterNothing(MinecraftServer server, SavedDataType<?> type) {
        // A type already known to be damaged is never written this session.
        if (isDamaged(server, type)) return true;
        // Once per type and server, so repeated reads do not set aside one file each time.
        if (!LOOKED.computeIfAbsent(server, k -> new HashSet<>()).add(type.id())) return false;

        final Path file = file(server, type);
        if (!Files.exists(file)) return false;
        try {
            final Path aside = setAside(file);
            note(server, type, new Event(file.getFileName().toString(), Outcome.UNRECOVERED, aside.getFileName().toString()));
            return true;
        } catch (IOException | RuntimeException e) {
            // Nothing may be written over a file that cannot be moved out of the
            // way, or it would be gone without a damaged copy.
            UltimateSkyblock.LOGGER.error("Could not set the unreadable saved data {} aside", type.id(), e);
            // Marked damaged so later calls return true without trying again.
            DAMAGED.computeIfAbsent(server, k -> new HashSet<>()).add(type.id());
            return true;
        }
    }

    private static void note(MinecraftServer server, SavedDataType<?> type, Event event) {
        switch (event.outcome()) {
            case RESTORED -> {
                UltimateSkyblock.LOGGER.error(
                        "The saved data {} was damaged. It was kept as {} and restored from its last good copy; progress since that copy is lost.",
                        event.file(), event.aside());
                EVENTS.computeIfAbsent(server, k -> new ArrayList<>()).add(event);
            }
            case UNRECOVERED -> {
                UltimateSkyblock.LOGGER.error(
                        "The saved data {} is damaged and has no good copy. It was kept as {}. Nothing will be built or stored in its place this session: stop the game and rename the file back or restore a backup (see docs/HOSTING.md).",
                        event.file(), event.aside());
                DAMAGED.computeIfAbsent(server, k -> new HashSet<>()).add(type.id());
                EVENTS.computeIfAbsent(server, k -> new ArrayList<>()).add(event);
            }
            default -> {}
        }
    }

    /** Whether this data is without a readable file this session. */
    public static boolean damaged(MinecraftServer server, SavedDataType<?> type) {
        return isDamaged(server, type);
    }

    private static boolean isDamaged(MinecraftServer server, SavedDataType<?> type) {
        final Set<Object> set = DAMAGED.get(server);
        return set != null && set.contains(type.id());
    }

    /** The restored and unrecovered files found on this server so far. */
    public static List<Event> events(MinecraftServer server) {
        // A copy, so callers cannot change the stored list.
        return List.copyOf(EVENTS.getOrDefault(server, List.of()));
    }

    // --- at runtime -----------------------------------------------------------

    static void snapshotLater(MinecraftServer server) {
        // The timer only covers handing the job to the pool, not the copying itself.
        try (Perf.Timer timer = Perf.time("saveddata.guard")) {
            final Path dir = dir(server);
            // The copying runs on the IO pool, off the server thread.
            Util.ioPool().execute(() -> {
                try {
                    snapshotAll(dir);
                } catch (IOException | RuntimeException e) {
                    UltimateSkyblock.LOGGER.warn("Could not keep the good copies of the saved data", e);
                }
            });
        }
    }

    private static void snapshotNow(MinecraftServer server) {
        try {
            snapshotAll(dir(server));
        } catch (IOException | RuntimeException e) {
            UltimateSkyblock.LOGGER.warn("Could not keep the good copies of the saved data", e);
        }
    }

    /** Tells a joining player who may restart runs, once per server, about the worst damaged file. */
    private static void tell(MinecraftServer server, ServerPlayer player) {
        final List<Event> events = EVENTS.get(server);
        if (events == null || events.isEmpty()) return;
        if (!Runs.mayRestart(player.createCommandSourceStack())) return;
        // Each player is told at most once per server, by their UUID.
        if (!TOLD.computeIfAbsent(server, k -> new HashSet<>()).add(player.getUUID())) return;

        // An unrecovered file is preferred over a restored one; otherwise the first event found is
        // shown.
        Event worst = events.getFirst();
        for (Event event : events) {
            if (event.outcome() == Outcome.UNRECOVERED) { worst = event; break; }
        }
        Overlay.sendQueued(player,
                Component.translatable(
                        worst.outcome() == Outcome.RESTORED
                                ? "auto.ultimateskyblock.saved_data.restored"
                                : "auto.ultimateskyblock.saved_data.unrecovered",
                        worst.file(), worst.aside()));
    }
}
