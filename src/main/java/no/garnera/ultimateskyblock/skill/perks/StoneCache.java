package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Duo;
import no.garnera.ultimateskyblock.skill.Duos;
import no.garnera.ultimateskyblock.skill.Harvest;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.GeneratorSpeed;

import org.jspecify.annotations.Nullable;

/**
 * The Stone Cache perk.
 *
 * <p>Bind a crate (shift-right-click it with a pickaxe), then the mining drops of freshly removed
 * generator blocks go straight into it instead of onto the floor. When a placed block stack runs out,
 * the player is refilled from a crate in range.
 *
 * <p>Honed, junk kinds can be flagged and are voided past a per-kind cap, and the crate reaches
 * further — see {@link Crate}.
 */
public final class StoneCache {
    private static final int BOUND_COLOUR = 0xFFD35A;

    private StoneCache() {}

    static void register() {
        Crate.init();
        UseBlockCallback.EVENT.register(StoneCache::bindAttempt);
    }

    // ---- Binding a crate ----

    /** Shift-right-click a crate with a pickaxe to bind it — or to release it. Anything else passes. */
    private static InteractionResult bindAttempt(Player actor, Level world, InteractionHand hand, BlockHitResult hit) {
        if (!(actor instanceof ServerPlayer player) || !(world instanceof ServerLevel level)) return InteractionResult.PASS;
        if (actor instanceof FakePlayer || !player.isShiftKeyDown()) return InteractionResult.PASS;
        if (!player.getItemInHand(hand).is(ItemTags.PICKAXES)) return InteractionResult.PASS;
        // Checked before the perk so right-clicks on blocks that are not crates pass without
        // looking up the player's perks.
        if (!Crate.fits(level.getBlockEntity(hit.getBlockPos()))) return InteractionResult.PASS;
        if (!Perk.STONE_CACHE.has(player)) return InteractionResult.PASS;

        var server = level.getServer();
        var pos = hit.getBlockPos();
        var bound = Crate.of(server, player.getUUID());
        // Both dimension and position must match, since the same coordinates in another dimension
        // are a different crate.
        boolean here = bound != null && bound.dimension().equals(level.dimension()) && bound.pos().equals(pos);

        // Shift-clicking the bound crate releases it — or, Honed with an item in the off hand, toggles that kind as junk.
        if (here) {
            // Only a main-hand click looks at the off hand for a kind to flag; an off-hand click
            // treats it as empty and falls through to release.
            var held = hand == InteractionHand.MAIN_HAND ? player.getOffhandItem() : ItemStack.EMPTY;
            if (!held.isEmpty() && Honed.has(player, Perk.STONE_CACHE)) {
                junk(player, held.getItem(), pos);
                return InteractionResult.SUCCESS;
            }
            Crate.unbind(server, player.getUUID());
            Overlay.send(player, Component.translatable("message.ultimateskyblock.crate_released").withStyle(ChatFormatting.GRAY));
            level.playSound(null, pos, SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.6F, 0.8F);
            return InteractionResult.SUCCESS;
        }

        // Binding any other crate replaces the current binding rather than adding a second one.
        Crate.bind(player, pos);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.crate_bound",
                level.getBlockState(pos).getBlock().getName(),
                pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GOLD));
        level.playSound(null, pos, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 0.6F, 1.2F);
        Glow.blocks(List.of(player), List.of(pos), BOUND_COLOUR, 40);
        return InteractionResult.SUCCESS;
    }

    /**
     * Toggles an item kind as junk for the player's crate and tells them so. Junk past
     * {@link SkyblockConfig#cacheJunkStacks} stacks a kind is voided instead of stored.
     */
    private static void junk(ServerPlayer player, Item item, BlockPos crate) {
        var config = SkyblockConfig.get();
        var state = MiningState.get(player.level().getServer());
        var id = BuiltInRegistries.ITEM.getKey(item).toString();
        boolean now = state.toggleJunk(player.getUUID(), id, config.cacheJunkKinds);
        var name = new ItemStack(item).getHoverName();
        Overlay.send(player, (now
                ? Component.translatable("message.ultimateskyblock.crate_junk", name, config.cacheJunkStacks)
                : Component.translatable("message.ultimateskyblock.crate_kept", name))
                .withStyle(now ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        player.level().playSound(null, crate, now ? SoundEvents.LAVA_EXTINGUISH : SoundEvents.BARREL_OPEN,
                SoundSource.BLOCKS, 0.4F, 1.4F);
    }

    // ---- Depth ----

    /** Whether the owner's Stone Cache is Honed — junk voiding and the longer reach. */
    public static boolean deep(MinecraftServer server, UUID owner) {
        return MiningHoned.honed(server, owner, Perk.STONE_CACHE);
    }

    public static int range(MinecraftServer server, UUID owner) {
        var config = SkyblockConfig.get();
        return deep(server, owner) ? config.cacheHonedRange : config.cacheRange;
    }

    /** Whether the owner has flagged this item kind as junk. */
    static boolean junk(MinecraftServer server, UUID owner, Item item) {
        return MiningState.get(server).junk(owner).contains(BuiltInRegistries.ITEM.getKey(item).toString());
    }

    /**
     * What is left after the crate has its fill of {@code stack}. Whatever comes back is the player's
     * to keep.
     */
    public static ItemStack toCrate(MinecraftServer server, UUID owner, ResourceKey<Level> dimension, ItemStack stack) {
        if (stack.isEmpty() || Crate.of(server, owner) == null) return stack;
        boolean deep = deep(server, owner);
        // Honed crates hold only cacheJunkStacks of a junk kind; the overflow is voided.
        if (deep && junk(server, owner, stack.getItem())) {
            // The cap is in stacks of this item, so 2 junk stacks of a 64-stack item allow 128
            // items in the crate.
            int cap = SkyblockConfig.get().cacheJunkStacks * stack.getMaxStackSize();
            int spare = voided(Crate.count(server, owner, stack.getItem()), stack.getCount(), cap);
            if (spare > 0) {
                stack.shrink(spare);
                // A stack voided down to nothing returns EMPTY here, so the caller removes it from
                // the drops rather than inserting a zero stack.
                if (stack.isEmpty()) return ItemStack.EMPTY;
            }
        }
        return Crate.insert(server, owner, dimension, stack, deep);
    }

    /**
     * How much of an incoming stack is voided: only as much as would cross the per-kind cap,
     * given {@code held} already in the crate.
     */
    static int voided(int held, int incoming, int cap) {
        // Clamps each term at zero, so a crate already past the cap voids the whole incoming stack
        // and a negative held count counts as empty. Example: cap 128, held 100, incoming 40 gives
        // room 28 and voids 12.
        return Math.max(0, incoming - Math.max(0, cap - Math.max(0, held)));
    }

    /**
     * Moves the drops of a mining block the player just removed into their crate. What no crate takes
     * stays in the drops.
     */
    static void atOnce(LootContext context, List<ItemStack> drops) {
        var harvest = Harvest.current();
        var state = context.getOptional(LootContextParams.BLOCK_STATE);
        // The loot state must match the block being harvested, so loot rolled for other blocks
        // during the same harvest is left alone.
        if (harvest == null || state == null || !state.is(harvest.state().getBlock())
                || drops.isEmpty() || !SkyblockConfig.get().perksEnabled) return;

        var player = harvest.player();
        if (player instanceof FakePlayer || player.isCreative()) return;
        if (SkillSources.skillOf(state) != Skill.MINING) return;
        if (!Perk.STONE_CACHE.has(player)) return;
        // Only blocks the generator just removed.
        if (!GeneratorSpeed.justRemoved(player.level(), harvest.pos())) return;

        var server = player.level().getServer();
        var owner = player.getUUID();
        int moved = 0;

        var iterator = drops.iterator();
        while (iterator.hasNext()) {
            var stack = iterator.next();
            int before = stack.getCount();
            var remainder = toCrate(server, owner, player.level().dimension(), stack);
            // Counts only what actually left the drop, so credit matches the items stored or
            // voided, not the size of the original stack.
            moved += before - remainder.getCount();
            if (remainder.isEmpty()) {
                iterator.remove();
            } else if (remainder != stack) {
                stack.setCount(remainder.getCount());
            }
        }
        credit(server, owner, moved);
    }

    /**
     * Ports the drops of the current harvest to whoever's crate takes them (see {@link #porterFor}).
     * Wood goes to the player's inventory first; what does not fit goes to the crate.
     */
    static void port(LootContext context, List<ItemStack> drops) {
        var harvest = Harvest.current();
        var state = context.getOptional(LootContextParams.BLOCK_STATE);
        if (harvest == null || state == null || !state.is(harvest.state().getBlock()) || drops.isEmpty()) return;

        var player = harvest.player();
        if (player instanceof FakePlayer || player.isCreative()) return;

        var owner = porterFor(player, state);
        if (owner == null) return;

        var server = player.level().getServer();
        var wood = SkillSources.skillOf(state) != Skill.MINING;
        int moved = 0;
        var iterator = drops.iterator();
        while (iterator.hasNext()) {
            var stack = iterator.next();
            if (wood) {
                // Inventory add shrinks the stack in place by what fit; only the leftover reaches
                // the crate below.
                player.getInventory().add(stack);
                if (stack.isEmpty()) {
                    iterator.remove();
                    continue;
                }
            }
            int before = stack.getCount();
            var remainder = toCrate(server, owner, player.level().dimension(), stack);
            moved += before - remainder.getCount();
            if (remainder.isEmpty()) {
                iterator.remove();
            } else if (remainder != stack) {
                stack.setCount(remainder.getCount());
            }
        }
        credit(server, owner, moved);
    }

    /**
     * Whose crate, if anyone's, this harvest is ported into. Mining blocks go to the player's own crate
     * if they hold Stone Cache; logs under a lit Woodpile duo go to the player's crate, or else the
     * partner's.
     */
    static @Nullable UUID porterFor(ServerPlayer player, BlockState state) {
        if (SkillSources.skillOf(state) == Skill.MINING) {
            return Perk.STONE_CACHE.has(player) ? player.getUUID() : null;
        }
        // Non-mining blocks port only when they are logs and the Woodpile duo is lit; the player's
        // own crate takes priority over the partner's.
        if (!state.is(BlockTags.LOGS) || !Duos.lit(player, Duo.WOODPILE)) return null;

        var holder = Perk.STONE_CACHE.has(player) ? player : Duos.partner(player, Duo.WOODPILE);
        return holder == null ? null : holder.getUUID();
    }

    /** Credits the crate's owner, if online, for what was moved into the crate. */
    static void credit(MinecraftServer server, UUID owner, int moved) {
        // The player lookup is skipped when nothing moved, and an offline owner gets no credit.
        var holder = moved > 0 ? server.getPlayerList().getPlayer(owner) : null;
        if (holder != null) Deeds.add(holder, Perk.STONE_CACHE, 0, moved);
    }

    /**
     * Whose crate an overdrive settles into: the player's own, if in this dimension or Honed, or else the
     * nearest other Stone Cache crate in this dimension that is within its owner's range.
     */
    public static @Nullable UUID overdriveCrate(ServerPlayer player) {
        var server = player.level().getServer();
        var own = Crate.of(server, player.getUUID());
        // The player's own crate is used across dimensions only when Honed; otherwise another
        // owner's crate in this dimension is searched.
        if (own != null && Perk.STONE_CACHE.has(player)
                && (own.dimension().equals(player.level().dimension()) || deep(server, player.getUUID()))) {
            return player.getUUID();
        }
        UUID best = null;
        double bestDistance = Double.MAX_VALUE;
        for (var entry : MiningState.get(server).crates().entrySet()) {
            var bound = entry.getKey();
            var crate = entry.getValue();
            // The player's own crate is skipped here because it already failed the check above.
            if (bound.equals(player.getUUID()) || !crate.dimension().equals(player.level().dimension())) continue;
            if (!PerkChoices.has(server, bound, Perk.STONE_CACHE)) continue;
            double distance = crate.pos().distToCenterSqr(player.position());
            double range = range(server, bound);
            // Strict less-than keeps the first of equally near crates.
            if (distance <= range * range && distance < bestDistance) {
                bestDistance = distance;
                best = bound;
            }
        }
        return best;
    }

    // ---- Refill ----

    /** One pending refill: which player, which inventory slot, and what to put there. */
    private record RanOut(ServerPlayer player, int slot, Item item) {}

    /** Block stacks that ran out, waiting for the next refill pass. */
    private static final List<RanOut> RAN_OUT = new ArrayList<>();

    /** When each player last got a refill — a minimum interval between refills. */
    private static final Map<UUID, Long> LAST_REFILL = new HashMap<>();

    /**
     * The last refill a player got: whose crate it came from, which item, how many of it are still
     * unplaced, and whether the player was alone. Blocks placed from it credit the crate's owner.
     */
    private record Refilled(UUID owner, Item item, int left, boolean solo) {}
    private static final Map<UUID, Refilled> REFILLED = new HashMap<>();

    static void clear() {
        RAN_OUT.clear();
        LAST_REFILL.clear();
        REFILLED.clear();
    }

    /** Drops everything kept for a player. */
    static void forget(UUID player) {
        LAST_REFILL.remove(player);
        REFILLED.remove(player);
        // Queued refills hold the player object, so they are matched by UUID to drop a player's
        // entries.
        RAN_OUT.removeIf(out -> out.player().getUUID().equals(player));
    }

    /** Refills still queued. */
    public static int waiting() { return RAN_OUT.size(); }

    static void placed(ServerPlayer player, InteractionHand hand, ItemStack stack, Item item) {
        used(player, item, 1);
        // An empty stack means the last block just went.
        if (stack.isEmpty()) ranOut(player, hand, item);
    }

    /** Credits the crate owner for blocks placed from a refill, twice over when the player was alone. */
    static void used(ServerPlayer player, Item item, int count) {
        var refilled = REFILLED.get(player.getUUID());
        // Credit stops once the refilled count runs out or another item is placed; a different
        // item never draws down this record.
        if (refilled == null || refilled.item() != item || refilled.left() <= 0 || count <= 0) return;
        // Clamped so placing more than remain never credits past the refill, and left never goes
        // below zero.
        int placed = Math.min(count, refilled.left());
        var owner = player.level().getServer().getPlayerList().getPlayer(refilled.owner());
        if (owner != null) Deeds.add(owner, Perk.STONE_CACHE, 1, placed * (refilled.solo() ? 2 : 1));
        REFILLED.put(player.getUUID(),
                new Refilled(refilled.owner(), item, refilled.left() - placed, refilled.solo()));
    }

    static void ranOut(ServerPlayer player, InteractionHand hand, Item item) {
        // Creative already has infinite blocks.
        if (player.isCreative() || !(item instanceof BlockItem)) return;
        // Slot 40 is the off-hand slot of the player inventory; otherwise the selected hotbar slot
        // is the one that ran out.
        int slot = hand == InteractionHand.OFF_HAND ? 40 : player.getInventory().getSelectedSlot();
        RAN_OUT.add(new RanOut(player, slot, item));
    }

    static void refills(MinecraftServer server) {
        if (RAN_OUT.isEmpty()) return;
        // Work off a copy and clear first — refilling can queue more.
        var due = List.copyOf(RAN_OUT);
        RAN_OUT.clear();
        for (var out : due) refill(server, out);
    }

    private static void refill(MinecraftServer server, RanOut out) {
        var player = out.player();
        var config = SkyblockConfig.get();
        long now = server.overworld().getGameTime();
        var lastTaken = LAST_REFILL.get(player.getUUID());

        if (player.isRemoved()) return;
        // Something already went into the slot.
        if (!player.getInventory().getItem(out.slot()).isEmpty()) return;
        // Game time comes from the overworld so the interval is measured on one clock in any
        // dimension; a refill sooner than cacheRefillTicks after the last one is dropped, not
        // requeued.
        if (lastTaken != null && now - lastTaken < config.cacheRefillTicks) return;
        if (!Skills.earning(player)) return;

        // A player's own crate only refills them when no one else is online.
        boolean alone = alone(server, player);

        // First crate in range that has the item wins.
        for (var entry : MiningState.get(server).crates().entrySet()) {
            var bound = entry.getKey();
            var crate = entry.getValue();
            var range = range(server, bound);

            if (!crate.dimension().equals(player.level().dimension())) continue;
            // Squared distance against squared range avoids a square root; the cast to double
            // keeps range * range from overflowing int.
            if (crate.pos().distToCenterSqr(player.position()) > (double) range * range) continue;
            if (bound.equals(player.getUUID()) && !alone) continue;
            if (!PerkChoices.has(server, bound, Perk.STONE_CACHE)) continue;

            // Takes at most one default-size stack, so a refill never overfills the slot.
            var taken = Crate.take(server, bound, out.item(), out.item().getDefaultMaxStackSize());
            if (taken.isEmpty()) continue;

            player.getInventory().setItem(out.slot(), taken);
            player.getInventory().setChanged();
            LAST_REFILL.put(player.getUUID(), now);
            // Remembers how many refilled blocks are still unplaced, so used() credits the owner
            // only for those and not for blocks the player had from elsewhere.
            REFILLED.put(player.getUUID(), new Refilled(bound, out.item(), taken.getCount(), alone));
            var keeper = server.getPlayerList().getPlayer(bound);
            if (keeper != null) Deeds.add(keeper, Perk.STONE_CACHE, 0, taken.getCount());
            return;
        }
    }

    /** Whether no other real, non-spectating player is online. */
    static boolean alone(MinecraftServer server, ServerPlayer player) {
        for (var other : server.getPlayerList().getPlayers()) {
            // Only the first counted player matters; any real, non-spectating other player makes
            // this false.
            if (other == player || other instanceof FakePlayer || other.isSpectator()) continue;
            return false;
        }
        return true;
    }

    /** Whose crate the player's last refill came from — {@code null} when there was none. */
    public static @Nullable UUID refilledFrom(ServerPlayer builder) {
        var pulled = REFILLED.get(builder.getUUID());
        return pulled == null ? null : pulled.owner();
    }
}
