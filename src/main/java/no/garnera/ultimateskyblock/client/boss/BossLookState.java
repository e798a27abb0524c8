package no.garnera.ultimateskyblock.client.boss;

import org.jspecify.annotations.Nullable;

/**
 * The boss a rendered mob is, carried on its render state for the boss
 * renderers.
 */
public interface BossLookState {

    /** The boss id this mob renders as -- or null for any other mob. */
    @Nullable String ultimateskyblock$boss();

    /**
     * Sets the boss id this state renders as; null marks an ordinary mob.
     */
    void ultimateskyblock$setBoss(@Nullable String boss);
}
