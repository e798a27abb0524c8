package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.progress.RewardArchive;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Gives a finished bundle its reward item, once per world.
 */
public final class BundleGifts {
    /** Delivery id prefix for gift parcels. */
    private static final String PARCEL = "hall_gift/";

    private BundleGifts() {
    }

    /** The reward stack, or empty when the bundle gives nothing or the item is unknown. */
    public static ItemStack stack(HallData.Bundle bundle) {
        HallData.Gift gift = bundle.gift();
        // An empty item id or a count of zero or less means the bundle has no reward.
        if (gift.item().isEmpty() || gift.count() <= 0) return ItemStack.EMPTY;
        Identifier id = Identifier.tryParse(gift.item());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        return new ItemStack(BuiltInRegistries.ITEM.getValue(id), gift.count());
    }

    /** Whether this world already handed out the bundle's reward. */
    public static boolean given(MinecraftServer server, String bundle) {
        return HallState.peek(server).data().run().gifts().contains(bundle);
    }

    /**
     * Hands out the reward of every active bundle that is done and not yet rewarded.
     */
    public static void giveDone(MinecraftServer server) {
        // A newer-schema hall is read-only here, so nothing is given out.
        if (!HallKeys.bundlesEnabled() || HallState.peek(server).data().newer()) return;

        for (HallData.Room room : HallCatalog.rooms()) {
            for (String id : Hall.activeBundles(server, room)) {
                if (given(server, id)) continue;
                if (!Hall.bundleDone(server, id)) continue;
                // No finisher is known here, so the gift goes out as a delivery.
                give(server, id, null);
            }
        }
    }

    /**
     * Gives a bundle's reward, to the finisher's inventory when it fits and otherwise as a delivery. Returns whether a reward was given.
     */
    public static boolean give(MinecraftServer server, String bundle, @Nullable ServerPlayer finisher) {
        HallStateData data = HallState.peek(server).data();
        if (data.newer() || !HallKeys.bundlesEnabled() || data.run().gifts().contains(bundle)) return false;
        ItemStack gift = stack(HallCatalog.bundle(bundle));
        if (gift.isEmpty()) return false;

        // Recorded as given before the item is handed over, so a second call gives nothing.
        HallState.get(server).update(d -> d.withRun(r -> {
            List<String> gifts = new ArrayList<>(r.gifts());
            gifts.add(bundle);
            return r.withGifts(gifts);
        }));

        // Without a finisher, or when the stack does not fit, the gift is queued as a delivery
        // instead.
        boolean pack = finisher != null && RewardArchive.fits(finisher, List.of(gift));
        if (pack) {
            // A copy is placed so the gift stack stays intact for the message and telemetry below.
            finisher.getInventory().placeItemBackInInventory(gift.copy(), Prediction.SERVER_ONLY);
            Overlay.sendQueued(finisher, Component.translatable("hall.ultimateskyblock.gift.given",
                    Component.translatable("bundle.ultimateskyblock." + bundle), gift.getCount(), gift.getHoverName()));
        } else {
            // The delivery id is unique per bundle, since each bundle is given at most once per
            // world.
            Deliveries.queue(server, PARCEL + bundle,
                    "A gift from the Hall: " + gift.getCount() + " " + gift.getHoverName().getString(), List.of(gift.copy()));
        }

        if (finisher != null) {
            Signals.emitTo(finisher, finisher.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("bundle.gift"));
        }
        Telemetry.note(server, "bundles_gift", bundle + ":"
                + BuiltInRegistries.ITEM.getKey(gift.getItem()), finisher);
        return true;
    }
}
