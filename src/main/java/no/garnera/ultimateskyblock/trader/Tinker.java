/*
 * Runs Pell's trader services: stocking the stall with parts offers, resetting the repair cost of
 * the held item, buying held fine boss wares for emeralds, and taking items by mail while Pell is
 * away. quote and quoteFine only open a choice page. Its buttons run the "mend" and "sellfine"
 * commands, and mend and sellFine then recheck reach, the held item and the per-visit limits
 * before changing anything. Per-visit counts live in the visit record, and changes are written
 * back through setVisit. Each mailed item is archived under a key kept in the team's MAIL set, and
 * delivered turns each key into a queued delivery.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.skill.Trophies;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;

/**
 * Pell's tinker services: a restock of spare parts, resetting the repair
 * cost of held items (limited per visit), buying fine boss wares for
 * emeralds, and mending by mail while Pell is not visiting.
 */
final class Tinker {
    /**
     * Shared width for every text block and button on the pages built here.
     */
    private static final int WIDE = 300;
    /** Range within the stall to mend or sell. */
    private static final double REACH = 8.0;
    /**
     * Used as the team's distinct-set name, as the key prefix for archived and delivered mail, and
     * as the timeline tag.
     */
    public static final String MAIL = "pell_mail";

    /** Mailing needs Pell unlocked and not currently the visiting trader. */
    static boolean mailOpen(TraderState traders) {
        // A null current() means no visit is under way, and the short-circuit then skips visit().
        // Example: Pell unlocked while another persona visits gives true.
        return traders.unlocked(Persona.PELL) && (traders.current() == null
                || traders.visit().who() != Persona.PELL);
    }
    /** Part kinds on offer, adjusted by {@link Quarrels} and clamped to 1..5. */
    static int kinds(net.minecraft.server.MinecraftServer server) {
        // Example: an adjusted value of 0 becomes 1, and 7 becomes 5.
        return Math.max(1, Math.min(5, Quarrels.adjust(server, "pell_part_kinds",
                SkyblockConfig.get().pellPartKinds)));
    }

    /** Fills the stall from the parts pack for the current kind count,
     *  scaled by the charter parts factor. */
    static void compose(WanderingTrader trader, ServerLevel level, Stall stall) {
        int kinds = kinds(level.getServer());
        // With three kinds the pack is "pell/parts_3". Each offer is scaled by the charter parts
        // factor before it goes into the stall.
        Pedlar.set(trader, level, "pell/parts_" + kinds).forEach(offer ->
                stall.add(Trades.scaled(offer, CharterEffects.partsFactor(level.getServer()))));
    }

    /** The repair cost Minecraft has been quietly keeping on every item. */
    static int cost(ItemStack stack) {
        // An item that has never had the component reads as 0, which the callers treat as nothing
        // to mend.
        Integer raw = stack.get(DataComponents.REPAIR_COST);
        return raw == null ? 0 : raw;
    }

    /** What the mending costs, in emeralds: base plus one step per N levels
     *  of the item's repair cost, capped. The guild charter halves it. */
    static int price(TraderState traders, ItemStack stack) {
        SkyblockConfig cfg = SkyblockConfig.get();
        int per = Math.max(1, cfg.tinkerResetPerLevels);
        // Ceiling division, with per forced to at least 1 so it cannot divide by zero. Example:
        // base 2, per 5, cost 7 gives 2 + (7+4)/5 = 4, then capped at tinkerResetMax.
        int price = Math.min(cfg.tinkerResetMax, cfg.tinkerResetBase + (cost(stack) + per - 1) / per);
        // Halving rounds up, so 5 becomes 3 and 1 stays 1.
        return Charters.active(traders, "guild") ? (price + 1) / 2 : price;
    }

    /**
     * Mend resets this player has left in the visit. The served list gains one entry per mend, so
     * counting the entries that match the player's token gives the resets used. The guild charter
     * doubles the allowance, and the result is clamped at 0 if the allowance falls below what was
     * already used.
     */
    static int left(TraderState traders, TraderState.Visit visit, ServerPlayer player) {
        int allowed = SkyblockConfig.get().tinkerServicesPerVisit
                * (Charters.active(traders, "guild") ? 2 : 1);
        long used = visit.served().stream().filter(Visitors.who(player.getUUID())::equals).count();
        return (int) Math.max(0, allowed - used);
    }

