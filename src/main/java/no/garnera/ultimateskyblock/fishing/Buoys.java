package no.garnera.ultimateskyblock.fishing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.Container;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Schema;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Doubling;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Saved record of the buoys players have placed, by owner and dimension, together with the
 * rules for placing, aiming at and catching into them.
 */
public class Buoys extends LazyData {

    /** Blocks a line hangs below its buoy before the owner's depth is added. */
    public static final int PLAIN_HANG = 6;

    /** How far, in blocks, a hang point may be from the angler. */
    private static final double LINE_REACH = 31.0;

    /**
     * Saved data is always written with at least this schema, even when an older one was read.
     */
    private static final int SCHEMA = 1;

    /** Buoys whose container was too full for the last catch; checked again whenever read. */
    private static final Set<GlobalPos> FULL = new HashSet<>();

    /**
     * Stands are matched by record equality, so the catch count is part of identity and a stale
     * copy no longer matches.
     */
    public record Stand(ResourceKey<Level> dimension, BlockPos pos, UUID owner, int catches) {
        /** The catch count defaults to zero when absent. */
        static final Codec<Stand> CODEC = RecordCodecBuilder.create(i -> i.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Stand::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Stand::pos),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Stand::owner),
                Codec.INT.optionalFieldOf("catches", 0).forGetter(Stand::catches)
        ).apply(i, Stand::new));

        /** A new stand with no catches counted. */
        public Stand(ResourceKey<Level> dimension, BlockPos pos, UUID owner) {
            this(dimension, pos, owner, 0);
        }
    }

    /**
     * What the buoy is pointed at: the buoy, the block to hang from, and — when there is one —
     * the reason a cast would do nothing.
     */
    public record Aim(@Nullable Stand buoy, @Nullable BlockPos hang, @Nullable String problem) {}

    /** The schema is written as at least {@link #SCHEMA}. */
    public static final Codec<Buoys> CODEC = RecordCodecBuilder.create(i -> i.group(
            Schema.FIELD.forGetter(data -> Math.max(data.schema, SCHEMA)),
            Stand.CODEC.listOf().optionalFieldOf("buoys", List.of()).forGetter(data -> data.stands)
    ).apply(i, Buoys::new));

    public static final SavedDataType<Buoys> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "buoys"),
            Buoys::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final List<Stand> stands;
    private final int schema;

    public Buoys() {
        this(SCHEMA, List.of());
    }

    private Buoys(int schema, List<Stand> stands) {
        this.schema = schema;
        // Copied into a mutable list, since the decoded list or List.of() cannot be changed in
        // place.
        this.stands = new ArrayList<>(stands);
    }

    public static Buoys get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /** Drop stands whose dimension is gone or whose loaded block is no longer a buoy. */
    private void prune(MinecraftServer server) {
        boolean gone = stands.removeIf(stand -> {
            ServerLevel level = server.getLevel(stand.dimension());
            // An unloaded block is kept, since its state cannot be checked; only a missing
            // dimension or a loaded non-buoy is dropped.
            return level == null || level.isLoaded(stand.pos())
                    && !level.getBlockState(stand.pos()).is(ModBlocks.BUOY);
        });
        if (gone) setDirty();
    }

    public int count(MinecraftServer server, UUID owner) {
        prune(server);
        int n = 0;
        // Pruned first, so buoys already broken do not count toward the owner's maximum.
        for (Stand stand : stands) if (stand.owner().equals(owner)) n++;
        return n;
    }

    public List<Stand> of(MinecraftServer server, UUID owner, ResourceKey<Level> dimension) {
        prune(server);
        List<Stand> out = new ArrayList<>();
        for (Stand stand : stands) {
            if (stand.owner().equals(owner) && stand.dimension().equals(dimension)) out.add(stand);
        }
        return out;
    }

    /** The stand at this block, if any. */
    public @Nullable Stand at(ServerLevel level, BlockPos pos) {
        // Not pruned, so this can return a stand whose block is gone until the next pruning read.
        for (Stand stand : stands) {
            if (stand.dimension().equals(level.dimension()) && stand.pos().equals(pos)) return stand;
        }
        return null;
    }

    public void add(ServerLevel level, BlockPos pos, UUID owner) {
        // Removing first keeps at most one stand per position, so replacing a buoy resets its
        // owner and count.
        remove(level, pos);
        // Made immutable since the caller's position may be a mutable one reused later.
        stands.add(new Stand(level.dimension(), pos.immutable(), owner));
        setDirty();
    }

    public void remove(ServerLevel level, BlockPos pos) {
        // A removed buoy also forgets that its container was full.
        FULL.remove(GlobalPos.of(level.dimension(), pos));
        if (stands.removeIf(stand -> stand.dimension().equals(level.dimension()) && stand.pos().equals(pos))) {
            setDirty();
        }
    }

    /** Clears every stand. */
    public void reset() {
        stands.clear();
        setDirty();
    }

    /** How deep this owner hangs a line below its buoy. */
    public static int depth(MinecraftServer server, UUID owner) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return AnglingPerks.honed(server, owner, Perk.BUOY) ? cfg.buoyHonedDepth : cfg.buoyDepth;
    }

    /** How many buoys this owner may have standing at once. */
    public static int max(MinecraftServer server, UUID owner) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return AnglingPerks.honed(server, owner, Perk.BUOY) ? cfg.buoyHonedMax : cfg.buoyMax;
    }

    /**
     * A horizontal side of the buoy that is open over the void, preferring the given side when
     * it is horizontal and open.
     */
    public static @Nullable Direction voidSide(ServerLevel level, BlockPos pos, @Nullable Direction prefer) {
        // The preferred side wins only when horizontal and open; otherwise the first open side in
        // the horizontal order is used.
        if (prefer != null && prefer.getAxis().isHorizontal() && open(level, pos.relative(prefer))) return prefer;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (open(level, pos.relative(dir))) return dir;
        }
        return null;
    }

    /** An air block over the void. */
    private static boolean open(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).isAir() && VoidFishing.overVoid(level, pos);
    }

    /**
     * May this player set a buoy here: needs the perk, a free slot under the owner's maximum,
     * and an open side over the void. Each refusal tells the player why.
     */
    public static boolean mayPlace(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // Checks run in order perk, count, void side, and the first refusal is the only one
        // reported.
        if (!Perk.BUOY.has(player)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.buoy_perk",
                    Perk.BUOY.displayName()).withStyle(ChatFormatting.GRAY));
            return false;
        }
        int max = max(level.getServer(), player.getUUID());
        int set = get(level.getServer()).count(level.getServer(), player.getUUID());
        // At or above the maximum refuses, so a lowered maximum blocks new buoys without removing
        // existing ones.
        if (set >= max) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.buoy_max", set, max)
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (voidSide(level, pos, null) == null) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.buoy_edge")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        return true;
    }

    /**
     * Which of this player's buoys in range they are looking at, and where a cast would hang
     * from it, or why it can't.
     */
    public static Aim aim(ServerLevel level, ServerPlayer angler) {
        SkyblockConfig cfg = SkyblockConfig.get();
        Vec3 eye = angler.getEyePosition();
        Vec3 look = angler.getLookAngle();
        Buoys buoys = get(level.getServer());
        // The stand within range and the configured angle that is closest to the look direction wins.
        Stand hit = null;
        // The configured angle is the starting bound; each accepted stand narrows it, so a tie
        // keeps the earlier stand.
        double angle = cfg.buoyAimDegrees;
        for (Stand stand : buoys.of(level.getServer(), angler.getUUID(), level.dimension())) {
            Vec3 to = Vec3.atCenterOf(stand.pos()).subtract(eye);
            if (to.lengthSqr() > (double) cfg.buoyRange * cfg.buoyRange) continue;
            double off = AnglingRules.aimDegrees(to.x, to.y, to.z, look.x, look.y, look.z);
            if (off > angle) continue;
            angle = off;
            hit = stand;
        }
        if (hit == null) return new Aim(null, null, null);

        // The look direction flattened to horizontal picks the preferred side, so the line hangs
        // on the side the angler faces.
        Direction side = voidSide(level, hit.pos(), Direction.getApproximateNearest(look.x, 0, look.z));
        // No open side: the buoy is aimed at but reports itself closed.
        if (side == null) return new Aim(hit, null, "message.ultimateskyblock.buoy_closed");
        // The hang height is kept above the world's bottom.
        int y = AnglingRules.buoyHang(hit.pos().getY(), Mth.floor(angler.getY()), PLAIN_HANG, depth(level.getServer(), angler.getUUID()));
        BlockPos front = hit.pos().relative(side);
        // Clamped one above the world's minimum height, so a deep hang never lands in or below the
        // bottom layer.
        BlockPos hang = new BlockPos(front.getX(), Math.max(level.getMinY() + 1, y), front.getZ());
        // The hang block itself must be air over the void, not just the block beside the buoy.
        if (!level.getBlockState(hang).isAir() || !VoidFishing.overVoid(level, hang)) {
            return new Aim(hit, null, "message.ultimateskyblock.buoy_closed");
        }
        // The hang point must be within line reach of the angler.
        if (Vec3.atCenterOf(hang).distanceToSqr(angler.position()) > LINE_REACH * LINE_REACH) {
            return new Aim(hit, null, "message.ultimateskyblock.buoy_far");
        }
        return new Aim(hit, hang, null);
    }

    /** Moves the bobber to the centre of the hang block and stops it. */
    static void land(FishingHook hook, BlockPos hang) {
        hook.snapTo(hang.getX() + 0.5, hang.getY() + 0.5, hang.getZ() + 0.5);
        hook.setDeltaMovement(Vec3.ZERO);
        // Marks the hook to be resent, so clients see the snapped position and not a drifting
        // bobber.
        hook.needsSync = true;
    }

    /**
     * The owner's stand this bobber hangs from: the bobber is below the buoy and in a column
     * directly beside it.
     */
    public static @Nullable Stand hanging(ServerLevel level, UUID owner, BlockPos bobber) {
        for (Stand stand : get(level.getServer()).of(level.getServer(), owner, level.dimension())) {
            BlockPos buoy = stand.pos();
            // Only the four direct horizontal neighbours match: a Manhattan distance of 1, with
            // the bobber strictly lower.
            if (bobber.getY() < buoy.getY()
                    && Math.abs(bobber.getX() - buoy.getX()) + Math.abs(bobber.getZ() - buoy.getZ()) == 1) {
                return stand;
            }
        }
        return null;
    }

    /** Clears every remembered full container. */
    static void forget() {
        FULL.clear();
    }

    /**
     * Whether this buoy was marked full and its container still has no room. Once the container
     * is gone or has room again, the mark is dropped.
     */
    public static boolean full(ServerLevel level, BlockPos buoy) {
        GlobalPos where = GlobalPos.of(level.dimension(), buoy);
        if (!FULL.contains(where)) return false;
        BlockPos chest = containerPos(level, buoy);
        Container container = chest == null ? null : HopperBlockEntity.getContainerAt(level, chest);
        // A container that vanished or gained room clears the mark, so the warning disappears
        // without a new catch.
        if (container != null && !hasRoom(container)) return true;
        FULL.remove(where);
        return false;
    }

    /** The block of the container next to this buoy, if any. */
    public static @Nullable Block containerBlock(ServerLevel level, BlockPos buoy) {
        BlockPos chest = containerPos(level, buoy);
        return chest == null ? null : level.getBlockState(chest).getBlock();
    }

    /** True if any slot is empty or below its stack limit. */
    private static boolean hasRoom(Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) return true;
            // The limit is the lower of the container's and the item's cap, e.g. 16 for ender
            // pearls in a 64 slot.
            if (stack.getCount() < Math.min(container.getMaxStackSize(), stack.getMaxStackSize())) return true;
        }
        return false;
    }

    /** One more catch counted against this stand. */
    private void count(Stand stand) {
        int i = stands.indexOf(stand);
        // A stand no longer in the list, such as one just replaced, is skipped without counting.
        if (i < 0) return;
        stands.set(i, new Stand(stand.dimension(), stand.pos(), stand.owner(), stand.catches() + 1));
        setDirty();
    }

    /**
     * Counts a catch against each of the angler's stands within line range of the bobber; every
     * {@code buoyEveryCatches}-th count makes the buoy catch too.
     */
    static void secondLine(VoidFishing.Line line) {
        SkyblockConfig cfg = SkyblockConfig.get();
        ServerLevel level = line.level();
        MinecraftServer server = level.getServer();
        Buoys buoys = Buoys.get(server);
        for (Stand stand : buoys.of(server, line.angler().getUUID(), level.dimension())) {
            // A negative configured range keeps every stand out of range, so no buoy ever counts.
            if (!BuoyRules.inRange(stand.pos().distSqr(line.bobber()), cfg.buoyLineRangeBlocks)) continue;
            buoys.count(stand);
            // Uses the count before the increment, since stand still holds the old value; with
            // every = 5, the step from 4 to 5 triggers a catch.
            if (BuoyRules.catches(stand.catches() + 1, cfg.buoyEveryCatches)
                    > BuoyRules.catches(stand.catches(), cfg.buoyEveryCatches)) buoyCatch(line, stand);
        }
    }

    /** The container next to this buoy, if any. */
    private static @Nullable Container container(ServerLevel level, BlockPos buoy) {
        BlockPos pos = containerPos(level, buoy);
        return pos == null ? null : HopperBlockEntity.getContainerAt(level, pos);
    }

    /**
     * The first loaded neighbour, on any side, holding a chest, barrel, shulker box or hopper
     * that resolves to a container.
     */
    private static @Nullable BlockPos containerPos(ServerLevel level, BlockPos buoy) {
        // Checked in Direction order, so with several containers the first found, starting below,
        // is used.
        for (Direction dir : Direction.values()) {
            BlockPos pos = buoy.relative(dir);
            // Unloaded neighbours are skipped so the check never loads a chunk.
            if (!level.isLoaded(pos)) continue;
            BlockEntity be = level.getBlockEntity(pos);
            boolean storing = be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity
                    || be instanceof ShulkerBoxBlockEntity || be instanceof HopperBlockEntity;
            // A chest, barrel, shulker box or hopper must still resolve to a container; other
            // block entities are ignored.
            if (storing && HopperBlockEntity.getContainerAt(level, pos) != null) return pos;
        }
        return null;
    }

    /** Rolls a category by the tide's weights and draws the fishing loot for it at the buoy. */
    private static List<ItemStack> roll(VoidFishing.Line line, Stand stand) {
        ServerLevel level = line.level();
        // The tide weights depend on the line's luck, and so does the loot roll.
        int[] weights = Tide.weights(line.luck());
        double voidLife = FishingRules.lifeShare(weights, SkyblockConfig.get().voidLifeShare);
        double[] shares = FishingRules.tableShares(weights, voidLife);
        // The category at index 3 never rolls for a buoy.
        shares[3] = 0;
        VoidFishing.Category cat = VoidFishing.Category.TABLE[FishingRules.pick(shares, level.getRandom().nextDouble())];

        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(stand.pos()))
                .withParameter(LootContextParams.TOOL, line.rod())
                .withLuck(line.luck())
                .create(LootContextParamSets.FISHING);
        return VoidFishing.table(level, cat, params);
    }

    /** Whether all the stacks would fit into the container, simulated on copies of its slots. */
    private static boolean fits(Container container, List<ItemStack> stacks) {
        List<ItemStack> slots = new ArrayList<>();
        // Works on copies so the simulation never changes the real container.
        for (int i = 0; i < container.getContainerSize(); i++) slots.add(container.getItem(i).copy());
        for (ItemStack stack : stacks) {
            int left = stack.getCount();
            int limit = Math.min(container.getMaxStackSize(), stack.getMaxStackSize());
            for (ItemStack slot : slots) {
                if (left <= 0) break;
                // Existing matching stacks are topped up first, then empty slots are used, the
                // same order as a real insert.
                if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < limit) {
                    int moved = Math.min(left, limit - slot.getCount());
                    slot.grow(moved);
                    left -= moved;
                }
            }
            for (int i = 0; i < slots.size() && left > 0; i++) {
                // Empty slots the container refuses for this item are skipped.
                if (slots.get(i).isEmpty() && container.canPlaceItem(i, stack)) {
                    int moved = Math.min(left, limit);
                    slots.set(i, stack.copyWithCount(moved));
                    left -= moved;
                }
            }
            // One stack that cannot fit fails the whole batch.
            if (left > 0) return false;
        }
        return true;
    }

    private static void buoyCatch(VoidFishing.Line line, Stand stand) {
        ServerLevel level = line.level();
        Container container = container(level, stand.pos());
        if (container == null) return;

        // Only stacks that Doubling allows are stored.
        List<ItemStack> catches = new ArrayList<>();
        for (ItemStack catchStack : roll(line, stand)) {
            if (Doubling.mayDouble(catchStack)) catches.add(catchStack);
        }
        GlobalPos where = GlobalPos.of(level.dimension(), stand.pos());
        // A roll with no allowed stacks leaves the full mark as it was.
        if (catches.isEmpty()) return;
        // All or nothing: a catch that doesn't fit marks the container full and stores nothing.
        if (!fits(container, catches)) {
            FULL.add(where);
            return;
        }
        // A successful fit clears any earlier full mark before storing.
        FULL.remove(where);
        // Every stack is known to fit, so the results of addItem are not checked.
        for (ItemStack catchStack : catches) HopperBlockEntity.addItem(null, container, catchStack, null);
        container.setChanged();
        Telemetry.count(level.getServer(), line.angler(), "angling.buoy", 1L);
        Signals.emitToSplit(line.angler(), line.angler().blockPosition(), stand.pos(), Signals.Tier.MINOR,
                Signals.cue("buoy.catch"));
        level.sendParticles(ParticleTypes.SPLASH, stand.pos().getX() + 0.5, stand.pos().getY() + 0.6,
                stand.pos().getZ() + 0.5, 6, 0.2, 0.1, 0.2, 0.05);
        level.playSound(null, stand.pos(), SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.BLOCKS, 0.4f, 1.2f);
    }
}
