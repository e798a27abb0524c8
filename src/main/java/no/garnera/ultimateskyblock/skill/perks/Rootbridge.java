package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Rootbridge. Sneak-using a sapling or fungus, with an axe in the other hand, against a
 * block over the void grows a rootway outward in the direction you face — one block every
 * {@link SkyblockConfig#rootwayTicksPerBlock} ticks, costing {@link SkyblockConfig#rootwayLogs}
 * matching logs outside creative.
 *
 * <p>Looking up at {@link #UP_PITCH} or higher makes the next block climb, looking down at
 * {@link #DOWN_PITCH} or lower makes it dip, and anything between keeps it level. Turning
 * to face sideways steers the bridge while turns remain.
 *
 * <p>Stepping off the roots at the far end of a long enough bridge completes a crossing deed.
 */
public final class Rootbridge {
    // pitch thresholds for climbing and dipping.
    private static final float UP_PITCH = -15f;
    /**
     * Minecraft pitch is negative looking up, so the bridge climbs at -15 or above the horizon and
     * dips only when looking nearly straight down at 75 or more.
     */
    private static final float DOWN_PITCH = 75f;

    /**
     * A bridge must end at least 4 blocks from its start, counted as X plus Z distance with height
     * ignored, before its landing can earn a crossing.
     */
    private static final int CROSSING_MIN = 4;
    /**
     * Caps the pending crossings; once full, the oldest is dropped to make room for a new one.
     */
    private static final int MAX_CROSSINGS = 64;

    /**
     * One bridge being grown, advanced by tick; start stays fixed for the crossing distance, while
     * direction and next change as the owner steers.
     */
    private static final class Growth {
        final ServerLevel level;
        final UUID owner;
        final Block block;
        final BlockPos start;
        final int length;
        /** turns left — the owner's facing steers the path mid-grow. */
        int turns;
        Direction direction;
        BlockPos next;
        /**
         * Null until the first block is placed, so no turn can happen before the bridge has a
         * block to branch from.
         */
        @Nullable BlockPos last;
        int placed;
        /**
         * Game time of the next placement; tick skips this growth until the level's clock reaches
         * it.
         */
        long due;

        Growth(ServerLevel level, UUID owner, Direction direction, Block block, BlockPos start,
               long due, int length, int turns) {
            this.level = level;
            this.owner = owner;
            this.direction = direction;
            this.block = block;
            this.start = start;
            this.next = start;
            this.due = due;
            this.length = length;
            this.turns = turns;
        }
    }

    /** a finished bridge awaiting the walk that completes its deed. */
    private record Crossing(ServerLevel level, UUID owner, BlockPos landing) {}

    /**
     * Shared by every level and never saved, so clear drops all unfinished bridges and crossings.
     */
    private static final List<Growth> GROWING = new ArrayList<>();
    private static final List<Crossing> CROSSINGS = new ArrayList<>();

    private Rootbridge() {}

    static void register() {
        UseBlockCallback.EVENT.register(Rootbridge::sow);
    }

    static void clear() {
        GROWING.clear();
        CROSSINGS.clear();
    }

    /** Sneak-using a sapling or fungus, with an axe in the other hand, roots a bridge out over the void. */
    private static InteractionResult sow(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        // Runs only on the server side; on the client the event passes through untouched.
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)) return InteractionResult.PASS;
        if (who instanceof FakePlayer || !player.isShiftKeyDown()) return InteractionResult.PASS;
        // The seed may be in either hand, but the other hand must hold an axe; if both hands fit,
        // the main hand wins.
        InteractionHand seed = seed(player.getMainHandItem()) && player.getOffhandItem().is(ItemTags.AXES)
                ? InteractionHand.MAIN_HAND
                : seed(player.getOffhandItem()) && player.getMainHandItem().is(ItemTags.AXES) ? InteractionHand.OFF_HAND : null;
        int length = length(player);
        // Clicking leaves passes, so using a sapling on leaves keeps its vanilla behaviour.
        if (seed == null || level.getBlockState(hit.getBlockPos()).is(BlockTags.LEAVES) || length <= 0) {
            return InteractionResult.PASS;
        }
        Direction direction = player.getDirection();
        // The first block goes on the far side of the clicked block in the horizontal direction
        // the player faces, and only into air above the void.
        BlockPos start = hit.getBlockPos().relative(direction);
        if (!level.getBlockState(start).isAir() || !WoodcuttingPerks.voidBelow(level, start)) {
            return InteractionResult.PASS;
        }

        ItemStack sapling = player.getItemInHand(seed);
        TagKey<Item> logs = logsOf(sapling);
        int cost = SkyblockConfig.get().rootwayLogs;
        // Logs are checked before anything is taken, so a failed attempt costs neither logs nor
        // the seed.
        if (!player.isCreative() && WoodcuttingPerks.count(player, logs) < cost) {
            PerkKey.dull(player);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.rootway_logs",
                    cost, sapling.getHoverName()).withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        if (!player.isCreative()) WoodcuttingPerks.take(player, logs, cost);
        // crimson/warped fungus grows a fungal rootway. Checked before consume, since using the
        // last one empties the stack and it then reads as air.
        boolean fungal = sapling.is(net.minecraft.world.item.Items.CRIMSON_FUNGUS)
                || sapling.is(net.minecraft.world.item.Items.WARPED_FUNGUS);
        sapling.consume(1, player);
        // Due is now, so the first block is placed on the next tick rather than after a full
        // interval.
        GROWING.add(new Growth(level, player.getUUID(), direction,
                fungal ? ModBlocks.FUNGAL_ROOTWAY : ModBlocks.ROOTWAY, start, level.getGameTime(),
                length, turns(player)));
        return InteractionResult.SUCCESS;
    }

    /** the farthest a bridge can be cast, from the player's perks and honing. */
    static int length(ServerPlayer player) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // The six config lengths are passed in a fixed order that WoodRules.rootwayLength must
        // read the same way.
        return WoodRules.rootwayLength(
                Perk.ROOTBRIDGE.has(player), Honed.has(player, Perk.ROOTBRIDGE),
                Perk.WILDWOOD.has(player), Honed.has(player, Perk.WILDWOOD),
                new int[]{cfg.rootwayLength, cfg.livingSpanLength, cfg.wildwoodLength,
                cfg.wildwoodRootbridgeLength, cfg.oldGrowthLength, cfg.oldGrowthRootbridgeLength});
    }

    /** how many times the owner's facing may turn the bridge mid-grow. */
    static int turns(ServerPlayer player) {
        return WoodRules.rootwayTurns(Perk.ROOTBRIDGE.has(player), Honed.has(player, Perk.ROOTBRIDGE), Perk.WILDWOOD.has(player));
    }

    private static boolean seed(ItemStack stack) {
        return stack.is(ItemTags.SAPLINGS) || stack.is(net.minecraft.world.item.Items.CRIMSON_FUNGUS)
                || stack.is(net.minecraft.world.item.Items.WARPED_FUNGUS);
    }

    /** the sapling's matching log tag — a fungus takes its stems; any azalea takes oak. */
    static TagKey<Item> logsOf(ItemStack sapling) {
        // Example: oak_sapling gives oak_logs, mangrove_propagule gives mangrove_logs,
        // crimson_fungus gives crimson_stems, and flowering_azalea gives oak_logs.
        String seed = BuiltInRegistries.ITEM.getKey(sapling.getItem()).getPath();
        String wood = seed.replaceAll("_(sapling|propagule|fungus)$", "");
        if (wood.contains("azalea")) wood = "oak";
        String tag = seed.endsWith("_fungus") ? wood + "_stems" : wood + "_logs";
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(tag));
    }

    static void tick(MinecraftServer server) {
        // At least 1, so a zero or negative setting means one block every tick instead of placing
        // blocks with no wait.
        int every = Math.max(1, SkyblockConfig.get().rootwayTicksPerBlock);
        Iterator<Growth> it = GROWING.iterator();
        while (it.hasNext()) {
            Growth growth = it.next();
            ServerLevel level = growth.level;
            if (level.getGameTime() < growth.due) continue;
            // Rescheduled before anything else, so a growth that ends this tick does not depend on
            // the value.
            growth.due = level.getGameTime() + every;

            // steer from the owner's live facing: a turn re-aims the next block off the last placed.
            turn(server, growth);
            BlockPos at = growth.next;
            // The bridge ends when it reaches its length, leaves loaded chunks, or meets a non-air
            // block; reached then decides whether it counts as a crossing.
            if (growth.placed >= growth.length || !level.isLoaded(at) || !level.getBlockState(at).isAir()) {
                it.remove();
                reached(growth, at);
                continue;
            }
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(at, growth.block.defaultBlockState(), Block.UPDATE_ALL);
            growth.placed++;
            growth.last = at;
            boolean fungal = growth.block == ModBlocks.FUNGAL_ROOTWAY;
            level.playSound(null, at, fungal ? SoundEvents.FUNGUS_PLACE : SoundEvents.ROOTS_PLACE, SoundSource.BLOCKS, 0.8f,
                    0.9f + level.getRandom().nextFloat() * 0.2f);
            if (fungal) {
                level.sendParticles(ParticleTypes.CRIMSON_SPORE, at.getX() + 0.5, at.getY() + 1.0,
                        at.getZ() + 0.5, 3, 0.3, 0.1, 0.3, 0);
            } else {
                Signals.emit(level, at.above(), Signals.Tier.MINOR, Signals.cue("rootbridge.grow"));
            }
            // the next block rises or dips with the owner's pitch.
            growth.next = at.relative(growth.direction).above(slope(level.getServer(), growth));
        }
        // Crossings are checked every 10 server ticks, not every tick.
        if (server.getTickCount() % 10 == 0) crossings(server);
    }

    /** Re-aim the bridge toward the owner's facing while turns remain. Facing straight ahead or back changes nothing. */
    private static void turn(MinecraftServer server, Growth growth) {
        // A turn spends one of the remaining turns only when the new facing is to the side.
        if (growth.turns <= 0 || growth.last == null) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(growth.owner);
        if (owner == null || owner.level() != growth.level) return;
        Direction facing = owner.getDirection();
        if (facing == growth.direction || facing == growth.direction.getOpposite()) return;
        growth.direction = facing;
        // A turn starts from the last placed block, not from the old next spot, so the bridge
        // bends at a corner with no gap.
        growth.next = growth.last.relative(facing).above(slope(server, growth));
        growth.turns--;
        // a low root sound marks the turn.
        growth.level.playSound(null, growth.last, SoundEvents.ROOTS_PLACE, SoundSource.BLOCKS, 1f, 0.6f);
    }

    /**
     * The rise of the next block, from the owner's pitch alone: up one at {@link #UP_PITCH}
     * or higher, down one at {@link #DOWN_PITCH} or lower, level in between. Level when the
     * owner is offline or in another dimension.
     */
    private static int slope(MinecraftServer server, Growth growth) {
        ServerPlayer owner = server.getPlayerList().getPlayer(growth.owner);
        if (owner == null || owner.level() != growth.level) return 0;
        float pitch = owner.getXRot();
        return pitch <= UP_PITCH ? 1 : pitch >= DOWN_PITCH ? -1 : 0;
    }

    /** A bridge that grew at least one piece and stopped against a block well off the starting edge awaits its crossing. */
    private static void reached(Growth growth, BlockPos stop) {
        // The distance counts X and Z only; height gained by climbing or dipping does not add to
        // it.
        int walked = Math.abs(stop.getX() - growth.start.getX()) + Math.abs(stop.getZ() - growth.start.getZ());
        // A crossing is kept only when the bridge stopped against a real block, not when it ran
        // out of length over air or into an unloaded chunk.
        if (growth.placed <= 0 || walked < CROSSING_MIN || !growth.level.isLoaded(stop)
                || growth.level.getBlockState(stop).isAir()) return;
        if (CROSSINGS.size() >= MAX_CROSSINGS) CROSSINGS.remove(0);
        CROSSINGS.add(new Crossing(growth.level, growth.owner, stop.immutable()));
    }

    /** Standing off the roots at a bridge's landing finishes its crossing. */
    private static void crossings(MinecraftServer server) {
        Iterator<Crossing> it = CROSSINGS.iterator();
        while (it.hasNext()) {
            Crossing c = it.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(c.owner());
            // An owner who is offline, in another dimension, or in the air stays pending without
            // losing the crossing.
            if (owner == null || owner.level() != c.level() || !owner.onGround()) continue;
            BlockPos feet = owner.blockPosition();
            BlockPos landing = c.landing();
            // Counts as there within 1 block across and 2 blocks up or down of the landing.
            boolean there = Math.abs(feet.getX() - landing.getX()) <= 1
                    && Math.abs(feet.getZ() - landing.getZ()) <= 1
                    && Math.abs(feet.getY() - landing.getY()) <= 2;
            // the owner must be near the landing and no longer standing on the roots.
            var floor = c.level().getBlockState(feet.below());
            if (!there || floor.is(no.garnera.ultimateskyblock.content.ModBlocks.ROOTWAY)
                    || floor.is(no.garnera.ultimateskyblock.content.ModBlocks.FUNGAL_ROOTWAY)) continue;
            it.remove();
            // Every crossing adds to deed counter 0; one in the Nether also raises counter 1 to at
            // least 1.
            Deeds.add(owner, Perk.ROOTBRIDGE, 0, 1);
            if (c.level().dimension() == net.minecraft.world.level.Level.NETHER) {
                Deeds.atLeast(owner, Perk.ROOTBRIDGE, 1, 1);
            }
        }
    }

    /** @return how many rootways are mid-growth. */
    public static int growing() {
        return GROWING.size();
    }
}