    /** Offers to buy a held fine ware, or quotes a repair-cost reset for the
     *  held item. */
    static void quote(ServerPlayer player, Present pell) {
        TraderState traders = TraderState.get(player.level().getServer());
        ItemStack held = player.getMainHandItem();
        // The fine-ware check comes first, so a fine ware that also carries a repair cost is
        // offered for sale rather than quoted a reset.
        if (buysFine(held)) {
            quoteFine(player, traders, pell, held);
            return;
        }
        if (held.isEmpty() || cost(held) <= 0) {
            say(player, Visitors.voice(Persona.PELL, "nothing", 0));
            return;
        }
        if (left(traders, pell.visit(traders), player) <= 0) {
            say(player, Visitors.voice(Persona.PELL, "done", 0));
            return;
        }
        int price = price(traders, held);
        // The pay button runs the mend command, which recomputes the price. The second button
        // carries no command.
        List<PageButton> actions = List.of(
                button(Component.translatable("tinker.ultimateskyblock.pay", price),
                        "skyblock visitors mend"),
                button(Component.translatable("tinker.ultimateskyblock.not_now"), null));
        List<PageBlock> body = List.of(
                new PageBlock.Text(Component.translatable("tinker.ultimateskyblock.quote",
                        held.getHoverName(), cost(held), price), WIDE),
                new PageBlock.Text(Visitors.voice(Persona.PELL, "quote",
                        player.getRandom().nextInt(2)), WIDE));
        // The quoted price is only what mend charges if the held item and the charter state are
        // still the same when the button is pressed.
        Pages.choose(player, "wares", Component.translatable("tinker.ultimateskyblock.title"),
                body, actions, 1, null);
    }

    // --- Fine wares: held boss drops to emeralds ------------------------
    static boolean buysFine(ItemStack stack) {
        // A per-visit limit of 0 turns fine buying off, and quote then falls through to the mend
        // path.
        return SkyblockConfig.get().pellFineBuysPerVisit > 0
                && BossLookup.ware(stack) == WareRules.Ware.FINE;
    }

    static int finePrice(ItemStack stack) {
        return WareRules.pellPrice(BossLookup.tier(stack),
                SkyblockConfig.get().pellFineEmeralds);
    }

