/*
 * Builds Ness's stall for a visit and handles what follows from it. compose fills a Stall with one
 * fish line per grade, her goods, her smoked lines and the visit's standing order ids. Species and
 * orders are chosen from what the crew's journal records as caught. post later turns one of those
 * order ids into a board pin and a live offer on the trader, and rewrites the visit in
 * TraderState. landed counts delivered wanted catches and pays the configured milestones, and
 * mutationPremium settles the extra emeralds on a sale.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.trading.MerchantOffer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.fishing.Grade;
import no.garnera.ultimateskyblock.fishing.JournalState;
import no.garnera.ultimateskyblock.fishing.Mutation;
import no.garnera.ultimateskyblock.fishing.Species;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Trophies;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/** Ness's half of the stall: a fish line per grade, her goods and
 *  smoked lines, and the standing orders she can post to the board.
 *  Which species are offered comes from the crew's journal. */
final class Fishmonger {

    /**
     * Namespace prefix for the trade-set ids built in compose.
     */
    private static final String NS = "ultimateskyblock";

    private Fishmonger() {}

    static void compose(WanderingTrader trader, ServerLevel level, TraderState state, Stall stall) {
        MinecraftServer server = level.getServer();
        RandomSource random = level.getRandom();
        // Grades are tried in this fixed order. A grade whose species has no matching trade set
        // gets no line, so the stall can hold fewer than three fish lines.
        for (Grade grade : new Grade[] {Grade.FINE, Grade.TROPHY, Grade.MYTHIC}) {
            String id = species(server, grade, random);
            if (id != null) {
                MerchantOffer line = Trades.offer(trader, level,
                        NS + ":wandering_trader/ness/fish/" + grade.id() + "/" + id);
                if (line != null) {
                    // Only the trophy line is changed by the deep charter, through Trades.paying.
                    // Only the fine line passes through CharterEffects.fineCost.
                    if (grade == Grade.TROPHY && Charters.active(state, "deep")) line = Trades.paying(line, 1);
                    if (grade == Grade.FINE) line = CharterEffects.fineCost(server, line);
                    stall.line(line, "fish");
                }
            }
        }
        Pedlar.set(trader, level, "ness/goods").forEach(stall::add);
        Larder.smoked(trader, level, stall);
        // Orders are kept only as trade ids here; post builds the offer when one is pinned.
        stall.orders.addAll(orders(level, random));
    }

    /** A species the crew has caught at this grade, else any species
     *  the crew has caught, else any species at all. */
    private static @Nullable String species(MinecraftServer server, Grade grade, RandomSource random) {
        // All three candidate lists are filled in one pass over every species, so the fallback
        // needs no second scan.
        List<String> atGrade = new ArrayList<>();
        List<String> caught = new ArrayList<>();
        List<String> any = new ArrayList<>();
        JournalState journal = JournalState.get(server);
        for (Species species : Species.all()) {
            any.add(species.id());
            int grades = 0;
            // Each crew member's grades are OR-ed into one bitmask with a bit per grade ordinal.
            // For example, one member with 0b010 and another with 0b100 give 0b110.
            for (UUID crew : crew(server)) grades |= journal.of(crew).grades(species.id());
            if (grades != 0) caught.add(species.id());
            // A species counts at this grade when its bit is set; for a grade of ordinal 2 this
            // tests mask & 4.
            if ((grades & (1 << grade.ordinal())) != 0) atGrade.add(species.id());
        }
        List<String> from = !atGrade.isEmpty() ? atGrade : !caught.isEmpty() ? caught : any;
        // The result is null only when Species.all() is empty.
        return from.isEmpty() ? null : from.get(random.nextInt(from.size()));
    }

    /** The standing orders for this visit, alternating between the
     *  wanted-fine and wanted-trophy sets; falls back to any unused
     *  wanted-fine order when none fits a caught species. */
    private static List<String> orders(ServerLevel level, RandomSource random) {
        MinecraftServer server = level.getServer();
        JournalState journal = JournalState.get(server);
        List<String> out = new ArrayList<>();
        // The configured count passes through Quarrels.adjust, so the number of slots can differ
        // from the config value.
        int offered = Quarrels.adjust(server, "ness_orders", SkyblockConfig.get().nessOrdersOffered);
        for (int i = 0; i < offered; i++) {
            List<String> pool = new ArrayList<>();
            // Even slots draw from wanted_fine and odd slots from wanted_trophy. With three
            // offered, the slots run fine, trophy, fine.
            for (String ids : Trades.ids(level, i % 2 == 0 ? "ness/wanted_fine" : "ness/wanted_trophy")) {
                // Favour fish the crew has met, when it has any.
                String id = ids.substring(ids.lastIndexOf('/') + 1);
                // The species id is the last path segment of the trade id. Ids already chosen are
                // skipped, so no order appears twice.
                if (!out.contains(ids) && journal.crewCaught(id)) pool.add(ids);
            }
            // A trophy slot with no fitting order also falls back to the fine set.
            if (pool.isEmpty()) for (String ids : Trades.ids(level, "ness/wanted_fine"))
                if (!out.contains(ids)) pool.add(ids);
            // An empty pool adds nothing, so fewer orders than offered can come back.
            if (!pool.isEmpty()) out.add(pool.get(random.nextInt(pool.size())));
        }
        return out;
    }

