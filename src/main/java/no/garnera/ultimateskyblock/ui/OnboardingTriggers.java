package no.garnera.ultimateskyblock.ui;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.Upgrades;
import no.garnera.ultimateskyblock.fishing.Journal;
import no.garnera.ultimateskyblock.network.ToastPayload;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Turns crew facts and player activity into credited hints. The authored table is
 *  {@link BeatTable}; the logic is OnboardingRules/BeatFacts. **/
public final class OnboardingTriggers {

    /** Poll cadence in server ticks. **/
    public static final int POLL_TICKS = 40;

    /** Play time (ticks, 600 s) after which the playtime hint fires. **/
    static final long PLAYTIME_600S = 12_000L;
    /** Idle window in ticks: the no-log nudge is only for a player who has played past IDLE_FROM
     *  but is still under IDLE_TO, with no logs held and none chopped. **/
    static final long IDLE_FROM = 600L;
    /**
     * Both bounds are exclusive: a player at exactly 600 or 6000 ticks gets no nudge. 6000 ticks
     * is 300 s at 20 ticks per second.
     */
    static final long IDLE_TO = 6000L;
    /** Logs (held logs plus charcoal, or logs chopped) that trigger the torch hint once the
     *  first-log hint was told. **/
    static final int LIGHT_LOGS = 5;
    /** Radius (blocks) within which the player counts as at the Hall. **/
    private static final double HALL_NEAR = 24;

    /** The catch-up digest shows at most this many systems. **/
    static final int DIGEST_SYSTEMS = 4;

    /** Upgrade step id for the one-time retro credit. **/
    public static final String UPGRADE_STEP = "ui.onboarding.v19";

    /** Length limit handed to Digest.words for the digest line. **/
    static final int DIGEST_LINE_LIMIT = 80;

