package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Menagerist — the Grower's herding perk.
 *
 * <p>Holding a crop lures animals, non-hostile animals can be sacked, and breeding counts a deed per
 * player and per kind; when the count allows ({@code menageristTwins} /
 * {@code menageristHonedTwins}), a twin baby is born beside the parent.
 */
public final class Menagerist {

    /** Held items that count as crops for luring. */
    private static final Set<Item> CROPS = Set.of(
            Items.WHEAT, Items.WHEAT_SEEDS, Items.CARROT, Items.POTATO, Items.BEETROOT,
            Items.BEETROOT_SEEDS, Items.MELON_SLICE, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS,
            Items.SWEET_BERRIES, Items.GLOW_BERRIES, Items.COCOA_BEANS, Items.NETHER_WART,
            Items.SUGAR_CANE, Items.BAMBOO, Items.TORCHFLOWER_SEEDS, Items.PITCHER_POD,
            Items.HAY_BLOCK);

    private Menagerist() {
    }

    public static boolean holds(ServerPlayer player) {
        return GrowerOath.holds(player, Perk.MENAGERIST);
    }

    /** True for a non-empty stack of one of the crop items. */
    public static boolean crop(ItemStack stack) {
        return !stack.isEmpty() && CROPS.contains(stack.getItem());
    }

    /** True when the player holds a crop in either hand and has the Menagerist perk. */
    public static boolean lures(ServerPlayer player) {
        // Cheap hand checks run before the perk lookup.
        return (crop(player.getMainHandItem()) || crop(player.getOffhandItem())) && holds(player);
    }

    /** True for a non-hostile animal when the player has the Menagerist perk. */
    public static boolean sacks(ServerPlayer player, Animal animal) {
        // Any animal that is also an Enemy is never sackable, even with the perk.
        return !(animal instanceof Enemy) && holds(player);
    }

    /** Deed key counting breeds per entity type. */
    static String key(Animal parent) {
        // One counter per entity type per player, keyed by registry id, so cows and sheep count
        // apart.
        return "menagerist/twins/" + BuiltInRegistries.ENTITY_TYPE.getKey(parent.getType());
    }

    /**
     * Counts a successful breed for the parent's kind and, when the count allows, spawns a baby twin
     * bred from the parent and partner.
     */
    public static void bred(ServerPlayer player, Animal parent, Animal partner,
            @Nullable AgeableMob child) {
        // No twin without a real child, the perk, and a server level; without a child the breed is
        // not counted either.
        if (child == null || !holds(player) || !(parent.level() instanceof ServerLevel level)) {
            return;
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        SkillState state = SkillState.get(level.getServer());
        String key = key(parent);
        // The count read here is the number of breeds before this one, so the first breed of a
        // kind passes 0 to the twin rule; the stored count is raised before the rule is checked,
        // so every breed counts whether or not a twin is born.
        int bred = state.of(player.getUUID()).deed(key);
        state.setDeed(player.getUUID(), key, bred + 1);
        // The honed limit replaces the plain one only while the player has Menagerist honed; which
        // counts allow a twin is decided by FarmingRules.
        if (!FarmingRules.twins(bred, Honed.has(player, Perk.MENAGERIST)
                ? cfg.menageristHonedTwins : cfg.menageristTwins)) {
            return;
        }
        // The twin is bred afresh from the same pair rather than copied from the child, and the
        // breed may yield no offspring, so null ends here after the deed is already counted.
        AgeableMob twin = parent.getBreedOffspring(level, partner);
        if (twin == null) {
            return;
        }
        twin.setBaby(true); // the twin is a baby, not a grown beast
        // Placed exactly on the parent with zero rotation; it is added with passengers so a
        // mount's riders spawn too.
        twin.snapTo(parent.getX(), parent.getY(), parent.getZ(), 0, 0);
        level.addFreshEntityWithPassengers(twin);
        Signals.emit(level, parent.blockPosition().above(), Signals.Tier.NOTABLE, Signals.cue("farm.twins"));
        Overlay.send(player, Component.translatable("message.ultimateskyblock.menagerist_twins",
                parent.getType().getDescription()).withStyle(ChatFormatting.GOLD));
    }
}