    private static void quoteFine(ServerPlayer player, TraderState traders, Present pell,
            ItemStack held) {
        // Checked before the page opens so the player is not offered a sale that sellFine would
        // refuse.
        if (!WareRules.pellMay(pell.visit(traders).fines(),
                SkyblockConfig.get().pellFineBuysPerVisit)) {
            Overlay.send(player, Component.translatable("ware.ultimateskyblock.pell.once")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        int price = finePrice(held);
        List<PageButton> actions = List.of(
                button(Component.translatable("ware.ultimateskyblock.pell.sell",
                        held.getHoverName(), price), "skyblock visitors sellfine"),
                button(Component.translatable("tinker.ultimateskyblock.not_now"), null));
        List<PageBlock> body = List.of(
                new PageBlock.Text(Component.translatable("ware.ultimateskyblock.pell.quote",
                        held.getHoverName(), price), WIDE),
                new PageBlock.Text(Visitors.voice(Persona.PELL, "quote",
                        player.getRandom().nextInt(2)), WIDE));
        Pages.choose(player, "wares", Component.translatable("tinker.ultimateskyblock.title"),
                body, actions, 1, null);
    }

    /** Sells the held fine ware to Pell for emeralds. */
    static boolean sellFine(ServerPlayer player) {
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        TraderState traders = TraderState.get(server);
        Present pell = Present.find(server, Persona.PELL);
        // Pell must be present, in the same level as the player and within REACH blocks.
        if (pell == null || player.level() != pell.entity().level()
                || player.distanceTo(pell.entity()) > REACH) {
            say(player, Component.translatable("message.ultimateskyblock.pell_away"));
            return false;
        }
        ItemStack held = player.getMainHandItem();
        // Rechecked because the player may have swapped the held item since the quote.
        if (!buysFine(held)) {
            say(player, Visitors.voice(Persona.PELL, "nothing", 0));
            return false;
        }
        TraderState.Visit visit = pell.visit(traders);
        if (!WareRules.pellMay(visit.fines(), SkyblockConfig.get().pellFineBuysPerVisit)) {
            Overlay.send(player, Component.translatable("ware.ultimateskyblock.pell.once")
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        int price = finePrice(held);
        // The boss id only feeds the telemetry note, and it falls back to "unknown" when the
        // lookup is empty.
        String boss = BossLookup.boss(held).map(d -> d.id()).orElse("unknown");
        Component name = held.getHoverName();
        // Price, boss id and name are all read before the hand is cleared.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Trophies.give(player, new ItemStack(Items.EMERALD, price));
        // Records one more fine buy on the visit so the pellMay limit counts it.
        pell.setVisit(traders, visit.withFine());
        no.garnera.ultimateskyblock.run.Telemetry.count(server, player,
                "emeralds_in", price);
        no.garnera.ultimateskyblock.run.Telemetry.note(server, "wares_pell_fine",
                boss + ":" + price, player);
        ServerLevel level = (ServerLevel) pell.entity().level();
        level.playSound(null, pell.entity().blockPosition(), SoundEvents.SMITHING_TABLE_USE,
                SoundSource.NEUTRAL, 1, 1);
        VisitorSounds.cue(level, pell.entity().blockPosition(), Persona.PELL, "thanks");
        Overlay.send(player, Component.translatable("ware.ultimateskyblock.pell.sold",
                name, price).withStyle(ChatFormatting.YELLOW));
        return true;
    }

    static boolean mend(ServerPlayer player) {
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        TraderState traders = TraderState.get(server);
        Present pell = Present.find(server, Persona.PELL);
        if (pell == null || player.level() != pell.entity().level()
                || player.distanceTo(pell.entity()) > REACH) {
            say(player, Component.translatable("message.ultimateskyblock.pell_away"));
            return false;
        }
        WanderingTrader entity = pell.entity();
        ServerLevel level = (ServerLevel) entity.level();
        ItemStack held = player.getMainHandItem();
        // Repeats quote's checks, since the held item or the visit may have changed after the
        // quote.
        if (held.isEmpty() || cost(held) <= 0) {
            say(player, Visitors.voice(Persona.PELL, "nothing", 0));
            return false;
        }
        if (left(traders, pell.visit(traders), player) <= 0) {
            say(player, Visitors.voice(Persona.PELL, "done", 0));
            return false;
        }
        int price = price(traders, held);
        // Checked first because take removes what it finds without checking the total.
        if (emeralds(player) < price) {
            say(player, Component.translatable("message.ultimateskyblock.pell_short", price));
            return false;
        }
        take(player, price);
        // Resets the component on the held stack in place.
        held.set(DataComponents.REPAIR_COST, 0);
        // The served list is copied, the player's token is added and the visit is written back.
        // This token is what left counts.
        var served = new java.util.ArrayList<>(pell.visit(traders).served());
        served.add(Visitors.who(player.getUUID()));
        pell.setVisit(traders, pell.visit(traders).withServed(served));
        Reputation.earn(server, SkyblockConfig.get().reputationPerService,
                Reputation.Source.SERVICE, player);
        // Mail also calls spend but never calls markTraded.
        traders.spend(price);
        traders.markTraded();
        level.playSound(null, entity.blockPosition(), SoundEvents.SMITHING_TABLE_USE,
                SoundSource.NEUTRAL, 1, 1);
        VisitorSounds.cue(level, entity.blockPosition(), Persona.PELL, "thanks");
        say(player, Visitors.voice(Persona.PELL, "mended", player.getRandom().nextInt(2)));
        return true;
    }

    // --- Mail: mending by post while Pell is away -----------------------
    static int mailed(net.minecraft.server.MinecraftServer server) {
        // One entry per pending parcel in a single team-wide set, so pellMailSlots caps all
        // pending mail together.
        return no.garnera.ultimateskyblock.team.TeamState.get(server).distinct(MAIL).size();
    }

    static int postage(TraderState traders, ItemStack stack) {
        // Example: a mend price of 4 plus postage of 2 costs 6.
        return price(traders, stack) + SkyblockConfig.get().pellMailPostage;
    }

    static boolean mail(ServerPlayer player) {
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        TraderState traders = TraderState.get(server);
        SkyblockConfig cfg = SkyblockConfig.get();
        // Refused while Pell is locked or is the visiting trader.
        if (!mailOpen(traders)) {
            say(player, Component.translatable("message.ultimateskyblock.pell_mail_here"));
            return false;
        }
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || cost(held) <= 0) {
            say(player, Visitors.voice(Persona.PELL, "nothing", 0));
            return false;
        }
        // Slots are checked before payment, so a full mailbox costs nothing.
        if (mailed(server) >= cfg.pellMailSlots) {
            say(player, Component.translatable("message.ultimateskyblock.pell_mail_full",
                    cfg.pellMailSlots));
            return false;
        }
        int price = postage(traders, held);
        if (emeralds(player) < price) {
            say(player, Component.translatable("message.ultimateskyblock.pell_short", price));
            return false;
        }
        take(player, price);
        // The copy is archived before the hand is emptied.
        ItemStack sent = held.copy();
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                ItemStack.EMPTY);
        // Game time plus player UUID, for example "1200-" followed by the UUID, so one player's
        // parcels differ as long as they fall on different ticks.
        StringBuilder key = new StringBuilder()
                .append(server.overworld().getGameTime()).append('-').append(player.getUUID());
        // Stored as a reward option that holds only the item, with every other field empty.
        no.garnera.ultimateskyblock.progress.RewardArchive.put(server, MAIL + "/" + key,
                new no.garnera.ultimateskyblock.progress.RewardService.Option(
                        sent.getHoverName(), java.util.List.of(sent),
                        java.util.Optional.empty(), java.util.Optional.empty(),
                        java.util.Optional.empty(), false, java.util.List.of()));
        // This entry is what mailed counts and what delivered walks.
        no.garnera.ultimateskyblock.team.TeamState.get(server)
                .addDistinct(MAIL, key.toString());
        // Unlike mend, the reputation is earned with no player attached.
        Reputation.earn(server, cfg.reputationPerService, Reputation.Source.SERVICE, null);
        traders.spend(price);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.BUNDLE_INSERT, SoundSource.PLAYERS, 1, 1);
        say(player, Component.translatable("message.ultimateskyblock.pell_mail_sent",
                sent.getHoverName()));
        no.garnera.ultimateskyblock.run.Timeline.note(server, MAIL,
                no.garnera.ultimateskyblock.run.Timeline.id(sent.getItem()), player);
        return true;
    }

    /** Queues every mailed piece for delivery with its repair cost reset. */
    static void delivered(net.minecraft.server.MinecraftServer server) {
        no.garnera.ultimateskyblock.team.TeamState team =
                no.garnera.ultimateskyblock.team.TeamState.get(server);
        int back = 0;
        // Iterates a copy because removeDistinct changes the set inside the loop.
        for (String key : java.util.List.copyOf(team.distinct(MAIL))) {
            no.garnera.ultimateskyblock.progress.RewardService.Option mail =
                    no.garnera.ultimateskyblock.progress.RewardArchive.read(server, MAIL + "/" + key);
            // The key is removed before the null check, so a key with no archive entry is dropped
            // too.
            team.removeDistinct(MAIL, key);
            if (mail == null) continue;
            java.util.List<ItemStack> mended = new java.util.ArrayList<>();
            for (ItemStack stack : mail.items()) {
                ItemStack copy = stack.copy();
                // The reset is applied to a copy, which is then queued.
                copy.set(DataComponents.REPAIR_COST, 0);
                mended.add(copy);
            }
            no.garnera.ultimateskyblock.progress.Deliveries.queue(
                    server, MAIL + "/" + key, "Pell's mending, by post", mended);
            // Counts stacks, not item totals.
            back += mended.size();
        }
        // The broadcast is skipped when nothing came back.
        if (back > 0) {
            server.getPlayerList().broadcastSystemMessage(Component.translatable(
                    "message.ultimateskyblock.pell_mail_back", Visitors.name(Persona.PELL), back)
                    .withStyle(ChatFormatting.YELLOW), false);
        }
    }

    static int emeralds(ServerPlayer player) {
        int n = 0;
        // Sums emerald counts across every stack the inventory yields.
        for (ItemStack s : player.getInventory()) if (s.is(Items.EMERALD)) n += s.getCount();
        return n;
    }

    static void take(ServerPlayer player, int count) {
        for (ItemStack s : player.getInventory()) {
            // Stops once the full amount has been taken. Stacks are drained in the inventory's
            // iteration order.
            if (count <= 0) break;
            if (s.is(Items.EMERALD)) {
                int n = Math.min(count, s.getCount());
                s.shrink(n);
                count -= n;
            }
        }
        // Marks the inventory changed after the stacks were shrunk in place.
        player.getInventory().setChanged();
    }

    private static void say(ServerPlayer player, Component line) {
        // Wraps the line with Pell's name in the visitor-speech format, in yellow.
        Overlay.send(player, Component.translatable("message.ultimateskyblock.visitor_says",
                Visitors.name(Persona.PELL), line).withStyle(ChatFormatting.YELLOW));
    }

    private static PageButton button(Component label, String command) {
        // Buttons share WIDE with the text blocks.
        return Pages.button(label, null, WIDE, command);
    }
}
