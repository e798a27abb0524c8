package no.garnera.ultimateskyblock.skill;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.fishing.AnglingPerks;
import no.garnera.ultimateskyblock.skill.perks.FarmingPerks;
import no.garnera.ultimateskyblock.skill.perks.MiningPerks;
import no.garnera.ultimateskyblock.skill.perks.MobFarm;
import no.garnera.ultimateskyblock.skill.perks.PerkMachines;
import no.garnera.ultimateskyblock.skill.perks.ReplantSource;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.skill.perks.WoodcuttingPerks;
import no.garnera.ultimateskyblock.skill.perks.farming.FarmingRules;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

public final class Perks {
    /** Stone-type blocks, from the {@code skill/mining_bulk} block tag. */
    public static final TagKey<Block> STONE_TYPE =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("ultimateskyblock", "skill/mining_bulk"));
    /** The most logs Feller fells in one chop. */
    private static final int FELL_MAX_LOGS = 64;
    /** How far sideways the felled trunk may reach from the chopped log. */
    private static final int FELL_REACH = 6;

    /** A hoe use this tick, checked at the end of the tick for whether it made farmland. */
    private record Till(ServerLevel level, BlockPos pos, UUID who) {}
    /**
     * Cleared at every tick end and on server stop, so it never holds entries across ticks or
     * worlds.
     */
    private static final List<Till> TILLS = new ArrayList<>();

    /** Re-entrancy guard: logs broken by a Feller chop must not start another fell. */
    private static boolean extra;

    private Perks() {}

    public static void register() {
        // Drops go to the pack only when the loot context matches the harvest or kill currently in
        // progress; other loot is left alone.
        LootTableEvents.MODIFY_DROPS.register((table, context, drops) -> modifyDrops(context, drops));
        UseBlockCallback.EVENT.register(Perks::noteTill);
        UseBlockCallback.EVENT.register(Perks::reap);
        UseBlockCallback.EVENT.register(Perks::sow);
        // The perk key toggles wide mining while a Hammer or Rockfall owner holds a pickaxe.
        PerkKey.verb((player, held) -> held.is(ItemTags.PICKAXES)
                && (Perk.HAMMER.has(player) || Perk.ROCKFALL.has(player)), Perks::toggleWide);
        FarmingPerks.register();
        PerkMachines.register();
        ServerTickEvents.END_SERVER_TICK.register(server -> settleTills());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> TILLS.clear());
        MiningPerks.register();
        WoodcuttingPerks.register();
        SlayingPerks.register();
        AnglingPerks.register();
    }

    /**
     * Sweeps drops into the pack: a harvest's drops for Sure Hands (mining) and Clean Cut (woodcutting
     * and leaves), and a kill's drops over the void for Clean Kill.
     */
    private static void modifyDrops(LootContext context, List<ItemStack> drops) {
        BlockState harvested = context.getOptional(LootContextParams.BLOCK_STATE);
        Harvest harvest = Harvest.current();
        // The block check keeps a harvest from pocketing loot rolled for some other block while it
        // is in progress.
        if (harvest != null && harvested != null && harvested.is(harvest.state().getBlock())) {
            ServerPlayer miner = harvest.player();
            // Fake and creative miners keep their drops in the world.
            if (miner instanceof FakePlayer || miner.isCreative()) return;
            Skill skill = SkillSources.skillOf(harvested);
            if (skill == Skill.MINING && Knack.SURE_HANDS.has(miner)) toPack(miner, drops);
            else if ((skill == Skill.WOODCUTTING || harvested.is(BlockTags.LEAVES)) && Knack.CLEAN_CUT.has(miner))
                toPack(miner, drops);
            return;
        }
        Kill kill = Kill.current();
        // Only loot rolled for this kill's victim is swept, not loot from other entities that die
        // during the kill.
        if (kill == null || context.getOptional(LootContextParams.THIS_ENTITY) != kill.victim()) return;
        // Clean Kill only counts over the void, and not for mobs claimed by a mob farm.
        if (Knack.CLEAN_KILL.has(kill.hunter()) && overVoid(kill.victim()) && !MobFarm.claimed(kill.victim()))
            toPack(kill.hunter(), drops);
    }

    /** Move drops into the pack; what doesn't fit stays in the drop list. A quiet pickup pop when anything moved. */
    private static void toPack(ServerPlayer player, List<ItemStack> drops) {
        boolean pocketed = false;
        for (Iterator<ItemStack> it = drops.iterator(); it.hasNext(); ) {
            ItemStack drop = it.next();
            int before = drop.getCount();
            player.getInventory().add(drop);
            // A partly added stack still counts as pocketed; the remainder stays in the list and
            // drops.
            pocketed |= drop.getCount() < before;
            if (drop.isEmpty()) it.remove();
        }
        if (pocketed) player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.15F, 1.4F + player.getRandom().nextFloat() * 0.4F);
    }

    /** Whether the entity stands over an empty column, or within 8 blocks of the world's bottom. */
    private static boolean overVoid(LivingEntity victim) {
        Level level = victim.level();
        BlockPos at = victim.blockPosition();
        // MOTION_BLOCKING at or below min Y means no blocks in the column; the 8-block band also
        // covers mobs already falling out of the world.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ()) <= level.getMinY()
                || at.getY() < level.getMinY() + 8;
    }

    /** A tool one more use from breaking. */
    private static boolean worn(ItemStack tool) {
        // Stops at one use left, so Feller never breaks the axe.
        return tool.isDamageableItem() && tool.getMaxDamage() - tool.getDamageValue() <= 1;
    }

    /** Whether the player has wide mining switched on. */
    public static boolean wide(ServerPlayer player) {
        return SkillState.get(player.level().getServer()).of(player.getUUID()).wide();
    }

    /** Flip wide mining and confirm it with an overlay line and a click. */
    private static boolean toggleWide(ServerPlayer player, ItemStack held) {
        boolean on = !wide(player);
        SkillState.get(player.level().getServer()).setWide(player.getUUID(), on);
        SkillSync.sendPerkState(player);
        Overlay.send(player, Component.translatable(
                on ? "message.ultimateskyblock.wide_on" : "message.ultimateskyblock.wide_off")
                .withStyle(on ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        player.level().playSound(null, player.blockPosition(), SoundEvents.STONE_BUTTON_CLICK_ON,
                SoundSource.PLAYERS, 0.5F, on ? 1.2F : 0.8F);
        return true;
    }

    /**
     * Feller: replants the stump with the sapling matching the chopped log, taken from the player's supply.
     * Nothing is planted when no matching sapling exists or it can't survive there.
     */
    static void replant(ServerPlayer player, BlockPos pos, BlockState felled) {
        if (!Perk.FELLER.has(player) || player instanceof FakePlayer) return;

        ServerLevel level = player.level();
        Block sapling = saplingFor(felled.getBlock());

        if (sapling == null) return;
        // something's there already, or the ground can't hold a sapling
        if (!level.getBlockState(pos).isAir()) return;
        BlockState planted = sapling.defaultBlockState();
        if (!planted.canSurvive(level, pos)) return;

        if (!ReplantSource.take(player, pos, sapling.asItem(), 1)) return;

        level.setBlockAndUpdate(pos, planted);
        Tended.mark(level, pos, player.getUUID());
        level.playSound(null, pos, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 0.8F, 1.0F);
    }

    /**
     * Feller: sneak-chopping a log breaks the rest of the connected trunk with the held axe, stopping
     * when the axe is no longer held or is about to break. Skipped where woodcutting perks exclude the log.
     */
    static void fell(ServerPlayer player, BlockPos pos, BlockState felled) {
        // The guard stops the logs broken below from starting their own fell.
        if (extra || !player.isShiftKeyDown() || !felled.is(BlockTags.LOGS)) return;
        if (player instanceof FakePlayer || !Perk.FELLER.has(player) || WoodcuttingPerks.skipsFeller(pos)) return;

        ServerLevel level = player.level();
        Block wood = felled.getBlock();
        List<BlockPos> trunk = trunk(level, pos, wood);
        extra = true;
        try {
            for (BlockPos log : trunk) {
                ItemStack axe = player.getMainHandItem();
                // Checked every log, since the previous break may have worn or swapped the held
                // axe.
                if (!axe.is(ItemTags.AXES) || worn(axe)) break;
                player.gameMode.destroyBlock(log);
            }
        } finally {
            // Reset in finally, so an exception mid-fell does not disable Feller for good.
            extra = false;
        }
    }

    /** The connected trunk rising from a chopped log: up the column and sideways, within reach. */
    public static List<BlockPos> trunk(ServerLevel level, BlockPos origin, Block wood) {
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(origin);
        seen.add(origin);
        // The cap may leave the last polled log's neighbours out; at most 64 logs are returned.
        while (!frontier.isEmpty() && found.size() < FELL_MAX_LOGS) {
            BlockPos here = frontier.poll();
            // The 3x2x3 box never steps down, so the search only climbs or spreads sideways.
            for (BlockPos offset : BlockPos.betweenClosed(here.offset(-1, 0, -1), here.offset(1, 1, 1))) {
                BlockPos next = offset.immutable();
                // never below the cut, never past reach
                if (next.getY() < origin.getY()) continue;
                if (Math.abs(next.getX() - origin.getX()) > FELL_REACH
                        || Math.abs(next.getZ() - origin.getZ()) > FELL_REACH) continue;
                // The seen set keeps each position from being tested twice, so the search always
                // ends.
                if (!seen.add(next)) continue;
                // player-placed logs are left standing
                if (!level.getBlockState(next).is(wood) || PlacedBlocks.isPlaced(level, next)) continue;
                found.add(next);
                frontier.add(next);
            }
        }
        return found;
    }

    /**
     * The sapling matching a log, or null when the block isn't a log or no such sapling is registered.
     */
    private static @Nullable Block saplingFor(Block log) {
        Identifier key = BuiltInRegistries.BLOCK.getKey(log);
        String path = key.getPath().replaceAll("^stripped_", "");
        String wood = path.replaceAll("_(log|wood|stem|hyphae)$", "");
        // An unchanged path means no log-like suffix was stripped, so the block is not a log.
        if (wood.equals(path)) return null;

        // Crimson and warped grow from fungus, and their stem is the "log"
        String sapling = switch (wood) {
            case "mangrove" -> "mangrove_propagule";
            case "crimson", "warped" -> wood + "_fungus";
            default -> wood + "_sapling";
        };
        // For example stripped_oak_log becomes oak and then minecraft:oak_sapling; a missing id
        // gives null.
        return BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(sapling)).orElse(null);
    }

    /** Whether the entity is a player with the Light Step knack. */
    public static boolean lightStep(@Nullable Entity entity) {
        return entity instanceof ServerPlayer player && Knack.LIGHT_STEP.has(player);
    }

    /** Whether the block was tilled by a player who chose Dry Farming. */
    public static boolean dryFarmed(ServerLevel level, BlockPos pos) {
        UUID who = Tended.by(level, pos);
        return who != null && PerkChoices.has(level.getServer(), who, Perk.DRY_FARMING);
    }

    /** Note a hoe use on a block that isn't farmland yet; {@link #settleTills} checks the result at tick end. */
    private static InteractionResult noteTill(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp && level instanceof ServerLevel server
                && !(player instanceof FakePlayer) && sp.getItemInHand(hand).is(ItemTags.HOES)
                && Skills.active(server.getServer())
                && !server.getBlockState(hit.getBlockPos()).is(Blocks.FARMLAND))
            TILLS.add(new Till(server, hit.getBlockPos().immutable(), sp.getUUID()));
        return InteractionResult.PASS;
    }

    /** End of tick: a noted till that became farmland is marked as tended by its tiller. */
    private static void settleTills() {
        // Positions that did not become farmland by tick end are dropped without a mark.
        for (Till t : TILLS)
            if (t.level.getBlockState(t.pos).is(Blocks.FARMLAND))
                Tended.mark(t.level, t.pos, t.who);
        TILLS.clear();
    }

    /**
     * Reap: a hoe on a mature farming crop harvests it, costing the hoe one use, and replants it at its
     * youngest age when one seed can be taken from the pack.
     */
    private static InteractionResult reap(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server) || sp instanceof FakePlayer
                || !sp.getItemInHand(hand).is(ItemTags.HOES) || !Perk.REAP.has(sp)) return InteractionResult.PASS;
        var pos = hit.getBlockPos();
        BlockState state = server.getBlockState(pos);
        SkillSources.BlockSource src = SkillSources.block(state);
        IntegerProperty age = age(state);
        if (src == null || src.skill() != Skill.FARMING || !src.mature() || age == null) return InteractionResult.PASS;
        // A refused break leaves the crop standing.
        if (!sp.gameMode.destroyBlock(pos)) return InteractionResult.PASS;
        sp.getItemInHand(hand).hurtAndBreak(1, sp, hand);
        Deeds.add(sp, Perk.REAP, 0, 1);
        Deeds.kind(sp, Perk.REAP, 1, BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
        // Resets to the lowest age value the property allows, not an assumed 0.
        BlockState seedling = state.setValue(age, age.getPossibleValues().stream().mapToInt(Integer::intValue).min().orElse(0));
        // Replanting needs the block to be air after the break, so a replacement placed by another
        // handler is never overwritten.
        if (server.getBlockState(pos).isAir() && seedling.canSurvive(server, pos)
                && take(sp, state.getBlock().asItem())) {
            server.setBlockAndUpdate(pos, seedling);
            Skills.planted(server, pos, sp);
        }
        // Success whether or not the replant happened.
        return InteractionResult.SUCCESS;
    }

    /**
     * Broad Hand: planting a crop seed on farmland without sneaking also sows the farmland around it,
     * one seed each, keeping the last seed for the clicked block.
     */
    private static InteractionResult sow(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)
                || sp instanceof FakePlayer || sp.isShiftKeyDown()) return InteractionResult.PASS;
        // Only an upward hit on the farmland plants.
        if (hit.getDirection() != Direction.UP) return InteractionResult.PASS;

        ItemStack held = sp.getItemInHand(hand);
        if (!(held.getItem() instanceof BlockItem seed) || !(seed.getBlock() instanceof CropBlock || seed.getBlock() instanceof StemBlock))
            return InteractionResult.PASS;

        BlockPos center = hit.getBlockPos();
        if (!server.getBlockState(center).is(Blocks.FARMLAND)) return InteractionResult.PASS;
        if (!Perk.BROAD_HAND.has(sp)) return InteractionResult.PASS;

        BlockState cropState = seed.getBlock().defaultBlockState();
        boolean planted = false;
        // reach around the clicked block, from the configured till size
        int reach = FarmingRules.broadReach(SkyblockConfig.get().broadHandTillBlocks);
        for (BlockPos soil : BlockPos.betweenClosed(center.offset(-reach, 0, -reach), center.offset(reach, 0, reach))) {
            if (soil.equals(center)) continue; // the clicked block is planted normally
            // Survival players always keep one seed, so the vanilla plant on the clicked block can
            // still happen.
            if (held.getCount() <= 1 && !sp.isCreative()) break; // keep one for the clicked block
            BlockPos above = soil.above();
            if (server.getBlockState(soil).is(Blocks.FARMLAND)
                    && server.getBlockState(above).isAir() && cropState.canSurvive(server, above)) {
                server.setBlockAndUpdate(above, cropState);
                Skills.planted(server, above, sp);
                // consume leaves creative stacks unchanged, matching the count check above.
                held.consume(1, sp);
                planted = true;
            }
        }
        if (planted) server.playSound(null, center, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1.0F, 0.9F);
        // Pass so the seed still plants on the clicked block as usual.
        return InteractionResult.PASS;
    }

    /** The block's integer "age" property, or null when it has none. */
    private static @Nullable IntegerProperty age(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty integer && "age".equals(property.getName())) return integer;
        }
        return null;
    }

    /** Take one of {@code item} from anywhere in the pack; false if the pack has none. */
    private static boolean take(ServerPlayer player, Item item) {
        // Creative players pay nothing.
        if (player.isCreative()) return true;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(item)) {
                stack.shrink(1);
                inv.setChanged();
                return true;
            }
        }
        return false;
    }
}
