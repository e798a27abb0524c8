package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Tended;

import org.jspecify.annotations.Nullable;

/**
 * Honed-tier farming powers: {@code broad_hand} tills the block under a sneaking player (hoe in main
 * hand, seeds in off-hand) and presses a seed into it; {@code blessed_hoe} sets the hoe wear per stroke
 * and turns dirt, cobblestone and stone bricks around a spot into grass, mossy cobblestone and mossy
 * stone bricks.
 */
public final class FarmingHoned {

    /** How far below the feet the plough cycle probes for the soil. */
    private static final double GROUND_DEPTH = 0.2;

    private FarmingHoned() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(FarmingHoned::tick);
    }

    public static boolean honed(MinecraftServer server, @Nullable UUID player, Perk perk) {
        // A null player is never honed; the perk must be both chosen and recorded as honed for it
        // to count.
        return player != null && PerkChoices.has(server, player, perk)
                && SkillState.get(server).of(player).honed().contains(perk.id());
    }

    /** Sneak-walk to till, carrying seeds: hoe in main hand, seed item off-hand — the block underfoot is tilled and planted. */
    private static void tick(MinecraftServer server) {
        // Runs every server tick, so the cheap gates come first and the perk lookup last.
        if (!Skills.active(server)) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Fake players and spectators never plough, even when sneaking on the ground.
            if (!player.isShiftKeyDown() || !player.onGround() || player instanceof FakePlayer
                    || player.isSpectator()) continue;
            if (!player.getMainHandItem().is(ItemTags.HOES)) continue;
            if (seeds(player.getOffhandItem()) == null) continue;
            if (Honed.has(player, Perk.BROAD_HAND)) {
                furrow(player);
            }
        }
    }

    /** The crop a stack plants, or null — only real crop/stem block items, never anything else off-hand. */
    static @Nullable Block seeds(ItemStack stack) {
        if (!stack.isEmpty() && stack.getItem() instanceof BlockItem item
                && (item.getBlock() instanceof CropBlock || item.getBlock() instanceof StemBlock)) {
            return item.getBlock();
        }
        return null;
    }

    /** One auto-plough pass: till the patch under a grounded, sneaking player, then press one seed in it. */
    public static void furrow(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos ground = BlockPos.containing(player.getX(), player.getY() - GROUND_DEPTH, player.getZ());
        BlockPos above = ground.above();
        if (!level.getBlockState(above).isAir()) return; // no room above the soil
        // the furrow runs first, so the press below tests the very soil this stroke tilled
        ItemStack hoe = player.getMainHandItem();
        BlockState soil = level.getBlockState(ground);
        // Existing farmland is not re-tilled, so no wear, XP or mark is spent on it.
        if (soil.is(BlockTags.TURNS_INTO_FARMLAND) && !soil.is(Blocks.FARMLAND)) {
            // Stops with one point of durability left, so this stroke never breaks the hoe;
            // unbreakable hoes always pass.
            if (hoe.isDamageableItem() && hoe.getMaxDamage() - hoe.getDamageValue() <= 1) return; // no breaking the plough in the field
            level.setBlockAndUpdate(ground, Blocks.FARMLAND.defaultBlockState());
            Tended.mark(level, ground, player.getUUID()); // mark the farmland as tended by this player
            hoe.hurtAndBreak(1, player, InteractionHand.MAIN_HAND);
            level.playSound(null, ground, SoundEvents.HOE_TILL.value(), SoundSource.BLOCKS, 0.8F, 1.0F);
            Deeds.add(player, Perk.BROAD_HAND, 0, 1);
        }
        ItemStack seeds = player.getOffhandItem();
        Block crop = seeds(seeds);
        // Checks the soil again, so seeds go in both on freshly tilled soil and on farmland that
        // was already there.
        if (crop != null && level.getBlockState(ground).is(Blocks.FARMLAND)) {
            BlockState planted = crop.defaultBlockState();
            // The crop's own survival rule decides, so a seed that cannot live on this soil is not
            // used up.
            if (planted.canSurvive(level, above)) {
                level.setBlockAndUpdate(above, planted);
                Skills.planted(level, above, player); // presses count like hand-planted ones
                // Exactly one seed per pass, taken from the off-hand stack.
                seeds.consume(1, player);
                level.playSound(null, above, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.8F, 1.0F);
            }
        }
    }

    /**
     * Durability spent per blessed stroke: {@code meadowWear} when honed, otherwise {@code blessedHoeWear},
     * multiplied by {@code blessedHoeMendingFactor} (at least 1) when the main-hand hoe carries Mending.
     */
    public static int blessingWear(ServerPlayer player) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Negative config values count as zero wear.
        int wear = Math.max(0, Honed.has(player, Perk.BLESSED_HOE) ? cfg.meadowWear : cfg.blessedHoeWear);
        // Example: wear 2 with a factor of 3 on a Mending hoe spends 6; a factor of 0 or less
        // counts as 1.
        return mending(player) ? wear * Math.max(1, cfg.blessedHoeMendingFactor) : wear;
    }

    private static boolean mending(ServerPlayer player) {
        // Throws if the enchantment registry has no Mending entry.
        Holder.Reference<Enchantment> mending = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.MENDING);
        return EnchantmentHelper.getItemEnchantmentLevel(mending, player.getMainHandItem()) > 0;
    }

    /**
     * Within {@code meadowRadius} of the centre on the same layer, dirt under a non-occluding block becomes
     * grass, cobblestone becomes mossy cobblestone and stone bricks become mossy stone bricks. Only for
     * players honed in {@code blessed_hoe}. Returns how many blocks changed.
     */
    public static int meadow(ServerPlayer player, ServerLevel level, BlockPos centre) {
        if (!Honed.has(player, Perk.BLESSED_HOE)) return 0;
        // A radius of 0 changes only the centre block; negative values count as 0.
        int reach = Math.max(0, SkyblockConfig.get().meadowRadius);
        int changed = 0;
        // Only the centre's own layer is swept; a radius r covers (2r+1)^2 blocks, 25 for r = 2.
        for (BlockPos near : BlockPos.betweenClosed(centre.offset(-reach, 0, -reach),
                centre.offset(reach, 0, reach))) {
            BlockState state = level.getBlockState(near);
            BlockState into = null;
            // Dirt stays dirt while the block above occludes.
            if (state.is(Blocks.DIRT) && !level.getBlockState(near.above()).canOcclude()) {
                into = Blocks.GRASS_BLOCK.defaultBlockState();
            } else if (state.is(Blocks.COBBLESTONE)) {
                into = Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            } else if (state.is(Blocks.STONE_BRICKS)) {
                into = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            }
            if (into != null) {
                // betweenClosed reuses one mutable position, so it is copied before use.
                BlockPos at = near.immutable();
                level.setBlockAndUpdate(at, into);
                level.levelEvent(LevelEvent.PARTICLES_PLANT_GROWTH, at.above(), 3); // bonemeal particles
                changed++;
            }
        }
        return changed;
    }
}
