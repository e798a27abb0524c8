/*
 * Reads the facts of one run from the run ledger file in the runs directory, or those of the
 * latest earlier run that has any, and writes a run's facts key by key. A RuntimeException during
 * a read yields an empty map and is logged once, until resetWarning clears the flag. An empty
 * series reads as empty and writes nothing.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.Map;
import java.util.TreeMap;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.run.RunLedger;
import no.garnera.ultimateskyblock.run.Runs;

/** Reads and writes the run ledger, warning once about a file that will not parse. */
final class LedgerFacts {
    /** Whether the malformed-ledger warning has been logged. */
    private static boolean warned;

    private LedgerFacts() {
    }

    static void resetWarning() {
        warned = false;
    }

    private static RunLedger file() {
        return new RunLedger(Runs.dir().resolve("run_ledger.json"));
    }

    static Map<String, Long> last(final String series, final int run) {
        if (series.isEmpty()) return Map.of();
        Map<String, Long> copy;
        try {
            final RunLedger ledger = file();
            copy = null;
            // Walks back from run - 1 to 1 and keeps the first non-empty facts: for run 5, with
            // run 4 empty and run 3 filled, this yields run 3's facts; a run of 1 or less reads
            // nothing.
            for (int r = run - 1; r >= 1; r--) {
                copy = ledger.facts(series, r);
                if (!copy.isEmpty()) break;
                copy = null;
            }
        } catch (final RuntimeException e) {
            unreadable(e);
            copy = null;
        }
        return copy == null ? Map.of() : copy;
    }

    static Map<String, Long> of(final String series, final int run) {
        if (series.isEmpty()) return Map.of();
        try {
            return file().facts(series, run);
        } catch (final RuntimeException e) {
            unreadable(e);
            return Map.of();
        }
    }

    private static void unreadable(final RuntimeException e) {
        if (warned) return;
        warned = true;
        UltimateSkyblock.LOGGER.warn("Voidhome: run_ledger.json is malformed; the visitors remember nothing from it", e);
    }

    static void put(final String series, final int run, final Map<String, Long> facts) {
        if (series.isEmpty()) return;
        // Copying into a TreeMap writes the keys in sorted order.
        new TreeMap<>(facts).forEach((key, value) -> RunLedger.defaultPut(series, run, key, value));
    }
}
