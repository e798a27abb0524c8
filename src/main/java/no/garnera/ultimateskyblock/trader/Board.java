/*
 * Manages the bounty board held in TraderState and keeps it in step with trader offers. Bounties
 * are rolled from weighted per-tier trade pools into free slots, laid onto a trader as offers used
 * down to what each has left, and matched up again through syncStock. Each one is cleared either
 * by a hand-in at the post (submit) or by the ledger (ledgerFill). Both spend a unit through
 * state.use, count it on the current trader's mapped offers, pay emeralds and earn reputation. The
 * board's first post is the hot one: it pays by the hot multiplier and doubles bounty reputation.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.fishing.Grade;
import no.garnera.ultimateskyblock.home.Homes;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.progress.IslandProjects;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.progress.RewardArchive;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * The wall board: bounties posted by visiting traders, kept in the trader state and handed in
 * for emeralds and reputation.
 */
public final class Board {
    /**
     * Kind strings stored on each post. WANTED posts are refused by submit, ledgerWants,
     * ledgerCount and ledgerFill. Tamsin's posting adds a WOOD post only while none is on the
     * board.
     */
    static final String BOUNTY = "bounty";
    static final String WOOD = "wood";
    static final String WANTED = "wanted";
    public static final String FARMED = "farmed";

    private Board() {}

    /** Brings the current trader's bounty offers up to the uses the board says are spent. */
    public static void syncStock(WanderingTrader trader) {
        // Only the server's current trader is touched; any other trader keeps its offers as they
        // are.
        if (!(trader.level() instanceof ServerLevel level) || !Trader.isCurrent(level.getServer(), trader)) {
            return;
        }
        TraderState state = TraderState.get(level.getServer());
        MerchantOffers offers = trader.getOffers();
        // visit().board() maps an offer index, stored as a string key, to a post serial.
        for (var entry : state.visit().board().entrySet()) {
            int index = Integer.parseInt(entry.getKey());
            if (index < 0 || index >= offers.size()) {
                continue;
            }
            // A serial that is no longer on the board counts as zero left, so its offer is used up
            // completely.
            int left = state.board().stream()
                    .filter(p -> p.serial() == entry.getValue())
                    .mapToInt(TraderState.Posted::left)
                    .findFirst()
                    .orElse(0);
            MerchantOffer offer = offers.get(index);
            // Uses are only ever raised, never lowered. Example: maxUses 5 with 2 left targets 3
            // uses, while an offer already at 4 uses stays at 4.
            int used = Math.max(0, offer.getMaxUses() - left);
            // increaseUses adds one use per call, hence the loop up to the target.
            while (offer.getUses() < used) {
                offer.increaseUses();
            }
        }
    }

    /** Hand-ins are taken once the harbour project is done, or when there are no visits. */
    static boolean handInHere(MinecraftServer server) {
        return IslandProjects.done(server, "harbour") || Visitors.noVisits(server);
    }