    /** The mutation premium on a completed sale: the buyer is paid
     *  the extra emeralds the taken mutation is worth. */
    static void mutationPremium(ServerLevel level, MerchantOffer offer, @Nullable ServerPlayer buyer) {
        // A premium is paid only for offers carrying the TakenMutation marker and sold to a known
        // player.
        if (buyer == null || !(offer instanceof TakenMutation marked)) return;
        Mutation mutation = marked.ultimateskyblock$takenMutation();
        // The mark is cleared before paying, so the same mark pays only once.
        marked.ultimateskyblock$takenMutation(null);
        if (mutation == null) return;
        // The extra is the result count times the factor's excess over one, rounded. For example,
        // 3 fish at a factor of 1.5 give round(1.5) = 2 emeralds, and a factor of one or less pays
        // nothing.
        int extra = (int) Math.round(offer.getResult().getCount() * (Mutation.priceFactor() - 1));
        if (extra > 0) {
            Trophies.give(buyer, new ItemStack(Items.EMERALD, extra));
            Telemetry.count(level.getServer(), buyer, "emeralds_in", extra);
        }
    }

    /** Orders that may be posted per visit: two with the deep charter
     *  active, else one. */
    static int posts(TraderState state) {
        return Charters.active(state, "deep") ? 2 : 1;
    }

    /**
     * post compares this count against posts(state) to cap pins per visit.
     */
    static int posted(TraderState state) {
        // Count this visit's posted orders.
        return (int) state.visit().served().stream().filter("order"::equals).count();
    }

