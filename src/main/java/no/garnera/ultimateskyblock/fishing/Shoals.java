package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.FishingHook;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.oath.OathPathFeeds;
import no.garnera.ultimateskyblock.progress.Feats;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Shoals: void lines fishing close together.
 *
 * <p>When a bite is felt, the waits of the other lines in the shoal are shortened. Landings from the same shoal
 * within the twin-strike window form a twin strike; three or more anglers in one strike earn the full-net feat.</p>
 *
 * <p>"Near" is the shoal radius between bobbers, or both bobbers within the buoy radius of one anchored buoy.</p>
 */
public final class Shoals {
    /**
     * One recent void landing. Landings in the same twin strike share one Strike object.
     */
    private static final class Clean {
        final UUID angler;
        final ServerLevel level;
        final BlockPos bobber;
        final long tick;
        @Nullable Strike strike;

        Clean(UUID angler, ServerLevel level, BlockPos bobber, long tick) {
            this.angler = angler;
            this.level = level;
            this.bobber = bobber;
            this.tick = tick;
        }
    }

    private static final class Strike {
        final List<UUID> anglers = new ArrayList<>();
        final long since;

        Strike(long since) {
            this.since = since;
        }
    }

    /** Recent void landings awaiting a twin; kept in memory only. */
    private static final List<Clean> CLEANS = new ArrayList<>();

    /** Ticks between shoal ring particle bursts. */
    private static final int RING_TICKS = 10;

