package no.garnera.ultimateskyblock.trader;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.boss.BossItems;
import no.garnera.ultimateskyblock.boss.Bosses;

/**
 * What a traded stack represents for boss wares — plain, fine, the base material, or nothing — and
 * the boss tier it belongs to.
 */
final class BossLookup {
    private BossLookup() {}

    static WareRules.Ware ware(ItemStack stack) {
        if (stack.isEmpty()) {
            return WareRules.Ware.NONE;
        }
        if (BossItems.isBossItem(stack)) {
            // Boss items without the fine grade count as plain.
            return BossItems.gradeOrPlain(stack) == BossItems.Grade.FINE
                    ? WareRules.Ware.FINE
                    : WareRules.Ware.PLAIN;
        }
        return material(stack) ? WareRules.Ware.MATERIAL : WareRules.Ware.NONE;
    }

    /** Whether the item is some boss's base material. */
    static boolean material(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The stack is checked for emptiness after the key lookup, so an empty stack still gives
        // false.
        return !stack.isEmpty()
                && Bosses.all().stream().anyMatch(def -> Identifier.parse(def.material()).equals(id));
    }

    static Optional<Bosses.Def> boss(ItemStack stack) {
        return BossItems.def(stack);
    }

    static int tier(ItemStack stack) {
        // Stacks with no boss definition fall back to tier 2.
        return boss(stack).map(Bosses.Def::tier).orElse(2);
    }
}