    /** Pin one of Ness's standing orders to the board and add it to her
     *  offers; returns whether it was posted. */
    static boolean post(ServerPlayer player, int index) {
        MinecraftServer server = player.level().getServer();
        TraderState state = TraderState.get(server);
        TraderState.Visit visit = state.visit();
        ServerLevel level = server.overworld();
        // The visit's trader is found by the id stored in TraderState. A missing entity, another
        // persona or a non-trader entity all read as Ness being away.
        Entity away = state.current() == null ? null : level.getEntity(state.current());
        if (away == null || visit.who() != Persona.NESS || !(away instanceof WanderingTrader trader)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.ness_away").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // An out-of-range index fails without any message.
        if (index < 0 || index >= visit.orders().size()) return false;
        if (posted(state) >= posts(state)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.ness_posted", posts(state))
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Board capacity comes from Board.size and is checked before anything is pinned.
        if (state.board().size() >= Board.size(player.level().getServer())) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.board_full").withStyle(ChatFormatting.GRAY));
            return false;
        }
        String trade = visit.orders().get(index);
        MerchantOffer offer = Trades.offer(trader, level, trade);
        // If the trade id yields no offer, the method fails with nothing changed.
        if (offer == null) return false;
        // The first order pinned to an empty board is sold hot.
        boolean hot = state.board().isEmpty();
        // Emptiness was read before this call because pin adds the bounty to the board.
        TraderState.Posted bounty = Board.pin(state, offer, trade, Persona.NESS, "wanted");
        List<String> orders = new ArrayList<>(visit.orders());
        orders.remove(index);
        List<String> served = new ArrayList<>(visit.served());
        served.add("order");
        // The slot is the offer list's size before adding, which is the new offer's index. With 7
        // offers, the order lands at slot 7.
        int at = trader.getOffers().size();
        trader.getOffers().add(hot ? Trades.hot(offer, SkyblockConfig.get().bountyHotMultiplier) : offer);
        List<Integer> bounties = new ArrayList<>(visit.bounties());
        bounties.add(at);
        // Map the new offer slot to its board serial.
        Map<String, Long> board = new HashMap<>(visit.board());
        board.put(Integer.toString(at), bounty.serial());
        // The visit is rebuilt with the order removed, the "order" marker that posted counts, and
        // the slot recorded in both bounties and the board map.
        visit = visit.withOrders(orders).withServed(served).withBoard(bounties, board);
        // A hot order also records its offer slot in the visit.
        state.setVisit(hot ? new TraderState.Visit(visit.bounties(), at, visit.rares(), visit.persona(),
                visit.board(), visit.rug(), visit.lines(), visit.held(), visit.served(),
                visit.orders(), visit.punch(), visit.lost(), visit.favours(), visit.fines()) : visit);
        Trades.resend(trader);
        Overlay.send(player,
                Component.translatable("message.ultimateskyblock.visitor_says", Visitors.name(Persona.NESS),
                                Visitors.voice(Persona.NESS, "order", player.getRandom().nextInt(2)))
                        .withStyle(ChatFormatting.YELLOW));
        Visitors.sync(server);
        return true;
    }

    /** A wanted catch landed in the delivery room: count it, and pay
     *  out any milestone it reaches. */
    static void landed(ServerLevel level, WanderingTrader ness, @Nullable ServerPlayer buyer, TraderState state) {
        int landed = state.landWanted();
        // With no buyer, the nearest player within 64 blocks of Ness takes the count. If there is
        // none, the team counter takes it and no milestone can pay.
        ServerPlayer to = buyer != null ? buyer : (ServerPlayer) level.getNearestPlayer(ness, 64);
        if (to != null) Progress.addCounter(to, "ultimateskyblock:wanted_catches", 1L);
        else TeamState.get(level.getServer()).add("ultimateskyblock:wanted_catches", 1L);
        for (int milestone : SkyblockConfig.get().nessMilestones) {
            // Every milestone at or below the count is tried, and payMilestone decides whether it
            // still pays. With a ladder of 5 and 10 and a count of 10, both are tried.
            if (landed >= milestone && to != null && state.payMilestone(milestone)) milestone(to, milestone);
        }
    }

    private static void milestone(ServerPlayer player, int count) {
        int[] ladder = SkyblockConfig.get().nessMilestones;
        int step = 0;
        while (step < ladder.length && ladder[step] != count) step++;
        // Steps 0 to 4 have fixed gifts, and step 1 carries no item. Step 5 and anything past it
        // give the golden rod.
        ItemStack gift = switch (step) {
            case 0 -> named(new ItemStack(Items.TROPICAL_FISH_BUCKET), "pick");
            case 1 -> ItemStack.EMPTY;
            case 2 -> named(new ItemStack(Items.BARREL), "creel");
            case 3 -> new ItemStack(ModBlocks.TROPHY_PLINTH);
            case 4 -> hat();
            default -> golden();
        };
        Trophies.give(player, gift);
        // The milestone text key is capped at 5, matching the default gift.
        MomentPayload.broadcast(player.level().getServer(), MomentPayload.Rarity.RARE,
                Component.translatable("message.ultimateskyblock.ness_milestone", count,
                        Component.translatable("ness.ultimateskyblock.milestone." + Math.min(step, 5)))
                        .withStyle(ChatFormatting.AQUA));
    }

    private static ItemStack named(ItemStack stack, String id) {
        // Italic is switched off because Minecraft renders custom names in italics by default.
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable("item.ultimateskyblock.ness_" + id)
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.AQUA)));
        return stack;
    }

    private static ItemStack hat() {
        ItemStack hat = named(new ItemStack(Items.LEATHER_HELMET), "hat");
        // Cyan's diffuse colour becomes the leather dye.
        hat.set(DataComponents.DYED_COLOR,
                new DyedItemColor(DyeColor.CYAN.getTextureDiffuseColor()));
        return hat;
    }

    private static ItemStack golden() {
        ItemStack rod = named(new ItemStack(Items.FISHING_ROD), "golden_line");
        // The aqua name set by named is replaced here with a gold one. The glint override makes
        // the rod shine without enchantments.
        rod.set(DataComponents.CUSTOM_NAME, Component.translatable("item.ultimateskyblock.ness_golden_line")
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GOLD)));
        rod.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return rod;
    }

    static List<UUID> crew(MinecraftServer server) {
        List<UUID> out = new ArrayList<>();
        for (String id : TeamState.get(server).members()) out.add(UUID.fromString(id));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Online players not on the team are each added once, so their catches count towards
            // the crew too.
            if (!out.contains(player.getUUID())) out.add(player.getUUID());
        }
        return out;
    }
}
