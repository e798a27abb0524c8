package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.VillagerTrade;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Contract;
import no.garnera.ultimateskyblock.bestiary.HuntBoard;
import no.garnera.ultimateskyblock.bestiary.HuntBoardState;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/** Mira's half of the stall: the trophies and discs she buys, her goods and the
 *  animals she sells, plus her standing hunt order, kept in the trader's sinks
 *  ({@link TraderState#setOrders}) and credited by every counted kill. */
public final class Beastmonger {

    private static final String NS = "ultimateskyblock";
    /** The open orders Mira keeps standing. */
    private static final int ORDERS = 1;

    private Beastmonger() {}

    /**
     * Builds Mira's stall in a fixed order: the trophies she buys (the hunt charter's count when
     * active), her discs, her goods, then the animals she sells, each animal line marked with the
     * animal it brings. A pick whose trade rolls nothing is skipped.
     */
    static void compose(WanderingTrader trader, ServerLevel level, TraderState state, Stall stall) {
        MinecraftServer server = level.getServer();
        RandomSource random = level.getRandom();
        // The trophy count comes from CharterEffects for this server, not the config. pick caps it
        // at the trophy ids there are.
        for (String id : pick(Trades.ids(level, "mira/trophies"), CharterEffects.trophiesPerVisit(server), random)) {
            MerchantOffer offer = Trades.offer(trader, level, id);
            // line, unlike add, tags the offer, here with "trophy".
            if (offer != null) stall.line(offer, "trophy");
        }
        for (String id : pick(Trades.ids(level, "mira/discs"), SkyblockConfig.get().miraDiscsPerVisit, random)) {
            MerchantOffer offer = Trades.offer(trader, level, id);
            if (offer != null) stall.add(offer);
        }
        // Goods are not picked: every goods trade is offered on every visit.
        for (String id : Trades.ids(level, "mira/goods")) {
            MerchantOffer offer = Trades.offer(trader, level, id);
            if (offer != null) stall.add(offer);
        }
        // The animal count can be changed by an active quarrel, as the wares page shows it.
        int animals = Quarrels.adjust(server, "mira_animals", SkyblockConfig.get().miraAnimalsOffered);
        for (String id : pick(Trades.ids(level, "mira/animals"), animals, random)) {
            MerchantOffer offer = Trades.offer(trader, level, id);
            // The animal is the last part of the trade id, as the wares page names it.
            if (offer != null) stall.line(offer, "animal:" + animal(id));
        }
    }

    /** Up to {@code count} distinct ids drawn at random; all of them when there are fewer. */
    private static List<String> pick(List<String> ids, int count, RandomSource random) {
        List<String> pool = new ArrayList<>(ids);
        List<String> out = new ArrayList<>();
        while (out.size() < count && !pool.isEmpty()) out.add(pool.remove(random.nextInt(pool.size())));
        return out;
    }

    private static String animal(String trade) {
        // The text after the last '/', so "x/y/pig" gives "pig". An id with no '/' comes back
        // whole, since lastIndexOf gives -1.
        return trade.substring(trade.lastIndexOf('/') + 1);
    }

    /** Of the given trades, those whose costs the player carries now, favourites left out. */
    static List<String> carried(ServerPlayer player, List<String> takes) {
        ServerLevel level = player.level();
        List<String> out = new ArrayList<>();
        for (String id : takes) {
            Holder<VillagerTrade> trade = Trades.trade(level, id);
            // The offer is rolled against the player, since no trader need be near.
            MerchantOffer offer = trade == null ? null : trade.value().getOffer(Trades.context(player, level));
            // An id that no longer resolves, or whose roll gives no offer, is left out.
            if (offer != null && Wares.ready(player, offer)) out.add(id);
        }
        return out;
    }

    /** An animal line was bought: the animal is let out beside Mira. */
    static void boughtAnimal(WanderingTrader trader, ServerLevel level, TraderState state, TraderState.Visit visit,
            String animal, @Nullable ServerPlayer buyer) {
        Entity spawned = release(level, trader.blockPosition(), animal);
        // Telemetry is noted only when the animal actually spawned.
        if (spawned != null) Telemetry.note(level.getServer(), "mira_animal", animal, buyer);
    }

    /** Spawns the named animal at the position; null when the name is no entity or the spawn fails. */
    private static @Nullable Entity release(ServerLevel level, BlockPos pos, String animal) {
        Identifier id = Identifier.tryParse(animal);
        // The name is parsed as an identifier, so a bare name takes the default namespace.
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        return type.spawn(level, pos, EntitySpawnReason.EVENT);
    }

