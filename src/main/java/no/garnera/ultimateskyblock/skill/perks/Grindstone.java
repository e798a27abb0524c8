package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.skill.Harvest;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.Catalyst;

import org.jspecify.annotations.Nullable;

/**
 * Hammer's grinding.
 *
 * A player with the honed Hammer perk binds an anvil by shift-using it with a pickaxe.
 * While that anvil stands within {@code grindstoneRange} of a generated block the player
 * breaks, cobblestone in the drops is ground into gravel (with a chance of flint) or sand.
 * Each piece may chip the anvil at {@code anvilChipChance}; sand chips it twice. When the
 * anvil breaks or is gone, the binding is cleared.
 */
public final class Grindstone {
    public enum Mode {
        OFF, GRAVEL, SAND;

        /** Cycle order: off, gravel, sand, then off again. */
        public Mode next() {
            // Wraps with the modulo, so SAND (2) cycles back to OFF (0).
            return values()[(ordinal() + 1) % values().length];
        }

        /** Stone worked per piece: gravel one, sand two. */
        public int steps() {
            // Relies on declaration order: OFF is 0, GRAVEL 1, SAND 2, so reordering the constants
            // changes the work per piece.
            return ordinal();
        }

        public static Mode of(int id) {
            // Out-of-range stored ids, including negatives, fall back to OFF instead of throwing.
            return id >= 0 && id < values().length ? values()[id] : OFF;
        }
    }

    private static final int BOUND_COLOUR = 0xFFD35A;

    private Grindstone() {}

    static void register() {
        UseBlockCallback.EVENT.register(Grindstone::use);
    }

    /** The mode the player grinds stone in. OFF without a bound anvil. */
    public static Mode mode(ServerPlayer player) {
        MiningState state = MiningState.get(player.level().getServer());
        // A stored mode is ignored once the binding is cleared, so a stale grind value never
        // grinds without an anvil.
        return state.anvil(player.getUUID()) == null
                ? Mode.OFF : Mode.of(state.grind(player.getUUID()));
    }

