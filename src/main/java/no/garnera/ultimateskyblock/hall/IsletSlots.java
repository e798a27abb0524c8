/*
 * Raises islet-slot counts from the island's logged islet visits and announces the progress.
 * fill() walks the active, unfinished bundles with an islet slot, recounts each open slot through
 * IsletSlotRules, and stores only counts that rose. Each rise is collected as a Change, along with
 * each bundle that became done. Once the sweep ends, it logs telemetry for completed slots and
 * sends one line to the player nearest the relevant islet. It then gives finished bundles' gifts
 * with no player and refreshes the ledgers if anything moved.
 */
package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.run.Telemetry;

/** Fills islet slots from the island's visit log and tells the nearest crewmate. */
public final class IsletSlots {
    /** One slot that advanced in a sweep. */
    private record Change(String bundle, HallData.Slot slot, int now, IsletVisits.Visit newest,
                          boolean complete) {}

    private IsletSlots() {}

    /** Raises islet slot counts to the visits logged so far; the gifts credit no player. */
    public static void fill(MinecraftServer server) {
        // A save written by a newer build is left untouched, as in HandIn.into().
        if (!HallKeys.bundlesEnabled() || HallState.peek(server).data().newer()) {
            return;
        }
        // Gathered once, and only when some islet slot is still open.
        List<IsletVisits.Visit> visits = null;
        List<Change> changes = new ArrayList<>();
        List<String> finished = new ArrayList<>();
        for (HallData.Room room : HallCatalog.rooms()) {
            for (String bundleId : Hall.activeBundles(server, room)) {
                HallData.Bundle bundle = HallCatalog.bundle(bundleId);
                if (bundle.slots().stream().noneMatch(s -> s.islet() != null)
                        || Hall.bundleDone(server, bundleId)) {
                    continue;
                }
                if (visits == null) {
                    // The log is fetched at the first bundle that needs it and reused for the rest
                    // of the sweep.
                    visits = IsletVisits.visits(server);
                }
                // An empty log can raise no slot, and nothing has been written yet at this point,
                // so returning loses no change.
                if (visits.isEmpty()) {
                    return;
                }
                for (HallData.Slot slot : bundle.slots()) {
                    int have = HallState.peek(server).data().count(bundleId, slot.id());
                    if (slot.islet() == null || have >= slot.count()) {
                        continue;
                    }
                    // The rule count is capped at the slot's count: with count 3 and five matching
                    // distinct islets it gives 3, so have 1 rises to 3.
                    int now = IsletSlotRules.count(slot, IsletVisits.forRules(visits, slot));
                    if (now <= have) {
                        continue;
                    }
                    // Counts only rise.
                    HallState.get(server).update(d -> d.withCount(bundleId, slot.id(), now));
                    // newest is kept so the telemetry and the announcement can find the player
                    // nearest that islet.
                    changes.add(new Change(bundleId, slot, now, newest(visits, slot),
                            now >= slot.count()));
                }
                // Bundles already done were skipped above, so only bundles this sweep completed
                // are gifted below.
                if (Hall.bundleDone(server, bundleId)) {
                    finished.add(bundleId);
                }
            }
        }
        // Only completed slots are logged, credited to the nearest player, which may be null.
        for (Change change : changes) {
            if (change.complete()) {
                Telemetry.note(server, "bundles_islet", change.bundle() + ":" + change.slot().id(),
                        crewmate(server, change.newest()));
            }
        }
        tell(server, changes);
        for (String bundleId : finished) {
            Telemetry.note(server, "hall_bundle_done", bundleId, null);
            BundleGifts.give(server, bundleId, null);
        }
        if (!changes.isEmpty()) {
            Hall.refreshLedgers(server);
        }
    }

    /** The latest visit that counts toward the slot, or the latest visit of all. */
    private static IsletVisits.Visit newest(List<IsletVisits.Visit> visits, HallData.Slot slot) {
        // The log is in visiting order, so walking back from the end finds the latest visit
        // passing the same group and ring test as IsletSlotRules; fill() only calls this with a
        // non-empty log, so getLast() has an element.
        for (int i = visits.size() - 1; i >= 0; i--) {
            IsletVisits.Visit visit = visits.get(i);
            if ((slot.islet().group().isEmpty() || slot.islet().group().equals(visit.group()))
                    && visit.ref().ring() >= slot.islet().ring()) {
                return visit;
            }
        }
        return visits.getLast();
    }

    /**
     * The nearest non-spectator player to the islet, in the dimension named by the islet id's
     * prefix.
     */
    private static @org.jspecify.annotations.Nullable ServerPlayer crewmate(
            MinecraftServer server, IsletVisits.Visit visit) {
        String id = visit.ref().id();
        // Everything before the last colon is the dimension, so "minecraft:overworld:12" gives
        // "minecraft:overworld"; an id with no colon gives "", which matches no player.
        String dimension = id.substring(0, Math.max(0, id.lastIndexOf(':')));
        net.minecraft.core.BlockPos centre = visit.ref().box().getCenter();
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.level().dimension().identifier().toString().equals(dimension)
                    || player.isSpectator()) {
                continue;
            }
            // Squared distance is enough to compare which player is nearer.
            double distance = player.blockPosition().distSqr(centre);
            if (distance < bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** One line for the nearest crewmate; a completed slot is shown before any other. */
    private static void tell(MinecraftServer server, List<Change> changes) {
        // Only one change is announced: the first completed one, or else the first change of any
        // kind.
        Change shown = changes.stream().filter(Change::complete).findFirst()
                .orElse(changes.isEmpty() ? null : changes.getFirst());
        if (shown == null) {
            return;
        }
        ServerPlayer player = crewmate(server, shown.newest());
        if (player == null) {
            return;
        }
        HallData.Bundle bundle = HallCatalog.bundle(shown.bundle());
        HallStateData data = HallState.peek(server).data();
        net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component.translatable(
                "bundle.ultimateskyblock." + shown.bundle());
        net.minecraft.network.chat.Component what = net.minecraft.network.chat.Component.translatable(
                "bundle.ultimateskyblock.islet.slot." + shown.slot().id());
        // A completed slot reports the bundle's done slots against its need; a partial one reports
        // the slot's new count against its target.
        net.minecraft.network.chat.Component line = shown.complete()
                ? net.minecraft.network.chat.Component.translatable("bundle.ultimateskyblock.islet.done",
                name, what, HallRules.slotsDone(bundle, data.countsOf(shown.bundle()), data.bests()),
                bundle.need())
                : net.minecraft.network.chat.Component.translatable("bundle.ultimateskyblock.islet.step",
                name, what, shown.now(), shown.slot().count());
        no.garnera.ultimateskyblock.ui.Overlay.sendQueued(player, line);
        no.garnera.ultimateskyblock.place.Signals.emitTo(player, player.blockPosition(),
                no.garnera.ultimateskyblock.place.Signals.Tier.NOTABLE,
                no.garnera.ultimateskyblock.place.Signals.cue("islet.slot"));
    }
}