    /**
     * Mira's pen, bought with hunt marks: one of her animals, picked at random, is let out
     * beside the post. False when Mira is not met yet, there is no post to bring it to, or she has
     * no animal to send.
     */
    public static boolean gift(MinecraftServer server, ServerPlayer player) {
        TraderState state = TraderState.get(server);
        if (!state.unlocked(Persona.MIRA)) return false;
        ServerLevel level = HitchingPost.level(server, state);
        if (level == null) return false;
        List<String> animals = Trades.ids(level, "mira/animals");
        if (animals.isEmpty()) return false;
        // Any animal trade may be chosen, with no quarrel adjustment and no per-visit pick.
        String animal = animal(animals.get(level.getRandom().nextInt(animals.size())));
        // The animal goes beside the post, not to Mira. If the spawn fails, nothing is noted or
        // said.
        if (release(level, HitchingPost.beside(level, state.post().pos()), animal) == null) return false;
        Telemetry.note(server, "mira_pen", animal, player);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.visitor_says", Visitors.name(Persona.MIRA),
                Component.translatable("message.ultimateskyblock.mira_pen",
                        Component.translatable("post.ultimateskyblock.wares.animal." + animal)))
                .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /**
     * Pins Mira's standing order: unfinished orders stay, and new ones are drawn from the hunt
     * board's offers until {@link #ORDERS} are open. Nothing is drawn before anything is sighted.
     */
    static void pin(MinecraftServer server, TraderState state) {
        List<Contract> orders = new ArrayList<>();
        // Finished orders are dropped first, so a completed order never holds a slot a new draw
        // could fill.
        for (Contract order : state.sinks().orders()) if (!order.complete()) orders.add(order);
        HuntBoardState board = HuntBoardState.get(server);
        while (orders.size() < ORDERS) {
            // Slot -1 is none of the board's, so kinds on the board are drawn only when nothing
            // else is left.
            Contract order = HuntBoard.draw(server, board, -1);
            // A null draw means the board has nothing left to give. The loop stops below ORDERS
            // rather than spinning.
            if (order == null) break;
            orders.add(order);
        }
        // Written only on a change: a finished order dropped or a new one drawn.
        if (!orders.equals(state.sinks().orders())) state.setOrders(orders);
    }

    /**
     * Credits every open order of this type and kind; a finished one leaves the list and pays its
     * reputation to the crew. Any kill counts here, fake players' too.
     */
    public static void credit(ServerPlayer player, Contract.Type type, String kind, int amount) {
        MinecraftServer server = player.level().getServer();
        TraderState state = TraderState.get(server);
        List<Contract> orders = state.sinks().orders();
        // With no orders nothing is read further and nothing is written.
        if (orders.isEmpty()) return;
        List<Contract> next = new ArrayList<>();
        boolean changed = false;
        for (Contract order : orders) {
            if (order.type() == type && order.kind().equals(kind) && !order.complete()) {
                // The result of add stands in for the old order in the rebuilt list.
                order = order.add(player.getUUID(), amount);
                changed = true;
                if (order.complete()) {
                    done(server, order, player);
                    // A finished order pays out once here and is not carried into the new list.
                    continue;
                }
            }
            next.add(order);
        }
        // The state is written only when an order matched; kills of other kinds leave it alone.
        if (changed) state.setOrders(next);
    }

    private static void done(MinecraftServer server, Contract order, ServerPlayer player) {
        Reputation.earn(server, SkyblockConfig.get().reputationPerBounty, Reputation.Source.CONTRACT, player);
        Telemetry.note(server, "mira_order_done", HuntBoard.contractWhat(order.kind(), order.type().name()), player);
        Component line = Component.translatable("message.ultimateskyblock.visitor_says", Visitors.name(Persona.MIRA),
                Component.translatable("message.ultimateskyblock.mira_order_done", order.describe()))
                .withStyle(ChatFormatting.YELLOW);
        // The news goes to every online player, not just the one who finished the order.
        for (ServerPlayer online : server.getPlayerList().getPlayers()) Overlay.send(online, line);
    }

    /** Mira's open orders, one line each with the progress made; empty when she has none. */
    public static List<Component> lines(MinecraftServer server) {
        List<Component> out = new ArrayList<>();
        for (Contract order : TraderState.get(server).sinks().orders()) {
            out.add(Component.translatable("post.ultimateskyblock.mira_order", Visitors.name(Persona.MIRA),
                    order.describe(), order.done(), order.need()).withStyle(ChatFormatting.DARK_GREEN));
        }
        return out;
    }
}
