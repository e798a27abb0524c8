/*
 * Moves items from a player's stacks into the hall's bundle slots and reports the strongest
 * outcome. hold() offers one stack to a room's active bundles in the order HallRules gives for
 * today, while bundle() offers every inventory stack to one named bundle. Both go through into(),
 * which finds a slot, shrinks the stack by only what that slot still needs, and passes the credit
 * to credit(). credit() stores the new count, and the claimed item for distinct bundles, then
 * records telemetry, hints and cues. When the bundle completes, it gives the bundle's gifts and
 * checks whether the room is now finished.
 */
package no.garnera.ultimateskyblock.hall;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.trader.Cues;
import no.garnera.ultimateskyblock.ui.Hints;

/** Hands items from a player into the hall's bundles. */
public final class HandIn {
    /**
     * Constants run from weakest to strongest; bundle() keeps the highest ordinal it sees, so
     * reordering them changes what it reports.
     */
    public enum Result { NOTHING_FITS, FILLED, BUNDLE_DONE, ROOM_FINISHED }

    private HandIn() {}

    /**
     * The rule view of a stack is its item id, its tag ids, its data component type ids, and its
     * trophy kind, trophy variant and fish grade, each of the last three "" when absent.
     */
    public static HallRules.Offered offered(ItemStack stack) {
        java.util.Set<String> tags = new java.util.HashSet<>();
        stack.getItem().builtInRegistryHolder().tags()
                .forEach(tag -> tags.add(tag.location().toString()));
        java.util.Set<String> components = new java.util.HashSet<>();
        for (var type : stack.getComponents().keySet()) {
            var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            // Component types with no registry key are left out of the set.
            if (id != null) {
                components.add(id.toString());
            }
        }
        no.garnera.ultimateskyblock.bestiary.Trophy trophy =
                no.garnera.ultimateskyblock.bestiary.Trophy.of(stack);
        String kind = no.garnera.ultimateskyblock.bestiary.Trophy.kindOf(stack);
        no.garnera.ultimateskyblock.fishing.Grade grade =
                stack.get(no.garnera.ultimateskyblock.fishing.Grade.COMPONENT);
        return new HallRules.Offered(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                tags, components,
                kind == null ? "" : kind,
                trophy == null ? "" : trophy.variant().id(),
                grade == null ? "" : grade.id());
    }

    /** The festival-calendar day of the overworld clock; the moon phases run on it. */
    static long today(MinecraftServer server) {
        return no.garnera.ultimateskyblock.festival.FestivalCalendar
                .dayOf(server.overworld().getOverworldClockTime());
    }