    /** Hand a posted bounty in: pays emeralds and earns reputation. Returns 1 on success, 0 if it
     *  can't be satisfied right now. */
    public static int submit(ServerPlayer player, long serial) {
        MinecraftServer server = player.level().getServer();
        // Each gate returns 0 before any state changes: a spectator or dead player, a player for
        // whom HitchingPost.stands is false, or a server where hand-ins aren't taken yet.
        if (player.isSpectator() || !player.isAlive() || !HitchingPost.stands(player) || !handInHere(server)) {
            return 0;
        }
        TraderState state = TraderState.get(server);
        List<TraderState.Posted> board = state.board();
        TraderState.Posted posted =
                board.stream().filter(p -> p.serial() == serial).findFirst().orElse(null);
        if (posted == null || WANTED.equals(posted.kind())) {
            return 0;
        }
        // A fresh trader entity, used here only to rebuild the offer from the post's stored trade
        // id.
        WanderingTrader probe = EntityTypes.WANDERING_TRADER.create(player.level(), EntitySpawnReason.EVENT);
        if (probe == null) {
            return 0;
        }
        MerchantOffer offer = Trades.offer(probe, player.level(), posted.trade());
        // Only offers with a single cost that pay emeralds qualify.
        if (offer == null || !offer.getCostB().isEmpty() || !offer.getResult().is(Items.EMERALD)) {
            return 0;
        }
        // The board's first post is the hot one. The board can't be empty here because posted was
        // found in it.
        boolean hot = board.getFirst().serial() == serial;
        if (hot) {
            offer = Trades.hot(offer, SkyblockConfig.get().bountyHotMultiplier);
        }
        // Copies the stacks so the count changes below leave the offer's own stacks untouched.
        ItemStack cost = offer.getCostA().copy();
        ItemStack payout = offer.getResult().copy();
        // The rebuilt offer's cost item must still match the item recorded when the post was
        // pinned.
        if (!BuiltInRegistries.ITEM.getKey(cost.getItem()).toString().equals(posted.want())) {
            return 0;
        }
        // The asked count and the pay come from the post, not from the rebuilt offer.
        cost.setCount(posted.count());
        payout.setCount(pays(posted, hot));
        NonNullList<ItemStack> slots = player.getInventory().getNonEquipmentItems();
        // Favorite stacks and stacks whose components differ are not counted, and the removal loop
        // below uses the same filter.
        int had = slots.stream()
                .filter(i -> !Favorites.is(i)
                        && ItemStack.isSameItemSameComponents(i, cost))
                .mapToInt(ItemStack::getCount)
                .sum();
        // Checked before state.use, so a player who is short of items, or whose payout
        // RewardArchive.fits rejects, leaves the board untouched.
        if (had < cost.getCount() || !RewardArchive.fits(player, List.of(payout))) {
            Overlay.send(
                    player,
                    Component.translatable("message.ultimateskyblock.bounty_short")
                            .withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        // state.use spends one unit and returns null if it can't; past this point the hand-in goes
        // through.
        if (state.use(serial) == null) {
            return 0;
        }
        // close the current trader's screen and count the use on its matching offers
        if (state.current() != null) {
            // The current trader is looked up by id in every level, since any of them may hold it.
            for (ServerLevel level : server.getAllLevels()) {
                Entity entity = level.getEntity(state.current());
                if (entity instanceof WanderingTrader holder) {
                    if (holder.getTradingPlayer() instanceof ServerPlayer buyer) {
                        buyer.closeContainer();
                    }
                    for (var entry : state.visit().board().entrySet()) {
                        if (entry.getValue() == serial) {
                            int index = Integer.parseInt(entry.getKey());
                            if (index < holder.getOffers().size()) {
                                holder.getOffers().get(index).increaseUses();
                            }
                        }
                    }
                }
            }
        }
        // Takes from slots in inventory order until the asked count is gone. Since had already
        // covered the count under the same filter, left reaches zero.
        int left = cost.getCount();
        for (ItemStack i : slots) {
            if (left <= 0 || Favorites.is(i)
                    || !ItemStack.isSameItemSameComponents(i, cost)) {
                continue;
            }
            int n = Math.min(left, i.getCount());
            i.shrink(n);
            left -= n;
        }
        player.getInventory().add(payout);
        // The first-trade key is taken from the offer after any hot adjustment.
        if (state.firstTrade(Trades.key(offer))) {
            Reputation.earn(server, SkyblockConfig.get().reputationFirstOffer, Reputation.Source.TRADE, player);
        }
        // Example: reputationPerBounty 5 earns 10 for the hot bounty and 5 for any other.
        Reputation.earn(
                server,
                SkyblockConfig.get().reputationPerBounty * (hot ? 2 : 1),
                Reputation.Source.BOUNTY,
                player);
        // The bookkeeping from here on runs only after the items and the payout have moved.
        Progress.addCounter(player, "ultimateskyblock:bounties", 1);
        Trader.bountyTurnedIn(server);
        Homes.countTrade(server, Persona.byId(posted.persona()));
        Visitors.sync(server);
        Overlay.send(
                player,
                Component.translatable("message.ultimateskyblock.bounty_handed_in", payout.getCount())
                        .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    // ---- the ledger: contracts are read straight from the board ----

    /** The serial of an open bounty that wants {@code item}, or -1. */
    public static long ledgerWants(MinecraftServer server, Item item) {
        // Returns the first match in board order, skipping wanted posts and posts with nothing
        // left.
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        for (TraderState.Posted posted : TraderState.get(server).board()) {
            if (!WANTED.equals(posted.kind()) && posted.left() > 0 && id.equals(posted.want())) {
                return posted.serial();
            }
        }
        return -1;
    }

    /**
     * The id carries the serial and the units left after this fill, so successive fills of one
     * bounty get distinct ids. Example: serial 7 with 3 left before a fill gives ledger/7/2.
     */
    public static String ledgerParcel(long serial, int left) {
        return "ledger/" + serial + "/" + left;
    }

    /**
     * The item count one unit asks for, or 0 if the serial is gone or is a wanted post.
     */
    public static int ledgerCount(MinecraftServer server, long serial) {
        return TraderState.get(server).board().stream()
                .filter(p -> p.serial() == serial && !WANTED.equals(p.kind()))
                .mapToInt(TraderState.Posted::count)
                .findFirst()
                .orElse(0);
    }

    /** Fills one unit of an open bounty from the ledger: the payout is queued as a parcel and the
     *  reputation and bounty counts land as if it were handed in. False if it wasn't open. */
    public static boolean ledgerFill(ServerLevel level, BlockPos at, long serial) {
        MinecraftServer server = level.getServer();
        TraderState state = TraderState.get(server);
        List<TraderState.Posted> board = state.board();
        TraderState.Posted posted =
                board.stream().filter(p -> p.serial() == serial).findFirst().orElse(null);
        // No item, inventory or hitching-post check is made here; only the post itself must be
        // open.
        if (posted == null || WANTED.equals(posted.kind()) || posted.left() <= 0) {
            return false;
        }
        boolean hot = board.getFirst().serial() == serial;
        // hot and pay are fixed before state.use changes the board.
        int pay = pays(posted, hot);
        TraderState.Posted before = state.use(serial);
        if (before == null) {
            return false;
        }
        // count the use on the current trader's matching offers
        if (state.current() != null) {
            for (ServerLevel l : server.getAllLevels()) {
                if (l.getEntity(state.current()) instanceof WanderingTrader holder) {
                    for (var entry : state.visit().board().entrySet()) {
                        if (entry.getValue() == serial) {
                            int index = Integer.parseInt(entry.getKey());
                            if (index < holder.getOffers().size()) {
                                holder.getOffers().get(index).increaseUses();
                            }
                        }
                    }
                }
            }
        }
        Item item =
                BuiltInRegistries.ITEM.getValue(Identifier.parse(posted.want()));
        // The emeralds are queued as a delivery rather than put into an inventory, so no room is
        // checked.
        Deliveries.queue(
                server,
                ledgerParcel(serial, before.left() - 1),
                "Pell's ledger: " + posted.count() + " "
                        + item.getName(new ItemStack(item)).getString(),
                List.of(new ItemStack(Items.EMERALD, pay)));
        // Reputation is earned with no player attached.
        Reputation.earn(
                level.getServer(),
                SkyblockConfig.get().reputationPerBounty * (hot ? 2 : 1),
                Reputation.Source.BOUNTY,
                null);
        // The bounty counter goes to the nearest player within 128 blocks of the block's centre.
        // If there is none, it isn't counted.
        Player nearest =
                level.getNearestPlayer(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 128, false);
        if (nearest instanceof ServerPlayer player) {
            Progress.addCounter(player, "ultimateskyblock:bounties", 1);
        }
        Trader.bountyTurnedIn(server);
        Homes.countTrade(server, Persona.byId(posted.persona()));
        Visitors.sync(server);
        return true;
    }

    /** Configured size, one more slot per trader tier above the first, capped at the configured max. */
    public static int size(MinecraftServer server) {
        // Example: boardSize 3, boardSizeMax 5 and tier 4 give max(3, min(5, 3 + 3)) = 5. The
        // outer max keeps boardSize even when boardSizeMax is set lower.
        SkyblockConfig cfg = SkyblockConfig.get();
        return Math.max(
                cfg.boardSize, Math.min(cfg.boardSizeMax, cfg.boardSize + Math.max(0, Trader.tier(server) - 1)));
    }

    static void post(WanderingTrader trader, ServerLevel level, TraderState state, Persona persona, int tier) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Post limit: Tamsin uses the pedlar count after the Wilds charter, Ness posts none, and
        // any other persona uses the special count.
        post(trader, level, state, persona, tier,
                persona == Persona.TAMSIN
                        ? CharterEffects.boardPosts(
                                level.getServer(), cfg.boardPostsPedlar)
                        : persona == Persona.NESS ? 0 : cfg.boardPostsSpecial);
    }

    /** Fills free slots for {@code persona} without rerolling what's pinned. */
    static void postRound(ServerLevel level, TraderState state, Persona persona, int tier) {
        // The trader only builds offers; if creation fails, nothing is posted.
        WanderingTrader maker =
                EntityTypes.WANDERING_TRADER.create(level, EntitySpawnReason.EVENT);
        if (maker != null) {
            post(maker, level, state, persona, tier);
        }
    }

    /** Posts a single bounty right away if there's room; Ness posts as Tamsin. True if one was added. */
    static boolean postNow(ServerLevel level, TraderState state, Persona persona) {
        // A full board is refused before any trader is created.
        if (state.board().size() >= size(level.getServer())) {
            return false;
        }
        WanderingTrader maker =
                EntityTypes.WANDERING_TRADER.create(level, EntitySpawnReason.EVENT);
        if (maker == null) {
            return false;
        }
        int before = state.board().size();
        // Ness posts from Tamsin's pools with a limit of one.
        post(maker, level, state, persona == Persona.NESS ? Persona.TAMSIN : persona,
                Trader.tier(level.getServer()), 1);
        // Success is judged by board growth, since a failed pick or offer skips the post without
        // signalling.
        return state.board().size() > before;
    }

    private static void post(
            WanderingTrader trader, ServerLevel level, TraderState state, Persona persona, int tier, int limit) {
        RandomSource random = level.getRandom();
        // only free slots fill — bounties already pinned hold theirs
        int free = size(level.getServer()) - state.board().size();
        int posts = Math.min(free, limit);
        for (int i = 0; i < posts; i++) {
            String kind = BOUNTY;
            List<String> pool;
            if (persona == Persona.TAMSIN) {
                // Once a WOOD post is on the board, later iterations of the same round switch to
                // general bounties.
                boolean wood = state.board().stream().noneMatch(p -> p.kind().equals(WOOD));
                kind = wood ? WOOD : BOUNTY;
                pool = wood
                        ? Trades.ids(level, "bounty_wood_t" + tier)
                        : Trades.ids(
                                level, "bounty_t" + ((i % 2 == 0) ? tier : random.nextInt(tier + 1)));
            } else {
                // specials post themed bounties
                pool = Trades.ids(level, "bounty_theme/" + persona.id() + "_t" + tier);
            }
            // A null pick or offer skips the slot without retrying, so a round can post fewer than
            // its limit.
            String trade = pick(level.getServer(), state, pool, random);
            if (trade != null) {
                MerchantOffer offer = Trades.offer(trader, level, trade);
                if (offer != null) {
                    pin(state, offer, trade, persona, kind);
                }
            }
        }
    }

    /** Pins a built bounty offer to the board. */
    static TraderState.Posted pin(
            TraderState state, MerchantOffer offer, String trade, Persona persona, String kind) {
        // Records the item id, count and grade of the offer's first cost, its max uses and its
        // result count. The common grade is stored as the empty string.
        ItemStack want = offer.getCostA();
        Grade g = Grade.of(want);
        return state.post(
                trade,
                offer.getMaxUses(),
                persona,
                kind,
                BuiltInRegistries.ITEM.getKey(want.getItem()).toString(),
                want.getCount(),
                g == Grade.COMMON ? "" : g.id(),
                offer.getResult().getCount());
    }

    /**
     * A want that can't be parsed is shown as raw text, and an ungraded post uses the plain asks
     * key.
     */
    static Component asks(TraderState.Posted posted) {
        Identifier id =
                Identifier.tryParse(posted.want());
        Component item = id == null
                ? Component.literal(posted.want())
                : new ItemStack(BuiltInRegistries.ITEM.getValue(id)).getHoverName();
        Grade grade = grade(posted.grade());
        return grade == null
                ? Component.translatable("post.ultimateskyblock.asks", posted.count(), item)
                : Component.translatable(
                        "post.ultimateskyblock.asks_graded", posted.count(), grade.displayName(), item);
    }

    /** Emerald reward for a bounty — base count, or scaled by the hot multiplier and rounded up for the hot one. */
    static int pays(TraderState.Posted posted, boolean hot) {
        // Subtracting 1e-9 keeps floating-point error from pushing an exact product up a whole
        // emerald. Example: pay 4 with a multiplier of 1.5 gives 6, while 4 × 1.3 = 5.2 rounds up
        // to 6.
        return hot
                ? (int)
                        Math.ceil(posted.pay() * SkyblockConfig.get().bountyHotMultiplier - 1e-9)
                : posted.pay();
    }

    /** Clears a posted bounty by using up everything it has left. @return false when the post no
     *  longer exists. */
    static boolean pass(TraderState state, long serial) {
        for (TraderState.Posted posted : state.board()) {
            if (posted.serial() == serial) {
                // Calls state.use until it returns null, so a post with several units left is
                // emptied in one call, whatever its kind.
                while (state.use(serial) != null) {
                    // use up every remaining unit
                }
                return true;
            }
        }
        return false;
    }

    private static @Nullable String pick(
            MinecraftServer server, TraderState state, List<String> pool, RandomSource random) {
        // An empty pool yields null, so nothing is posted for that slot.
        if (pool.isEmpty()) {
            return null;
        }
        Set<String> up = new HashSet<>();
        for (TraderState.Posted posted : state.board()) {
            up.add(posted.trade());
        }
        // Trades already on the board are avoided unless every pool entry is posted; then the
        // whole pool is used and duplicates can appear.
        List<String> fresh = new ArrayList<>(pool);
        fresh.removeAll(up);
        List<String> from = fresh.isEmpty() ? pool : fresh;
        int total = 0;
        int[] weights = new int[from.size()];
        for (int i = 0; i < from.size(); i++) {
            weights[i] = weight(server, from.get(i));
            total += weights[i];
        }
        // Weighted roll. Example: weights 3, 1, 1 (total 5) and a roll of 3 go to 0 and then -1,
        // which picks the second trade. total is positive because from isn't empty and weight
        // never returns below 1.
        int roll = random.nextInt(total);
        for (int i = 0; i < from.size(); i++) {
            roll -= weights[i];
            if (roll < 0) {
                return from.get(i);
            }
        }
        return from.getLast();
    }

    /** Pick weight of a bounty trade: items the team has farmed weigh boardFarmedWeight, items in
     *  its codex boardCodexWeight, anything else 1. */
    public static int weight(MinecraftServer server, String trade) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // The item is the trade id's last path segment under the minecraft namespace; for example,
        // a trade id ending in /oak_log gives minecraft:oak_log.
        String item = "minecraft:" + trade.substring(trade.lastIndexOf('/') + 1);
        TeamState team =
                TeamState.get(server);
        // Farmed takes precedence over codex. Configured weights below 1 are raised to 1, so no
        // trade drops out of the roll.
        if (team.distinct(FARMED).contains(item)) {
            return Math.max(1, cfg.boardFarmedWeight);
        }
        if (team.distinct("codex").contains(item)) {
            return Math.max(1, cfg.boardCodexWeight);
        }
        return 1;
    }

    /**
     * Returns null for COMMON's id and for any unknown id, so both read as ungraded.
     */
    static @Nullable Grade grade(String id) {
        for (Grade g : Grade.values()) {
            if (g != Grade.COMMON
                    && g.id().equals(id)) {
                return g;
            }
        }
        return null;
    }

    /** Lays the board's bounties onto a trader, each used down to what it has left; the first one
     *  is the hot bounty. */
    static void lay(WanderingTrader trader, ServerLevel level, TraderState state, Stall stall) {
        // Offers are laid in board order, and only the first offer actually laid gets the hot
        // multiplier.
        boolean first = true;
        for (TraderState.Posted posted : state.board()) {
            MerchantOffer offer = Trades.offer(trader, level, posted.trade());
            if (offer == null) {
                continue;
            }
            // Used down to max uses minus what is left. Example: 5 uses with 2 left shows as 3
            // used.
            offer = Trades.used(offer, offer.getMaxUses() - posted.left());
            if (first) {
                offer = Trades.hot(offer, SkyblockConfig.get().bountyHotMultiplier);
            }
            stall.bounty(offer, posted.serial(), first);
            first = false;
        }
    }
}
