package no.garnera.ultimateskyblock.skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Set while a living thing is being finished by a player, read through {@link #current()} - just
 * as {@link Harvest} does for blocks.
 */
public record Kill(LivingEntity victim, ServerPlayer hunter, boolean counts) {

    /**
     * Per thread like Harvest; begin and end must pair so current never reports a finished kill.
     */
    private static final ThreadLocal<@Nullable Kill> CURRENT = new ThreadLocal<>();

    public static @Nullable Kill current() {
        return CURRENT.get();
    }

    static void begin(Kill kill) {
        CURRENT.set(kill);
    }

    static void end() {
        CURRENT.remove();
    }
}
