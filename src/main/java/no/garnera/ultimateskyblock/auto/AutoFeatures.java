package no.garnera.ultimateskyblock.auto;

import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;
import no.garnera.ultimateskyblock.tally.FarmLedgerBook;
import no.garnera.ultimateskyblock.ui.LookAt;

/**
 * Every automation feature as a {@link Feature}: each reports its isolation and owns its
 * registration. The shared foundations every one depends on are registered separately.
 */
public final class AutoFeatures {

    /** The features, each naming the pieces it gates. */
    public static final List<Feature> ALL = List.of(
            new Auto("copper_hopper", Set.of(Unlocks.Piece.COPPER_HOPPER), () -> {
                // The look-at provider is the copper hopper's only registration here; its one
                // label matches the feature id.
                LookAt.register(new CopperHopperLook());
            }, List.of("copper_hopper")),
            new Auto("farm_ledger", Set.of(Unlocks.Piece.FARM_LEDGER), FarmLedgerBook::register,
                    List.of("farmledger.count", "farmledger.write")),
            new Auto("storehouse", Set.of(Unlocks.Piece.STOCK_BOOK), StorehouseLectern::register,
                    List.of()),
            new Auto("machine_redstone", Set.of()),
            new Auto("waybarrel", Set.of(Unlocks.Piece.WAYBARREL), () -> {
                WaybarrelLook.register();
                Waybarrels.register();
            }, List.of("waybarrel.tick", "waybarrel.dawn")),
            new Auto("processed_orders", Set.of()));

    private AutoFeatures() {}

    /** The shared foundations every feature here relies on: piece unlocks and the teaching tools. */
    public static void registerFoundations() {
        Unlocks.register();
        TeachTools.init();
    }

    /**
     * A feature's whole record: its id, the pieces it gates, the hook that registers it, and the
     * labels it reports to performance timing.
     */
    private record Auto(String id, Set<Unlocks.Piece> pieces, Runnable hook,
                        List<String> labels) implements Feature {
        /**
         * For features that gate no piece and register nothing here: an empty hook and no labels.
         */
        Auto(String id, Set<Unlocks.Piece> pieces) {
            this(id, pieces, () -> {}, List.of());
        }

        @Override
        public void register() {
            hook.run();
        }

        @Override
        public List<String> perfLabels() {
            return labels;
        }

        /**
         * A feature counts as not isolated when any of its gated pieces already reads as open;
         * with no pieces there is never a problem.
         */
        @Override
        public List<String> isolationProblems(MinecraftServer server) {
            return Unlocks.anyOpen(server, pieces)
                    ? List.of("a piece reads as open") : List.of();
        }
    }
}
