package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import no.garnera.ultimateskyblock.boss.Drops;

import org.jspecify.annotations.Nullable;

/** Keeps a drop toast readable: one title and an optional follow-up line, never a feed. */
public final class DropToastRules {

    /** Best first. */
    private static final List<Drops.Rarity> ORDER = List.of(
            Drops.Rarity.RARE, Drops.Rarity.VERY_RARE, Drops.Rarity.UNCOMMON,
            Drops.Rarity.FIRST_KILL, Drops.Rarity.SPARE, Drops.Rarity.COSMETIC);

    /**
     * What to toast. {@code titleIndex} names the drop carried in the title; {@code more} counts
     * any further drops folded into one line; {@code plusTrophy} notes a trophy came along (never
     * the headline); {@code cue} is the sound cue this item earns, or null; {@code crew} is
     * whether to also toast the drop to the other players.
     */
    public record Toast(Drops.Rarity rarity, int titleIndex, int more, boolean plusTrophy,
            @Nullable String cue, boolean crew) {}

    private DropToastRules() {}

    /** Indexes of the drops worth a toast, best first, sorted stably within a rarity. */
    public static List<Integer> ranked(List<Drops.Rarity> rarities) {
        List<Integer> out = new ArrayList<>();
        // A rarity missing from ORDER never gets a toast; a list holding only such drops gives
        // build a null.
        for (int i = 0; i < rarities.size(); i++) if (ORDER.contains(rarities.get(i))) out.add(i);
        // List.sort is stable, so drops of the same rarity keep their input order.
        out.sort(Comparator.comparingInt(i -> ORDER.indexOf(rarities.get(i))));
        return out;
    }

    /** Who else gets the crew toast: everyone online, the finder excepted, deduped. */
    public static <T> List<T> crewmates(List<T> online, T finder) {
        List<T> out = new ArrayList<>();
        for (T player : online) if (!player.equals(finder) && !out.contains(player)) out.add(player);
        return out;
    }

    /** The runner-up drop worth naming on the title line, or -1. Cosmetic drops are left to the
     *  trophy line. */
    public static int other(List<Drops.Rarity> rarities) {
        List<Integer> ranked = ranked(rarities);
        // Starts at k = 1 because ranked[0] is the title drop itself.
        for (int k = 1; k < ranked.size(); k++)
            if (rarities.get(ranked.get(k)) != Drops.Rarity.COSMETIC) return ranked.get(k);
        return -1;
    }

    /** The sound cue for what dropped, or null when there is none. */
    public static @Nullable String cueOf(Drops.Rarity rarity) {
        return switch (rarity) {
            case FIRST_KILL -> "drop.ability";
            case UNCOMMON -> "drop.plain";
            case RARE -> "drop.fine";
            case VERY_RARE -> "drop.pattern";
            default -> null;
        };
    }

    /** Null when nothing dropped. */
    public static @Nullable Toast build(List<Drops.Rarity> rarities) {
        List<Integer> ranked = ranked(rarities);
        if (ranked.isEmpty()) return null;
        int title = ranked.get(0);
        Drops.Rarity rarity = rarities.get(title);
        // The trophy flag is set only when a cosmetic drop comes with a better headline; a lone
        // cosmetic drop becomes the title instead.
        boolean trophy = rarity != Drops.Rarity.COSMETIC
                && ranked.stream().anyMatch(i -> rarities.get(i) == Drops.Rarity.COSMETIC);
        // This leaves out the title and the trophy, and the extra -1 on the next line leaves out
        // the runner-up named by other(). For example, RARE, UNCOMMON, SPARE and COSMETIC give
        // others = 2 and more = 1.
        int others = ranked.size() - 1 - (trophy ? 1 : 0);
        return new Toast(rarity, title, Math.max(0, others - 1), trophy,
                cueOf(rarity), rarity == Drops.Rarity.RARE);
    }
}
