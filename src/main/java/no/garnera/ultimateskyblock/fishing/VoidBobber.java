/*
 * Declares the ultimateskyblock$-prefixed methods a void-fishing bobber exposes: boolean state
 * queries, a VoidFishing.Outcome that may be null, two int readings, and methods that change
 * timing by a tick count or a factor.
 */
package no.garnera.ultimateskyblock.fishing;

import org.jspecify.annotations.Nullable;

public interface VoidBobber {

    boolean ultimateskyblock$release();

    boolean ultimateskyblock$inVoid();

    boolean ultimateskyblock$biting();

    VoidFishing.@Nullable Outcome ultimateskyblock$outcome();

    int ultimateskyblock$hung();

    int ultimateskyblock$waitLeft();

    boolean ultimateskyblock$mashed();

    void ultimateskyblock$hurry();

    void ultimateskyblock$waitAtMost(int ticks);

    void ultimateskyblock$shorten(double factor);

    void ultimateskyblock$rebite(int ticks);
}
