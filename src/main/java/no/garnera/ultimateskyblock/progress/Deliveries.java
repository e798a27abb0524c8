package no.garnera.ultimateskyblock.progress;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.content.OwnItems;
import no.garnera.ultimateskyblock.lore.Letters;
import no.garnera.ultimateskyblock.network.UiSoundPayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * Team parcels: items queued once per id and claimed by a player into their
 * inventory, with per-player receipts kept across death.
 */
public final class Deliveries {
    /**
     * The per-player list of delivery ids already received. It is saved with the player and kept
     * through death, so a respawn cannot claim again.
     */
    private static final AttachmentType<List<String>> RECEIPTS = AttachmentRegistry.create(
        Identifier.parse("ultimateskyblock:deliveries"),
        builder -> builder.persistent(Codec.STRING.listOf()).copyOnDeath());

    private Deliveries() {}

    public static void register() {}

    /**
     * Queues a parcel under parcel/<id> unless one is already archived, records
     * it for the team and shows a waiting card for it.
     */
    public static void queue(MinecraftServer server, String id, String label, List<ItemStack> items) {
        // An id that is already archived is never queued again, even after it has been claimed.
        if (RewardArchive.read(server, "parcel/" + id) != null) return;
        RewardArchive.put(server, "parcel/" + id,
            new RewardService.Option(Component.literal(label), items, Optional.empty(), Optional.empty(), Optional.empty(), false, List.of()));
        TeamState.get(server).addDistinct("parcels", id);
        // A parcel of letters shows its first book as the icon and asks to be read.
        boolean letters = !items.isEmpty() && items.stream().allMatch(stack -> Letters.id(stack) != null);
        ItemStack icon = letters ? items.getFirst().copy() : new ItemStack(Items.BUNDLE);
        // With an empty label there is no title and no chat line, only the waiting card.
        Component title = label.isEmpty() ? Component.empty()
            : letters ? Component.literal(label)
            : Component.translatable("screen.ultimateskyblock.ledger.waiting.toast.parcel", label);
        Component line = Component.translatable(
            letters ? "screen.ultimateskyblock.ledger.waiting.toast.read"
                : "screen.ultimateskyblock.ledger.waiting.toast.open",
            Component.keybind("key.ultimateskyblock.notes"));
        Waiting.arrived(server, "parcel:" + id, icon, title, line,
            label.isEmpty() ? null
                : Component.translatable("message.ultimateskyblock.parcel_came", label).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Gives the items once: a delivery first taken by another player is refused,
     * one already in this player's receipts counts as given. Returns false when
     * the items don't all fit or another player owns the delivery.
     */
    public static boolean give(ServerPlayer player, String id, List<ItemStack> items) {
        MinecraftServer server = player.level().getServer();
        BookState book = BookState.get(server);
        // The first claimant's UUID is archived as owner, and every other player is refused.
        String owner = book.archived("delivery/" + id);
        if (owner != null && !owner.equals(player.getUUID().toString())) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.reward_other_began"));
            return false;
        }
        List<String> receipts = player.getAttachedOrElse(RECEIPTS, List.of());
        // A player who has already received this delivery gets true without the items being given
        // again, so team bookkeeping can be repeated.
        if (receipts.contains(id)) return true;
        if (!RewardArchive.fits(player, items)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.reward_no_room")
                .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // Ownership is archived and the data storage is saved before any items are placed. This
        // means a crash after this point cannot let the delivery be given twice.
        book.archive("delivery/" + id, player.getUUID().toString());
        server.overworld().getDataStorage().saveAndJoin();
        server.getDataStorage().saveAndJoin();
        for (ItemStack item : items) {
            // Each item is copied before conversion, so the archived stacks stay intact for later
            // reads.
            for (ItemStack own : OwnItems.convertAll(item.copy())) {
                player.getInventory().placeItemBackInInventory(own, Prediction.SERVER_ONLY);
            }
        }
        List<String> next = new ArrayList<>(receipts);
        next.add(id);
        // The receipt list is replaced with an immutable copy rather than edited in place.
        player.setAttached(RECEIPTS, List.copyOf(next));
        // Player data is saved right away so the receipt survives a crash.
        server.getPlayerList().saveAll();
        return true;
    }

    /**
     * Claims a team parcel by id for a living, non-spectating player.
     * Returns 1 when the items were given, 0 otherwise.
     */
    public static int claim(ServerPlayer player, String id) {
        MinecraftServer server = player.level().getServer();
        TeamState team = TeamState.get(server);
        // Dead or spectating players are refused. So are parcels the team never queued and parcels
        // it has already claimed.
        if (!player.isAlive() || player.isSpectator() || !team.distinct("parcels").contains(id)
            || team.distinct("parcels_claimed").contains(id)) {
            return 0;
        }
        RewardService.Option parcel = RewardArchive.read(server, "parcel/" + id);
        // The parcel is marked claimed for the team only after give() succeeds. A failed attempt
        // because of no room can be retried.
        if (parcel == null || !give(player, "parcel/" + id, parcel.items())) return 0;
        team.addDistinct("parcels_claimed", id);
        Signals.emit(player.level(), player.blockPosition(), Signals.Tier.MINOR, Signals.cue("reward.claimed"));
        UiSoundPayload.send(player, UiSoundPayload.Sound.PARCEL_UNWRAP);
        if (parcel.items().stream().anyMatch(item -> item.is(ModItems.ISLET_CHART))) {
            Hints.on(player, "chart_received");
        }
        server.getDataStorage().saveAndJoin();
        Waiting.done(server, "parcel:" + id);
        Hints.deed(player, "reward_claimed");
        Telemetry.note(server, "reward_claimed", Waiting.what("parcel:" + id), player);
        Overlay.sendQueued(player, Component.translatable("message.ultimateskyblock.parcel_collected", parcel.label())
            .withStyle(ChatFormatting.GREEN));
        return 1;
    }
}
