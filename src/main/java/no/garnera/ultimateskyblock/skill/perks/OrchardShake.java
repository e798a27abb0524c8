package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.Perks;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * The orchard: a honed crook using a bare hand on a natural tree's log shakes its canopy
 * instead of chopping it, rolling the leaves' own loot table for saplings, sticks and
 * apples while the tree stays standing. A shaken tree's stock regrows over time.
 */
public final class OrchardShake {

    /** Ticks between regrowth passes. */
    private static final int CHECK_TICKS = 20;

    /** Ticks between checks for a shakeable log in a crook's view. */
    private static final int LOOK_TICKS = 10;

    private OrchardShake() {
    }

    static void register() {
        UseBlockCallback.EVENT.register(OrchardShake::use);
    }

    /**
     * Handles only a real server player with an empty main hand, used on a natural log. Every
     * other case passes on to normal handling.
     */
    private static InteractionResult use(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)
                || who instanceof FakePlayer) {
            return InteractionResult.PASS;
        }
        if (hand != InteractionHand.MAIN_HAND || !player.getMainHandItem().isEmpty() || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // Only natural logs, and only for a honed crook.
        if (!state.is(BlockTags.LOGS) || PlacedBlocks.isPlaced(level, pos) || !Honed.has(player, Perk.CROOK)) {
            return InteractionResult.PASS;
        }
        Tree tree = tree(level, pos, state.getBlock());
        if (tree == null) {
            return InteractionResult.PASS;
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        WoodState wood = WoodState.get(level.getServer());
        Integer stored = wood.orchard(level, tree.base());
        // A tree with no record starts full at orchardShakeLeaves. A stored 0 or less means it was
        // shaken bare and regrows one leaf at a time.
        int stock = stored == null ? cfg.orchardShakeLeaves : stored;
        if (stock <= 0) {
            PerkKey.dull(player);
            level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_HIT, SoundSource.PLAYERS, 0.8F, 0.6F);
            Overlay.send(player, Component.translatable(
                    "message.ultimateskyblock.orchard_bare", 0, cfg.orchardShakeLeaves)
                    .withStyle(ChatFormatting.GRAY));
            // SUCCESS even when bare, so the click is used up rather than falling through to other
            // block use.
            return InteractionResult.SUCCESS;
        }
        List<ItemStack> drops = roll(level, player, tree, stock);
        int items = drops.stream().mapToInt(ItemStack::getCount).sum();
        for (ItemStack drop : drops) {
            WoodcuttingPerks.giveBesideHand(player, drop);
        }
        // The wood stands; a freshly shaken tree cannot serve again at once.
        wood.setOrchard(level, tree.base(), 0, cfg.orchardShakeLeaves);
        int shown = 0;
        for (BlockPos leaf : tree.crown()) {
            // Particles go on every third leaf only, which limits packets on large crowns.
            if (shown++ % 3 == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(leaf)),
                        leaf.getX() + 0.5, leaf.getY() + 0.2, leaf.getZ() + 0.5, 2, 0.3, 0.1, 0.3, 0.0);
            }
        }
        level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.PLAYERS, 1.0F, 0.9F);
        Overlay.send(player, Component.translatable(
                "message.ultimateskyblock.orchard_shaken", stock, items).withStyle(ChatFormatting.GOLD));
        return InteractionResult.SUCCESS;
    }

    // ── Trees ────────────────────────────────────────────────────────────────

    /** A natural tree: its lowest log, its own leaves and the leaf block most of them are. */
    private record Tree(BlockPos base, Set<BlockPos> crown, Block leaves) {
    }

    /**
     * The tree around a log: walks down to the lowest natural log, collects the trunk and
     * the leaves it owns, and names the commonest leaf block. Null if the crown is too small.
     */
    private static @Nullable Tree tree(ServerLevel level, BlockPos hit, Block log) {
        BlockPos base = hit;
        // Stops at a player-placed log, so a natural tree on a placed pedestal still keys on its
        // own lowest natural log.
        while (level.getBlockState(base.below()).is(log) && !PlacedBlocks.isPlaced(level, base.below())) {
            base = base.below();
        }
        // The base is added after the trunk is copied, so CrownFall.own always sees the lowest log
        // too.
        List<BlockPos> trunk = new ArrayList<>(Perks.trunk(level, base, log));
        trunk.add(base);
        Set<BlockPos> crown = CrownFall.own(level, trunk);
        if (crown.size() < SkyblockConfig.get().orchardMinLeaves) {
            return null;
        }
        // The commonest leaf block names the tree's leaves.
        Map<Block, Integer> kinds = new HashMap<>();
        for (BlockPos leaf : crown) {
            kinds.merge(level.getBlockState(leaf).getBlock(), 1, Integer::sum);
        }
        // Ties between leaf kinds resolve in HashMap order, so the pick among equal counts is not
        // fixed.
        Block leaves = kinds.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(null);
        return leaves == null ? null : new Tree(base.immutable(), crown, leaves);
    }

    /**
     * Rolls the leaf loot table for each stocked leaf, keeping saplings from the sapling
     * rolls and sticks and apples from the stick-and-apple rolls.
     */
    private static List<ItemStack> roll(ServerLevel level, ServerPlayer player, Tree tree, int leaves) {
        SkyblockConfig cfg = SkyblockConfig.get();
        BlockState leaf = tree.leaves().defaultBlockState();
        List<ItemStack> out = new ArrayList<>();
        LootTable table = leaf.getBlock().getLootTable()
                .map(key -> level.getServer().reloadableRegistries().getLootTable(key)).orElse(null);
        if (table == null) {
            return out;
        }
        // Any leaf of the crown serves as the loot origin.
        BlockPos at = tree.crown().iterator().next();
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(at))
                .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                .withParameter(LootContextParams.BLOCK_STATE, leaf)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, player)
                .create(LootContextParamSets.BLOCK);
        for (int i = 0; i < leaves; i++) {
            keep(table, params, cfg.crookSaplingRolls, stack -> stack.is(ItemTags.SAPLINGS), out);
            keep(table, params, cfg.crookStickAppleRolls,
                    stack -> stack.is(Items.STICK) || stack.is(Items.APPLE), out);
        }
        return out;
    }

    /** Rolls the table {@code rolls} times and keeps the matching drops. */
    private static void keep(LootTable table, LootParams params, int rolls,
            Predicate<ItemStack> keep, List<ItemStack> out) {
        for (int roll = 0; roll < rolls; roll++) {
            for (ItemStack stack : table.getRandomItems(params)) {
                if (keep.test(stack)) {
                    out.add(stack);
                }
            }
        }
    }

    // ── Regrowth ─────────────────────────────────────────────────────────────

    /** Runs the regrowth pass and the crooks' look check, each on its own interval. */
    static void tick(MinecraftServer server) {
        // Both intervals key on the server tick count, so regrowth runs once every 20 ticks and
        // look checks run once every 10.
        if (server.getTickCount() % CHECK_TICKS == 0) {
            regrow(server);
        }
        if (server.getTickCount() % LOOK_TICKS == 0) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!(player instanceof FakePlayer) && player.getMainHandItem().isEmpty()
                        && Honed.has(player, Perk.CROOK)) {
                    look(player);
                }
            }
        }
    }

    /** Runs the regrowth pass at once. */
    public static void regrowNow(MinecraftServer server) {
        regrow(server);
    }

    /** The stored leaf stock of the orchard rooted at {@code base}, or null if none is recorded. */
    public static @Nullable Integer stock(ServerLevel level, BlockPos base) {
        return WoodState.get(level.getServer()).orchard(level, base);
    }

    private static void regrow(MinecraftServer server) {
        SkyblockConfig cfg = SkyblockConfig.get();
        WoodState wood = WoodState.get(server);
        // The per-pass chance is scaled so that regrowth averages about one leaf per
        // orchardStockTicks, given passes every CHECK_TICKS.
        double chance = WoodRules.refillChance(cfg.orchardStockTicks, CHECK_TICKS);
        for (Map.Entry<String, Integer> entry : wood.orchard().entrySet()) {
            ServerLevel level = WoodState.orchardLevel(server, entry.getKey());
            BlockPos base = WoodState.orchardPos(entry.getKey());
            if (level == null) {
                // Entries whose dimension no longer resolves are dropped.
                wood.forgetOrchard(entry.getKey());
                continue;
            }
            // Unloaded or non-ticking areas are skipped, not forgotten, so they keep their stock
            // until they tick again.
            if (!level.isLoaded(base) || !level.shouldTickBlocksAt(base)) {
                continue;
            }
            if (!level.getBlockState(base).is(BlockTags.LOGS)) {
                // The base log is gone: forget the orchard.
                wood.forgetOrchard(entry.getKey());
                continue;
            }
            if (level.getRandom().nextDouble() >= chance) {
                continue;
            }
            // Grows by one leaf per successful roll. The signal fires on every growth at or above
            // full.
            int stock = entry.getValue() + 1;
            wood.setOrchard(level, base, stock, cfg.orchardShakeLeaves);
            if (stock >= cfg.orchardShakeLeaves) {
                Signals.emit(level, base.above(3), Signals.Tier.NOTABLE, Signals.cue("orchard.full"));
            }
        }
    }

    /** Cues a honed crook looking at a natural log whose orchard is not shaken bare. */
    private static void look(ServerPlayer player) {
        ServerLevel level = player.level();
        HitResult aim = player.pick(player.blockInteractionRange(), 1.0F, false);
        if (!(aim instanceof BlockHitResult block) || aim.getType() != HitResult.Type.BLOCK) {
            return;
        }
        BlockState state = level.getBlockState(block.getBlockPos());
        if (!state.is(BlockTags.LOGS) || PlacedBlocks.isPlaced(level, block.getBlockPos())) {
            return;
        }
        BlockPos base = block.getBlockPos();
        // Unlike tree, this walk does not stop at placed logs, so on mixed stacks it may land on a
        // different base than use does.
        while (level.getBlockState(base.below()).is(state.getBlock())) {
            base = base.below();
        }
        Integer stock = WoodState.get(level.getServer()).orchard(level, base);
        // No record means the tree is full and gets cued; only an explicit zero or less is silent.
        if (stock != null && stock <= 0) {
            return; // shaken bare: nothing to shake.
        }
        Vec3 hit = block.getLocation();
        Signals.emitTo(player, BlockPos.containing(hit.x, hit.y, hit.z),
                Signals.Tier.MINOR, Signals.cue("orchard.shake"));
    }
}