    /**
     * Shift-using an anvil with a pickaxe binds it, or cycles the mode when it is
     * already the player's bound anvil.
     */
    private static InteractionResult use(
            Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        // Every condition falls through with PASS so ordinary anvil use (opening the repair
        // screen) still works; only a shift-click with a pickaxe by a real player holding the
        // honed perk is consumed.
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)
                || player instanceof FakePlayer || !player.isShiftKeyDown()
                || !player.getItemInHand(hand).is(ItemTags.PICKAXES)
                || !level.getBlockState(hit.getBlockPos()).is(BlockTags.ANVIL)
                || !Honed.has(player, Perk.HAMMER)) return InteractionResult.PASS;

        UUID id = player.getUUID();
        MiningState state = MiningState.get(level.getServer());
        // immutable() keeps the stored position from changing if the hit result hands out a
        // mutable one.
        GlobalPos here = GlobalPos.of(level.dimension(), hit.getBlockPos().immutable());
        // Clicking your bound anvil cycles the mode; any other anvil is bound in gravel mode.
        Mode mode = here.equals(state.anvil(id))
                ? Mode.of(state.grind(id)).next() : Mode.GRAVEL;
        // Binding stores the ordinal, which is why Mode.of must accept any int read back.
        state.setGrindstone(id, here, mode.ordinal());

        int range = SkyblockConfig.get().grindstoneRange;
        Overlay.send(player, Component.translatable(
                        "message.ultimateskyblock.grindstone_" + mode.name().toLowerCase(Locale.ROOT),
                        range)
                .withStyle(mode == Mode.OFF ? ChatFormatting.GRAY : ChatFormatting.GOLD));
        level.playSound(null, hit.getBlockPos(), SoundEvents.GRINDSTONE_USE,
                SoundSource.BLOCKS, 0.5f, mode == Mode.OFF ? 0.8f : 1.1f);
        if (mode != Mode.OFF) Glow.blocks(java.util.List.of(player),
                java.util.List.of(hit.getBlockPos()), BOUND_COLOUR, 40);
        return InteractionResult.SUCCESS;
    }

    /**
     * The bound anvil, if it is in this dimension, within {@code grindstoneRange} of the
     * broken block and still standing - else null. A missing anvil clears the binding.
     */
    private static @Nullable BlockPos anvilFor(ServerPlayer player, ServerLevel level, BlockPos face) {
        MiningState state = MiningState.get(level.getServer());
        GlobalPos anvil = state.anvil(player.getUUID());
        int range = SkyblockConfig.get().grindstoneRange;
        // Squared distance against range squared; the cast to double keeps range * range from
        // overflowing int for large configured ranges.
        if (anvil == null || !anvil.dimension().equals(level.dimension())
                || anvil.pos().distSqr(face) > (double) range * range) return null;

        // Only a missing anvil clears the binding here; being out of range or in another dimension
        // leaves it bound.
        if (!level.getBlockState(anvil.pos()).is(BlockTags.ANVIL)) {
            state.setGrindstone(player.getUUID(), null, 0);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.grindstone_gone")
                    .withStyle(ChatFormatting.GRAY));
            return null;
        }
        return anvil.pos();
    }

    /** Only these drops are ground. */
    static boolean grinds(ItemStack stack) {
        return stack.is(Items.COBBLESTONE) || stack.is(Items.COBBLED_DEEPSLATE)
                || stack.is(Items.MOSSY_COBBLESTONE);
    }

    /**
     * Replaces stone in the drops of a player-broken generated block with gravel, flint
     * or sand, one piece for each piece of stone, until the bound anvil breaks.
     */
    static void grind(LootContext context, List<ItemStack> drops) {
        Harvest harvest = Harvest.current();
        BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
        if (harvest == null || state == null
                || !state.is(harvest.state().getBlock()) || drops.isEmpty()) return;

        ServerPlayer player = harvest.player();
        if (player instanceof FakePlayer || player.isCreative()
                || !Honed.has(player, Perk.HAMMER)) return;

        Mode mode = mode(player);
        ServerLevel level = player.level();
        if (mode == Mode.OFF || !Catalyst.generated(level, harvest.pos())) return;

        BlockPos anvil = anvilFor(player, level, harvest.pos());
        if (anvil == null) return;

        SkyblockConfig cfg = SkyblockConfig.get();
        List<ItemStack> ground = new ArrayList<>();
        int gravel = 0, sand = 0, flint = 0;
        boolean intact = true;
        // The outer loop also stops on a broken anvil, so later stacks stay as cobblestone.
        for (Iterator<ItemStack> it = drops.iterator(); it.hasNext() && intact; ) {
            ItemStack drop = it.next();
            if (!grinds(drop)) continue;
            int done = 0;
            // each piece chips the anvil once, sand twice; stops once the anvil breaks
            for (; done < drop.getCount() && intact; done++) {
                intact = chip(level, anvil);
                if (mode == Mode.SAND && intact) {
                    intact = chip(level, anvil);
                    sand++;
                } else if (mode == Mode.GRAVEL
                        && level.getRandom().nextDouble() * 100.0 < cfg.grindstoneFlintChance) flint++;
                else gravel++;
            }
            // Only the pieces actually worked are removed; the rest of a stack interrupted by a
            // break is kept as stone.
            drop.shrink(done);
            if (drop.isEmpty()) it.remove();
        }
        add(ground, Items.GRAVEL, gravel);
        add(ground, Items.SAND, sand);
        add(ground, Items.FLINT, flint);
        // Ground items are collected separately and appended after the loop so the iterator over
        // drops is never disturbed by additions.
        drops.addAll(ground);

        // The anvil is already removed by chip, so the binding is cleared here rather than waiting
        // for anvilFor to notice.
        if (!intact) {
            MiningState.get(level.getServer()).setGrindstone(player.getUUID(), null, 0);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.grindstone_gone")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private static void add(List<ItemStack> out, net.minecraft.world.item.Item item, int count) {
        if (count > 0) out.add(new ItemStack(item, count));
    }

    /**
     * One grind's wear on the anvil: rolls the chip chance and, on a hit, damages the
     * anvil one stage. A fully damaged anvil is removed with the anvil-destroy event.
     *
     * @return whether the anvil survived
     */
    private static boolean chip(ServerLevel level, BlockPos anvil) {
        // With anvilChipChance at 0 nothing ever chips; at 100 every roll chips, since nextDouble
        // is below 1.
        if (level.getRandom().nextDouble() * 100.0
                >= SkyblockConfig.get().anvilChipChance) return true;

        BlockState damaged = AnvilBlock.damage(level.getBlockState(anvil));
        // AnvilBlock.damage gives null for an anvil already at its last damage stage.
        if (damaged == null) {
            level.removeBlock(anvil, false);
            level.levelEvent(1029, anvil, 0);
            return false;
        }
        level.setBlockAndUpdate(anvil, damaged);
        return true;
    }

}