    private OnboardingTriggers() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs on every 40th tick only, so a condition held for less than 2 s can be missed.
            // Every check below is a poll, not an event.
            if (server.getTickCount() % POLL_TICKS != 0 || !SkyblockState.isSkyblock(server)) return;
            try (Perf.Timer t = Perf.time("onboarding.poll")) {
                poll(server);
            }
        });
        // Credit players already in an existing world once, on upgrade.
        Upgrades.step(UPGRADE_STEP, "ui", 10, OnboardingTriggers::upgradeCredit);
        // Credit each joining player from the current facts.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> credit(handler.player, server)));
    }

    /** Retro-credit for an existing world: credits every online player from the live facts and
     *  marks the world upgraded. **/
    static Upgrades.Result upgradeCredit(MinecraftServer server) {
        if (!SkyblockState.isSkyblock(server)) return Upgrades.Result.DONE;
        // Only players online during the upgrade are credited here; players who join later are
        // credited by the join hook.
        for (var p : server.getPlayerList().getPlayers()) credit(p, server);
        OnboardingFacts.markUpgraded(server);
        return Upgrades.Result.DONE;
    }

    /** Credits the player with what the crew's current facts owe. No-op outside skyblock. **/
    public static void credit(ServerPlayer player, MinecraftServer server) {
        if (!SkyblockState.isSkyblock(server)) return;
        Hints.credit(player, creditFor(CrewFacts.of(server)));
    }

    /** What a facts set owes: the credited closure over BeatTable and the hint table. **/
    static Set<String> creditFor(Set<String> physical) {
        return OnboardingRules.credited(physical, BeatTable.rows(), Hints.table().values());
    }

    /** Late-join catch-up: credits the player from the crew's facts and, when the digest applies,
     *  sends one digest card naming up to {@link #DIGEST_SYSTEMS} systems. Returns true when the
     *  digest was sent. **/
    public static boolean lateJoin(ServerPlayer player, MinecraftServer server) {
        if (!SkyblockState.isSkyblock(server)) return false;
        SkyblockConfig cfg = SkyblockConfig.get();
        Set<String> physical = CrewFacts.of(server);
        Set<String> facts = BeatFacts.passed(physical);
        HintState before = player.getAttachedOrElse(no.garnera.ultimateskyblock.ui.Hints.STATE, HintState.EMPTY);
        // Decided from the state read before crediting, because crediting below changes it and
        // could hide the late-joiner case.
        boolean digest = cfg.hintsEnabled && cfg.lateJoinDigest
                && OnboardingRules.lateJoiner(true, before, facts);
        // Settle arrears first so the player starts at the crew's frontier.
        Set<String> credited = creditFor(physical);
        // Credits the player even when the digest is off, so arrears are always settled.
        Hints.credit(player, credited);
        if (!digest) return false;
        Set<String> systems = BeatFacts.systems(facts);
        List<String> shown = Digest.words(systems, DIGEST_SYSTEMS, DIGEST_LINE_LIMIT);
        MutableComponent list = Component.empty();
        // Joins the words with ", ", with no separator before the first. For example, three words
        // render as "a, b, c".
        for (int i = 0; i < shown.size(); i++) {
            list.append(i == 0
                    ? Component.translatable("toast.ultimateskyblock.digest.word." + shown.get(i))
                    : Component.literal(", ").append(Component.translatable("toast.ultimateskyblock.digest.word." + shown.get(i))));
        }
        Component title = Component.translatable("toast.ultimateskyblock.digest.title");
        Component line = Component.translatable("toast.ultimateskyblock.digest.line",
                list, Component.keybind("key.ultimateskyblock.skills"));
        // Clients without the toast channel get the line on the overlay instead.
        if (ServerPlayNetworking.canSend(player, ToastPayload.TYPE)) {
            ServerPlayNetworking.send(player,
                    new ToastPayload(ToastPayload.Kind.DISCOVERY, ToastPayload.Sound.NONE,
                            new ItemStack(net.minecraft.world.item.Items.CHEST), title, line));
        } else {
            Overlay.sendQueued(player, line);
        }
        long now = player.level().getGameTime();
        // Reads the state again rather than reusing before, since Hints.credit above may have
        // replaced it. The quiet window ends cfg.lateJoinQuietTicks after now.
        player.setAttached(no.garnera.ultimateskyblock.ui.Hints.STATE,
                player.getAttachedOrElse(no.garnera.ultimateskyblock.ui.Hints.STATE, HintState.EMPTY)
                        .completed("welcome")
                        .digested(now + cfg.lateJoinQuietTicks));
        no.garnera.ultimateskyblock.run.Telemetry.note(server, "ui_digest",
                String.valueOf(credited.size()), player);
        return true;
    }

    /** Records the cobble-mined and torch-placed deeds from stat changes. **/
    public static void onStat(ServerPlayer player, Stat<?> stat, int gain) {
        // Stat gains of zero or less carry no deed.
        if (gain <= 0) return;
        boolean cobble = stat.getType() == Stats.BLOCK_MINED && stat.getValue() == Blocks.COBBLESTONE;
        boolean torch = stat.getType() == Stats.ITEM_USED && isTorch(stat.getValue());
        // Returns before looking up the server, so stats that are neither cobble nor torch cost
        // only two comparisons.
        if (!(cobble || torch)) return;
        MinecraftServer server = player.level().getServer();
        if (!SkyblockState.isSkyblock(server)) return;
        if (cobble) {
            Hints.deed(player, "cobble_mined");
            // The first-cobble hint waits until the stone spot was told.
            if (Hints.told(player, "stone_spot")) Hints.on(player, "first_cobble");
        } else {
            Hints.deed(player, "torch_placed");
        }
    }

    /** Logs mined by this player: the sum of the mined stats over every block in the logs tag. **/
    static int logsChopped(ServerPlayer p) {
        int n = 0;
        for (var h : BuiltInRegistries.BLOCK.getTagOrEmpty(BlockTags.LOGS)) {
            // Sums every block in the logs tag. For example, 3 oak and 2 birch mined give 5.
            n += p.getStats().getValue(Stats.BLOCK_MINED.get(h.value()));
        }
        return n;
    }

    private static boolean isTorch(Object item) {
        return item == Items.TORCH || item == Items.SOUL_TORCH || item == Items.COPPER_TORCH;
    }

    /** True when the player is in the overworld, has not seen the Hall yet, stands within the
     *  configured radius of the island, and the Hall is placed with its landing room open. **/
    static boolean hallInSight(ServerPlayer p, MinecraftServer server, ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) return false;
        if (p.getAttachedOrElse(no.garnera.ultimateskyblock.ui.Hints.STATE, HintState.EMPTY).hallSeen()) return false;
        BlockPos island = SkyblockState.peek(server).island();
        int nearBy = SkyblockConfig.get().hallHintIslandRadius;
        // nearBy is read before the null check but is only used after it. No island means no hint.
        if (island == null) return false;
        // Measures from the block centre, so +0.5. The distance is horizontal only: height is
        // ignored, and the comparison uses squares to avoid a square root.
        double dx = p.getX() - (island.getX() + 0.5);
        double dz = p.getZ() - (island.getZ() + 0.5);
        return dx * dx + dz * dz <= (double) nearBy * nearBy
                && no.garnera.ultimateskyblock.hall.Hall.placed(server)
                && no.garnera.ultimateskyblock.hall.Hall.open(server,
                no.garnera.ultimateskyblock.hall.HallCatalog.room("landing"));
    }

    private static void poll(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Skip spectators and dead players.
            if (p.isSpectator() || !p.isAlive()) continue;
            // Ticks played, from the persisted stat.
            long played = p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME));
            // One inventory pass counts logs and charcoal and looks for a fishing rod.
            int logs = 0;
            int charcoal = 0;
            // The offhand is checked first because the inventory loop below walks only the
            // non-equipment slots.
            boolean rod = p.getOffhandItem().is(Items.FISHING_ROD);
            for (ItemStack s : p.getInventory().getNonEquipmentItems()) {
                // The else-if chain means one stack counts toward at most one of logs, charcoal or
                // rod.
                if (s.is(ItemTags.LOGS)) logs += s.getCount();
                else if (s.is(Items.CHARCOAL)) charcoal += s.getCount();
                else if (s.is(Items.FISHING_ROD)) rod = true;
            }
            if (rod) Hints.on(p, "rod_in_pack");
            if (logs > 0) Hints.deed(p, "log_held");
            boolean logTold = Hints.told(p, "first_log");
            // The torch hint gates on first_log, and the lava hint gates on first_light as well,
            // so the hints unlock in order.
            boolean lightTold = logTold && Hints.told(p, "first_light");
            int total = logsChopped(p);
            // Nudge a player who has played a while without holding or chopping a single log.
            if (played > IDLE_FROM && played < IDLE_TO && logs == 0 && total == 0) Hints.on(p, "idle_no_log");
            // Held logs plus charcoal and logs chopped are separate totals and are not added
            // together. For example, 3 held and 3 chopped do not reach 5.
            if (logTold && (logs + charcoal >= LIGHT_LOGS || total >= LIGHT_LOGS)) Hints.on(p, "logs_8_no_torch");
            if (lightTold && p.getMainHandItem().is(Items.LAVA_BUCKET)) Hints.on(p, "holds_lava_bucket");
            // A rod in hand, no bobber out, and never cast yet.
            if (p.getMainHandItem().is(Items.FISHING_ROD) && p.fishing == null
                    && Journal.firstCast(p)) Hints.on(p, "holds_rod_idle");
            // Strictly greater, so the hint fires on the first poll after 12000 ticks.
            if (played > PLAYTIME_600S) Hints.on(p, "playtime_600s");
            if (p.getMainHandItem().is(Items.OMINOUS_BOTTLE) || p.getOffhandItem().is(Items.OMINOUS_BOTTLE)) {
                Hints.on(p, "ominous_bottle_first");
            }
            ServerLevel level = p.level();
            if (level.dimension() == Level.NETHER
                    && level.getBiome(p.blockPosition()).is(Biomes.SOUL_SAND_VALLEY)) {
                Hints.on(p, "soul_valley_visit");
            }
            if (level.getRaidAt(p.blockPosition()) != null) Hints.deed(p, "raid_started");
            // Being at the Hall takes precedence, so hall_in_sight is only considered away from
            // it. Once sawHall is set, hallInSight returns false for good.
            if (no.garnera.ultimateskyblock.hall.Hall.near(p, HALL_NEAR)) {
                // At the Hall: record the visit and mark it as seen.
                Hints.on(p, "hall_ruin_visit");
                p.setAttached(no.garnera.ultimateskyblock.ui.Hints.STATE,
                        p.getAttachedOrElse(no.garnera.ultimateskyblock.ui.Hints.STATE, HintState.EMPTY).sawHall());
            } else if (hallInSight(p, server, level)) {
                Hints.onOwed(p, "hall_in_sight");
            }
        }
    }
}
