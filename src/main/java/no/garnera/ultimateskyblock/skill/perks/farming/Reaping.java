package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.skill.Skills;

import org.jspecify.annotations.Nullable;

/** Hoe perks: right-click felling of stalks and stem fruit, and the scythe swing that reaps and sows around the player. */
public final class Reaping {
    /**
     * The swing reaches one block above and below the player's feet; sowing shifts this down one
     * so it scans the soil under those crop layers.
     */
    private static final int SWATH_HEIGHT = 1;

    private Reaping() {
    }

    public static void register() {
        UseBlockCallback.EVENT.register(Reaping::useBlock);
        // the scythe is a swing of a hoe, handled as a perk verb rather than a block hit
        PerkKey.verb((player, held) ->
                held.is(ItemTags.HOES) && player.isSwinging() && GrowerOath.holds(player, Perk.IRIDIUM_SCYTHE), Reaping::scythe);
    }

    /** Right-clicking sugar cane, bamboo, cactus, or a stem-grown melon/pumpkin with a hoe fells it once REAP is honed. */
    private static InteractionResult useBlock(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level) || player instanceof FakePlayer
                || !player.getItemInHand(hand).is(ItemTags.HOES) || !Honed.has(player, Perk.REAP)) {
            return InteractionResult.PASS;
        }
        ItemStack hoe = player.getItemInHand(hand);
        // Taken before breaking so a tool-damage change from destroyBlock can be detected and the
        // hoe is not worn twice.
        int wear = hoe.getDamageValue();
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // Anything that is not a fellable target falls through to vanilla handling, so hoeing dirt
        // or farmland still works.
        if (!keen(player, level, pos, state)) return InteractionResult.PASS;

        // wear the hoe only if breaking the blocks didn't already do so
        if (hoe.getDamageValue() == wear) hoe.hurtAndBreak(1, player, hand);
        Deeds.add(player, Perk.REAP, 0, 1);
        Deeds.kind(player, Perk.REAP, 1, BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
        return InteractionResult.SUCCESS;
    }

    /** Whether a block can be felled this way — sugar cane, bamboo, cactus, or a melon/pumpkin on a stem. */
    public static boolean keenTarget(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.is(Blocks.SUGAR_CANE) || state.is(Blocks.BAMBOO) || state.is(Blocks.CACTUS)) return true;
        return (state.is(Blocks.MELON) || state.is(Blocks.PUMPKIN)) && Crops.onStem(level, pos);
    }

    /** Fell the target at {@code pos}: a melon/pumpkin block, or a stalk's whole column except its base. */
    static boolean keen(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        if (!keenTarget(level, pos, state)) return false;

        Block block = state.getBlock();
        if (block == Blocks.MELON || block == Blocks.PUMPKIN) {
            return player.gameMode.destroyBlock(pos);
        }

        // a stalk: find its base and tip, then break from the tip down, leaving the base standing
        BlockPos base = pos;
        while (level.getBlockState(base.below()).is(block)) base = base.below();
        BlockPos tip = base;
        while (level.getBlockState(tip.above()).is(block)) tip = tip.above();

        boolean took = false;
        // Stops above the base, so a one-block stalk breaks nothing and returns false; the base
        // stays to regrow.
        for (BlockPos at = tip; at.getY() > base.getY(); at = at.below()) {
            // Every block is tried even after a failure; the result is true if any single break
            // succeeded.
            took |= player.gameMode.destroyBlock(at.immutable());
        }
        return took;
    }

    /** Sweep a hoe around the player: reap mature crops (and, with REAP honed, stalks and stem fruit), sow bare farmland with the iridium scythe, and wear the hoe once. Refuses a hoe about to break. */
    static boolean scythe(ServerPlayer player, ItemStack hoe) {
        // A hoe with one use or less left is refused, so the single wear at the end can never
        // destroy it.
        if (hoe.isDamageableItem() && hoe.getMaxDamage() - hoe.getDamageValue() <= 1) return false;

        ServerLevel level = player.level();
        // A negative configured radius is clamped to zero, which still sweeps the player's own
        // column.
        int reach = Math.max(0, SkyblockConfig.get().scytheRadius);
        boolean keen = Honed.has(player, Perk.REAP);
        BlockPos at = player.blockPosition();

        // count reaped blocks by kind so sowing can pick the most common crop
        Map<Block, Integer> reaped = new HashMap<>();
        // With reach 2 this checks a 5 by 3 by 5 box, 75 positions; mature crops are tried before
        // stalks and stem fruit.
        for (BlockPos near : BlockPos.betweenClosed(at.offset(-reach, -SWATH_HEIGHT, -reach), at.offset(reach, SWATH_HEIGHT, reach))) {
            // betweenClosed reuses one mutable position, so it is copied before it is stored or
            // handed on.
            BlockPos pos = near.immutable();
            BlockState state = level.getBlockState(pos);
            // a mature crop, or with REAP honed, a stalk or stem fruit
            if (reap(player, level, pos, state) || (keen && keen(player, level, pos, state))) {
                // Counted by the block that was there before breaking, since state was read before
                // reap or keen ran.
                reaped.merge(state.getBlock(), 1, Integer::sum);
            }
        }

        // the iridium scythe also sows empty farmland
        int sown = Honed.has(player, Perk.IRIDIUM_SCYTHE) ? sow(player, level, at, reach, reaped) : 0;

        // A swing that neither reaped nor sowed costs nothing: no wear, sound or particles.
        if (reaped.isEmpty() && sown == 0) return false;
        // Always wears the main hand, matching the held item passed to the verb.
        hoe.hurtAndBreak(1, player, InteractionHand.MAIN_HAND);
        level.playSound(null, at, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.2F);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, player.getX(), player.getY() + 0.6, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        return true;
    }

    /** Break a mature farming crop and, if the player can pay one of its item, replant it at its youngest age. */
    public static boolean reap(final ServerPlayer player, final ServerLevel level, final BlockPos pos, final BlockState ripe) {
        SkillSources.@Nullable BlockSource source = SkillSources.block(ripe);
        IntegerProperty age = age(ripe);
        // Only farming crops the skill table marks mature and that carry an integer age are
        // reaped; anything else is left unbroken.
        if (source == null || source.skill() != Skill.FARMING || !source.mature() || age == null) return false;
        if (!player.gameMode.destroyBlock(pos)) return false;

        Deeds.add(player, Perk.REAP, 0, 1);
        Deeds.kind(player, Perk.REAP, 1, BuiltInRegistries.BLOCK.getKey(ripe.getBlock()).getPath());

        // Uses the lowest allowed age rather than assuming zero; if the property somehow had no
        // values it falls back to 0.
        BlockState young = ripe.setValue(age, age.getPossibleValues().stream().mapToInt(Integer::intValue).min().orElse(0));
        // replant only where the spot is clear and the crop can stand, and only if the player pays for it
        if (level.getBlockState(pos).isAir() && young.canSurvive(level, pos) && take(player, ripe.getBlock().asItem())) {
            level.setBlockAndUpdate(pos, young);
            Skills.planted(level, pos, player);
        }
        return true;
    }

    /** Plant the most-reaped seedable crop (or the first seed in the inventory) on empty farmland in reach, one item per block. */
    private static int sow(ServerPlayer player, ServerLevel level, BlockPos at, int reach, Map<Block, Integer> reaped) {
        Block crop = null;
        int most = 0;
        for (Map.Entry<Block, Integer> entry : reaped.entrySet()) {
            // Only crops whose item maps to a seed block qualify; ties keep whichever entry the
            // map yields first.
            if (entry.getValue() > most && FarmingHoned.seeds(new ItemStack(entry.getKey().asItem())) != null) {
                crop = entry.getKey();
                most = entry.getValue();
            }
        }
        // Falls back to the first seed in the inventory when nothing reaped is plantable or the
        // player holds none of it.
        if (crop == null || count(player, crop.asItem()) == 0) crop = firstSeeds(player);
        if (crop == null) return 0;

        int sown = 0;
        BlockState planted = crop.defaultBlockState();
        // Scans one layer lower than the reap box, so the soil lies under the crop layers that
        // were swept.
        for (BlockPos near : BlockPos.betweenClosed(at.offset(-reach, -SWATH_HEIGHT - 1, -reach), at.offset(reach, SWATH_HEIGHT - 1, reach))) {
            BlockPos soil = near.immutable();
            BlockPos above = soil.above();
            if (!level.getBlockState(soil).is(Blocks.FARMLAND)) continue;
            if (!level.getBlockState(above).isAir() || !planted.canSurvive(level, above)) continue;
            // Stops at the first failed payment, since later spots would fail the same way.
            if (!take(player, crop.asItem())) break;
            level.setBlockAndUpdate(above, planted);
            Skills.planted(level, above, player);
            sown++;
        }

        if (sown > 0) {
            level.playSound(null, at, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1.0F, 0.9F);
        }
        return sown;
    }

    private static @Nullable Block firstSeeds(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            Block crop = FarmingHoned.seeds(inventory.getItem(i));
            if (crop != null) return crop;
        }
        return null;
    }

    private static int count(ServerPlayer player, Item item) {
        int count = 0;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            count += stack.is(item) ? stack.getCount() : 0;
        }
        return count;
    }

    private static boolean take(ServerPlayer player, Item item) {
        // Players with infinite materials plant without paying.
        if (player.hasInfiniteMaterials()) return true;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item)) {
                stack.shrink(1);
                inventory.setChanged();
                return true;
            }
        }
        return false;
    }

    /** The integer "age" property of a block state, if it has one. */
    private static @Nullable IntegerProperty age(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            // Matched by name as well as type, so other integer properties such as stage are
            // ignored.
            if (property instanceof IntegerProperty age && "age".equals(property.getName())) return age;
        }
        return null;
    }
}
