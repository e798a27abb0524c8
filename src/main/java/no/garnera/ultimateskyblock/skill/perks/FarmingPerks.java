package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Doubling;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.Perks;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Tended;
import no.garnera.ultimateskyblock.skill.perks.farming.CritterSackItem;
import no.garnera.ultimateskyblock.skill.perks.farming.FarmingHoned;
import no.garnera.ultimateskyblock.skill.perks.farming.FarmingRules;
import no.garnera.ultimateskyblock.skill.perks.farming.Festival;
import no.garnera.ultimateskyblock.skill.perks.farming.GrowerOath;
import no.garnera.ultimateskyblock.skill.perks.farming.Hearth;
import no.garnera.ultimateskyblock.skill.perks.farming.HearthBell;
import no.garnera.ultimateskyblock.skill.perks.farming.Hearty;
import no.garnera.ultimateskyblock.skill.perks.farming.Herding;
import no.garnera.ultimateskyblock.skill.perks.farming.PottedPlot;
import no.garnera.ultimateskyblock.skill.perks.farming.Reaping;
import no.garnera.ultimateskyblock.skill.perks.farming.Stable;
import no.garnera.ultimateskyblock.skill.perks.farming.Terrace;
import no.garnera.ultimateskyblock.skill.perks.farming.Trough;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * The Farming perks.
 */
public final class FarmingPerks {
    /**
     * A position where a player with Dry Farming placed sugar cane this tick. The list is cleared at the end of every
     * server tick, so caneSurvives only accepts these during the placement itself.
     */
    private record Planting(ServerLevel level, BlockPos pos, UUID who) {}

    /**
     * Cleared at the end of every server tick and on server stop, so an entry only lives through
     * the placement that added it. Entries are compared by level identity and position, not by
     * player.
     */
    private static final List<Planting> PLANTING = new ArrayList<>();

    /** How far the field rule looks for other crop kinds around the sown block. */
    private static final int FIELD_REACH = 4;

    /** The blessing kind that earns no per-kind deed. */
    private static final String FUNGUS = "fungus";

    /** Upper bound on remembered blessed crops; the oldest mark is dropped first. */
    private static final int BLESSED_CAP = 4096;

    private FarmingPerks() {}

