/*
 * Scores the items on the hall's fair shelves for a day and pays out the result. score reads the
 * shelves at once into FairScoring items and gives up if any shelf is unloaded. Otherwise pay runs
 * later through Festivals.later. It records bests in hall state, maps the score to a tier using
 * the configured thresholds, and grants reputation plus stamps. It then schedules notes and an
 * overlay-and-cue step as two further deferred tasks. The finished callback runs whether or not
 * anything was scored.
 */
package no.garnera.ultimateskyblock.festival;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import no.garnera.ultimateskyblock.hall.HallLayout;
import no.garnera.ultimateskyblock.hall.HallState;

/**
 * The fair table: reads the items on the hall's fair shelves, scores them and pays out.
 * Reading happens immediately; paying, notes, overlay and cue are deferred via
 * {@link Festivals#later}.
 */
final class FairTable {
    private FairTable() {
    }

    /**
     * Checks each category against the tag ultimateskyblock:fair/<category>. categoryOf then picks
     * the first match in CATEGORIES order.
     */
    private static java.util.Set<String> tagsOf(net.minecraft.world.item.ItemStack stack) {
        var out = new java.util.HashSet<String>();
        for (String category : FairScoring.CATEGORIES) {
            if (stack.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                    Identifier.fromNamespaceAndPath("ultimateskyblock", "fair/" + category)))) out.add(category);
        }
        return out;
    }

    private static java.util.List<FairScoring.Item> read(
            ServerLevel level, java.util.List<BlockPos> shelves) {
        var items = new java.util.ArrayList<FairScoring.Item>();
        for (BlockPos at : shelves) {
            // Returns null rather than a partial list, so one unloaded shelf means nothing is
            // scored. Loaded positions without a shelf entity are simply skipped.
            if (!level.isLoaded(at)) return null;
            if (!(level.getBlockEntity(at) instanceof net.minecraft.world.level.block.entity.ShelfBlockEntity shelf)) continue;
            for (net.minecraft.world.item.ItemStack stack : shelf.getItems()) {
                if (stack.isEmpty()) continue;
                // A custom name makes the item count as "kept" in categoryOf.
                boolean named = stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
                // The full id, such as "minecraft:cod", is used, so the same item on two shelves
                // counts as one kind.
                items.add(new FairScoring.Item(
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                        FairScoring.categoryOf(tagsOf(stack), named)));
            }
        }
        return items;
    }

    /** Whether every fair shelf position is loaded in the overworld. */
    static boolean shelvesLoaded(MinecraftServer server) {
        var level = server.overworld();
        for (BlockPos at : HallLayout.fairShelves(HallState.peek(server).data()))
            if (!level.isLoaded(at)) return false;
        return true;
    }

    /** Reads the shelves now; if any shelf is unloaded nothing is scored. Otherwise paying
     * is deferred. {@code finished} runs in either case. */
    static void score(MinecraftServer server, long day, Runnable finished) {
        var level = server.overworld();
        var shelves = HallLayout.fairShelves(HallState.peek(server).data());
        // Items are read now, so scoring reflects the shelves as they were at this call, even
        // though payment happens later.
        var items = read(level, shelves);
        if (items == null) {
            finished.run();
            return;
        }
        // The finally block makes finished run even when pay throws.
        Festivals.later("fair pay", () -> {
            try {
                pay(server, day, shelves, items);
            } finally {
                finished.run();
            }
        });
    }

    private static void pay(MinecraftServer server, long day,
                            java.util.List<BlockPos> shelves, java.util.List<FairScoring.Item> items) {
        var cfg = no.garnera.ultimateskyblock.SkyblockConfig.get();
        var level = server.overworld();
        int score = FairScoring.score(items);
        // A tier of -1 means the score is below the first threshold. For example, thresholds {10,
        // 20} with a score of 15 give tier 0, which indexes fairReputation and fairStamps.
        int tier = FairScoring.tier(score, cfg.fairScores);
        // Stores day + 1 (day 4 becomes 5) and the score through withBest.
        no.garnera.ultimateskyblock.hall.HallState.get(server).update(
                d -> d.withBest("fair_day", (int) day + 1).withBest("fair", score));
        int paid = 0;
        if (tier >= 0) {
            // paid adds the tier's reputation to whatever payStamps returns, and reputation is
            // only earned when the sum is positive.
            paid = cfg.fairReputation[tier] + Festivals.payStamps(server, cfg.fairStamps[tier]);
            if (paid > 0) no.garnera.ultimateskyblock.trader.Reputation.earn(
                    server, paid, no.garnera.ultimateskyblock.trader.Reputation.Source.FAIR, null);
        }
        Festivals.scored(server, score);
        // Copies paid into an effectively final local so the lambda below can capture it.
        int shown = paid;
        Festivals.later("fair notes", () -> {
            no.garnera.ultimateskyblock.run.Timeline.note(server, "festivals_held", "fair:" + score, null);
            no.garnera.ultimateskyblock.run.Telemetry.note(server, "fair_scored", Integer.toString(score), null);
        });
        Festivals.later("fair overlay and cue", () -> {
            var line = tier >= 0
                    ? Component.translatable("festival.ultimateskyblock.scored.fair.paid", score, shown)
                    : Component.translatable("festival.ultimateskyblock.scored.fair", score);
            for (var p : server.getPlayerList().getPlayers()) no.garnera.ultimateskyblock.ui.Overlay.sendQueued(p, line);
            // The cue is placed at the second shelf position, so this needs at least two shelves.
            no.garnera.ultimateskyblock.trader.Cues.emit(
                    level, shelves.get(1), "NOTABLE", "festival.fair");
        });
    }
}