    /** Offers one stack to one room's open bundles; favorites are never taken. */
    public static Result hold(ServerPlayer player, String room, ItemStack stack) {
        MinecraftServer server = player.level().getServer();
        // A disabled hall, an empty or favorite stack, or an unknown room id gives NOTHING_FITS
        // before any hall state is read.
        if (!SkyblockConfig.get().hallEnabled || stack.isEmpty()
                || no.garnera.ultimateskyblock.inventory.Favorites.is(stack)
                || !HallCatalog.ROOM_IDS.contains(room)) {
            return Result.NOTHING_FITS;
        }
        long day = today(server);
        // Only the room's active bundles, phased for today.
        List<HallData.Bundle> bundles = new java.util.ArrayList<>();
        for (String id : Hall.activeBundles(server, HallCatalog.room(room))) {
            bundles.add(HallKeys.phased(HallCatalog.bundle(id)));
        }
        // The first bundle that takes anything ends the offer, so later bundles never see what is
        // left of the stack.
        for (HallData.Bundle bundle : HallRules.order(bundles, day)) {
            Result result = into(player, server, bundle.id(), stack);
            if (result != Result.NOTHING_FITS) {
                return result;
            }
        }
        // Only the landing room falls back to HallNotices when no bundle took the stack.
        if (room.equals("landing")) {
            Result notice = HallNotices.hold(player, stack);
            if (notice != Result.NOTHING_FITS) {
                return notice;
            }
        }
        // A moon-restricted bundle that would take the stack on another day says so; nothing else
        // is reported.
        HallData.Bundle shut = bundles.stream()
                .filter(b -> refusedByMoon(server, b, stack, day)).findFirst().orElse(null);
        // At most one moon line is sent, for the first bundle in the unsorted list that refuses by
        // moon.
        if (shut != null) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    HallPages.moonLine(shut, day));
        }
        return Result.NOTHING_FITS;
    }

    /** True when a restricted, open bundle would take this stack but not under today's moon. */
    private static boolean refusedByMoon(MinecraftServer server, HallData.Bundle bundle,
            ItemStack stack, long day) {
        // A negative moonPhase means the bundle has no moon restriction; a bundle whose phase
        // matches today, or one already done, is not refused by the moon.
        if (bundle.moonPhase() < 0 || MoonPhaseRules.isDay(bundle.moonPhase(), day)
                || Hall.bundleDone(server, bundle.id())) {
            return false;
        }
        // slotFor is given the bundle's own phase where into() gives today, asking whether the
        // stack would fit under that phase.
        HallStateData data = HallState.peek(server).data();
        return HallRules.slotFor(bundle, offered(stack), data.countsOf(bundle.id()),
                data.claimedOf(bundle.id()), bundle.moonPhase()).isPresent();
    }

    /** Offers the whole inventory to one named bundle. */
    public static Result bundle(ServerPlayer player, String bundle) {
        Result best = Result.NOTHING_FITS;
        MinecraftServer server = player.level().getServer();
        if (!SkyblockConfig.get().hallEnabled) {
            return best;
        }
        long day = today(server);
        // Phased as in hold(), so a night when every stack is refused by the moon can say why.
        HallData.Bundle phased = HallKeys.phased(HallCatalog.bundle(bundle));
        boolean refused = false;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            // refused is worked out before the stack is offered, and only for a bundle that is
            // active in its room, so it reflects the stack as it stood.
            refused |= !stack.isEmpty() && !no.garnera.ultimateskyblock.inventory.Favorites.is(stack)
                    && Hall.activeBundles(server, HallCatalog.room(phased.room())).contains(bundle)
                    && refusedByMoon(server, phased, stack, day);
            // Each into() call fills at most one slot, so a stack that can feed several slots is
            // offered again while it keeps coming back FILLED.
            while (!stack.isEmpty() && !no.garnera.ultimateskyblock.inventory.Favorites.is(stack)) {
                Result result = into(player, server, bundle, stack);
                // Example: FILLED on one stack and BUNDLE_DONE on a later one leaves best as
                // BUNDLE_DONE.
                if (result.ordinal() > best.ordinal()) {
                    best = result;
                }
                if (result != Result.FILLED) {
                    break; // nothing took it, or the bundle is done — more of the same won't fit
                }
            }
        }
        // The moon line appears only when nothing at all was taken and at least one stack was
        // turned away by the moon.
        if (refused && best == Result.NOTHING_FITS) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    HallPages.moonLine(phased, day));
        }
        return best;
    }

    private static Result into(ServerPlayer player, MinecraftServer server, String bundleId,
            ItemStack stack) {
        HallData.Bundle bundle = HallKeys.phased(HallCatalog.bundle(bundleId));
        HallData.Room room = HallCatalog.room(bundle.room());
        if (Hall.bundleDone(server, bundleId) || !Hall.activeBundles(server, room).contains(bundleId)) {
            // A finished or inactive bundle takes nothing.
            return Result.NOTHING_FITS;
        }
        HallStateData data = HallState.peek(server).data();
        if (data.newer()) {
            // A save a newer build wrote: credit nothing rather than over-write unseen counts.
            return Result.NOTHING_FITS;
        }
        HallRules.Offered offered = offered(stack);
        Optional<HallData.Slot> found = HallRules.slotFor(bundle, offered,
                data.countsOf(bundleId), data.claimedOf(bundleId), today(server));
        if (found.isEmpty()) {
            return Result.NOTHING_FITS;
        }
        HallData.Slot slot = found.get();
        int units = HallRules.units(slot, offered);
        int have = data.count(bundleId, slot.id());
        // Shrink only what the slot still needs; the rest stays in the stack.
        int needUnits = slot.count() - have;
        // Ceiling division gives the items that cover the shortfall: count 10, have 4, 3 units per
        // item gives needUnits 6 and (6+2)/3 = 2 items, so a stack of 5 keeps 3.
        int items = Math.min(stack.getCount(), (needUnits + units - 1) / units);
        // This now is only for the message; credit() works out the stored count again from the
        // hall state.
        int now = have + HallRules.take(have, slot.count(), items * units);
        // The name is read before shrink, which may leave the stack empty.
        var name = stack.getHoverName();
        stack.shrink(items);
        no.garnera.ultimateskyblock.ui.Overlay.send(player, Component.translatable("hall.ultimateskyblock.filled",
                Component.translatable("bundle.ultimateskyblock." + bundleId), name,
                now, slot.count()).withStyle(net.minecraft.ChatFormatting.GREEN));
        return credit(server, bundleId, slot, items * units, items, offered.item(), player);
    }

    /** The shared bookkeeping every on-site fill credits through. */
    static Result credit(MinecraftServer server, String bundleId, HallData.Slot slot, int units,
            int items, String item, @org.jspecify.annotations.Nullable ServerPlayer player) {
        HallData.Bundle bundle = HallKeys.phased(HallCatalog.bundle(bundleId));
        HallData.Room room = HallCatalog.room(bundle.room());
        // A room counts as finished once restored or pending restoration.
        boolean finishedBefore = Hall.restored(server, room.id()) || Hall.pending(server, room.id());

        // The stored count becomes have plus whatever HallRules.take allows from the offered
        // units.
        int have = HallState.peek(server).data().count(bundleId, slot.id());
        int now = have + HallRules.take(have, slot.count(), units);
        HallState.get(server).update(d -> {
            HallStateData next = d.withCount(bundleId, slot.id(), now);
            // Distinct bundles also record which item filled the slot, which later reaches slotFor
            // through claimedOf.
            return bundle.distinct() ? next.withClaimed(bundleId, slot.id(), item) : next;
        });
        Telemetry.note(server, "hall_slot_filled", bundleId + ":" + slot.id(), player);
        if (player != null) {
            Hints.deed(player, "hall_bundle");
        }
        no.garnera.ultimateskyblock.trader.VisTelemetry.hallSlot(server, player);
        no.garnera.ultimateskyblock.trader.VisTelemetry.hallItems(server, items, player);

        // A unit bundle's full slot is recorded as an island project.
        if (bundle.unit() && now >= slot.count()) {
            // This runs on every credit to a unit bundle's slot that is at or over its count, not
            // only the first.
            no.garnera.ultimateskyblock.progress.IslandProjects.record(server, Hall.legacyKey(bundle));
            no.garnera.ultimateskyblock.progress.IslandProjects.refresh(server);
        }
        // Ledgers refresh after every credit, and again below once a bundle is done.
        Hall.refreshLedgers(server);
        if (bundle.moonPhase() >= 0) {
            Telemetry.note(server, "bundles_moon", bundleId + ":" + slot.id(), player);
            if (player != null) {
                Hints.deed(player, "moon_slot_filled");
                Cues.emit(player.level(), player.blockPosition(), "NOTABLE", "moon.slot");
            }
        } else if (player != null) {
            Cues.emit(player.level(), player.blockPosition(), "NOTABLE", "hall.bundle");
        }
        if (!Hall.bundleDone(server, bundleId)) {
            return Result.FILLED;
        }
        Telemetry.note(server, "hall_bundle_done", bundleId, null);
        BundleGifts.give(server, bundleId, player);
        Hall.noteOpen(server, room, player);
        Hall.finishIfDone(server, room);
        // Comparing against finishedBefore makes ROOM_FINISHED come only from the credit that
        // moves the room into restored or pending.
        boolean finishedNow = Hall.restored(server, room.id()) || Hall.pending(server, room.id());
        Hall.refreshLedgers(server);
        if (!finishedBefore && finishedNow) {
            if (player != null) {
                Cues.emit(player.level(), player.blockPosition(), "MAJOR", "hall.room");
                try {
                    HallDefence.lastBundle(server, player,
                            room.id());
                } catch (RuntimeException e) {
                    // A failure here must not cost the room's finish.
                    no.garnera.ultimateskyblock.UltimateSkyblock.LOGGER
                            .warn("The repair night's line for {} failed", room.id(), e);
                }
            }
            // The room finish is reported even with no player, when no cue or repair line was
            // sent.
            return Result.ROOM_FINISHED;
        }
        return Result.BUNDLE_DONE;
    }
}
