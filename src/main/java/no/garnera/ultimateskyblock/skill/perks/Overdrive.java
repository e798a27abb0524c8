/*
 * Runs a timed mining burst for each player, started through the OVERDRIVE capstone effect and
 * kept in a map keyed by player UUID. A Drive holds the burst's dimension, start tick, a one-item
 * copy of the tool, the crew boost, a mined-block count and the faces it sped. Length and range
 * are computed from config and scaled by the boost each time they are asked for. Other perk code
 * calls near, sped, mined and crate while players mine. The server tick raises the boost, adds
 * crew haste and removes finished drives. A finished drive can then erupt its sped faces into
 * drops.
 */
package no.garnera.ultimateskyblock.skill.perks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.skill.Capstone;
import no.garnera.ultimateskyblock.skill.Capstones;
import no.garnera.ultimateskyblock.skill.Chords;
import no.garnera.ultimateskyblock.skill.Harvest;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.MasterDeeds;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.Catalyst;

import org.jspecify.annotations.Nullable;

public final class Overdrive {
    /**
     * Crew haste lasts 40 ticks but is reapplied every 10 ticks in tick, so it stays up while a
     * crewmate is in range and fades soon after they leave.
     */
    private static final int CREW_HASTE_TICKS = 40;
    private static final class Drive {
        private final ResourceKey<Level> dimension;
        private final long start;
        private final ItemStack pickaxe;
        /**
         * Not final because tick may raise it; a higher boost stretches length and range, counted
         * from the same start.
         */
        private double boost;
        private int blocks;
        /**
         * Packed BlockPos longs collected by sped; the set keeps each face once, so erupt counts
         * it once.
         */
        private final LongSet sped = new LongOpenHashSet();
        Drive(ResourceKey<Level> dimension, long start, ItemStack pickaxe, double boost) {
            this.dimension = dimension;
            this.start = start;
            this.pickaxe = pickaxe;
            this.boost = boost;
        }
    }

    /**
     * One drive per player; a finished drive stays here until tick removes it, so total and blocks
     * can still report the last burst.
     */
    private static final Map<UUID, Drive> DRIVES = new HashMap<>();

    private Overdrive() {}

    static void register() {
        Capstones.effect(Capstone.OVERDRIVE, Overdrive::invoke);
    }

    static void clear() {
        DRIVES.clear();
    }

    static void forget(UUID player) {
        DRIVES.remove(player);
    }

    /** A value scaled by the crew boost, never below the base. */
    static int boosted(int base, double boost) {
        // Example: base 100 with boost 1.25 gives 125; a boost of 0.5 is lifted to 1.0 and gives
        // 100.
        return (int) Math.round(base * Math.max(1.0, boost));
    }

