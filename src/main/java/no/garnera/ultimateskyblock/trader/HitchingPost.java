/*
 * Runs the server side of the hitching post block. It stores the single placed post's position in
 * TraderState and mirrors trader and team state onto the block's VISITOR, READY and LODGING
 * properties. It picks standing spots near the post and builds the menu pages: hub, bounties, rug,
 * visitors, charters, pins, orders, summons, wilds and help. Two static maps record where each
 * player last opened the post or a charter hook, and page commands check them through stands or
 * standsForCharters. Only open adds a post entry, so most page commands fail until the player has
 * opened the post. Page builders return Notes.Note values, and the int entry points route through
 * VisPages.show with a page key; forget clears the maps and the nudge counters together.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.credit.VoidLedger;
import no.garnera.ultimateskyblock.hall.Hall;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.IslandProjects;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.progress.RewardService;
import no.garnera.ultimateskyblock.progress.Waiting;
import no.garnera.ultimateskyblock.team.Handout;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.PostObjects;
import no.garnera.ultimateskyblock.ui.PostRoute;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** The hitching post: where visitors dock, and the pages opened from it.
 *
 *  Page commands need the player to stand at the post ({@link #stands}); the
 *  charter pages also accept a charter hook the player opened. */
public final class HitchingPost {
    /**
     * Builds a new one-item stack of the post block on each call, so callers may change the result
     * freely.
     */
    public static ItemStack stack() {
        return new ItemStack(ModBlocks.HITCHING_POST);
    }

    /**
     * Holds only static members; it is never instantiated.
     */
    private HitchingPost() {}

    /** Distance at which a player counts as standing at the post or the hook. */
    private static final double STAND = 8.0;

    /** Where each player opened the post from, so its commands can be tested
     *  against the place they are standing. */
    private static final Map<UUID, GlobalPos> AT = new HashMap<>();

    /** Where each player opened a charter hook from. */
    private static final Map<UUID, GlobalPos> HOOK = new HashMap<>();

    /**
     * Nothing is stored outside a skyblock world. Inside one, the position overwrites whatever
     * TraderState held, so only the most recently placed post is tracked.
     */
    static void placed(ServerLevel level, BlockPos pos, @Nullable ServerPlayer by) {
        // Only a skyblock world remembers a placed post.
        if (!SkyblockState.isSkyblock(level.getServer())) return;
        TraderState trader = TraderState.get(level.getServer());
        // The position is stored as an immutable copy because the BlockPos handed in could be
        // mutable and change after it is stored.
        trader.setPost(GlobalPos.of(level.dimension(), pos.immutable()));
        MapCards.warm(level, pos);
        if (by != null) Overlay.send(by, Component.translatable("message.ultimateskyblock.post_placed").withStyle(ChatFormatting.GOLD));
    }

    /** Forget the remembered post if the broken block was it. */
    static void removed(ServerLevel level, BlockPos pos) {
        // Runs for any broken post block but only clears the record when it names this exact
        // block.
        TraderState trader = TraderState.get(level.getServer());
        GlobalPos post = trader.post();
        // Both the dimension and the position must match. Breaking a second post elsewhere leaves
        // the remembered one in place.
        if (post == null || post.dimension() != level.dimension() || !post.pos().equals(pos)) return;
        trader.setPost(null);
    }

    /** The level holding the post, or null when there is none, it is not loaded,
     *  or the block there is no longer a post. */
    @Nullable
    public static ServerLevel level(MinecraftServer server, TraderState trader) {
        GlobalPos post = trader.post();
        // A missing post or an unknown dimension both give a null level here, so the next check
        // covers both.
        ServerLevel level = post == null ? null : server.getLevel(post.dimension());
        // An unloaded chunk counts as no post, so callers never force the chunk to load just to
        // read the post.
        if (level == null || !level.isLoaded(post.pos())) return null;
        // The stored position is checked against the live block, so a remembered spot that now
        // holds another block gives null rather than a level.
        if (!(level.getBlockState(post.pos()).getBlock() instanceof HitchingPostBlock)) return null;
        return level;
    }

    /** True when a lodging parcel is owed and not yet claimed. */
    public static boolean lodging(TeamState team) {
        // Any parcel key with the lodging prefix that is not yet in parcels_claimed counts. For
        // example, parcels {"lodging/a", "seed/1"} with claimed {"seed/1"} gives true, and
        // claiming "lodging/a" as well gives false.
        return team.distinct("parcels").stream()
                .anyMatch(k -> k.startsWith(LODGING_PARCELS) && !team.distinct("parcels_claimed").contains(k));
    }

    /**
     * The key prefix that marks a parcel as a lodging parcel, both in lodging and in the post's
     * LODGING state.
     */
    public static final String LODGING_PARCELS = "lodging/";
    /**
     * The Perf label under which each signals refresh is timed.
     */
    public static final String SIGNALS_LABEL = "trader.post_signals";

    /** Project the trader's state onto the post block: whether a visitor is
     *  present, whether a reward or parcel waits, and whether lodging is owed. */
    public static void signals(MinecraftServer server) {
        // Try-with-resources closes the timer even when the refresh throws, so every timing is
        // recorded.
        try (Perf.Timer timer = Perf.time(SIGNALS_LABEL)) {
            signalsNow(server);
        }
    }

    private static void signalsNow(MinecraftServer server) {
        // Quits quietly when there is no live, loaded post, so the block properties, post objects
        // and nudge are all skipped.
        TraderState trader = TraderState.get(server);
        ServerLevel level = level(server, trader);
        if (level == null) return;
        TeamState team = TeamState.get(server);
        // trader.post() is non-null here because level returned a level, and that needs a stored
        // post.
        BlockPos at = trader.post().pos();
        BlockState now = level.getBlockState(at);
        // The current visitor's UUID is resolved in the overworld, whichever dimension holds the
        // post. A UUID that no longer resolves to a wandering trader counts as absent.
        boolean present = trader.current() != null && server.overworld().getEntity(trader.current()) instanceof WanderingTrader;
        // READY is set by any pending reward or by any unclaimed parcel of any kind, lodging
        // parcels included. LODGING only looks at the lodging prefix.
        boolean ready = team.rewards().containsValue(TeamState.REWARD_PENDING)
                || team.distinct("parcels").stream().anyMatch(k -> !team.distinct("parcels_claimed").contains(k));
        BlockState next = now
                .setValue(HitchingPostBlock.VISITOR, present)
                .setValue(HitchingPostBlock.READY, ready)
                .setValue(HitchingPostBlock.LODGING, lodging(team));
        // Block states are shared canonical instances, so comparing references finds an unchanged
        // state and skips a needless block update and neighbour notification.
        if (next != now) level.setBlockAndUpdate(at, next);
        // Post objects and the nudge are refreshed on every call, even when the block state did
        // not change.
        PostObjects.refresh(server);
        nudge(server);
    }

    /** When the last nudge fired; {@link Long#MIN_VALUE} means none has. */
    private static long lastNudge = Long.MIN_VALUE;
    /**
     * Counts the nudges fired since the last reset. It is one static counter for the whole server,
     * not one per player.
     */
    private static int nudgesGiven;

