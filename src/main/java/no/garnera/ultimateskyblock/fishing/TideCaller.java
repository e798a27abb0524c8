package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Capstone;
import no.garnera.ultimateskyblock.skill.Chords;
import no.garnera.ultimateskyblock.skill.Doubling;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.MasterDeeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * The Tide Caller: answers a hanging cast by opening a Surge around the bobber, and keeps a log of that call's
 * window so catches, chum and a rising crew boost can extend it.
 */
public final class TideCaller {

    /** Ticks between crew-boost re-reads. */
    private static final int BOOST_TICKS = 20;

    /**
     * The log of one Surge window, matched to its {@link Surge.Active} by serial so a log never outlives the
     * window it was made for.
     */
    private static final class Log {
        private final UUID opener;
        private final long since;
        private final long serial;
        private boolean called;
        private int base;
        private int baseRadius;
        /**
         * Starts at 1.0, so a later crew boost only counts once it rises above no boost at all.
         */
        private double boost = 1.0;

        private int ownCatches;
        private int riptide;
        /**
         * Riptide and kept add up the extensions given so far, so each kind can be capped at its
         * own maximum.
         */
        private int kept;

        /** Who has chummed this window — each player counts once. */
        private final Set<UUID> chummers = new HashSet<>();

        private Log(UUID opener, long since, long serial) {
            this.opener = opener;
            this.since = since;
            this.serial = serial;
        }

        /**
         * Serials, not openers, tell windows apart, so the same player opening twice still gets a
         * new log.
         */
        private boolean of(Surge.Active active) {
            return serial == active.serial();
        }
    }

    private static @Nullable Log log;