    private Shoals() {
    }

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(Shoals::tick);
        // Landings live only in memory; clearing on stop keeps them from carrying into the next
        // server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> CLEANS.clear());
    }

    /** The player's live void line, or null. */
    private static @Nullable FishingHook line(ServerPlayer player) {
        // Only hooks marked as in the void and not yet removed count as live lines.
        return player.fishing instanceof VoidBobber glass && glass.ultimateskyblock$inVoid() && !player.fishing.isRemoved()
                ? player.fishing : null;
    }

    private static List<ServerPlayer> players(ServerLevel level) {
        return level.getServer().getPlayerList().getPlayers().stream().filter(p -> p.level() == level).toList();
    }

    /** Every other real angler's live void line, in this level. */
    private static List<FishingHook> others(ServerLevel level, UUID angler) {
        List<FishingHook> out = new ArrayList<>();
        for (ServerPlayer player : players(level)) {
            // Fake players are skipped here but not in anchors, so their buoys can still anchor a
            // shoal.
            if (player instanceof FakePlayer || player.getUUID().equals(angler)) {
                continue;
            }
            FishingHook hook = line(player);
            if (hook != null) {
                out.add(hook);
            }
        }
        return out;
    }

    /** Every buoy with an angler's void line hung on it, right now. */
    private static List<BlockPos> anchors(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        for (ServerPlayer player : players(level)) {
            FishingHook hook = line(player);
            if (hook != null) {
                Buoys.Stand stand = Buoys.hanging(level, player.getUUID(), hook.blockPosition());
                if (stand != null) {
                    out.add(stand.pos());
                }
            }
        }
        return out;
    }

    private static boolean near(BlockPos a, BlockPos b, int radius) {
        // Squared distances are compared; the cast avoids int overflow when squaring a large
        // radius.
        return a.distSqr(b) <= (double) radius * radius;
    }

    /** Two bobbers pool when they are within the shoal radius of each other, or both within buoy radius of one anchor. */
    private static boolean together(List<BlockPos> anchors, BlockPos a, BlockPos b) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (near(a, b, cfg.shoalRadius)) {
            return true;
        }
        for (BlockPos anchor : anchors) {
            if (near(anchor, a, cfg.shoalBuoyRadius) && near(anchor, b, cfg.shoalBuoyRadius)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether this bobber is in a shoal: hung on a buoy itself, within buoy radius of an anchored buoy, or pooling
     * with another angler's line.
     */
    public static boolean inShoal(ServerLevel level, UUID angler, BlockPos bobber) {
        if (!SkyblockConfig.get().shoalsEnabled) {
            return false;
        }
        if (Buoys.hanging(level, angler, bobber) != null) {
            return true;
        }
        List<BlockPos> anchors = anchors(level);
        for (BlockPos anchor : anchors) {
            if (near(anchor, bobber, SkyblockConfig.get().shoalBuoyRadius)) {
                return true;
            }
        }
        for (FishingHook other : others(level, angler)) {
            if (together(anchors, bobber, other.blockPosition())) {
                return true;
            }
        }
        return false;
    }

    /** The other anglers' lines pooling with this one right now. */
    public static List<FishingHook> mates(ServerLevel level, UUID angler, BlockPos bobber) {
        List<FishingHook> out = new ArrayList<>();
        if (!SkyblockConfig.get().shoalsEnabled) {
            return out;
        }
        List<BlockPos> anchors = anchors(level);
        for (FishingHook other : others(level, angler)) {
            if (together(anchors, bobber, other.blockPosition())) {
                out.add(other);
            }
        }
        return out;
    }

    /**
     * A bite was felt on {@code angler}'s line: every pooling line whose remaining wait is at least the sync threshold
     * gets its wait capped to a random value between the configured sync minimum and maximum.
     */
    public static void bit(ServerLevel level, ServerPlayer angler, BlockPos bobber) {
        SkyblockConfig cfg = SkyblockConfig.get();
        for (FishingHook mate : mates(level, angler.getUUID(), bobber)) {
            VoidBobber glass = (VoidBobber) mate;
            // Only lines with a long wait are pulled in. The Math.max keeps the random range valid
            // when the configured maximum is below the minimum.
            if (glass.ultimateskyblock$waitLeft() >= cfg.shoalSyncAbove) {
                glass.ultimateskyblock$waitAtMost(Mth.nextInt(level.getRandom(), cfg.shoalSyncMin,
                        Math.max(cfg.shoalSyncMin, cfg.shoalSyncMax)));
            }
        }
    }

    /**
     * A real void landing: note it and, if a pooling line landed within the twin-strike window, join or start a twin
     * strike. Returns the anglers paid for this strike.
     */
    public static List<UUID> landedClean(ServerLevel level, ServerPlayer angler, BlockPos bobber) {
        SkyblockConfig cfg = SkyblockConfig.get();
        long now = level.getGameTime();
        // Expired landings are pruned before the enabled check, so the list stays short even while
        // shoals are off.
        CLEANS.removeIf(c -> now - c.tick > cfg.twinStrikeTicks);
        List<UUID> paid = new ArrayList<>();
        if (!cfg.shoalsEnabled || angler instanceof FakePlayer) {
            return paid;
        }
        Clean mine = new Clean(angler.getUUID(), level, bobber.immutable(), now);
        List<BlockPos> anchors = anchors(level);
        for (Clean other : CLEANS) {
            // Own landings and landings in other levels never pair.
            if (other.angler.equals(mine.angler) || other.level != level) {
                continue;
            }
            if (!together(anchors, bobber, other.bobber)) {
                continue;
            }
            Strike strike = other.strike;
            // The first pairing with an unstruck landing starts a strike dated from that earlier
            // landing and pays both anglers.
            if (strike == null) {
                strike = new Strike(other.tick);
                strike.anglers.add(other.angler);
                other.strike = strike;
                paid.add(other.angler);
            } else if (strike.anglers.contains(mine.angler) || now - strike.since > cfg.twinStrikeTicks) {
                continue;
            }
            strike.anglers.add(mine.angler);
            mine.strike = strike;
            paid.add(mine.angler);
            chime(level, bobber, strike.anglers.size());
            // Three or more anglers in one strike earn the full-net feat.
            if (strike.anglers.size() >= 3) {
                for (UUID id : strike.anglers) {
                    ServerPlayer member = level.getServer().getPlayerList().getPlayer(id);
                    if (member != null) {
                        Feats.fullNet(member);
                    }
                }
            }
            // Each landing joins at most one strike, the first match in list order.
            break;
        }
        // Every landing is recorded, even unpaired ones, so a later landing can pair with it.
        CLEANS.add(mine);
        for (UUID id : paid) {
            ServerPlayer member = level.getServer().getPlayerList().getPlayer(id);
            if (member != null) {
                OathPathFeeds.counter(member, "twin_strikes");
                Overlay.send(member, Component
                        .translatable(mine.strike != null && mine.strike.anglers.size() >= 3
                                ? "message.ultimateskyblock.twin_strike_triple"
                                : "message.ultimateskyblock.twin_strike")
                        .withStyle(ChatFormatting.AQUA));
            }
        }
        return paid;
    }

    private static void chime(ServerLevel level, BlockPos at, int anglers) {
        for (int i = 0; i < anglers; i++) {
            // Pitch rises by 0.25 for each angler: with three anglers the chimes play at 1.2, 1.45
            // and 1.7.
            level.playSound(null, at, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 1.0F, 1.2F + 0.25F * i);
        }
    }

    public static void clear() {
        CLEANS.clear();
    }

    private static void tick(MinecraftServer server) {
        // Rings are sent every RING_TICKS ticks, not every tick.
        if (server.getTickCount() % RING_TICKS != 0 || !SkyblockConfig.get().shoalsEnabled) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (ServerPlayer player : players(level)) {
                FishingHook hook = line(player);
                if (hook != null && inShoal(level, player.getUUID(), hook.blockPosition())) {
                    ring(level, hook, server.getTickCount());
                }
            }
        }
    }

    /** Three particles circling the bobber. */
    private static void ring(ServerLevel level, FishingHook hook, int tick) {
        ItemParticleOption voidling = new ItemParticleOption(ParticleTypes.ITEM, ModItems.VOIDLING);
        // The ring turns 0.05 radians per tick, which is 0.5 radians between bursts. The three
        // particles sit 120 degrees apart, 1.6 blocks from the bobber.
        double turn = tick * 0.05;
        for (int i = 0; i < 3; i++) {
            double angle = turn + i * Math.PI * 2 / 3;
            level.sendParticles(voidling, hook.getX() + Math.cos(angle) * 1.6, hook.getY() + 0.1,
                    hook.getZ() + Math.sin(angle) * 1.6, 1, 0, 0, 0, 0.0);
        }
    }
}