    private static boolean invoke(ServerPlayer player, ItemStack tool) {
        // A second use during a running burst is refused and leaves the running drive unchanged.
        if (running(player)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.overdrive_running").withStyle(ChatFormatting.GRAY));
            return false;
        }
        ServerLevel level = player.level();
        // The crew boost is sampled now; tick may raise it later but never lowers it.
        Drive drive = new Drive(level.dimension(), level.getGameTime(), tool.copyWithCount(1), Chords.crewBoost(player));
        DRIVES.put(player.getUUID(), drive);
        haste(player, drive);
        MiningPerks.send(player);
        // Ticks are rounded up to whole seconds, so a 41-tick burst shows 3.
        Overlay.send(player, Component.translatable("message.ultimateskyblock.overdrive_on", (length(drive) + 19) / 20, range(player, drive)).withStyle(ChatFormatting.GOLD));
        level.playSound(null, player.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.7f, 0.7f);
        level.playSound(null, player.blockPosition(), SoundEvents.LAVA_EXTINGUISH, SoundSource.PLAYERS, 0.8f, 0.8f);
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 1, player.getZ(), 24, 0.6, 0.6, 0.6, 0.05);
        return true;
    }

    private static int length(Drive drive) {
        return boosted(SkyblockConfig.get().overdriveTicks, drive.boost);
    }

    private static long until(Drive drive) {
        return drive.start + length(drive);
    }

    private static int range(ServerPlayer player, Drive drive) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // An oathforged Delver uses a separately configured base range.
        int base = OathTier.oathforged(player, Oath.DELVER) ? cfg.overdriveOathforgedRange : cfg.overdriveRange;
        return boosted(base, drive.boost);
    }

    private static void haste(ServerPlayer player, Drive drive) {
        int haste = SkyblockConfig.get().overdriveHaste;
        long left = until(drive) - player.level().getGameTime();
        // Haste lasts exactly the remaining ticks; amplifier haste - 1 makes config 1 give Haste
        // I, and 0 or less gives none.
        if (haste > 0 && left > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.HASTE, (int) left, haste - 1, false, false, true));
        }
    }

    public static boolean running(ServerPlayer player) {
        Drive drive = DRIVES.get(player.getUUID());
        // Strictly greater, so on the end tick the burst already counts as over.
        return drive != null && until(drive) > player.level().getGameTime();
    }

    public static int left(ServerPlayer player) {
        Drive drive = DRIVES.get(player.getUUID());
        // Clamped to 0 for a drive that has ended but is not yet removed by tick.
        return drive == null ? 0 : (int) Math.max(0, until(drive) - player.level().getGameTime());
    }

    /** Length of the current or last burst, or the configured length when there is none. */
    public static int total(ServerPlayer player) {
        Drive drive = DRIVES.get(player.getUUID());
        return drive == null ? SkyblockConfig.get().overdriveTicks : length(drive);
    }

    public static int reach(ServerPlayer player) {
        Drive drive = DRIVES.get(player.getUUID());
        // Gives 0 once the burst ends, even while the drive is still in the map.
        return drive == null || !running(player) ? 0 : range(player, drive);
    }

    public static int blocks(ServerPlayer player) {
        Drive drive = DRIVES.get(player.getUUID());
        return drive == null ? 0 : drive.blocks;
    }

    /**
     * Returns the first running driver in this level whose range, measured from the face's centre,
     * reaches the player; with several in reach, which one comes first depends on map order.
     */
    static @Nullable UUID near(ServerLevel level, BlockPos face) {
        if (DRIVES.isEmpty()) {
            return null;
        }
        long now = level.getGameTime();
        for (var entry : DRIVES.entrySet()) {
            Drive drive = entry.getValue();
            // Finished drives are skipped here but not removed; tick does the cleanup.
            if (!drive.dimension.equals(level.dimension()) || until(drive) <= now) {
                continue;
            }
            ServerPlayer driver = level.getServer().getPlayerList().getPlayer(entry.getKey());
            int range = driver == null ? 0 : range(driver, drive);
            // A driver who has since left the dimension gets no match, even though the drive is
            // still recorded there.
            if (driver != null && driver.level() == level
                    && face.distToCenterSqr(driver.position()) <= (double) range * range) {
                return entry.getKey();
            }
        }
        return null;
    }

    static void sped(UUID driver, BlockPos face) {
        Drive drive = DRIVES.get(driver);
        if (drive != null) {
            drive.sped.add(face.asLong());
        }
    }

    static void mined(ServerPlayer player) {
        Drive drive = DRIVES.get(player.getUUID());
        // Blocks count only while the burst runs.
        if (drive != null && running(player)) {
            drive.blocks++;
            MasterDeeds.atLeast(player, Capstone.OVERDRIVE, 0, drive.blocks);
        }
    }

    static void crate(LootContext context, List<ItemStack> drops) {
        Harvest harvest = Harvest.current();
        BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
        // Skips loot whose block is not the block of the harvest in progress, and empty drops.
        if (harvest == null || state == null || !state.is(harvest.state().getBlock()) || drops.isEmpty()) {
            return;
        }
        ServerPlayer player = harvest.player();
        if (player instanceof FakePlayer || player.isCreative()
                || SkillSources.skillOf(state) != Skill.MINING || !running(player)) {
            return;
        }
        // Drops reach a crate only when StoneCache.overdriveCrate names an owner for this player.
        UUID owner = StoneCache.overdriveCrate(player);
        if (owner != null) {
            StoneCache.credit(player.level().getServer(), owner, into(player, owner, drops));
        }
    }

    /**
     * Changes the list in place: stacks the crate takes fully are removed and partly taken ones
     * shrink. Example: 5 cobblestone with room for 3 leaves a stack of 2 and returns 3.
     */
    private static int into(ServerPlayer player, UUID owner, List<ItemStack> stacks) {
        MinecraftServer server = player.level().getServer();
        int moved = 0;
        for (Iterator<ItemStack> it = stacks.iterator(); it.hasNext();) {
            ItemStack stack = it.next();
            // Read before the call, so the count moved is right even if toCrate shrinks the same
            // stack object.
            int before = stack.getCount();
            ItemStack left = StoneCache.toCrate(server, owner, player.level().dimension(), stack);
            moved += before - left.getCount();
            if (left.isEmpty()) {
                it.remove();
            } else if (left != stack) {
                stack.setCount(left.getCount());
            }
        }
        return moved;
    }

    static void tick(MinecraftServer server) {
        if (DRIVES.isEmpty()) {
            return;
        }
        // The clock is read from the overworld.
        long now = server.overworld().getGameTime();
        // Messages and sounds for finished bursts come after the loop, once every finished drive
        // has left the map.
        List<ServerPlayer> ended = new ArrayList<>();
        for (var it = DRIVES.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            Drive drive = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A player who is offline loses the drive at once, with no eruption and no message.
            if (player == null) {
                it.remove();
                continue;
            }
            double boost = Chords.crewBoost(player);
            // The boost only rises; the haste is then redrawn to last until the later end.
            if (boost > drive.boost) {
                drive.boost = boost;
                haste(player, drive);
                MiningPerks.send(player);
            }
            if (until(drive) <= now) {
                it.remove();
                ended.add(player);
                // Eruption happens only for players honed in this capstone, using the drive just
                // removed.
                if (Honed.has(player, Capstone.OVERDRIVE)) {
                    erupt(player, drive);
                }
                continue;
            }
            // Every 10 game ticks, smoke marks the driver and crew haste is refreshed.
            if (now % 10 == 0) {
                player.level().sendParticles(ParticleTypes.WHITE_SMOKE, player.getX(), player.getY() + 0.8, player.getZ(),
                        4, 0.5, 0.4, 0.5, 0.02);
                if (SkyblockConfig.get().perksEnabled || OathTier.oathforged(player, Oath.DELVER)) {
                    crewHaste(player, range(player, drive));
                }
            }
        }
        for (ServerPlayer player : ended) {
            MiningPerks.send(player);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.overdrive_off").withStyle(ChatFormatting.GRAY));
            player.level().playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6f, 0.9f);
        }
    }

    /**
     * Gives ambient Haste with no particles to every other living, non-spectator, non-ghost real
     * player in the driver's level within range; the range is compared squared.
     */
    private static void crewHaste(ServerPlayer player, int range) {
        int haste = SkyblockConfig.get().overdriveHaste;
        if (haste <= 0) {
            return;
        }
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            if (other == player || other.level() != player.level() || other instanceof FakePlayer
                    || !other.isAlive() || other.isSpectator() || Ghosts.isGhost(other)
                    || other.distanceToSqr(player) > (double) range * range) {
                continue;
            }
            other.addEffect(new MobEffectInstance(MobEffects.HASTE, CREW_HASTE_TICKS, haste - 1, true, false, true));
        }
    }

    /**
     * Works out drops for each loaded sped face from the stone that would form there, mined with
     * the stored tool; the world is not changed. Every loaded face is counted, even one giving no
     * drops.
     */
    private static void erupt(ServerPlayer player, Drive drive) {
        ServerLevel level = player.level().getServer().getLevel(drive.dimension);
        // The level comes from the drive's dimension, not from where the player now stands.
        if (level == null || drive.sped.isEmpty() || !player.isAlive()) {
            return;
        }
        List<ItemStack> fired = new ArrayList<>();
        int faces = 0;
        for (long packed : drive.sped) {
            BlockPos face = BlockPos.of(packed);
            if (!level.isLoaded(face)) {
                continue;
            }
            BlockState formed = form(level, face);
            if (drive.pickaxe.isCorrectToolForDrops(formed)) {
                fired.addAll(Block.getDrops(formed, level, face, null, player, drive.pickaxe));
            }
            faces++;
            level.sendParticles(ParticleTypes.LAVA, face.getX() + 0.5, face.getY() + 0.8, face.getZ() + 0.5, 2, 0.2, 0.1, 0.2, 0.0);
        }
        // Drops go to a crate first; into removes what the crate took from fired.
        UUID crate = StoneCache.overdriveCrate(player);
        if (crate != null) {
            StoneCache.credit(level.getServer(), crate, into(player, crate, fired));
        }
        for (ItemStack stack : fired) {
            // Whatever the inventory cannot hold is dropped at the player.
            if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                player.drop(stack, false, Prediction.SERVER_ONLY);
            }
        }
        if (faces > 0) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.eruption", faces).withStyle(ChatFormatting.GOLD));
            level.playSound(null, player.blockPosition(), SoundEvents.LAVA_POP, SoundSource.PLAYERS, 1.0f, 0.8f);
        }
    }

    /**
     * Soul soil below gives basalt before lava above is checked; otherwise lava above gives stone,
     * and anything else gives cobblestone.
     */
    static BlockState form(ServerLevel level, BlockPos face) {
        if (level.getBlockState(face.below()).is(Blocks.SOUL_SOIL)) {
            return Catalyst.basalt(level, face);
        }
        if (level.getFluidState(face.above()).is(FluidTags.LAVA)) {
            return Catalyst.stone(level, face);
        }
        return Catalyst.cobblestone(level, face);
    }

    static void stop(ServerPlayer player) {
        if (DRIVES.remove(player.getUUID()) != null) {
            // Removes every Haste effect on the player, but only if a drive was recorded.
            player.removeEffect(MobEffects.HASTE);
            MiningPerks.send(player);
        }
    }
}