    private TideCaller() {}

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(TideCaller::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> log = null);
    }

    /**
     * The log of the active window, or null if none is active. A log left from an earlier window is replaced by
     * a fresh one for the current window.
     */
    private static @Nullable Log log(MinecraftServer server) {
        Surge.Active active = Surge.active(server);
        if (active == null) return null;
        Log now = log;
        if (now == null || !now.of(active)) {
            now = new Log(active.opener(), active.since(), active.serial());
            // The called flag is taken from the Surge itself, so a log rebuilt after replacement
            // still knows the window was a call.
            now.called = active.called();
            log = now;
        }
        return now;
    }

    /** Ticks as minutes:seconds; negatives read as 0:00. */
    static String time(long ticks) {
        // Integer seconds, so for example 1250 ticks gives 62 s and reads 1:02.
        long seconds = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static long left(MinecraftServer server) {
        Surge.Active active = Surge.active(server);
        // This can go negative once the window has passed its end; time() shows that as 0:00.
        return active == null ? 0 : active.until() - server.overworld().getGameTime();
    }

    /** The surge radius: the honed Surge-Keeper radius if the opener has it, else the normal one. */
    public static int reach(ServerPlayer opener) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return AnglerOath.holds(opener, Perk.SURGE_KEEPER) && Honed.has(opener, Perk.SURGE_KEEPER)
                ? cfg.surgeKeeperHonedRadius : cfg.surgeRadius;
    }

    /** The call's length in ticks: longer for an Oathforged angler. */
    public static int length(ServerPlayer player) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return OathTier.oathforged(player, Oath.ANGLER) ? cfg.tideCallerOathforgedTicks : cfg.tideCallerTicks;
    }

    /** Answers the player's hanging cast with a call, opening a Surge at the hook. */
    static boolean call(ServerPlayer player, ItemStack rod) {
        FishingHook hook = AnglingPerks.hanging(player);
        if (hook == null) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.tide_caller_cast").withStyle(ChatFormatting.GRAY));
            return false;
        }
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        if (Surge.active(server) != null) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.tide_caller_surging", time(left(server))).withStyle(ChatFormatting.GRAY));
            return false;
        }

        double boost = Chords.crewBoost(player);
        int base = length(player);
        int baseRadius = reach(player);
        BlockPos at = hook.blockPosition().immutable();

        // The Surge is opened with the boosted length and radius; the unboosted base values are
        // kept so later boosts can be measured against them.
        if (!Surge.open(level, at, player, AnglingRules.boosted(base, boost), AnglingRules.boosted(baseRadius, boost), true)) return false;

        Log call = log(server);
        if (call != null) {
            call.called = true;
            call.base = base;
            call.baseRadius = baseRadius;
            // The floor of 1.0 matches the log's starting boost, so a boost below 1 is never
            // stored.
            call.boost = Math.max(1.0, boost);
        }
        legend(player, level, at);
        return true;
    }

    /** An Oathforged angler's call also brings a legend to the surge. */
    static boolean legend(ServerPlayer player, ServerLevel level, BlockPos at) {
        return OathTier.oathforged(player, Oath.ANGLER) && Legends.bring(player, level, at);
    }

    /** Whether the player opened the active window as a call and their hook is inside it. */
    public static boolean inOwnCall(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Surge.Active active = Surge.active(server);
        // A log from an earlier window says nothing about the live one.
        Log now = log;
        return active != null && now != null && now.of(active) && now.called
                && active.opener().equals(player.getUUID())
                && player.fishing != null && Surge.inside(player.level(), player.fishing.blockPosition());
    }

    /** Whether the active window was opened as a call. */
    public static boolean called(MinecraftServer server) {
        Log now = log(server);
        return now != null && now.called;
    }

    /**
     * A catch landed: inside a called window it counts toward the Tide Caller deed, and a clean catch with the
     * honed capstone extends the window (riptide); with the Surge-Keeper perk any catch in the window extends it.
     */
    static void landed(ServerPlayer angler, ServerLevel level, BlockPos bobber, boolean clean) {
        MinecraftServer server = level.getServer();
        Surge.Active active = Surge.active(server);
        if (active == null || angler instanceof FakePlayer || !Surge.inside(level, bobber)) return;
        Log now = log(server);
        if (now == null) return;
        SkyblockConfig cfg = SkyblockConfig.get();
        ServerPlayer opener = server.getPlayerList().getPlayer(active.opener());
        boolean own = angler.getUUID().equals(active.opener());

        if (now.called && opener != null) {
            // A crewmate's catch counts at once; the opener's own catches count once there are enough of them.
            if (own) now.ownCatches++;
            // Deed credit goes to the opener even when a crewmate lands the catch, and only while
            // the opener is online.
            if (!own || now.ownCatches >= cfg.tideCallerSoloCatches) {
                MasterDeeds.atLeast(opener, Capstone.TIDE_CALLER, 0, 1);
            }

            if (clean && Honed.has(opener, Capstone.TIDE_CALLER)) {
                // The extension is worked out against what riptide has already added, so the total
                // stays under riptideMaxTicks; the actual gain comes back from Surge.extend.
                int grew = Surge.extend(server, AnglingRules.extension(cfg.riptideTicks, now.riptide, cfg.riptideMaxTicks));
                now.riptide += grew;
                tell(grew, server, "message.ultimateskyblock.riptide", angler, opener);
            }
        }

        // Surge-Keeper extends any window, called or not, for any angler's catch inside it.
        if (opener != null && AnglerOath.holds(opener, Perk.SURGE_KEEPER)) {
            int grew = Surge.extend(server, AnglingRules.extension(cfg.surgeKeeperTicks, now.kept, cfg.surgeKeeperMaxTicks));
            now.kept += grew;
            tell(grew, server, "message.ultimateskyblock.surge_keeper", angler, opener);
        }
    }

    /**
     * A catch inside a called window rolls extra loot {@code rolls} times; extras that may be doubled are added.
     * Returns the original list if nothing was added.
     */
    static List<ItemStack> doubled(VoidFishing.Line line, VoidFishing.Category category, @Nullable Species species, List<ItemStack> items, int rolls) {
        ServerLevel level = line.level();
        if (!SkyblockConfig.get().perksEnabled || rolls < 1 || items.isEmpty()
                || line.angler() instanceof FakePlayer || !AnglingPerks.twins(category, species)
                || !Surge.inside(level, line.bobber())) return items;
        Log now = log(level.getServer());
        if (now == null || !now.called) return items;

        List<ItemStack> out = new ArrayList<>(items);
        boolean added = false;
        // Each roll may add several extras; only the items that may be doubled are kept.
        for (int i = 0; i < rolls; i++) {
            for (ItemStack extra : AnglingPerks.extraRoll(line, category, species)) {
                if (!Doubling.mayDouble(extra)) continue;
                AnglingPerks.addExtra(out, extra, species != null);
                added = true;
            }
        }
        // Handing back the same list when nothing was added lets callers tell by identity that
        // nothing changed.
        return added ? out : items;
    }

    /** Chum thrown into a called window extends it, once per thrower. */
    public static void chummed(ServerPlayer thrower, ServerLevel level, BlockPos at) {
        MinecraftServer server = level.getServer();
        Surge.Active active = Surge.active(server);
        if (active == null || !Surge.inside(level, at)) return;
        Log now = log(server);
        // The add comes last, so only chum that really counts marks a thrower as used; for
        // example, a throw outside the window does not spend the player's turn.
        if (now == null || !now.called || !now.chummers.add(thrower.getUUID())) return;

        int ticks = SkyblockConfig.get().tideCallerChumTicks;
        boolean own = thrower.getUUID().equals(active.opener());
        // The opener's own chum is worth half.
        int grew = Surge.extend(server, own ? ticks / 2 : ticks);
        tell(grew, server, "message.ultimateskyblock.tide_caller_chum", thrower,
                server.getPlayerList().getPlayer(active.opener()));
    }

    /** Announces an extension to the player and the opener, with a chime and signal at the window's centre. */
    private static void tell(int grew, MinecraftServer server, String key, ServerPlayer who, @Nullable ServerPlayer opener) {
        Surge.Active active = Surge.active(server);
        // Nothing is announced when the extension added no time, for example because a cap was
        // hit.
        if (grew <= 0 || active == null) return;
        Component line = Component.translatable(key, who.getDisplayName(), time(grew), time(left(server))).withStyle(ChatFormatting.LIGHT_PURPLE);
        Overlay.send(who, line);
        // The reference check keeps the opener from getting the line twice when they caused the
        // extension.
        if (opener != null && opener != who) Overlay.send(opener, line);
        ServerLevel level = server.getLevel(active.dimension());
        if (level != null) {
            BlockPos c = active.centre();
            level.playSound(null, c, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 1.2F, 0.7F);
            Signals.emit(level, c, Signals.Tier.NOTABLE, Signals.cue("tide.call"));
        }
    }

    /** Re-reads the opener's crew boost; a higher boost lengthens and widens the called window. */
    private static void tick(MinecraftServer server) {
        // The null check skips building a log on ticks when no call has been made since the server
        // started.
        if (server.getTickCount() % BOOST_TICKS != 0 || log == null) return;
        Log now = log(server);
        if (now == null || !now.called) return;
        ServerPlayer opener = server.getPlayerList().getPlayer(now.opener);
        if (opener == null) return;

        double boost = Chords.crewBoost(opener);
        // The boost only ever rises: a falling crew boost never shortens or narrows the window.
        if (boost <= now.boost) return;
        // Only the difference between the new and old boosted lengths is added, so no time is
        // counted twice.
        int grew = Surge.extend(server, AnglingRules.boosted(now.base, boost) - AnglingRules.boosted(now.base, now.boost));
        Surge.widen(server, AnglingRules.boosted(now.baseRadius, boost));
        now.boost = boost;
        Overlay.send(opener, Component.translatable("message.ultimateskyblock.tide_caller_invoke", time(grew), time(left(server))).withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
