package no.garnera.ultimateskyblock.run;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Upgrades;
import no.garnera.ultimateskyblock.fishing.SalvageState;
import no.garnera.ultimateskyblock.progress.BookState;

/**
 * Upgrade step that marks the first salvage as dealt for every player the book already credits
 * with void salvage.
 */
public final class PrgUpgrades41 {

    public static final String SALVAGE_FIRST = "prg.salvage_first";

    /** The book share that records void salvage. */
    public static final String SALVAGE_CREDIT = "ultimateskyblock:void_salvage";

    private static final int ORDER = 10;

    private PrgUpgrades41() {
    }

    public static void register() {
        // With the flag off the step is never registered, so it never runs.
        if (!Features.flag("angling")) {
            return;
        }
        Upgrades.step(SALVAGE_FIRST, "prg", ORDER, PrgUpgrades41::salvageFirst);
    }

    /** The players with a positive credit, in the map's order. */
    static Set<UUID> anglersWithSalvage(Map<UUID, Long> credits) {
        Set<UUID> out = new LinkedHashSet<>();
        credits.forEach((player, amount) -> {
            // Zero or negative credits don't count. A null amount would fail on unboxing.
            if (amount > 0) {
                out.add(player);
            }
        });
        return out;
    }

    /**
     * Sets the first-salvage latch for each angler the book credits with salvage. Done when there
     * is no book or no credited angler.
     */
    public static Upgrades.Result salvageFirst(MinecraftServer server) {
        BookState book = server.overworld().getDataStorage().get(BookState.TYPE);
        if (book == null) {
            return Upgrades.Result.DONE;
        }
        // Only the void salvage share is asked for, so other shares never reach the filter.
        Set<UUID> anglers = anglersWithSalvage(book.shares(List.of(SALVAGE_CREDIT)));
        if (anglers.isEmpty()) {
            return Upgrades.Result.DONE;
        }
        SalvageState salvage = SalvageState.get(server);
        for (UUID angler : anglers) {
            // Players whose latch is already set are left alone, so running the step again changes
            // nothing.
            if (!salvage.firstDealt(angler)) {
                salvage.setFirstDealt(angler);
            }
        }
        // Always DONE, so the step does not ask to be retried.
        return Upgrades.Result.DONE;
    }
}
