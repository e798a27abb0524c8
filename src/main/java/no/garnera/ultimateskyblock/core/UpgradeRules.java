package no.garnera.ultimateskyblock.core;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The upgrade ordering rules, without a server: which registered steps are due for a world and in
 * what order they run, and how two mod versions compare.
 */
public final class UpgradeRules {

    /**
     * A registered step: its id, the section it blocks when it waits, its order within a pass,
     * and the version that brought it.
     */
    public record Def(String id, String section, int order, String version) {}

    /** Rule order: by order, then section, then id, so equal orders still run the same way. */
    static final Comparator<Def> ORDER = Comparator.comparingInt(Def::order)
            .thenComparing(Def::section)
            .thenComparing(Def::id);

    private UpgradeRules() {
    }

    /**
     * The steps still due, in rule order: not yet done, and brought by a version after the one
     * the world was born in. An empty birth version is compared as it stands, before every
     * version, so every step not done is due.
     */
    public static List<Def> due(Collection<Def> defs, Set<String> done, String born) {
        // A step whose version equals the birth version is not due, since before() is strict. The
        // result comes from toList(), so it cannot be modified.
        return defs.stream()
                .filter(def -> !done.contains(def.id()))
                .filter(def -> before(born, def.version()))
                .sorted(ORDER)
                .toList();
    }

    /**
     * True when version {@code a} comes before version {@code b}. Versions compare part by part on
     * their dot-separated numbers ("4.1.10" is after "4.1.9"); a missing part counts as 0, and
     * only the leading digits of a part count, so "4.1.0+mc" reads as 4.1.0.
     */
    public static boolean before(String a, String b) {
        int[] x = parts(a);
        int[] y = parts(b);
        // Walks the longer of the two part lists. A missing part reads 0, so "4.1" and "4.1.0"
        // compare equal.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? x[i] : 0;
            int q = i < y.length ? y[i] : 0;
            if (p != q) {
                return p < q;
            }
        }
        // Equal versions are not "before" either way. This is what keeps a step from the birth
        // version out of due().
        return false;
    }

    private static int[] parts(String version) {
        if (version.isEmpty()) {
            return new int[0];
        }
        // split drops trailing empty parts, so "4.1." reads as 4.1. A leading dot gives an empty
        // first part that reads as 0, so ".5" reads as 0.5.
        String[] split = version.split("\\.");
        int[] out = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            String part = split[i];
            int end = 0;
            while (end < part.length() && Character.isDigit(part.charAt(end))) {
                end++;
            }
            // Only the leading digits count; a part without any reads as 0, and a number too long
            // for an int is capped.
            out[i] = end == 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, parseOrMax(part.substring(0, end)));
            if (end < part.length()) {
                // A part with a suffix ("0+mc", "0-beta") ends the numbered parts.
                int[] cut = new int[i + 1];
                System.arraycopy(out, 0, cut, 0, i + 1);
                return cut;
            }
        }
        return out;
    }

    private static long parseOrMax(String digits) {
        // Eighteen digits always fit in a long, so parseLong never overflows. Longer runs read as
        // Long.MAX_VALUE and are then capped to Integer.MAX_VALUE.
        return digits.length() > 18 ? Long.MAX_VALUE : Long.parseLong(digits);
    }
}