    /** Signal a waiting reward when a player is near the post, with a cooldown
     *  and a cap. Resets once nothing is waiting. */
    public static boolean nudge(MinecraftServer server) {
        // Returns true only when a signal was actually emitted this call, so the caller can see
        // whether the cooldown and the cap allowed it.
        TraderState trader = TraderState.get(server);
        ServerLevel level = level(server, trader);
        SkyblockConfig cfg = SkyblockConfig.get();
        // Resets when the post is gone or no reward is pending, so the next pending reward starts
        // again with the full cap and no cooldown.
        if (level == null || !TeamState.get(server).rewards().containsValue(TeamState.REWARD_PENDING)) {
            nudgesGiven = 0;
            lastNudge = Long.MIN_VALUE;
            return false;
        }
        long now = level.getGameTime();
        // Once readyNudgeMax nudges have fired, nothing more fires until the reset case above
        // runs.
        if (nudgesGiven >= cfg.readyNudgeMax) return false;
        // The MIN_VALUE check comes first because now minus MIN_VALUE would overflow. Example:
        // with readyNudgeTicks 600 and the last nudge at tick 1000, tick 1500 is skipped (500 <
        // 600) and tick 1600 can fire.
        if (lastNudge != Long.MIN_VALUE && now - lastNudge < cfg.readyNudgeTicks) return false;
        BlockPos at = trader.post().pos();
        // Only non-spectator players in the post's own level count. Distance is measured to the
        // block centre against 32 squared, that is 1024, so anyone within 32 blocks qualifies.
        boolean near = level.players().stream()
                .anyMatch(p -> !p.isSpectator() && p.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) <= 32 * 32);
        if (!near) return false;
        // The count and the time advance only when a signal is emitted, so a failed attempt uses
        // up neither the cap nor the cooldown.
        nudgesGiven++;
        lastNudge = now;
        Signals.emit(level, at, Signals.Tier.NOTABLE, Signals.cue("post.ready_nudge"));
        return true;
    }

    /** A standable block within the dock radius of the post, or null if none. */
    @Nullable
    static BlockPos dock(ServerLevel level, TraderState trader, RandomSource random) {
        // The level argument must be the level that holds the live post; any other level gives
        // null.
        if (level(level.getServer(), trader) != level) return null;
        BlockPos post = trader.post().pos();
        // The radius is clamped to at least 1 so the sample square is never a single column. With
        // r = 4, nextInt(9) gives 0 to 8, and minus 4 that is an offset of -4 to +4.
        final int r = Math.max(1, SkyblockConfig.get().postDockRadius);
        // Sample positions in the square around the post and keep the first one
        // with solid floor and two clear blocks to stand in.
        for (int tries = 0; tries < 48; tries++) {
            // Each try picks a fresh column. Up to 48 tries times 6 heights, 288 checks in all,
            // run before null is returned.
            int x = post.getX() + random.nextInt(2 * r + 1) - r;
            int z = post.getZ() + random.nextInt(2 * r + 1) - r;
            // The scan runs top-down from two above the post's y to three below it, so within a
            // column the highest standable spot wins.
            for (int y = post.getY() + 2; y >= post.getY() - 3; y--) {
                BlockPos feet = new BlockPos(x, y, z);
                // The post's own position is never returned, even if it would pass the standing
                // test.
                if (feet.equals(post)) continue;
                if (standable(level, feet)) return feet;
            }
        }
        return null;
    }

    /** A standable block beside the post. Falls back to the block above the post. */
    static BlockPos beside(ServerLevel level, BlockPos post) {
        // Each horizontal side is tried at the post's own height and then one block lower, and the
        // first standable spot is returned.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int dy = 0; dy >= -1; dy--) {
                BlockPos feet = post.relative(side).above(dy);
                if (standable(level, feet)) return feet;
            }
        }
        // The fallback is not checked with standable, so callers always get a position but it may
        // not be safe to stand on.
        return post.above();
    }

    /**
     * A spot is standable when the block below has a sturdy top face, both the feet and head
     * blocks have no collision shape, and the feet block holds no fluid.
     */
    static boolean standable(ServerLevel level, BlockPos feet) {
        BlockPos ground = feet.below();
        return level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)
                && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && level.getFluidState(feet).isEmpty();
    }

    /** Why the post tolls. */
    enum Toll {
        /** A visitor arrived; also sends the first-herald hint. */
        ARRIVAL,
        /** The herald alone. */
        FESTIVAL
    }

    /** Sound the herald from the post; on an arrival, hint every player. */
    static void toll(ServerLevel level, BlockPos post, Toll why) {
        // The herald cue is emitted for both toll reasons. Only ARRIVAL goes on to the hints.
        Signals.emit(level, post, Signals.Tier.MAJOR, Signals.cue("post.herald"));
        if (why != Toll.ARRIVAL) return;
        // The hint goes to every online player on the server, not only to those in the post's
        // level.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            Hints.on(player, "herald_first");
        }
    }

    /** Toll the post once, without the arrival hint. */
    public static void tollOnce(MinecraftServer server) {
        // Does nothing when the post is missing, unloaded or no longer a post block.
        TraderState trader = TraderState.get(server);
        ServerLevel level = level(server, trader);
        if (level == null || trader.post() == null) return;
        toll(level, trader.post().pos(), Toll.FESTIVAL);
    }

    /** A dotted column of signals rising above the post, with a beacon cue on
     *  the block above it. */
    static void column(ServerLevel level, BlockPos post) {
        // With y = 1, 3, … 23 this emits 12 signals at heights post+2, post+4 … post+24, leaving a
        // gap at each odd height for the dotted look.
        for (int y = 1; y < 24; y += 2) {
            Signals.emit(level, post.above(1 + y), Signals.Tier.NOTABLE, Signals.cue("post.column"));
        }
        // The beacon cue sits directly on top of the post, below the first column signal.
        Signals.emit(level, post.above(), Signals.Tier.NOTABLE, Signals.cue("post.beacon"));
    }

    /** Open the post for a player standing at it: refreshes the post signals,
     *  then routes to the waiting page or the hub. */
    static void open(ServerPlayer player, BlockPos pos) {
        // Clearing the hook entry makes later charter commands count this post visit rather than
        // an older hook visit.
        HOOK.remove(player.getUUID());
        // This is the only place a post entry is added, so atPost and stands fail until the player
        // has opened a post this way.
        AT.put(player.getUUID(), GlobalPos.of(player.level().dimension(), pos.immutable()));
        // The block properties and post objects are refreshed before routing, so the page and the
        // block agree on what is waiting.
        signals(player.level().getServer());
        MinecraftServer server = player.level().getServer();
        // PostRoute decides from whether anything waits: the waiting page is shown first, and the
        // hub only otherwise.
        switch (PostRoute.next(Waiting.waits(server))) {
            case WAITING -> Waiting.open(player);
            case HUB -> show(player);
        }
    }

    /** Open the hub from elsewhere. */
    public static void showHub(ServerPlayer player) {
        // Skips the position bookkeeping in open, so it does not make later page commands count as
        // standing at the post.
        show(player);
    }

    /** True when the player opened the post and still stands within reach of it. */
    public static boolean atPost(ServerPlayer player) {
        // Unlike atHook, a failed check does not remove the entry. A player who walks back within
        // range of the same post counts again without reopening it.
        GlobalPos at = AT.get(player.getUUID());
        // Three conditions must all hold: the same dimension, a post block still at that spot, and
        // the player within 8 blocks of its centre (squared limit 64).
        return at != null && at.dimension() == player.level().dimension()
                && player.level().getBlockState(at.pos()).getBlock() instanceof HitchingPostBlock
                && player.distanceToSqr(Vec3.atCenterOf(at.pos())) <= STAND * STAND;
    }

    /** True when the player opened a charter hook and still stands at it; forgets
     *  the hook otherwise. */
    private static boolean atHook(ServerPlayer player) {
        // A stale hook entry is removed on the first failed check, so after walking away the
        // player must open the hook again.
        GlobalPos at = HOOK.get(player.getUUID());
        if (at == null) return false;
        if (at.dimension() != player.level().dimension()
                || !(player.level().getBlockState(at.pos()).getBlock() instanceof CharterHookBlock)
                || player.distanceToSqr(Vec3.atCenterOf(at.pos())) > STAND * STAND) {
            HOOK.remove(player.getUUID());
            return false;
        }
        return true;
    }

    /** Like {@link #stands}, but a charter hook also counts. */
    private static boolean standsForCharters(ServerPlayer player) {
        // The post is checked before the hook, so a player at both never has their hook entry
        // tested or dropped.
        if (atPost(player) || atHook(player)) return true;
        // The message asks the player to stand at the post even when a hook would also have
        // counted.
        Overlay.send(player, Component.translatable("message.ultimateskyblock.post_stand").withStyle(ChatFormatting.GRAY));
        return false;
    }

    /** True when the player stands at the post; tells them to go there otherwise. */
    public static boolean stands(ServerPlayer player) {
        if (atPost(player)) return true;
        Overlay.send(player, Component.translatable("message.ultimateskyblock.post_stand").withStyle(ChatFormatting.GRAY));
        return false;
    }

    /** Open the offered charter's page at a charter hook. */
    public static void openOffer(ServerPlayer player, BlockPos hook) {
        // Works without checking stands, since the hook itself is what puts the player in place.
        MinecraftServer server = player.level().getServer();
        TraderState trader = TraderState.get(server);
        String offered = PostObjects.offered(server, trader);
        if (offered == null || trader.post() == null) {
            // Nothing on offer any more: refresh the post objects instead.
            PostObjects.refresh(server);
            return;
        }
        // The hook is recorded only after an offer is confirmed, so a stale hook click leaves no
        // entry behind.
        HOOK.put(player.getUUID(), GlobalPos.of(player.level().dimension(), hook.immutable()));
        charterPage(player, offered);
    }

    /**
     * Clears every piece of static state this class keeps, so a new server or world starts with no
     * players at a post or hook and a fresh nudge cycle.
     */
    static void forget() {
        AT.clear();
        HOOK.clear();
        nudgesGiven = 0;
        lastNudge = Long.MIN_VALUE;
    }

    /** The hub: who is visiting or comes next, the next thing to do, sealed
     *  rewards, and the section buttons. */
    static void show(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        TraderState trader = TraderState.get(server);
        SkyblockConfig cfg = SkyblockConfig.get();
        // The portrait shows the current visitor while someone is visiting, and otherwise the one
        // who comes next.
        Persona who = trader.current() != null ? trader.visit().who() : trader.next();

        List<PageBlock> body = new ArrayList<>();
        // The portrait icon is the registry key of the item the persona holds. Its text is the
        // when line, a newline, and the persona's grey description.
        body.add(new PageBlock.Portrait(BuiltInRegistries.ITEM.getKey(Visitors.held(who).getItem()),
                Visitors.name(who),
                Component.empty().append(when(server, trader)).append("\n")
                        .append(Component.translatable("post.ultimateskyblock.who." + who.id()).withStyle(ChatFormatting.GRAY))));
        // The next-step line is the same text that nextLine gives elsewhere.
        body.add(Pages.next(next(player, server, trader)));

        List<PageButton> actions = new ArrayList<>();
        // One button per sealed reward key.
        for (String key : RewardService.sealedKeys(server)) {
            AdvancementHolder holder = server.getAdvancements().get(Identifier.parse(key));
            if (holder == null) continue;
            // The early-key tooltip shows the reward tier as a roman numeral. When RewardService
            // has no reward for the id, tier 1 is shown.
            actions.add(Pages.half(
                    Component.translatable("rewards.ultimateskyblock.key",
                            RewardService.title(holder)).withStyle(ChatFormatting.YELLOW),
                    Component.translatable("message.ultimateskyblock.reward_key_early",
                            Pages.roman(RewardService.reward(holder.id()).map(r -> r.tier()).orElse(1))),
                    "skyblock rewards " + key));
        }
        // The bounties label gets two arguments, the posted count and Board.size; charters gets
        // the held count; the other buttons get none.
        actions.add(hub("bounties", "skyblock visitors bounties", trader.board().size(), Board.size(server)));
        actions.add(hub("rug", "skyblock visitors rug"));
        actions.add(hub("charters", "skyblock visitors charters", trader.sinks().charters().size()));
        actions.add(hub("visitors", "skyblock visitors who"));
        actions.add(hub("favours", "skyblock visitors favours"));
        Pages.hub(player, "post_hub", Component.translatable("post.ultimateskyblock.title"),
                body, actions);
    }

    /** One hub button, with its tooltip and optional counts for the label. */
    private static PageButton hub(String key, String command, Object... count) {
        // The label key is "post.ultimateskyblock.hub." plus the key, with the counts as
        // translation arguments. The tooltip uses the same key with ".tip".
        return Pages.half(Component.translatable("post.ultimateskyblock.hub." + key, count),
                Component.translatable("post.ultimateskyblock.hub." + key + ".tip"), command);
    }

    /** True while Ness is visiting with orders and posts left to fill. */
    private static boolean ordersOpen(TraderState trader) {
        // Four conditions must all hold: a visitor present, that visitor is Ness, the visit still
        // has orders, and fewer orders are posted than Fishmonger allows.
        return trader.current() != null && trader.visit().who() == Persona.NESS
            && !trader.visit().orders().isEmpty()
            && Fishmonger.posted(trader) < Fishmonger.posts(trader);
    }

    /**
     * The count of rewards waiting to be claimed, taken from RewardService, which decides the
     * first hub line.
     */
    private static int waiting(MinecraftServer server) {
        return RewardService.waiting(server);
    }

    /** The hub's next-step line for this player. */
    public static Component nextLine(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Reads TraderState fresh for each call, so the line reflects the current board and
        // visitor.
        return next(player, server, TraderState.get(server));
    }

    /**
     * The first rule that matches wins: rewards waiting, then no trade yet, then a bounty that can
     * be filled, then the harbour project, then a buyable charter, stored summons, the hall's
     * nudge, and finally the board itself.
     */
    private static Component next(ServerPlayer player, MinecraftServer server, TraderState trader) {
        TeamState team = TeamState.get(server);
        int waiting = waiting(server);
        if (waiting > 0) {
            // Any waiting reward outranks every other suggestion, with the count passed to the
            // message.
            return Component.translatable("post.ultimateskyblock.next.rewards", waiting);
        }
        // Before the first trade the line names only the trade, choosing the "here" wording when a
        // visitor is present.
        if (!trader.traded()) return Component.translatable(trader.current() != null
                ? "post.ultimateskyblock.next.first_trade_here" : "post.ultimateskyblock.next.first_trade");

        // The first bounty the player carries enough for; wanted notices are never
        // handed in. The top row is the hot one.
        boolean harbour = IslandProjects.done(server, "harbour");
        TraderState.Posted due = null;
        boolean premium = false;
        for (int i = 0; i < trader.board().size(); i++) {
            if ("wanted".equals(trader.board().get(i).kind())) continue;
            int have = carried(player, trader.board().get(i));
            if (have < trader.board().get(i).count()) continue;
            due = trader.board().get(i);
            premium = i == 0;
            break;
        }

        // Before the harbour is built, a due bounty is suggested as a hand-in to the present
        // visitor.
        if (due != null && trader.current() != null && !harbour) {
            return Component.translatable("post.ultimateskyblock.next.bounty_visitor",
                    Board.asks(due), Board.pays(due, premium), Visitors.name(trader.visit().who()));
        }

        // With visits turned off and no harbour, the due bounty is pointed at the post itself.
        if (due != null && !harbour && Visitors.noVisits(server)) {
            return Component.translatable("post.ultimateskyblock.next.bounty_here", Board.asks(due), Board.pays(due, premium));
        }

        // Reached when no due bounty matched above. Open tier 2 or higher without a harbour
        // suggests the harbour, even when a due bounty exists but no visitor is here.
        if (team.openTier() >= 2 && !harbour) {
            return Component.translatable("post.ultimateskyblock.next.harbour", IslandProjects.harbourCount(server));
        }
        // Once the harbour is built, a due bounty is always handed in here, whether or not a
        // visitor is present.
        if (due != null && harbour) {
            return Component.translatable("post.ultimateskyblock.next.bounty_here", Board.asks(due), Board.pays(due, premium));
        }
        // Unlike desk, this check ignores who is visiting and needs only open rights plus one
        // eligible charter not yet held.
        if (Charters.rights(server, trader) > 0
                && Charters.ALL.stream().anyMatch(c -> !trader.hasCharter(c) && Charters.eligible(server, trader, c))) {
            return Component.translatable("post.ultimateskyblock.next.charter", Charters.price(trader));
        }
        long stored = team.counter(Visitors.SUMMONS);
        if (stored > 0) {
            return Component.translatable("post.ultimateskyblock.next.summons", stored);
        }
        // Hall.nudge may return null, in which case the board line below is the last resort.
        Component hall = Hall.nudge(server);
        if (hall != null) return hall;
        return Component.translatable(trader.board().isEmpty()
                ? "post.ultimateskyblock.next.board_empty" : "post.ultimateskyblock.next.bounties");
    }

    /** How much of the posted want the player carries, skipping favourites. */
    static int carried(ServerPlayer player, TraderState.Posted posted) {
        // Counts only the main inventory returned by getNonEquipmentItems, so worn armour and the
        // offhand never count.
        int have = 0;
        for (ItemStack slot : player.getInventory().getNonEquipmentItems()) {
            // Items marked as favourites are skipped, so they never count toward a bounty.
            if (slot.isEmpty() || Favorites.is(slot)) continue;
            // Items match on the full registry id string, such as "minecraft:cobblestone". Item
            // components are ignored, and every matching stack is summed.
            if (BuiltInRegistries.ITEM.getKey(slot.getItem()).toString().equals(posted.want())) have += slot.getCount();
        }
        return have;
    }

    /**
     * "minecraft:emerald", used as the pay icon, the cost icon and the fallback icon when a
     * bounty's want id does not parse.
     */
    private static final Identifier EMERALD = Identifier.withDefaultNamespace("emerald");

    /** One board line: what it wants and what it pays, marked when hot. */
    private static Component row(TraderState.Posted posted, boolean premium) {
        // The singular message key is used only when the pay is exactly 1. Any other amount uses
        // the plural key.
        int pays = Board.pays(posted, premium);
        Component line = Component.translatable(pays == 1
                        ? "post.ultimateskyblock.board_row_one" : "post.ultimateskyblock.board_row",
                Board.asks(posted), pays);
        return premium ? Component.translatable("post.ultimateskyblock.hot", line).withStyle(ChatFormatting.RED) : line;
    }

    /** The visitor who posted a bounty, Tamsin when unknown. */
    private static Component poster(TraderState.Posted posted) {
        // An id that does not map to a persona falls back to Tamsin's name rather than failing.
        Persona by = Persona.byId(posted.persona());
        return Visitors.name(by == null ? Persona.TAMSIN : by);
    }

    /** The bounty board: one row per posted bounty with how much the player
     *  carries and what it pays, followed by Mira's order lines. */
    static Notes.@Nullable Note bountiesNote(ServerPlayer player) {
        // A null return means the page is not shown. stands has already told the player to go to
        // the post.
        if (!stands(player)) return null;
        MinecraftServer server = player.level().getServer();
        TraderState trader = TraderState.get(server);
        // handInHere picks the intro text that says whether bounties are answered at the post or
        // to a visitor.
        boolean here = Board.handInHere(server);
        List<TraderState.Posted> board = trader.board();
        List<PageBlock> body = new ArrayList<>();
        body.add(Pages.line(Component.translatable(here
                ? "post.ultimateskyblock.bounties.body_here" : "post.ultimateskyblock.bounties.body")));
        if (board.isEmpty()) {
            // An empty board shows the castaway text before the first trade and the plain empty
            // text after it.
            body.add(Pages.line(Component.translatable(trader.traded()
                    ? "post.ultimateskyblock.bounties.empty" : "post.ultimateskyblock.bounties.castaway")
                    .withStyle(ChatFormatting.GRAY)));
        }
        List<PageButton> actions = new ArrayList<>();
        // Only index 0 is the hot row, so both its label and its pay use the premium rate.
        for (int i = 0; i < board.size(); i++) {
            TraderState.Posted posted = board.get(i);
            int have = carried(player, posted);
            boolean wanted = "wanted".equals(posted.kind()); // wanted notices are never handed in
            // A row is ready only when it is not a wanted notice and the carried count reaches the
            // asked count.
            boolean ready = !wanted && have >= posted.count();
            boolean premium = i == 0;
            Component label = premium
                    ? Component.translatable("post.ultimateskyblock.hot", Board.asks(posted)).withStyle(ChatFormatting.RED)
                    : Board.asks(posted);
            Component detail = ready
                    ? Component.translatable("screen.ultimateskyblock.ledger.post.ready", have).withStyle(ChatFormatting.GREEN)
                    : Component.translatable("screen.ultimateskyblock.ledger.post.carry", poster(posted), have);
            // tryParse returns null for an id that does not parse, and the row then falls back to
            // the emerald icon instead of failing.
            Identifier want = Identifier.tryParse(posted.want());
            // Each row opens that bounty's own page by its serial rather than by index, so the
            // button still points at the same bounty after the board shifts.
            actions.add(Pages.row(label,
                    Component.translatable("post.ultimateskyblock.bounties.row.tip", poster(posted), posted.left(), have, posted.count()),
                    "skyblock visitors bounty " + posted.serial())
                    .withDress(PageButton.Dress.row(want == null ? EMERALD : want, posted.count(), detail)
                            .withCosts(List.of(new PageButton.Cost(EMERALD, Board.pays(posted, premium), -1)))));
        }
        // Order lines go after the intro and the empty-board text, in the order Beastmonger.lines
        // returns them.
        for (Component order : Beastmonger.lines(server)) body.add(Pages.line(order));
        // The title shows the posted count against Board.size, and the back command returns to the
        // post hub.
        return new Notes.Note("bounties", Component.translatable("post.ultimateskyblock.bounties.title",
                board.size(), Board.size(server)), body, actions, 1, "skyblock visitors post");
    }

    public static int bounties(ServerPlayer player) {
        // Shows the page registered under the key "bounties" and returns VisPages.show's result
        // unchanged.
        return VisPages.show(player, "bounties");
    }

    /** One bounty's page: details, how to answer it, hand-in when possible and
     *  pass. Falls back to the board when the serial is gone. */
    static Notes.@Nullable Note bountyNote(ServerPlayer player, long serial) {
        // Bounties are found by serial, and the list index still matters because index 0 is the
        // hot row with premium pay.
        if (!stands(player)) return null;
        MinecraftServer server = player.level().getServer();
        List<TraderState.Posted> board = TraderState.get(server).board();
        for (int i = 0; i < board.size(); i++) {
            TraderState.Posted posted = board.get(i);
            if (posted.serial() != serial) continue;
            boolean wanted = "wanted".equals(posted.kind());
            boolean here = Board.handInHere(server);
            Identifier id = Identifier.tryParse(posted.want());
            List<PageBlock> body = new ArrayList<>();
            // The icon falls back to paper when the want id does not parse.
            body.add(Pages.icon(id == null ? Items.PAPER : BuiltInRegistries.ITEM.getValue(id), row(posted, i == 0)));
            body.add(Pages.line(Component.translatable("post.ultimateskyblock.bounty.detail",
                    poster(posted), posted.left(), carried(player, posted), posted.count())
                    .withStyle(ChatFormatting.GRAY)));
            // A wanted notice always gets its own how-to text. Otherwise handInHere chooses
            // between the post text and the visitor text.
            body.add(Pages.line(Component.translatable(wanted
                    ? "post.ultimateskyblock.bounty.how_wanted"
                    : here ? "post.ultimateskyblock.bounty.how_here" : "post.ultimateskyblock.bounty.how_visitor")));
            List<PageButton> actions = new ArrayList<>();
            // The hand-in button appears only when hand-ins happen here and the bounty is not a
            // wanted notice. It runs the projects bounty command, not a visitors command.
            if (here && !wanted) actions.add(Pages.half(
                    Component.translatable("post.ultimateskyblock.bounty.hand_in").withStyle(ChatFormatting.GREEN),
                    Component.translatable("post.ultimateskyblock.bounty.hand_in.tip", Board.asks(posted), Board.pays(posted, i == 0)),
                    "skyblock projects bounty " + serial));
            // Pass is offered on every bounty, wanted notices included.
            actions.add(Pages.half(Component.translatable("post.ultimateskyblock.pass"),
                    Component.translatable("post.ultimateskyblock.pass_body"), "skyblock visitors pass " + serial));
            return new Notes.Note("bounties", Component.translatable("post.ultimateskyblock.bounty_title"), body, actions,
                    2, "skyblock visitors bounties");
        }
        // Reached only when no posted bounty has this serial, for example after it was filled or
        // passed.
        return bountiesNote(player);
    }

    /** Open one bounty's page; an unknown serial shows the board and returns 0. */
    static int bounty(ServerPlayer player, long serial) {
        // The serial is checked before anything is shown, so an unknown serial falls back to the
        // board page and returns 0 whatever VisPages.show returns.
        boolean known = TraderState.get(player.level().getServer()).board().stream()
                .anyMatch(posted -> posted.serial() == serial);
        int shown = VisPages.show(player, known ? "bounty " + serial : "bounties");
        return known ? shown : 0;
    }

    /** Hand a bounty in and redraw the board when at the post. */
    public static int handIn(ServerPlayer player, long serial) {
        // Does no standing check: Board.submit decides alone, and the board is redrawn only for a
        // player still at the post.
        int done = Board.submit(player, serial);
        if (atPost(player)) bounties(player);
        return done;
    }

    /** Turn a bounty down and redraw the board. */
    static int pass(ServerPlayer player, long serial) {
        if (!stands(player)) return 0;
        // The board is redrawn whether or not the pass succeeded. The pass message and the return
        // value of 1 come only on success.
        boolean done = Board.pass(TraderState.get(player.level().getServer()), serial);
        if (done) Overlay.send(player, Component.translatable("message.ultimateskyblock.bounty_passed").withStyle(ChatFormatting.GRAY));
        bounties(player);
        return done ? 1 : 0;
    }

    /** The rug page: punch card, pinned card, likely next cards, lost-and-found
     *  count, and the pin button when a wanted note is held. */
    static Notes.@Nullable Note rugNote(ServerPlayer player) {
        if (!stands(player)) return null;
        MinecraftServer server = player.level().getServer();
        TraderState trader = TraderState.get(server);
        SkyblockConfig cfg = SkyblockConfig.get();
        TraderState.Sinks sinks = trader.sinks();
        // Stamps are clamped to the card size so the empty-circle repeat count is never negative.
        // Example: size 8 with 10 stamps draws 8 filled circles and 0 empty ones.
        int stamps = Math.min(sinks.stamps(), cfg.punchCardSize);
        List<PageBlock> body = new ArrayList<>();
        body.add(Pages.line(Component.translatable("post.ultimateskyblock.rug.body")));
        body.add(Pages.line(Component.empty()
                .append(Component.translatable("post.ultimateskyblock.punch",
                        "●".repeat(stamps) + "○".repeat(cfg.punchCardSize - stamps),
                        stamps, cfg.punchCardSize).withStyle(ChatFormatting.GOLD)).append("\n")
                .append(Component.translatable(stamps >= cfg.punchCardSize
                                ? "post.ultimateskyblock.punch.full" : "post.ultimateskyblock.punch.how",
                        cfg.punchEmeralds, cfg.punchPickDepth).withStyle(ChatFormatting.GRAY))));
        // The pinned card's name comes from the seen map's translation key. When that map lacks
        // the card, the card id itself is used as the key.
        body.add(Pages.line(sinks.pinned().isEmpty()
                ? Component.translatable("post.ultimateskyblock.no_pin").withStyle(ChatFormatting.GRAY)
                : Component.translatable("post.ultimateskyblock.pinned",
                        Component.translatable(sinks.seen().getOrDefault(sinks.pinned(), sinks.pinned()))).withStyle(ChatFormatting.GOLD)));
        // The likely-cards line is added only after the first trade.
        if (trader.traded()) body.add(Pages.line(likely(server, trader)));
        if (cfg.lostAndFound) {
            // The lost-and-found count is the number of VoidLedger entries, and it is shown only
            // when the config enables the feature.
            int owed = VoidLedger.get(server).entries().size();
            body.add(Pages.line(Component.translatable(owed == 0
                            ? "post.ultimateskyblock.lost_none" : "post.ultimateskyblock.lost", owed)
                    .withStyle(ChatFormatting.GRAY)));
        }

        List<PageButton> actions = new ArrayList<>();
        // The pin button needs three things: nothing pinned yet, at least one seen card, and a
        // wanted note somewhere in the inventory.
        if (sinks.pinned().isEmpty() && !sinks.seen().isEmpty() && holdsNote(player)) {
            actions.add(Pages.row(Component.translatable("post.ultimateskyblock.pin_button").withStyle(ChatFormatting.GOLD),
                    Component.translatable("post.ultimateskyblock.pin_body"), "skyblock visitors pins"));
        }
        return new Notes.Note("rug", Component.translatable("post.ultimateskyblock.rug.title"), body,
                actions, 1, "skyblock visitors post");
    }

    static int rug(ServerPlayer player) {
        return VisPages.show(player, "rug");
    }

    /** The likely next rare cards, named when seen and counted when not, and how
     *  many rare cards have been seen. */
    private static Component likely(MinecraftServer server, TraderState trader) {
        // Seen cards are listed by name and unseen ones only counted, so the page never names a
        // card the player has not met.
        TraderState.Sinks sinks = trader.sinks();
        MutableComponent names = Component.empty();
        int known = 0;
        int unknown = 0;
        for (String card : likelyNext(server)) {
            if (sinks.seen().containsKey(card)) {
                // The postfix increment puts a separator before every name except the first, which
                // gives "A, B, C".
                names.append(known++ == 0 ? "" : ", ").append(Component.translatable(sinks.seen().get(card)));
            } else {
                unknown++;
            }
        }
        // Four cases are picked by the two counts. Example: likely cards [a, b, c] with a and c
        // seen gives the mixed text with "A, C" and 1 unseen.
        Component next = known == 0 && unknown == 0 ? Component.translatable("post.ultimateskyblock.rug.likely_none")
                : known == 0 ? Component.translatable("post.ultimateskyblock.rug.likely_unseen", unknown)
                : unknown == 0 ? Component.translatable("post.ultimateskyblock.rug.likely", names)
                : Component.translatable("post.ultimateskyblock.rug.likely_mixed", names, unknown);
        // The seen total is compared with the number of rare trade ids in the overworld.
        return Component.empty().append(next.copy().withStyle(ChatFormatting.AQUA)).append("\n")
                .append(Component.translatable("post.ultimateskyblock.rug.seen",
                        sinks.seen().size(), Trades.ids(server.overworld(), "rare").size()).withStyle(ChatFormatting.GRAY));
    }

    public static int rugCardCount(MinecraftServer server) {
        // The rug card count for the current trader tier, as given by Pedlar.
        return Pedlar.rugCards(server, TraderState.get(server), Trader.tier(server));
    }

    /** The cards the next rug would likely show: the usual count, widened to the
     *  pick depth when the punch card is full, with the pinned card (or the due
     *  outpost map) put first. */
    public static List<String> likelyNext(MinecraftServer server) {
        SkyblockConfig cfg = SkyblockConfig.get();
        TraderState trader = TraderState.get(server);
        int tier = Trader.tier(server);
        // A full punch card raises the count to at least the pick depth but never lowers it.
        // Example: 3 rug cards with pick depth 5 gives 5, and 6 cards stays 6.
        int offer = rugCardCount(server);
        boolean pick = trader.sinks().stamps() >= cfg.punchCardSize;
        if (pick) offer = Math.max(offer, cfg.punchPickDepth);
        String pin = trader.sinks().pinned();
        // When nothing is pinned and MapFirst.due agrees, the outpost map takes the pinned place.
        // The outpost map's seen flag is passed in so MapFirst can use it.
        if (pin.isEmpty() && MapFirst.due(cfg.favoursEnabled, false, tier, trader.sinks().first(),
                trader.sinks().seen().containsKey("ultimateskyblock:wandering_trader/rare/outpost_map")))
            pin = "ultimateskyblock:wandering_trader/rare/outpost_map";
        // Deck.peek builds the list from the overworld, the tier, the widened count and the chosen
        // pin.
        return Deck.peek(server.overworld(), trader, tier, offer, pin);
    }

    /** The visitors page: reputation, one row per persona with its standing,
     *  then summons, orders, mail and help buttons. */
    static Notes.@Nullable Note whoNote(ServerPlayer player) {
        if (!stands(player)) return null;
        MinecraftServer server = player.level().getServer();
        SkyblockConfig cfg = SkyblockConfig.get();
        TraderState trader = TraderState.get(server);
        TeamState team = TeamState.get(server);
        long now = server.overworld().getGameTime();
        List<PageBlock> body = new ArrayList<>();
        // The reputation summary sits alone in the body, while every persona row and extra action
        // goes into the button list.
        body.add(Pages.line(reputation(server, trader)));

        List<PageButton> actions = new ArrayList<>();
        Set<Persona> home = Residents.housed(server);
        // Each persona gets exactly one short standing. The first match wins: here now, housed,
        // locked, coming next, and otherwise joined.
        for (Persona persona : Persona.values()) {
            boolean here = trader.current() != null && trader.visit().who() == persona;
            // Remaining times go through minutes, so a departure or arrival already past shows as
            // 0 rather than a negative number.
            Component standing = here
                    ? Component.translatable("post.ultimateskyblock.who.short.here", minutes(trader.depart() - now))
                    : home.contains(persona) ? Component.translatable("home.ultimateskyblock.resident.who")
                    : !trader.unlocked(persona) ? Component.translatable("post.ultimateskyblock.who.short.locked")
                    : trader.current() == null && trader.next() == persona
                    ? Component.translatable("post.ultimateskyblock.who.short.next", minutes(trader.nextVisit() - now))
                    : Component.translatable("post.ultimateskyblock.who.short.joined");
            // Colour marks the state: green when visiting, white when unlocked, grey when locked.
            // Each row opens that persona's wares.
            actions.add(Pages.row(Visitors.name(persona).copy()
                            .withStyle(here ? ChatFormatting.GREEN
                                    : trader.unlocked(persona) ? ChatFormatting.WHITE : ChatFormatting.GRAY),
                    Component.empty().append(Component.translatable("post.ultimateskyblock.who." + persona.id()))
                            .append("\n")
                            .append(Component.translatable("post.ultimateskyblock.wares.tip", Visitors.name(persona))),
                    "skyblock visitors wares " + persona.id())
                    .withDress(PageButton.Dress.row(BuiltInRegistries.ITEM.getKey(Visitors.held(persona).getItem()), 0,
                            standing)));
        }
        long summons = team.counter(Visitors.SUMMONS);
        // The summons button appears only while the team holds at least one summons.
        if (summons > 0) actions.add(Pages.row(Component.translatable("post.ultimateskyblock.summons_button", summons)
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable("post.ultimateskyblock.summons_button.tip"), "skyblock visitors summons"));
        if (ordersOpen(trader)) {
            actions.add(Pages.row(Component.translatable("post.ultimateskyblock.orders_button").withStyle(ChatFormatting.AQUA),
                    Component.translatable("post.ultimateskyblock.orders_button.tip"), "skyblock visitors orders"));
        }
        // Mail is offered only for a priced item in the main hand while slots are free.
        if (Tinker.mailOpen(trader)) {
            ItemStack hand = player.getMainHandItem();
            // The held item must be non-empty and have a Tinker cost above 0, and the mailed count
            // must be below the slot limit.
            if (!hand.isEmpty() && Tinker.cost(hand) > 0 && Tinker.mailed(server) < cfg.pellMailSlots) {
                actions.add(Pages.row(Component.translatable("post.ultimateskyblock.mail_button",
                                Tinker.postage(trader, hand)).withStyle(ChatFormatting.YELLOW),
                        Component.translatable("post.ultimateskyblock.mail_button.tip",
                                hand.getHoverName(), Tinker.mailed(server), cfg.pellMailSlots), "skyblock visitors mail"));
            }
        }
        // Help is always the last button on the page.
        actions.add(Pages.row(Component.translatable("post.ultimateskyblock.hub.help"),
                Component.translatable("post.ultimateskyblock.hub.help.tip"), "skyblock visitors help"));
        return new Notes.Note("wares", Component.translatable("post.ultimateskyblock.who.title"), body, actions,
                1, "skyblock visitors post");
    }

    /**
     * Shows the page registered under the key "who" and returns VisPages.show's result.
     */
    static int who(ServerPlayer player) { return VisPages.show(player, "who"); }

    /** Set the patron visitor ("none" clears it), report a refusal, then show
     *  the favours page. */
    static int patron(ServerPlayer player, String id) {
        // The player must stand at the post. "none" gives a null persona, which is passed on as
        // the choice to clear.
        if (!stands(player)) return 0;
        MinecraftServer server = player.level().getServer();
        Persona persona = Persona.byId(id);
        // An id that is neither a persona nor "none" is refused with a message and changes
        // nothing.
        if (persona == null && !id.equals("none")) {
            Overlay.send(player, Component.translatable("regard.ultimateskyblock.patron.unknown", id).withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        // Every result, a refusal included, ends on the favours page, whose return value is passed
        // back.
        Patron.Result result = Patron.set(server, persona, player);
        SkyblockConfig cfg = SkyblockConfig.get();
        switch (result) {
            case NEEDS_FRIEND -> Overlay.send(player, Component.translatable(
                    "regard.ultimateskyblock.patron.friend", Visitors.name(persona)).withStyle(ChatFormatting.YELLOW));
            case SHORT -> Overlay.send(player, Component.translatable(
                    "regard.ultimateskyblock.patron.short", cfg.patronSwapReputation).withStyle(ChatFormatting.YELLOW));
            default -> {}
        }
        return Favours.page(player);
    }

    /** A visitor's name and title followed by their current standing. */
    static Component heading(MinecraftServer server, TraderState trader, Persona persona) {
        SkyblockConfig cfg = SkyblockConfig.get();
        TeamState team = TeamState.get(server);
        long now = server.overworld().getGameTime();
        Component status;
        // Uses the same precedence as the short standing in whoNote, but with the long message
        // keys and extra detail for locked personas.
        if (trader.current() != null && trader.visit().who() == persona) {
            status = Component.translatable("post.ultimateskyblock.who.here",
                    minutes(trader.depart() - now)).withStyle(ChatFormatting.GREEN);
        } else if (Residents.housed(server).contains(persona)) {
            status = Component.translatable("home.ultimateskyblock.resident.who").withStyle(ChatFormatting.GREEN);
        } else if (!trader.unlocked(persona)) {
            // What each locked visitor still needs before joining.
            MutableComponent joins = switch (persona) {
                // Progress is clamped so it never shows above the target. Example: 12 catches
                // against a target of 10 shows 10 of 10.
                case NESS -> Component.translatable("post.ultimateskyblock.who.ness.joins",
                        Math.min(cfg.fishmongerUnlockCatches, team.counter("ultimateskyblock:void_catches")),
                        cfg.fishmongerUnlockCatches);
                // While VisitorOrder gives a camp day, that day replaces Mira's kinds progress.
                case MIRA -> VisitorOrder.campDay(server) != null
                        ? Component.translatable("post.ultimateskyblock.who.mira.camp", VisitorOrder.campDay(server))
                        : Component.translatable("post.ultimateskyblock.who.mira.joins",
                                Math.min(cfg.beastmongerUnlockKinds, Visitors.kindsKnown(server)),
                                cfg.beastmongerUnlockKinds);
                // Any locked persona other than Ness and Mira gets the tier requirement text.
                default -> Component.translatable("post.ultimateskyblock.who.pell.joins",
                        Component.translatable("tier.ultimateskyblock."
                                + VisitorOrder.pellTier(server, cfg.tinkerUnlockTier)));
            };
            status = joins.withStyle(ChatFormatting.DARK_GRAY);
        } else if (trader.current() == null && trader.next() == persona) {
            status = Component.translatable("post.ultimateskyblock.who.next",
                    minutes(trader.nextVisit() - now)).withStyle(ChatFormatting.YELLOW);
        } else {
            status = Component.translatable("post.ultimateskyblock.who.joined").withStyle(ChatFormatting.GRAY);
        }
        // The name and title are gold when unlocked and grey when locked, and the standing follows
        // after a space.
        return Component.empty()
                .append(Component.translatable("post.ultimateskyblock.who.name", Visitors.name(persona),
                        Component.translatable("persona.ultimateskyblock." + persona.id() + ".title"))
                        .withStyle(trader.unlocked(persona) ? ChatFormatting.GOLD : ChatFormatting.GRAY))
                .append(" ").append(status);
    }

    /** The reputation line: current tier, what the next tier brings, and a note
     *  when the trader tier caps it. */
    private static Component reputation(MinecraftServer server, TraderState trader) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // A negative next threshold means no higher tier, and the line then reads as the top tier.
        int tier = trader.reputationTier(server);
        int next = trader.nextThreshold(server);
        MutableComponent line = Component.translatable("post.ultimateskyblock.who.reputation",
                trader.reputation(), tier, cfg.reputationThresholds.length).withStyle(ChatFormatting.AQUA);

        if (next < 0) {
            line.append(" ").append(Component.translatable("post.ultimateskyblock.who.reputation.top"));
        } else {
            // The perks list describes the tier just above the current one. Each perk ends with ",
            // ", and the always-present cards entry comes last.
            int target = tier + 1;
            MutableComponent brings = Component.empty();
            // The board perk is listed only when the next tier really enlarges the board, which
            // stops once boardSizeMax is reached.
            if (boardAt(cfg, target) > boardAt(cfg, target - 1)) brings.append(
                    Component.translatable("post.ultimateskyblock.rep.board", boardAt(cfg, target))).append(", ");
            // The stay bonus is listed only for tier 2 and converted from ticks to minutes.
            // Example: 6000 ticks shows 5.
            if (target == 2 && cfg.traderStayBonusTicks > 0) brings.append(
                    Component.translatable("post.ultimateskyblock.rep.stay", cfg.traderStayBonusTicks / 1200)).append(", ");
            // The larger rug is listed only for tier 3, and only when the late card count is
            // higher than the base count.
            if (target == 3 && cfg.rugCardsLate > cfg.rugCards) brings.append(
                    Component.translatable("post.ultimateskyblock.rep.rug", cfg.rugCardsLate)).append(", ");
            // Every tier up to charterMax also brings a charter right.
            if (target <= cfg.charterMax) brings.append(Component.translatable("post.ultimateskyblock.rep.charter")).append(", ");
            brings.append(Component.translatable("post.ultimateskyblock.rep.cards"));
            line.append(" ").append(Component.translatable("post.ultimateskyblock.who.reputation.next",
                    next - trader.reputation(), target, brings));
        }
        line.append("\n").append(Component.translatable("post.ultimateskyblock.who.reputation.how")
                .withStyle(ChatFormatting.GRAY));
        // A trader tier below the reputation tier adds a grey note that the lower trader tier caps
        // the reputation.
        if (Trader.tier(server) < tier) line.append(" ").append(
                Component.translatable("post.ultimateskyblock.who.reputation.capped", Trader.tier(server)).withStyle(ChatFormatting.GRAY));
        return line;
    }

    private static int boardAt(SkyblockConfig cfg, int tier) {
        // Adds one board slot per tier above 1, capped at boardSizeMax and never below boardSize.
        // Example: size 3 with max 6 gives tier 1 → 3, tier 2 → 4 and tier 5 → 6; if max is below
        // size, size wins.
        return Math.max(cfg.boardSize, Math.min(cfg.boardSizeMax, cfg.boardSize + Math.max(0, tier - 1)));
    }

    /** The help page: six help lines and the signals note. */
    static Notes.@Nullable Note helpNote(ServerPlayer player) {
        // Keys help.0 to help.5 are joined with newlines into one block, followed by the grey
        // signals line. The page has no buttons.
        if (!stands(player)) return null;
        MutableComponent text = Component.empty();
        for (int i = 0; i < 6; i++) {
            text.append(i == 0 ? "" : "\n").append(Component.translatable("post.ultimateskyblock.help." + i));
        }
        return new Notes.Note("notes", Component.translatable("post.ultimateskyblock.help.title"),
                List.of(Pages.line(text),
                        Pages.line(Component.translatable("post.ultimateskyblock.help.signals").withStyle(ChatFormatting.GRAY))),
                List.of(), 1, "skyblock visitors post");
    }

    /**
     * Shows the page registered under the key "help" and returns VisPages.show's result.
     */
    static int help(ServerPlayer player) { return VisPages.show(player, "help"); }

    /** Who is here and until when, or who comes next and when. */
    private static Component when(MinecraftServer server, TraderState trader) {
        // Visits turned off win over everything. Otherwise the line shows the current visitor's
        // departure or the next visitor's arrival.
        long now = server.overworld().getGameTime();
        if (Visitors.noVisits(server)) {
            return Component.translatable("home.ultimateskyblock.resident.post").withStyle(ChatFormatting.YELLOW);
        }
        if (trader.current() != null) {
            return Component.translatable("post.ultimateskyblock.here",
                    Visitors.name(trader.visit().who()), minutes(trader.depart() - now))
                    .withStyle(ChatFormatting.YELLOW);
        }
        return Component.translatable("post.ultimateskyblock.next",
                Visitors.name(trader.next()), minutes(trader.nextVisit() - now))
                .withStyle(ChatFormatting.YELLOW);
    }

    /** Ticks to whole minutes, rounded up and never negative. */
    private static long minutes(long ticks) { return Math.max(0, (ticks + 1199) / 1200); }

    /** True when the player carries a wanted note. */
    private static boolean holdsNote(ServerPlayer player) {
        // Walks the whole inventory, armour and offhand included, unlike carried.
        for (ItemStack stack : player.getInventory()) if (Visitors.isWantedNote(stack)) return true;
        return false;
    }

    /** The pin page: one button per seen card. */
    static Notes.@Nullable Note pinsNote(ServerPlayer player) {
        // Buttons carry the index of each card in a copy of the seen map's keys. pinAt rebuilds
        // the same list, so this relies on the map's iteration order not changing between showing
        // the page and clicking it.
        if (!stands(player)) return null;
        TraderState trader = TraderState.get(player.level().getServer());
        List<PageButton> actions = new ArrayList<>();
        List<String> cards = new ArrayList<>(trader.sinks().seen().keySet());
        for (int i = 0; i < cards.size(); i++) {
            actions.add(Pages.row(Component.translatable(trader.sinks().seen().get(cards.get(i))), null,
                    "skyblock visitors pin " + i));
        }
        return new Notes.Note("rug", Component.translatable("post.ultimateskyblock.pin_title"),
                List.of(Pages.line(Component.translatable("post.ultimateskyblock.pin_body"))), actions, 1,
                "skyblock visitors rug");
    }

    /**
     * Shows the page registered under the key "pins" and returns VisPages.show's result.
     */
    static int pins(ServerPlayer player) { return VisPages.show(player, "pins"); }

    /** Pin a seen card, spending one wanted note. Refused when a card is already
     *  pinned, the card was never seen, or no note is carried. */
    public static boolean pin(ServerPlayer player, String card) {
        // Does no standing check itself; pinAt does that before calling it.
        TraderState trader = TraderState.get(player.level().getServer());
        if (!trader.sinks().pinned().isEmpty()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.pin_taken").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // A card never seen is refused without any message to the player.
        if (!trader.sinks().seen().containsKey(card)) return false;
        // Takes one note from the first wanted-note stack found in inventory order. The card is
        // pinned in the same step.
        for (ItemStack stack : player.getInventory()) {
            if (Visitors.isWantedNote(stack)) {
                stack.shrink(1);
                trader.setPinned(card);
                Overlay.send(player, Component.translatable("message.ultimateskyblock.pinned",
                        Component.translatable(trader.sinks().seen().get(card))).withStyle(ChatFormatting.GOLD));
                return true;
            }
        }
        Overlay.send(player, Component.translatable("message.ultimateskyblock.pin_no_note").withStyle(ChatFormatting.GRAY));
        return false;
    }

    /** Pin the seen card at an index of the pin page. */
    static int pinAt(ServerPlayer player, int index) {
        // The index is checked against both bounds, so a stale or forged index gives 0 instead of
        // an exception.
        if (!stands(player)) return 0;
        List<String> cards = new ArrayList<>(TraderState.get(player.level().getServer()).sinks().seen().keySet());
        // pin runs only when the index is in range, because the && stops at the first false check.
        boolean done = index >= 0 && index < cards.size() && pin(player, cards.get(index));
        rug(player); // back to the rug page, whatever the answer
        return done ? 1 : 0;
    }

    /** Ness's orders, one button apiece, reachable near Ness or at the post. */
    static Notes.@Nullable Note ordersNote(ServerPlayer player) {
        // Near Ness the standing check is skipped, so a player at Ness never gets the
        // go-to-the-post message.
        if (!nearNess(player) && !stands(player)) return null;
        TraderState trader = TraderState.get(player.level().getServer());
        List<PageButton> actions = new ArrayList<>();
        // Each button carries the order's index in the current visit's list, which Fishmonger.post
        // receives.
        List<String> orders = trader.visit().orders();
        for (int i = 0; i < orders.size(); i++) {
            actions.add(Pages.row(order(orders.get(i)),
                    Component.translatable("post.ultimateskyblock.order.tip"),
                    "skyblock visitors order " + i));
        }
        // The body shows one of two voice lines chosen at random and the number of orders still
        // postable. The back command is offered only to a player at the post.
        return new Notes.Note("bounties", Component.translatable("post.ultimateskyblock.orders_title"),
                List.of(Pages.icon(Visitors.held(Persona.NESS).getItem(),
                                Visitors.voice(Persona.NESS, "orders", player.getRandom().nextInt(2))
                                        .copy().withStyle(ChatFormatting.ITALIC)),
                        Pages.line(Component.translatable("post.ultimateskyblock.orders_body",
                                Fishmonger.posts(trader) - Fishmonger.posted(trader)))),
                actions, 1, atPost(player) ? "skyblock visitors post" : null);
    }

    /**
     * Shows the page registered under the key "orders" and returns VisPages.show's result.
     */
    static int orders(ServerPlayer player) { return VisPages.show(player, "orders"); }

    /** An order's label from its trade id: the last path part is the species,
     *  the one before it the grade ("fine" when absent). */
    static Component order(String trade) {
        // Splits on "/". Example: "ns:catch/prime/cod" gives species "cod" and grade "prime", and
        // "cod" alone gives species "cod" with grade "fine".
        String[] parts = trade.split("/");
        String species = parts[parts.length - 1];
        String grade = parts.length >= 2 ? parts[parts.length - 2] : "fine";
        return Component.translatable("post.ultimateskyblock.order",
                Component.translatable("grade.ultimateskyblock." + grade),
                Component.translatable("item.ultimateskyblock." + species));
    }

    /**
     * Ness is looked up in the player's own level and must be within 8 blocks. A UUID that does
     * not resolve there counts as not near.
     */
    private static boolean nearNess(ServerPlayer player) {
        TraderState trader = TraderState.get(player.level().getServer());
        return trader.current() != null && trader.visit().who() == Persona.NESS
            && player.level().getEntity(trader.current()) instanceof Entity ness
            && player.distanceTo(ness) <= 8.0;
    }

    /** Post one order, then show the hub when at the post. */
    static int post(ServerPlayer player, int index) {
        // Posting is allowed near Ness or at the post. The hub is shown afterwards only at the
        // post, so a player at Ness is left on their current view.
        if (!nearNess(player) && !stands(player)) return 0;
        // Fishmonger.post's success becomes the 1 or 0 returned to the command.
        boolean done = Fishmonger.post(player, index);
        if (atPost(player)) show(player);
        return done ? 1 : 0;
    }

    /** The charters buyable at the post: none while Tamsin is visiting or when no
     *  charter rights are open, otherwise every eligible charter not yet held. */
    private static List<String> desk(MinecraftServer server, TraderState trader) {
        // The list is empty while Tamsin is visiting, so charters are then offered through her
        // rather than at the post.
        List<String> open = new ArrayList<>();
        boolean menu = trader.current() != null && trader.visit().who() == Persona.TAMSIN;
        if (!menu && Charters.rights(server, trader) > 0) {
            for (String charter : Charters.ALL) {
                if (!trader.hasCharter(charter) && Charters.eligible(server, trader, charter)) open.add(charter);
            }
        }
        return open;
    }

    /**
     * Command alias for the charters page.
     */
    static int desk(ServerPlayer player) { return charters(player); }

    /** The standing of one charter; each charter is exactly one of these. */
    private enum Standing {
        /** Held. */
        HELD(ChatFormatting.GREEN),
        /** Buyable at the post. */
        BUY(ChatFormatting.GOLD),
        /** Eligible with rights open, but not buyable at the post. */
        TAMSIN(ChatFormatting.GOLD),
        /** Eligible, but no charter rights are open. */
        UNEARNED(ChatFormatting.GRAY),
        /** Not eligible. */
        NEEDS(ChatFormatting.DARK_GRAY);

        /**
         * The colour of the standing line on a single charter's page.
         */
        private final ChatFormatting colour;

        Standing(ChatFormatting colour) { this.colour = colour; }

        /**
         * The lower-case constant name ends the standing's translation key, for example
         * "unearned".
         */
        private String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * The checks run in a fixed order, so each charter gets exactly one standing: held, then not
     * eligible, then no open rights, then buyable here or only through Tamsin.
     */
    private static Standing standing(MinecraftServer server, TraderState trader, String charter) {
        if (trader.hasCharter(charter)) return Standing.HELD;
        if (!Charters.eligible(server, trader, charter)) return Standing.NEEDS;
        if (Charters.rights(server, trader) <= 0) return Standing.UNEARNED;
        return desk(server, trader).contains(charter) ? Standing.BUY : Standing.TAMSIN;
    }

    /** The charters page: rows from {@link CharterPageRules}, with the hook count
     *  and the player's emeralds. */
    public static Notes.@Nullable Note chartersNote(ServerPlayer player) {
        // Accepts players at the post or at a charter hook they opened.
        if (!standsForCharters(player)) return null;
        MinecraftServer server = player.level().getServer();
        TraderState trader = TraderState.get(server);
        SkyblockConfig cfg = SkyblockConfig.get();
        int own = Charters.rights(server, trader);
        int emeralds = Tinker.emeralds(player);
        int price = Charters.price(trader);
        var charters = new ArrayList<CharterPageRules.Charter>();
        for (String charter : Charters.ALL) {
            charters.add(new CharterPageRules.Charter(charter, trader.hasCharter(charter),
                Charters.eligible(server, trader, charter)));
        }
        List<String> desk = desk(server, trader);
        List<PageButton> actions = new ArrayList<>();
        // CharterPageRules turns held and eligible flags, open rights, price, emeralds and
        // reputation into grouped rows. Each row's first id is the charter it stands for.
        for (CharterPageRules.Row row : CharterPageRules.rows(charters, own, price, emeralds,
                trader.nextThreshold(server), trader.reputation())) {
            String charter = row.ids().getFirst();
            // The paper glyph is shared by every row that is not bought at the post.
            PageButton.Dress glyph = PageButton.Dress.row(Identifier.withDefaultNamespace("paper"), 0, Component.empty());
            actions.add(switch (row.kind()) {
                case BUY -> {
                    Component name = Component.translatable("charter.ultimateskyblock." + charter);
                    Component effect = Component.translatable("charter.ultimateskyblock." + charter + ".effect");
                    // A BUY row is clickable at the post only when desk lists it. Otherwise it
                    // opens the charter's own page, which tells the player to buy through Tamsin.
                    if (desk.contains(charter)) {
                        // The cost shows the price against the emeralds held, and a confirm text
                        // asks before the purchase runs.
                        PageButton.Dress dress = PageButton.Dress.row(EMERALD, 0, Component.empty())
                                .withCosts(List.of(new PageButton.Cost(EMERALD, price, emeralds)))
                                .withConfirm(Component.translatable(
                                    "screen.ultimateskyblock.ledger.post.charter_confirm", name, price, emeralds));
                        yield Pages.row(Component.translatable("post.ultimateskyblock.charters.row.buy", name, price)
                                .withStyle(ChatFormatting.GOLD), effect, "skyblock visitors charter " + charter).withDress(dress);
                    }
                    yield Pages.row(Component.translatable("post.ultimateskyblock.charters.row.tamsin", name, price)
                            .withStyle(ChatFormatting.GOLD), effect, "skyblock visitors charters " + charter)
                            .withDress(glyph);
                }
                // A short row shows how much is missing, as given by the row amount, and cannot be
                // clicked.
                case SHORT -> Pages.disabled(Component.translatable("post.ultimateskyblock.charters.row.short",
                        Component.translatable("charter.ultimateskyblock." + charter), row.amount())
                        .withStyle(ChatFormatting.GRAY),
                        Component.translatable("charter.ultimateskyblock." + charter + ".effect"), 300).withDress(glyph);
                case NEXT -> {
                    // A threshold of 0 or more shows the reputation still needed. A threshold of
                    // -1 with no open rights asks for a hook. Anything else shows the charter's
                    // own need text.
                    Component what = row.threshold() >= 0
                            ? Component.translatable("post.ultimateskyblock.charters.next.reputation",
                                row.threshold(), row.reputation())
                            : row.threshold() == -1 && Charters.rights(server, trader) <= 0
                                ? Component.translatable("post.ultimateskyblock.charters.next.hook")
                                : Component.translatable("post.ultimateskyblock.charter.needs." + charter);
                    yield Pages.disabled(Component.translatable("post.ultimateskyblock.charters.row.next",
                            Component.translatable("charter.ultimateskyblock." + charter), what)
                            .withStyle(ChatFormatting.DARK_GRAY),
                            Component.translatable("charter.ultimateskyblock." + charter + ".effect"), 300)
                            .withDress(glyph);
                }
                case LATER -> {
                    // Each distinct reason once.
                    List<Component> why = new ArrayList<>();
                    for (String id : row.ids()) {
                        // Eligible charters give the shared tier reason, and others give a reason
                        // named by their id. Equal components are listed only once.
                        Component need = Component.translatable("post.ultimateskyblock.charters.need."
                                + (Charters.eligible(server, trader, id) ? "tier" : id));
                        if (!why.contains(need)) why.add(need);
                    }
                    yield Pages.disabled(Component.translatable("post.ultimateskyblock.charters.later",
                            row.ids().size(), ComponentUtils.formatList(why, Component.literal(", "))).withStyle(ChatFormatting.DARK_GRAY),
                            Component.translatable("post.ultimateskyblock.charters.later.tip"), 300).withDress(glyph);
                }
                case HELD -> {
                    List<Component> names = new ArrayList<>();
                    for (String held : row.ids())
                        names.add(Component.translatable("charter.ultimateskyblock." + held));
                    yield Pages.disabled(Component.translatable("post.ultimateskyblock.charters.held",
                            ComponentUtils.formatList(names, Component.literal(", "))).withStyle(ChatFormatting.GREEN),
                            Component.translatable("post.ultimateskyblock.charters.held.tip"), 300).withDress(glyph);
                }
            });
        }
        // The body shows the open hook count, the own-charter cap that CharterRules works out from
        // it, and the extra allowance.
        int hooks = Charters.openHooks(server);
        return new Notes.Note("charters", Component.translatable("post.ultimateskyblock.charters.title"), List.of(
            Pages.line(Component.translatable("post.ultimateskyblock.charters.body",
                hooks, CharterRules.ownCap(hooks, cfg.charterOwnExtra, cfg.charterMax), cfg.charterOwnExtra)),
            Pages.line(Component.translatable("post.ultimateskyblock.charters.status", emeralds).withStyle(ChatFormatting.GOLD))),
            actions, 1, "skyblock visitors post");
    }

    /**
     * Shows the page registered under the key "charters" and returns VisPages.show's result.
     */
    static int charters(ServerPlayer player) { return VisPages.show(player, "charters"); }

    /** One charter's page: its effect, its standing, a buy button when buyable
     *  and the wilds choice when the wilds charter is held. Unknown charters and
     *  the almanac fall back to the charters page. */
    static Notes.@Nullable Note charterPageNote(ServerPlayer player, String charter) {
        if (!standsForCharters(player)) return null;
        MinecraftServer server = player.level().getServer();
        TraderState trader = TraderState.get(server);
        // Ids outside Charters.ALL, and the almanac, get the full charters page instead of a
        // single page.
        if (!Charters.ALL.contains(charter) || charter.equals("almanac")) return chartersNote(player);
        Standing standing = standing(server, trader, charter);
        List<PageButton> actions = new ArrayList<>();
        if (standing == Standing.BUY) {
            int price = Charters.price(trader);
            int held = Tinker.emeralds(player);
            Component ask = Component.translatable("post.ultimateskyblock.charter.buy", price).withStyle(ChatFormatting.GREEN);
            PageButton.Dress dress = PageButton.Dress.row(EMERALD, 0, Component.empty())
                    .withCosts(List.of(new PageButton.Cost(EMERALD, price, held)))
                    .withConfirm(Component.translatable("screen.ultimateskyblock.ledger.post.charter_confirm",
                            Component.translatable("charter.ultimateskyblock." + charter), price, held));
            // The buy button is live only when the emeralds held cover the price. Otherwise a
            // disabled row shows the shortfall, for example 3 held of 5 shows 2 short.
            actions.add((held >= price
                    ? Pages.row(ask, Component.translatable("post.ultimateskyblock.charter.buy.tip"),
                            "skyblock visitors charter " + charter)
                    : Pages.disabled(ask, Component.translatable("screen.ultimateskyblock.ledger.you_have_short",
                            held, price - held), 300)).withDress(dress));
        }
        // The wilds choice is offered only once the wilds charter is held.
        if (standing == Standing.HELD && charter.equals("wilds")) {
            actions.add(Pages.row(Component.translatable("post.ultimateskyblock.wilds_button",
                    wildsName(Charters.wilds(server, trader))),
                    Component.translatable("post.ultimateskyblock.wilds_body"),
                    "skyblock visitors wilds"));
        }
        // The standing line always receives the price and the need text as arguments, and each
        // standing's translation picks the one it uses.
        return new Notes.Note("charters", Component.translatable("charter.ultimateskyblock." + charter),
                List.of(Pages.icon(ModItems.CHARTER, Component.translatable("charter.ultimateskyblock." + charter + ".effect")),
                        Pages.line(Component.translatable("post.ultimateskyblock.charter.standing." + standing.key(),
                                Charters.price(trader), Component.translatable("post.ultimateskyblock.charter.needs." + charter))
                                .withStyle(standing.colour))),
                actions, 1, "skyblock visitors charters");
    }

    static int charterPage(ServerPlayer player, String charter) {
        // Builds the page key "charter " plus the id, which VisPages resolves to charterPageNote.
        return VisPages.show(player, "charter " + charter);
    }

    /** Buy a charter offered at the post. The emeralds are taken before the
     *  grant and given back if the grant fails. The banner is hung on the hook
     *  the player stands at, or handed out otherwise. */
    static int charter(ServerPlayer player, String charter) {
        if (!standsForCharters(player)) return 0;
        MinecraftServer server = player.level().getServer();
        TraderState trader = TraderState.get(server);
        // Only charters that desk offers can be bought, so this command refuses during Tamsin's
        // visit.
        if (!desk(server, trader).contains(charter)) return 0;
        int price = Charters.price(trader);
        if (Tinker.emeralds(player) < price) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.charter_short", price)
                    .withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        // Emeralds are taken before the grant. The refund below depends on this order.
        Tinker.take(player, price);
        if (Charters.buy(server, charter)) {
            // The price is recorded with the trader only after a successful grant.
            trader.spend(price);
            ItemStack banner = Charters.banner(charter);
            // atHook runs its checks again here and may drop a stale entry. The hook entry is then
            // removed either way, so the next purchase never reuses this hook.
            GlobalPos hook = atHook(player) ? HOOK.get(player.getUUID()) : null;
            HOOK.remove(player.getUUID());
            // The banner goes to the hook when it is hung, and otherwise to the player through
            // Handout.
            if (hook != null && CharterHanging.hang(player, hook, banner) == CharterHanging.Result.HUNG) {
                Overlay.sendQueued(player, Component.translatable("charter.ultimateskyblock.hang.hung"));
            } else {
                Handout.give(player, banner);
            }
            charterPage(player, charter);
            return 1;
        }
        // The grant was refused after the emeralds were taken: give them back.
        player.getInventory().add(new ItemStack(Items.EMERALD, price));
        return 0;
    }

    /** Mail the held item through Pell, then show the hub. */
    static int mail(ServerPlayer player) {
        // The hub is shown after the mailing attempt whether it succeeded or not.
        if (!stands(player)) return 0;
        boolean sent = Tinker.mail(player);
        show(player);
        return sent ? 1 : 0;
    }

    /** The wilds choice: one button per wilds group. */
    static Notes.@Nullable Note wildsNote(ServerPlayer player) {
        if (!stands(player)) return null;
        List<PageButton> actions = new ArrayList<>();
        // One half-width button per group from Charters.groups. An empty list switches the body to
        // the empty text.
        for (String group : Charters.groups(player.level().getServer())) {
            actions.add(Pages.half(wildsName(group), null, "skyblock visitors wilds " + group));
        }
        return new Notes.Note("charters", Component.translatable("post.ultimateskyblock.wilds_title"),
                List.of(Pages.line(Component.translatable(actions.isEmpty()
                        ? "post.ultimateskyblock.wilds_empty" : "post.ultimateskyblock.wilds_body"))), actions, 2,
                "skyblock visitors charters wilds");
    }

    /**
     * Shows the page registered under the key "wilds" and returns VisPages.show's result.
     */
    static int wilds(ServerPlayer player) { return VisPages.show(player, "wilds"); }

    /** Set the wilds group and return to the wilds charter's page. */
    static int chooseWilds(ServerPlayer player, String group) {
        if (!stands(player)) return 0;
        // Returns to the wilds charter's page whether or not the choice was accepted.
        boolean ok = Charters.chooseWilds(player.level().getServer(), group);
        charterPage(player, "wilds");
        return ok ? 1 : 0;
    }

    /**
     * A null group shows as "none" rather than failing.
     */
    private static Component wildsName(@Nullable String group) {
        return group == null ? Component.translatable("post.ultimateskyblock.wilds_none")
                : Component.translatable("wilds.ultimateskyblock." + group);
    }

    /** The summons page: one button per unlocked visitor not housed here. Null
     *  when the team holds no summons. */
    static Notes.@Nullable Note summonsNote(ServerPlayer player) {
        // Does no standing check: the page depends only on stored summons and lets the back button
        // lead to the post only for a player at it.
        MinecraftServer server = player.level().getServer();
        long tickets = TeamState.get(server).counter(Visitors.SUMMONS);
        if (tickets <= 0) return null;
        List<PageButton> actions = new ArrayList<>();
        Set<Persona> housed = Residents.housed(server);
        // Housed personas are skipped, so only unlocked visitors who are not already living here
        // can be summoned.
        for (Persona persona : Visitors.unlocked(server)) {
            if (housed.contains(persona)) continue;
            actions.add(Pages.half(Visitors.name(persona),
                    Component.translatable("post.ultimateskyblock.who." + persona.id()),
                    "skyblock visitors summon " + persona.id()));
        }
        return new Notes.Note("wares", Component.translatable("post.ultimateskyblock.summons_title"), List.of(
            Pages.line(Component.translatable("post.ultimateskyblock.summons_body", tickets))),
                actions, 2, atPost(player) ? "skyblock visitors post" : null);
    }

    /**
     * Shows the page registered under the key "summons" and returns VisPages.show's result.
     */
    static int summons(ServerPlayer player) { return VisPages.show(player, "summons"); }

    /** Spend one summons on a visitor; the summons is only spent when the
     *  summon succeeds. */
    static int summon(ServerPlayer player, String id) {
        MinecraftServer server = player.level().getServer();
        TeamState team = TeamState.get(server);
        Persona persona = Persona.byId(id);
        // An unknown id or an empty summons store is refused before any summon is tried.
        if (persona == null || team.counter(Visitors.SUMMONS) <= 0) return 0;
        // Read before the summon, so the broadcast tells whether this summons was queued behind a
        // visitor already present.
        boolean walking = TraderState.get(server).current() != null;
        if (!Visitors.summon(server, persona)) return 0;
        // The team's summons counter drops by one only after the summon succeeded, so a refused
        // summon costs nothing.
        team.add(Visitors.SUMMONS, -1);
        PostObjects.refresh(server);
        Hints.deed(player, "summons_used");
        // The announcement goes to every player on the server, naming who summoned and which
        // visitor.
        server.getPlayerList().broadcastSystemMessage(Component.translatable(walking
                        ? "message.ultimateskyblock.summoned_next" : "message.ultimateskyblock.summoned",
                player.getDisplayName(), Visitors.name(persona)).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /** Show the hub again for a player standing at the post. */
    static int reopen(ServerPlayer player) {
        // The hub is redrawn only for a player still standing at the post. Otherwise stands sends
        // its message and the command returns 0.
        if (!stands(player)) return 0;
        show(player);
        return 1;
    }
}
