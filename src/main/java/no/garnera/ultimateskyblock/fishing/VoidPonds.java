package no.garnera.ultimateskyblock.fishing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.perks.farming.Crops;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Void ponds: pools of source water stocked with a fish that breed young into a bin beside the
 * pool. Tuning lives in {@link no.garnera.ultimateskyblock.SkyblockConfig}'s pond* fields.
 */
public class VoidPonds extends LazyData {
    /** Ticks between pond growth passes. */
    private static final int TEND_TICKS = 20;

    /** Ticks between swimming particle pulses. */
    private static final int SWIM_TICKS = 40;

    /** Tick cadence of the readout check. */
    private static final int LOOK_TICKS = 10;

    /** Distance within which a player is checked for looking at a pond. */
    private static final int LOOK_NEAR = 12;

    /** Minimum ticks between two readouts for one player. */
    private static final int LOOK_AGAIN_TICKS = 40;

    /** Cap on the flood fill size. */
    private static final int POOL_LIMIT = 64;

    /** A stocked pond: where it is, who owns it, its species, fish count and growth progress. */
    public record Pond(ResourceKey<Level> dimension, BlockPos anchor, UUID owner, String species,
            int fish, int progress) {
        static final Codec<Pond> CODEC = RecordCodecBuilder.create(i -> i.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Pond::dimension),
                BlockPos.CODEC.fieldOf("anchor").forGetter(Pond::anchor),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Pond::owner),
                Codec.STRING.fieldOf("species").forGetter(Pond::species),
                Codec.INT.fieldOf("fish").forGetter(Pond::fish),
                Codec.INT.optionalFieldOf("progress", 0).forGetter(Pond::progress))
                .apply(i, Pond::new));

        Pond with(BlockPos anchor, int fish, int progress) {
            return new Pond(dimension, anchor, owner, species, fish, progress);
        }
    }

    /** Why a pond's last cycle produced nothing; shown in the readout. */
    public enum Rest {
        /** Nothing held it back. */
        NONE,
        /** Below the min water pool. */
        SMALL,
        /** No bin beside the pool to take the young. */
        NO_CONTAINER,
        /** The bin is full. */
        FULL,
        /** The owner no longer holds VOID_POND. */
        NO_PERK
    }

    public static final Codec<VoidPonds> CODEC = RecordCodecBuilder.create(i -> i.group(
            Pond.CODEC.listOf().optionalFieldOf("ponds", List.of()).forGetter(p -> p.ponds))
            .apply(i, VoidPonds::new));

    public static final SavedDataType<VoidPonds> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "void_ponds"),
            VoidPonds::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private record Key(ResourceKey<Level> dimension, BlockPos anchor) {
        static Key of(Pond pond) {
            return new Key(pond.dimension(), pond.anchor());
        }
    }

    /** Last rest reason per pond, in memory only; cleared when the server stops. */
    private static final Map<Key, Rest> RESTS = new HashMap<>();

    /** Game time of each player's last readout; cleared when the server stops. */
    private static final Map<UUID, Long> LOOKED = new HashMap<>();

    private final List<Pond> ponds;

    public VoidPonds() { this(List.of()); }

    /**
     * Copies into a mutable list because the codec and the default constructor supply immutable
     * lists.
     */
    private VoidPonds(List<Pond> ponds) { this.ponds = new ArrayList<>(ponds); }

    public static VoidPonds get(MinecraftServer server) { return lazy(server, TYPE); }

    static void registerPonds() {
        ServerTickEvents.END_SERVER_TICK.register(VoidPonds::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            RESTS.clear();
            LOOKED.clear();
        });
    }

    /**
     * Hands out an immutable copy so callers cannot change saved ponds without setDirty.
     */
    public List<Pond> ponds() { return List.copyOf(ponds); }

    /** The most fish a pond holds; a honed VOID_POND raises it. */
    public static int max(MinecraftServer server, UUID owner) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return AnglingPerks.honed(server, owner, Perk.VOID_POND) ? cfg.pondHonedMaxFish : cfg.pondMaxFish;
    }

    public int count(UUID owner) {
        int n = 0;
        for (Pond pond : ponds) if (pond.owner().equals(owner)) n++;
        return n;
    }

    /** The pond claiming this water, by its anchor or by sharing the same pool. */
    public @Nullable Pond at(ServerLevel level, BlockPos water) {
        // A pond is matched if any block of the looked-at pool is its anchor, so two anchors in
        // one connected pool resolve to whichever comes first in the list.
        Set<BlockPos> pool = pool(level, water);
        for (Pond pond : ponds) {
            if (pond.dimension().equals(level.dimension())
                    && (pond.anchor().equals(water) || pool.contains(pond.anchor()))) return pond;
        }
        return null;
    }

    /** Drops every pond. */
    public void reset() {
        ponds.clear();
        RESTS.clear();
        setDirty();
    }

    /** Swaps one record, or removes it when now is null. */
    private void replace(Pond was, @Nullable Pond now) {
        // Lookup is by record equality, so the call is a no-op if the pond was already changed or
        // removed since the caller read it; nothing is marked dirty in that case.
        int index = ponds.indexOf(was);
        if (index < 0) return;
        if (now == null) ponds.remove(index);
        else ponds.set(index, now);
        setDirty();
    }

    /** Only water source blocks count. */
    private static boolean water(ServerLevel level, BlockPos pos) {
        return level.getFluidState(pos).isSourceOfType(Fluids.WATER);
    }

    /**
     * Every loaded source water block connected to from, capped at {@value #POOL_LIMIT}.
     */
    public static Set<BlockPos> pool(ServerLevel level, BlockPos from) {
        Set<BlockPos> pool = new HashSet<>();
        if (!VoidPonds.water(level, from)) return pool;
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(from.immutable());
        pool.add(from.immutable());
        // The cap is checked both here and inside the neighbour loop so the set stops at exactly
        // POOL_LIMIT blocks rather than overshooting by up to five.
        while (!queue.isEmpty() && pool.size() < POOL_LIMIT) {
            BlockPos at = queue.poll();
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                if (pool.size() >= POOL_LIMIT) break;
                // Unloaded neighbours are skipped rather than loaded, so a pool crossing a chunk
                // edge can measure smaller than it is.
                if (!level.isLoaded(next) || pool.contains(next)) continue;
                if (water(level, next)) {
                    pool.add(next);
                    queue.add(next);
                }
            }
        }
        return pool;
    }

    /** The water block the player is looking at within reach, or null. */
    private static @Nullable BlockPos lookedAt(ServerPlayer player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        if (hit.getType() != HitResult.Type.BLOCK
                || !water(player.level(), hit.getBlockPos())) return null;
        return hit.getBlockPos();
    }

    // --- Stocking ---

    /**
     * A sneaking use of a FINE or better fish while looking at source water stocks a pond there.
     */
    static InteractionResult stock(Player who, Level world, InteractionHand hand) {
        if (!(who instanceof ServerPlayer player)
                || !(world instanceof ServerLevel level)) return InteractionResult.PASS;
        if (player instanceof FakePlayer || !player.isShiftKeyDown()) return InteractionResult.PASS;
        if (!Skills.active(level.getServer())) return InteractionResult.PASS;
        ItemStack fish = player.getItemInHand(hand);
        Species species = Species.of(fish);
        if (species == null || Grade.of(fish).ordinal() < Grade.FINE.ordinal()
                || !Perk.VOID_POND.has(player)) return InteractionResult.PASS;
        BlockPos water = lookedAt(player, player.blockInteractionRange());
        if (water == null) return InteractionResult.PASS;
        SkyblockConfig cfg = SkyblockConfig.get();
        // Checked here so a too-small pool shows the message without touching saved data; the
        // public stock repeats the check for other callers.
        int size = pool(level, water).size();
        if (size < cfg.pondMinWater) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.pond_small",
                    size, cfg.pondMinWater).withStyle(ChatFormatting.GRAY));
            return InteractionResult.PASS;
        }
        // FAIL, not PASS, once the player has aimed at a valid pool, so the use is not handed on
        // to other handlers after a refusal message.
        return stock(level, player, water, species, fish)
                ? InteractionResult.SUCCESS
                : InteractionResult.FAIL;
    }

    /**
     * Starts a new pond or adds a fish to one the player owns, spending the fish and telling the
     * player the outcome either way.
     */
    public static boolean stock(ServerLevel level, ServerPlayer player, BlockPos water, Species species, ItemStack fish) {
        SkyblockConfig cfg = SkyblockConfig.get();
        VoidPonds ponds = get(level.getServer());
        Set<BlockPos> pool = pool(level, water);
        if (pool.size() < cfg.pondMinWater) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.pond_small",
                    pool.size(), cfg.pondMinWater).withStyle(ChatFormatting.GRAY));
            return false;
        }
        Pond existing = ponds.at(level, water);
        Pond now;
        if (existing != null) {
            if (!existing.owner().equals(player.getUUID())
                    || !existing.species().equals(species.id())) {
                Overlay.send(player, Component.translatable("message.ultimateskyblock.pond_taken",
                        name(existing)).withStyle(ChatFormatting.GRAY));
                return false;
            }
            // The cap is read for the pond's owner, which here is always the player, since
            // ownership was checked just above.
            if (existing.fish() >= max(level.getServer(), existing.owner())) {
                Overlay.send(player, Component.translatable("message.ultimateskyblock.pond_full",
                        name(existing), existing.fish()).withStyle(ChatFormatting.GRAY));
                return false;
            }
            // Adding a fish keeps the current anchor and growth progress; only the count changes.
            now = existing.with(existing.anchor(), existing.fish() + 1, existing.progress());
            ponds.replace(existing, now);
        } else {
            if (ponds.count(player.getUUID()) >= cfg.pondMax) {
                Overlay.send(player, Component.translatable("message.ultimateskyblock.pond_max",
                        cfg.pondMax).withStyle(ChatFormatting.GRAY));
                return false;
            }
            // Stores an immutable copy because the given position may be a mutable BlockPos that
            // changes later.
            now = new Pond(level.dimension(), water.immutable(), player.getUUID(), species.id(), 1, 0);
            ponds.ponds.add(now);
            ponds.setDirty();
            Deeds.kind(player, Perk.VOID_POND, 1, species.id());
        }
        // Creative players keep the fish; everyone else spends one per stock, for a new pond or an
        // added fish alike.
        if (!player.isCreative()) fish.shrink(1);
        level.playSound(null, water, SoundEvents.BUCKET_EMPTY_FISH,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.SPLASH, water.getX() + 0.5,
                water.getY() + 0.9, water.getZ() + 0.5, 12, 0.4, 0.1, 0.4, 0.1);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.pond_stocked",
                name(now), now.fish(), max(level.getServer(), now.owner())).withStyle(ChatFormatting.AQUA));
        return true;
    }

    private static Component name(Pond pond) {
        Species species = Species.byId(pond.species());
        return species == null ? Component.literal(pond.species()) : species.displayName();
    }

    // --- Growth ---

    /**
     * While skills are active: tends loaded ponds every {@value #TEND_TICKS} ticks and checks
     * readouts every {@value #LOOK_TICKS} ticks.
     */
    private static void tick(MinecraftServer server) {
        int tick = server.getTickCount();
        // TEND_TICKS and SWIM_TICKS are multiples of LOOK_TICKS, so the early return on the look
        // cadence never skips a tend or swim tick; changing one constant to a non-multiple would
        // silently skip passes.
        if (tick % LOOK_TICKS != 0 || !Skills.active(server)) return;
        VoidPonds ponds = get(server);
        if (ponds.ponds.isEmpty()) return;
        if (tick % TEND_TICKS == 0) {
            // Iterates a copy because tend replaces or removes entries in the live list while this
            // loop runs.
            for (Pond pond : List.copyOf(ponds.ponds)) {
                ServerLevel level = server.getLevel(pond.dimension());
                // Ponds in unloaded or non-ticking chunks keep their progress frozen until the
                // area ticks again.
                if (level != null && level.shouldTickBlocksAt(pond.anchor())) {
                    ponds.tend(level, pond, TEND_TICKS, tick % SWIM_TICKS == 0);
                }
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator() || player instanceof FakePlayer) continue;
            ponds.readout(player);
        }
    }

    /** Adds growth; once it reaches pondGrowTicks, runs a breeding cycle instead. */
    public void tend(ServerLevel level, Pond pond, int ticks, boolean swim) {
        SkyblockConfig cfg = SkyblockConfig.get();
        int progress = pond.progress() + ticks;
        if (progress < cfg.pondGrowTicks) {
            replace(pond, pond.with(pond.anchor(), pond.fish(), progress));
            if (swim) swim(level, pond);
            return;
        }
        // Carries the overshoot into the next cycle rather than resetting to zero; with
        // pondGrowTicks 600 and progress 610, the next cycle starts at 10. Math.max(1, ...) keeps
        // a zero or negative setting from leaving progress unchanged.
        cycle(level, pond.with(pond.anchor(), pond.fish(), progress - Math.max(1, cfg.pondGrowTicks)), pond);
    }

    /**
     * Takes both the stored record (was) and the advanced one because replace and the RESTS
     * map look records up by value; every exit path must pass was so the stored entry is found.
     */
    private void cycle(ServerLevel level, Pond advanced, Pond was) {
        SkyblockConfig cfg = SkyblockConfig.get();
        MinecraftServer server = level.getServer();
        // The anchor may no longer be source water: move it to an adjacent source, or drop the pond.
        BlockPos anchor = advanced.anchor();
        // Only the six direct neighbours are tried, in Direction order, and the first source found
        // becomes the new anchor; a pond whose water has shifted further away is dropped.
        if (!VoidPonds.water(level, anchor)) {
            anchor = null;
            for (Direction side : Direction.values()) {
                if (VoidPonds.water(level, advanced.anchor().relative(side))) {
                    anchor = advanced.anchor().relative(side).immutable();
                    break;
                }
            }
            if (anchor == null) {
                // Clears the rest reason before dropping the pond so RESTS holds no key for a pond
                // that no longer exists.
                RESTS.remove(Key.of(was));
                replace(was, null);
                return;
            }
        }
        Pond pond = advanced.with(anchor, advanced.fish(), advanced.progress());
        Set<BlockPos> pool = pool(level, anchor);
        // The owner lost the perk: rest in place until it returns.
        if (!PerkChoices.has(server, pond.owner(), Perk.VOID_POND)) {
            rest(was, pond, Rest.NO_PERK);
            return;
        }
        if (pool.size() < cfg.pondMinWater) {
            rest(was, pond, Rest.SMALL);
            return;
        }
        Species species = Species.byId(pond.species());
        // Only the first species counts as a voidling and uses the separate pondVoidlingOutput
        // yield.
        boolean voidling = species != null && species.equals(Species.first());
        boolean deep = AnglingPerks.honed(server, pond.owner(), Perk.VOID_POND);
        int max = deep ? cfg.pondHonedMaxFish : cfg.pondMaxFish;
        AnglingRules.PondCycle cycle = AnglingRules.pondCycle(pond.fish(), max, cfg.pondOutputAbove,
                voidling ? cfg.pondVoidlingOutput : cfg.pondOutput);
        pond = pond.with(anchor, cycle.fish(), pond.progress());
        Rest rest = Rest.NONE;
        // An unknown species id still updates the fish count but yields no young and reports NONE.
        if (cycle.out() > 0 && species != null) {
            Crops.Bin bin = bin(level, pool);
            // Young are rolled before the bin check, so FINE rolls consume randomness even when
            // nothing is delivered.
            List<ItemStack> young = young(level, species, cycle.out(), deep);
            if (bin == null) rest = Rest.NO_CONTAINER;
            else if (!Crops.fits(bin, young)) rest = Rest.FULL;
            else {
                Crops.put(bin, young);
                level.playSound(null, anchor, SoundEvents.FISH_SWIM,
                        SoundSource.BLOCKS, 0.6F, 1.2F);
                ServerPlayer owner = server.getPlayerList().getPlayer(pond.owner());
                // Deeds are only credited while the owner is online; young delivered while offline
                // earn nothing.
                if (owner != null) Deeds.add(owner, Perk.VOID_POND, 0, cycle.out());
            }
        }
        rest(was, pond, rest);
    }

    /**
     * The young a cycle yields; on a honed pond each one may roll as FINE.
     */
    private static List<ItemStack> young(ServerLevel level, Species species, int out, boolean deep) {
        int fine = 0;
        if (deep) for (int i = 0; i < out; i++) {
            fine += AnglingRules.fine(level.getRandom().nextDouble(),
                    SkyblockConfig.get().pondFineOneIn) ? 1 : 0;
        }
        List<ItemStack> young = new ArrayList<>();
        // Splits out into plain and FINE stacks; with out 5 and 2 FINE rolls this yields a stack
        // of 3 and a FINE stack of 2.
        if (out - fine > 0) young.add(new ItemStack(species.item(), out - fine));
        if (fine > 0) young.add(Grade.FINE.apply(new ItemStack(species.item(), fine), 0));
        return young;
    }

    private void rest(Pond was, Pond now, Rest rest) {
        RESTS.remove(Key.of(was));
        // Removes before putting because the anchor may have moved, which changes the key; a stale
        // entry would otherwise stay under the old anchor.
        RESTS.put(Key.of(now), rest);
        replace(was, now);
    }

    /**
     * The first bin beside the pool, checking water blocks lowest first, then by x and z.
     */
    private static Crops.@Nullable Bin bin(ServerLevel level, Set<BlockPos> pool) {
        List<BlockPos> order = new ArrayList<>(pool);
        // Sorting by y, then x, then z makes the chosen bin stable across cycles regardless of
        // HashSet order.
        order.sort((a, b) -> a.getY() != b.getY() ? Integer.compare(a.getY(), b.getY())
                : a.getX() != b.getX() ? Integer.compare(a.getX(), b.getX())
                : Integer.compare(a.getZ(), b.getZ()));
        for (BlockPos water : order) for (Crops.Bin bin : Crops.bins(level, water)) return bin;
        return null;
    }

    /** Fishing particles on random pool blocks, one per fish up to four. */
    private static void swim(ServerLevel level, Pond pond) {
        List<BlockPos> pool = new ArrayList<>(pool(level, pond.anchor()));
        if (pool.isEmpty()) return;
        // At most four pulses, so large ponds cost no more particles than a pond of four fish.
        for (int i = 0; i < Math.min(4, pond.fish()); i++) {
            BlockPos at = pool.get(level.getRandom().nextInt(pool.size()));
            level.sendParticles(ParticleTypes.FISHING, at.getX() + 0.5, at.getY() + 0.9,
                    at.getZ() + 0.5, 2, 0.25, 0.0, 0.25, 0.02);
        }
    }

    /** Why this pond's last turn rested. */
    public static Rest rest(Pond pond) {
        return RESTS.getOrDefault(Key.of(pond), Rest.NONE);
    }

    // --- Readout ---

    private void readout(ServerPlayer player) {
        ServerLevel level = player.level();
        boolean near = false;
        // Cheap distance scan first so the ray cast only runs for players near some pond in their
        // dimension.
        for (Pond pond : ponds) if (pond.dimension().equals(level.dimension())
                && pond.anchor().closerThan(player.blockPosition(), LOOK_NEAR)) {
            near = true;
            break;
        }
        if (!near) return;
        // Two blocks past interaction reach so a pond can be read from slightly farther than it
        // can be stocked.
        BlockPos water = lookedAt(player, player.blockInteractionRange() + 2.0);
        Pond pond = water == null ? null : at(level, water);
        if (pond == null) return;
        long now = level.getGameTime();
        Long last = LOOKED.get(player.getUUID());
        // Game time is per level, so the gap check compares times that may come from different
        // dimensions after a player travels.
        if (last != null && now - last < LOOK_AGAIN_TICKS) return;
        LOOKED.put(player.getUUID(), now);
        Overlay.send(player, readout(level.getServer(), pond));
    }

    /** The pond's line: species, fish count, max, owner, and why it last rested. */
    public static Component readout(MinecraftServer server, Pond pond) {
        ServerPlayer owner = server.getPlayerList().getPlayer(pond.owner());
        Component who = owner != null ? owner.getDisplayName()
                : Component.translatable("message.ultimateskyblock.buoy_someone");
        Rest rest = rest(pond);
        String key = "message.ultimateskyblock.pond_readout"
                + (rest == Rest.NONE ? "" : "_" + rest.name().toLowerCase(Locale.ROOT));
        return Component.translatable(key, name(pond), pond.fish(),
                max(server, pond.owner()), who).withStyle(ChatFormatting.AQUA);
    }
}
