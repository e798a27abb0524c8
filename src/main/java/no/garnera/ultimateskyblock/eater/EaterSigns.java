package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.run.Telemetry;

import org.jspecify.annotations.Nullable;

/**
 * The signs: events recorded once, in order, in the Eater's saved state. Occurrence and its
 * record belong to this class; the rest of the mod listens.
 */
public final class EaterSigns {
    /** The ten signs. */
    public enum Sign {
        BREATH,
        FIRST_CALL,
        NIGHT_CALL,
        FISH_FLEE,
        TREMBLE,
        HEARD,
        SHADOW,
        PULL,
        ANSWER,
        CHILD
    }

    /** A listener of signs; it is told of every occurrence, first or repeated. */
    public interface Listener {
        void sign(ServerLevel level, Sign sign, @Nullable ServerPlayer trigger, BlockPos at);
    }

    /** Which signs were heard, in what order. */
    static final class SignLog {
        private final List<String> names;

        SignLog(List<String> saved) {
            this.names = new ArrayList<>(saved);
        }

        boolean has(Sign sign) {
            return names.contains(sign.name());
        }

        /**
         * Records the sign if it is new, then runs the given listeners; returns whether the sign
         * was new.
         */
        boolean occur(Sign sign, Runnable listeners) {
            // The sign is stored by its enum name, so renaming a constant orphans it in existing
            // saves.
            boolean first = !has(sign);
            if (first) {
                names.add(sign.name());
            }
            // Listeners run on repeats as well as on the first occurrence; only the return value
            // tells the two apart.
            listeners.run();
            return first;
        }

        List<String> names() {
            // A copy, so the list handed to the saved state cannot be changed through this log
            // afterwards.
            return List.copyOf(names);
        }
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    /** The fisher's quiet window: angler -> the game time it ends. */
    private static final Map<UUID, Long> QUIET =
            new ConcurrentHashMap<>();

    private EaterSigns() {
    }

    /** Whether a sign has already occurred. */
    public static boolean heard(MinecraftServer server, Sign sign) {
        return EaterState.peek(server).data().heard().contains(sign.name());
    }

    /** The game time the player's quiet window ends, or 0 if there is none. */
    public static long quietUntil(ServerPlayer player) {
        return quietUntil(player.getUUID());
    }

    /** The same, by angler id. */
    static long quietUntil(UUID angler) {
        // An angler with no window reads as 0, the same as one whose window has long ended.
        return QUIET.getOrDefault(angler, 0L);
    }

    public static void setQuietUntil(UUID angler, long gameTime) {
        QUIET.put(angler, gameTime);
    }

    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    /**
     * Records a sign in an active world not saved by a newer version of the mod. The first time
     * it occurs, the sign is saved, reported to telemetry and its page line is written; every
     * time, the listeners are told.
     *
     * @return whether this call was the sign's first occurrence; repeats return false
     */
    public static boolean occur(ServerLevel level, Sign sign, @Nullable ServerPlayer trigger,
                                BlockPos at) {
        MinecraftServer server = level.getServer();
        // An inactive Eater records nothing and tells no listener, so listeners hear only signs of
        // an active world.
        if (!Eater.active(server)) {
            return false;
        }
        EaterData saved = EaterState.peek(server).data();
        // A newer save is left as it is and no listener is told, matching the rule that such a
        // record is never changed.
        if (saved.newer()) {
            return false;
        }
        // Built from the saved list so the new name is appended after those already heard, keeping
        // their order.
        SignLog log = new SignLog(saved.heard());
        // The log is given no listeners here; they are told later by fire, after the state is
        // saved.
        boolean first = log.occur(sign, () -> {
        });
        if (first) {
            List<String> names = log.names();
            // Saving comes before telemetry and the page, so a failure in either still leaves the
            // sign recorded.
            EaterState.get(server).update(b -> b.heard(names));
            Telemetry.first(server, "eater_sign",
                    sign.name().toLowerCase(Locale.ROOT), trigger);
            Telemetry.marker(server, "dread", trigger);
            try {
                PageRules.line(sign).ifPresent(key -> EaterPage.write(server, key));
            } catch (RuntimeException e) {
                UltimateSkyblock.LOGGER.warn(
                        "The Eater's page could not take the line of {}", sign, e);
            }
        }
        fire(level, sign, trigger, at);
        return first;
    }

    private static void fire(ServerLevel level, Sign sign, @Nullable ServerPlayer trigger, BlockPos at) {
        for (Listener listener : LISTENERS) {
            try {
                listener.sign(level, sign, trigger, at);
            } catch (RuntimeException e) {
                UltimateSkyblock.LOGGER.warn(
                        "An Eater sign listener failed on {}", sign, e);
            }
        }
    }

    /** Forgets the quiet windows and pulls. */
    static void clear() {
        QUIET.clear();
        // Clears the pulls together with the quiet windows, so both are forgotten at the same
        // time.
        Pull.clear();
    }
}
