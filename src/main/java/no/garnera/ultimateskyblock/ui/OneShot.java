package no.garnera.ultimateskyblock.ui;

import java.util.Set;
import java.util.function.BooleanSupplier;

/** Per-player one-shots: an id is told once; {@code show} reports whether it was shown. **/
public final class OneShot {
    private OneShot() {}

    public static boolean tell(Set<String> told, String id, BooleanSupplier show) {
        // show is called only for an id not yet told, and the id is recorded only when show
        // returns true. A refused show leaves it eligible for a later try.
        if (told.contains(id) || !show.getAsBoolean()) return false;
        told.add(id);
        return true;
    }
}
