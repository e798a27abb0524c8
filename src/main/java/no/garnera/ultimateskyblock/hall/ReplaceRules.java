package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * The rules for replacing the Hall's templates, as pure values: what the copy
 * writes, the order of the replacement and the file names involved.
 */
public final class ReplaceRules {
    /** The shell comes first in the replacement order, the keel last. */
    public static final String SHELL = "shell";
    /**
     * The keel is the bottom part of the order; it has no legacy template.
     */
    public static final String KEEL = "keel";

    /** A look value that calls for the replacement. */
    public static final int LOOK_40 = 40;
    /**
     * KEEL_DEPTH is not read anywhere in this class.
     */
    public static final int KEEL_DEPTH = 6;
    /** The unknown look value; also calls for the replacement. */
    public static final int LOOK_UNKNOWN = 0;

    private ReplaceRules() {}

    /**
     * Whether the copy writes this cell.
     *
     * @param air             the cell is air
     * @param sameAsLegacy    the cell matches the legacy template
     * @param sameAsNew       the cell already matches the new template
     * @param holdsItems      the cell holds items
     * @param insideLegacyBox the cell lies inside the legacy template's box
     * @param keel            the cell is part of the keel
     */
    public static boolean write(final boolean air, final boolean sameAsLegacy, final boolean sameAsNew,
            final boolean holdsItems, final boolean insideLegacyBox, final boolean keel) {
        // Cells already in the new form and cells holding items are never overwritten, even when
        // they are air.
        if (sameAsNew || holdsItems) return false;
        // Air is always filled, inside the legacy box or not.
        if (air) return true;
        // Solid cells are replaced only where they still match the legacy template, so blocks a
        // player has changed stay. Keel cells are never overwritten this way.
        return insideLegacyBox && !keel && sameAsLegacy;
    }

    /**
     * The replacement order, from a room order: the shell first, the
     * keel last, the rooms in between. The hearth is not special here;
     * see {@link #requiredFor}.
     */
    public static List<String> order(final List<String> rooms) {
        final List<String> out = new ArrayList<>(rooms.size() + 2);
        out.add(SHELL);
        out.addAll(rooms);
        out.add(KEEL);
        // The returned list cannot be changed.
        return List.copyOf(out);
    }

    public static List<String> order() {
        return order(HallCatalog.ROOM_IDS);
    }

    /** The parts of the order not yet replaced, in order. */
    public static List<String> remaining(final List<String> order, final Set<String> done) {
        final List<String> out = new ArrayList<>();
        for (final String id : order) {
            if (!done.contains(id)) out.add(id);
        }
        return out;
    }

    /**
     * What to write next: the first part of the order not yet
     * written, or {@code null} once the order is exhausted.
     *
     * @param order   the full replacement order ({@link #order})
     * @param written the parts already replaced
     */
    public static String next(final List<String> order, final Set<String> written) {
        for (final String id : order) {
            // Both next and remaining walk the order in sequence, so a part never starts before an
            // earlier one that is still unwritten.
            if (!written.contains(id)) return id;
        }
        return null;
    }

    /** Whether the replacement is to run: the Hall is placed and the look value calls for it. */
    public static boolean needed(final boolean mended, final int look) {
        // A look value of 40 or 0 calls for the replacement; any other value means the Hall keeps
        // its current templates.
        return mended && (look == LOOK_40 || look == LOOK_UNKNOWN);
    }

    /** Whether this part is restored; the shell and the keel never are. */
    public static boolean restoredState(final String part, final Set<String> wakes) {
        // A part counts as restored only when it is listed in wakes; the shell and the keel always
        // use their base files.
        return !SHELL.equals(part) && !KEEL.equals(part) && wakes.contains(part);
    }

    /** The new template file for the part. The shell keeps the {@code _ruin} name even when restored. */
    public static String newFile(final String part, final boolean restoredState) {
        if (KEEL.equals(part)) return KEEL;
        if (SHELL.equals(part)) return SHELL + "_ruin";
        // A room's file is its template name with _restored or _ruin added; the keel file is just
        // keel.
        return HallLayout.templateName(part) + (restoredState ? "_restored" : "_ruin");
    }

    /** The legacy template file for the part, under {@code legacy/}; the keel has none. */
    public static String legacyFile(final String part, final boolean restoredState) {
        // Callers must handle the null returned for the keel.
        if (KEEL.equals(part)) return null;
        if (SHELL.equals(part)) return "legacy/" + SHELL;
        return "legacy/" + HallLayout.templateName(part) + (restoredState ? "_restored" : "_ruin");
    }

    /** Whether an entity survives the copy: any entity except an empty container. */
    public static boolean keepsEntity(final boolean hasEntity, final boolean container, final boolean containerEmpty) {
        // A container with items in it is kept; an empty container is dropped; anything that is
        // not a container is kept.
        return hasEntity && (!container || !containerEmpty);
    }

    /** The parts that must be written before this room counts as done; the hearth needs the shell too. */
    public static List<String> requiredFor(String template) {
        // The hearth is done only once the shell and the hearth are both staged.
        return "hearth".equals(template) ? List.of(SHELL, template) : List.of(template);
    }

    /**
     * Whether dawn waits on this part: the replacement is needed, has not
     * failed, and the part's required files are not all written yet.
     */
    public static boolean dawnWaits(boolean cravesMet, boolean ledgerJammed, String template, Set<String> staged) {
        // A jammed ledger stops dawn from waiting, so a failed replacement never blocks dawn for
        // good.
        return cravesMet && !ledgerJammed && !staged.containsAll(requiredFor(template));
    }

    /** Whether the owning part comes later in the order than this one. */
    public static boolean ownedByLater(int owning, int position) {
        return owning > position;
    }

    /**
     * Whether a rectangle of chunks is loaded in full.
     *
     * @param isLoaded tested per chunk coordinates
     */
    public static boolean allLoaded(int lowX, int highX, int lowZ, int highZ,
            BiPredicate<Integer, Integer> isLoaded) {
        // Both bounds are inclusive; when a low bound is above its high bound the loop never runs
        // and the result is true.
        for (int x = lowX; x <= highX; x++)
            for (int z = lowZ; z <= highZ; z++) if (!isLoaded.test(x, z)) return false;
        return true;
    }

    /** Whether a part's copy may start now: its chunks loaded, and no mend in flight. */
    public static boolean mayStart(boolean loaded, boolean copying) {
        return loaded && !copying;
    }

    /** Whether the gate is open: always for Halls not placed before 41, otherwise once dawn no longer waits on the part. */
    public static boolean gateOpen(boolean placedBefore41, int look, boolean failed, String part, Set<String> staged) {
        // needed is passed true for mended, so only the look value decides whether a pre-41 Hall
        // waits.
        return !placedBefore41 || !dawnWaits(needed(true, look), failed, part, staged);
    }
}