    public static void register() {
        CritterSackItem.init();
        Hearty.register();
        Terrace.register();
        Herding.register();
        Hearth.register();
        Festival.register();
        // Terrace placement, Broad Hand tilling and feeding, sugar cane planting and field sowing.
        UseBlockCallback.EVENT.register(FarmingPerks::useBlock);
        PlayerBlockBreakEvents.BEFORE.register(Terrace::lift);
        // Remember whether the block about to break is blessed; blessedExtra reads it after the break.
        PlayerBlockBreakEvents.BEFORE.register((world, who, pos, state, entity) -> {
            // Built only when the set is non-empty, to skip the allocation on ordinary breaks. Any
            // earlier value is overwritten, so a break that never reaches the after hook leaves no
            // stale mark for the next one.
            PENDING = world instanceof ServerLevel level
                && !BLESSED.isEmpty() && BLESSED.contains(new Blessed(level.dimension(), pos.asLong()))
                ? new Blessed(level.dimension(), pos.asLong()) : null;
            return true;
        });
        // Blessed Hoe extra drops and Dry Farming deeds once a player has broken a block.
        PlayerBlockBreakEvents.AFTER.register(FarmingPerks::harvested);
        Reaping.register();
        FarmingHoned.register();
        Trough.register();
        Stable.register();
        PottedPlot.register();
        HearthBell.register();
        GrowerOath.register();
        // Blessed Hoe, through the shared perk key verb while holding a hoe.
        PerkKey.verb((player, held) -> held.is(ItemTags.HOES) && Perk.BLESSED_HOE.has(player), FarmingPerks::bless);
        // Dropping the tick's plantings keeps caneSurvives from accepting a position after its
        // placement has ended.
        ServerTickEvents.END_SERVER_TICK.register(server -> PLANTING.clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            PLANTING.clear();
            // Blessed marks are kept only in memory, so they do not last past a server stop.
            BLESSED.clear();
        });
    }

    /** Routes a server player's block use to Terrace, Broad Hand tilling, bone meal, sugar cane or field sowing. */
    private static InteractionResult useBlock(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        if (!(who instanceof ServerPlayer player && world instanceof ServerLevel level)) {
            return InteractionResult.PASS;
        }
        // Fake players, spectators and servers without active skills get no perks.
        if (player instanceof FakePlayer || player.isSpectator() || !Skills.active(level.getServer())) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        // Terrace items take priority over the hoe, bone meal and seed checks below.
        if (held.has(Terrace.TERRACE)) {
            return Terrace.place(player, level, hand, hit);
        }
        if (held.is(ItemTags.HOES)) {
            till(player, level, hand, held, hit);
        } else if (held.is(Items.BONE_MEAL) && !player.isShiftKeyDown()) {
            return boneMeal(player, level, held, hit);
        } else if (held.is(Items.SUGAR_CANE) && Perk.DRY_FARMING.has(player)) {
            // Record the clicked block and the block the cane lands in, so caneSurvives accepts the cane
            // during this tick, before onPlaced has marked it as tended.
            PLANTING.add(new Planting(level, hit.getBlockPos().immutable(), player.getUUID()));
            // Both the clicked block and its neighbour on the clicked face are recorded, because
            // the cane may land in either depending on whether the clicked block is replaceable.
            PLANTING.add(new Planting(level, hit.getBlockPos().relative(hit.getDirection()).immutable(), player.getUUID()));
        } else if (held.getItem() instanceof BlockItem seeds
            && (seeds.getBlock() instanceof CropBlock || seeds.getBlock() instanceof StemBlock)) {
            field(player, level, seeds.getBlock(), hit);
        }
        // Always PASS after tilling, cane planting and sowing, so the vanilla action still happens
        // alongside the perk.
        return InteractionResult.PASS;
    }

    /** The one-line broad-hand summary for inspect surfaces. */
    public static String broadPreview(ServerPlayer player, BlockPos centre) {
        ServerLevel level = player.level();
        int soil = 0;
        int plants = 0;
        int r = FarmingRules.broadReach(SkyblockConfig.get().broadHandTillBlocks);
        for (BlockPos at : BlockPos.betweenClosed(centre.offset(-r, 0, -r), centre.offset(r, 0, r))) {
            if (level.hasChunkAt(at)) {
                if (tillable(level, at)) {
                    soil++;
                }
                if (feedable(level, at)) {
                    plants++;
                }
            }
        }
        // Say what the click will actually do.
        int per = Math.max(1, SkyblockConfig.get().broadHandBoneMealBlocks);
        // The side length is 2r+1, so r = 2 gives a 5 by 5 square. The square covers only the
        // centre's own height.
        return "Broad Hand: horizontal " + (2 * r + 1) + " by " + (2 * r + 1) + " centred at " + centre.toShortString()
            + ". Tillable ground: " + soil + " (one durability per tilled block; tool reserve may shorten the pass)."
            + " Feedable plants: " + plants + "; up to " + ((plants + per - 1) / per)
            + " bone meal for all of them, subject to held supply. Growth can fail by the plant's rules."
            + " Crouch for the ordinary single-block action. This does not harvest.";
    }

    private static void till(ServerPlayer player, ServerLevel level, InteractionHand hand,
                             ItemStack hoe, BlockHitResult hit) {
        BlockPos centre = hit.getBlockPos();
        if (hit.getDirection() == Direction.DOWN
            || !tillable(level, centre) || !Perk.BROAD_HAND.has(player)) {
            return;
        }
        // Starts at 1 for the clicked block, which is counted even on a crouched single-block
        // till.
        int tilled = 1;
        if (!player.isShiftKeyDown()) {
            int r = FarmingRules.broadReach(SkyblockConfig.get().broadHandTillBlocks);
            for (BlockPos near : BlockPos.betweenClosed(centre.offset(-r, 0, -r), centre.offset(r, 0, r))) {
                if (near.equals(centre) || !tillable(level, near)) {
                    continue;
                }
                // Stop while the hoe still has a small durability reserve, so the pass never breaks it.
                if (hoe.isDamageableItem() && hoe.getMaxDamage() - hoe.getDamageValue() <= 2) {
                    break;
                }
                BlockPos at = near.immutable();
                level.setBlock(at, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
                Tended.mark(level, at, player.getUUID());
                hoe.hurtAndBreak(1, player, hand);
                tilled++;
            }
            if (tilled > 1) {
                level.playSound(null, centre, SoundEvents.HOE_TILL.value(), SoundSource.BLOCKS, 1.0F, 0.9F);
            }
        }
        // Counted even when crouching, in which case the count is 1.
        Deeds.add(player, Perk.BROAD_HAND, 0, tilled);
    }

    /** Ground that turns into farmland, with air above it. */
    private static boolean tillable(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).is(BlockTags.TURNS_INTO_FARMLAND)
            && level.getBlockState(pos.above()).isAir();
    }

    private static InteractionResult boneMeal(ServerPlayer player, ServerLevel level, ItemStack meal,
                                              BlockHitResult hit) {
        BlockPos centre = hit.getBlockPos();
        if (!(level.getBlockState(centre).getBlock() instanceof BonemealableBlock) || !Perk.BROAD_HAND.has(player)) {
            return InteractionResult.PASS;
        }
        // Only plants the game itself would grow; the clicked plant goes first.
        List<BlockPos> plants = new ArrayList<>();
        int r = FarmingRules.broadReach(SkyblockConfig.get().broadHandTillBlocks);
        for (BlockPos near : BlockPos.betweenClosed(centre.offset(-r, 0, -r), centre.offset(r, 0, r))) {
            if (feedable(level, near)) {
                // The clicked plant goes in at index 0 and the rest are appended, so when the
                // stack runs short the clicked plant is still fed first.
                plants.add(near.equals(centre) ? 0 : plants.size(), near.immutable());
            }
        }
        // With nothing else in reach, leave the click to the ordinary bone meal use.
        if (plants.isEmpty() || (plants.size() == 1 && plants.getFirst().equals(centre))) {
            return InteractionResult.PASS;
        }
        int per = Math.max(1, SkyblockConfig.get().broadHandBoneMealBlocks);
        // Feed only what the held stack can pay for, unless the player has infinite materials.
        int fed = player.hasInfiniteMaterials() ? plants.size() : Math.min(plants.size(), meal.getCount() * per);
        RandomSource random = level.getRandom();
        for (BlockPos plant : plants.subList(0, fed)) {
            BlockState state = level.getBlockState(plant);
            // This is checked again because an earlier growth in the same pass may have changed
            // this block. A plant that is no longer valid is skipped, but it still counts toward
            // `fed` and is paid for.
            if (feedable(level, plant) && state.getBlock() instanceof BonemealableBlock grows) {
                if (grows.isBonemealSuccess(level, random, plant, state, BonemealSource.INTERACTION)) {
                    grows.performBonemeal(level, random, plant, state, BonemealSource.INTERACTION);
                }
                level.levelEvent(LevelEvent.PARTICLES_PLANT_GROWTH, plant, 15);
            }
        }
        // One item covers `per` plants, rounded up.
        meal.consume((fed + per - 1) / per, player);
        return InteractionResult.SUCCESS;
    }

    private static boolean feedable(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BonemealableBlock grows
            && grows.isValidBonemealTarget(level, pos, state, BonemealSource.INTERACTION);
    }

    private static void field(ServerPlayer player, ServerLevel level, Block sown, BlockHitResult hit) {
        BlockPos centre = hit.getBlockPos();
        if (hit.getDirection() != Direction.UP || !level.getBlockState(centre).is(Blocks.FARMLAND)
            || !Perk.BROAD_HAND.has(player)) {
            return;
        }
        Set<Block> kinds = new HashSet<>();
        kinds.add(sown);
        // A farmland block counts only when its crop sits directly above it, at the centre's
        // height.
        for (BlockPos soil : BlockPos.betweenClosed(centre.offset(-FIELD_REACH, 0, -FIELD_REACH),
            centre.offset(FIELD_REACH, 0, FIELD_REACH))) {
            Block crop = level.getBlockState(soil.above()).getBlock();
            if (level.getBlockState(soil).is(Blocks.FARMLAND)
                && (crop instanceof CropBlock || crop instanceof StemBlock)) {
                kinds.add(crop);
            }
        }
        // Counts distinct crop kinds in the field, not how many times one crop was reseeded.
        Deeds.atLeast(player, Perk.BROAD_HAND, 1, kinds.size());
    }

    /**
     * Whether the crop stands on farmland that Dry Farming keeps.
     */
    public static boolean litByDryFarming(LevelReader reader, BlockPos crop) {
        return reader instanceof ServerLevel level
            && level.getBlockState(crop.below()).is(Blocks.FARMLAND)
            && Perks.dryFarmed(level, crop.below());
    }

    /**
     * Sugar cane's survival under Dry Farming: on ground that supports cane, it survives if it was planted this tick
     * or was planted by a player who has Dry Farming.
     */
    public static boolean caneSurvives(LevelReader reader, BlockPos pos) {
        if (!(reader instanceof ServerLevel level)
            || !level.getBlockState(pos.below()).is(BlockTags.SUPPORTS_SUGAR_CANE)) {
            return false;
        }
        // A cane being planted right now, before onPlaced has marked it.
        for (Planting planting : PLANTING) {
            // Compared by identity, so a position in another dimension never matches.
            if (planting.level() == level && planting.pos().equals(pos)) {
                return true;
            }
        }
        UUID planter = Tended.by(level, pos);
        // A missing planter, or one without Dry Farming, means the cane does not survive.
        return planter != null && PerkChoices.has(level.getServer(), planter, Perk.DRY_FARMING);
    }

    /**
     * Marks placed sugar cane as tended by the player and passes the placement on to Hearth.
     */
    public static void onPlaced(ServerLevel level, BlockPos pos, BlockState state, @Nullable Player who) {
        if (!(who instanceof ServerPlayer player) || player instanceof FakePlayer || !Skills.active(level.getServer())) {
            return;
        }
        if (state.is(Blocks.SUGAR_CANE)) {
            Tended.mark(level, pos, player.getUUID());
        }
        Hearth.placed(level, pos, state, player);
    }

    /**
     * After a player breaks a block: Blessed Hoe extra drops, then Dry Farming deeds for a mature crop on farmland
     * the player tended.
     */
    private static void harvested(Level world, Player who, BlockPos pos, BlockState state,
                                  @Nullable BlockEntity entity) {
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)) {
            return;
        }
        if (player instanceof FakePlayer) {
            return;
        }
        blessedExtra(level, player, pos, state);
        SkillSources.BlockSource source = SkillSources.block(state);
        BlockPos soil = pos.below();
        if (source == null || source.skill() != Skill.FARMING || !source.mature()
            || !level.getBlockState(soil).is(Blocks.FARMLAND)
            || !player.getUUID().equals(Tended.by(level, soil))) {
            return;
        }
        Deeds.add(player, Perk.DRY_FARMING, 1, 1);
        // The second deed is withheld when Herding treats the position as home.
        if (!Herding.home(level, pos)) {
            Deeds.atLeast(player, Perk.DRY_FARMING, 0, 1);
        }
    }

    /**
     * Blessed Hoe: grows every blessable plant in the area around the aimed block.
     */
    private static boolean bless(ServerPlayer player, ItemStack hoe) {
        ServerLevel level = player.level();
        HitResult aim = player.pick(player.blockInteractionRange(), 1.0F, false);
        if (!(aim instanceof BlockHitResult hit) || aim.getType() != HitResult.Type.BLOCK) {
            return false;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        String kind = blessing(state);
        // The aimed block itself must be blessable and growable, or nothing happens.
        if (kind == null || !(state.getBlock() instanceof BonemealableBlock grows)
            || !grows.isValidBonemealTarget(level, pos, state, BonemealSource.INTERACTION)) {
            return false;
        }
        int wear = FarmingHoned.blessingWear(player);
        // Refused when the blessing wear would leave less than 1 durability. With wear 0, a
        // damageable hoe with durability left always passes this check.
        if (hoe.isDamageableItem() && hoe.getMaxDamage() - hoe.getDamageValue() - wear < 1) {
            // Refuse rather than break the hoe.
            Overlay.send(player, Component.translatable("message.ultimateskyblock.blessed_hoe_worn")
                .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Grow every blessable plant in the square; crops are remembered for their extra harvest.
        int reach = FarmingRules.blessedReach(SkyblockConfig.get().blessedHoeArea);
        Set<String> kinds = new HashSet<>();
        for (BlockPos near : BlockPos.betweenClosed(pos.offset(-reach, 0, -reach), pos.offset(reach, 0, reach))) {
            BlockPos at = near.immutable();
            BlockState here = level.getBlockState(at);
            // The aimed block reuses the kind already computed; its neighbours are classified one
            // by one.
            String what = at.equals(pos) ? kind : blessing(here);
            if (what == null || !(here.getBlock() instanceof BonemealableBlock plant)
                || !plant.isValidBonemealTarget(level, at, here, BonemealSource.INTERACTION)) {
                continue;
            }
            // The particles and the crop mark follow even when the growth roll fails, so a blessed
            // crop can pay its extra drops without having grown.
            if (plant.isBonemealSuccess(level, level.getRandom(), at, here, BonemealSource.INTERACTION)) {
                plant.performBonemeal(level, level.getRandom(), at, here, BonemealSource.INTERACTION);
            }
            level.levelEvent(LevelEvent.PARTICLES_PLANT_GROWTH, at, 15);
            if ("crop".equals(what)) {
                markBlessed(level, at);
            }
            kinds.add(what);
        }
        // An aimed grass block also gets the meadow effect.
        if ("grass".equals(kind)) {
            FarmingHoned.meadow(player, level, pos);
        }
        if (wear > 0) {
            // Charged only after the area has been grown, and only to the main hand's item.
            hoe.hurtAndBreak(wear, player, InteractionHand.MAIN_HAND);
        }
        // One deed per swing, plus one per kind reached, fungus excepted.
        Deeds.add(player, Perk.BLESSED_HOE, 0, 1);
        for (String done : kinds) {
            if (!done.equals(FUNGUS)) {
                Deeds.kind(player, Perk.BLESSED_HOE, 1, done);
            }
        }
        return true;
    }

    /**
     * A crop position grown by a blessed swing. Breaking exactly that position spends the mark and may pay out extra
     * drops; the set is capped so it cannot grow without limit.
     */
    private record Blessed(ResourceKey<Level> level, long pos) {}

    private static final Set<Blessed> BLESSED = new LinkedHashSet<>();

    public static boolean blessed(ServerLevel level, BlockPos pos) {
        return BLESSED.contains(new Blessed(level.dimension(), pos.asLong()));
    }

    public static void unbless(ServerLevel level, BlockPos pos) {
        if (!BLESSED.isEmpty()) {
            BLESSED.remove(new Blessed(level.dimension(), pos.asLong()));
        }
    }

    /** Set by the before-break hook in {@link #register} when the breaking block is blessed, consumed by blessedExtra. */
    private static Blessed PENDING;

    private static void markBlessed(ServerLevel level, BlockPos pos) {
        BLESSED.add(new Blessed(level.dimension(), pos.asLong()));
        // The LinkedHashSet keeps insertion order, so its first element is the oldest mark.
        // Re-adding a position already present does not move it to the back.
        if (BLESSED.size() > BLESSED_CAP) {
            Iterator<Blessed> oldest = BLESSED.iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /**
     * The harvest half of Blessed Hoe: breaking a blessed mature crop drops extra copies of its first doubleable drop.
     */
    private static void blessedExtra(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        Blessed here = new Blessed(level.dimension(), pos.asLong());
        // PENDING is read and cleared before any return, so one mark pays out at most once. A
        // break elsewhere finds PENDING unequal to its own position and gets nothing.
        boolean blessed = here.equals(PENDING);
        PENDING = null;
        // The mark is spent whether or not the block was blessed or the player is in creative, so
        // a crop regrown in the same spot starts unmarked.
        BLESSED.remove(here);
        if (!blessed || player.isCreative()) {
            return;
        }
        SkillSources.BlockSource source = SkillSources.block(state);
        int extra = SkyblockConfig.get().blessedHoeExtraDrops;
        if (extra <= 0 || source == null || !source.mature()) {
            return;
        }
        for (ItemStack drop : Block.getDrops(state, level, pos, null, player, player.getMainHandItem())) {
            if (Doubling.mayDouble(drop)) {
                // Only the first drop that may be doubled is paid, capped at its stack size. For
                // example, with 3 extra drops and wheat stacking to 64, the player gets 3 more
                // wheat. With 100 extra drops and an item stacking to 16, the player gets 16.
                Block.popResource(level, pos, drop.copyWithCount(Math.min(extra, drop.getMaxStackSize())));
                return;
            }
        }
    }

    /**
     * Which blessing kind a block counts as: crop (including cocoa and sweet berries), sapling (including this mod's
     * blocks), grass or fungus; null for anything else.
     */
    private static @Nullable String blessing(BlockState state) {
        if (state.is(BlockTags.CROPS) || state.is(Blocks.COCOA) || state.is(Blocks.SWEET_BERRY_BUSH)) {
            return "crop";
        }
        // Every block in this mod's namespace counts as a sapling here. It still needs to be
        // bone-mealable to be grown.
        if (state.is(BlockTags.SAPLINGS) || "ultimateskyblock".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) {
            return "sapling";
        }
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.PALE_MOSS_BLOCK)) {
            return "grass";
        }
        if (state.is(Blocks.CRIMSON_FUNGUS) || state.is(Blocks.WARPED_FUNGUS)
            || state.is(Blocks.RED_MUSHROOM) || state.is(Blocks.BROWN_MUSHROOM)) {
            return FUNGUS;
        }
        return null;
    }
}
