/*
 * A field-free loot condition that rolls a uniform double from the loot context's random source
 * and passes when the roll falls below the configured crate palette chance. register must run once
 * before loot data can name the condition by its id.
 */
package no.garnera.ultimateskyblock.lore;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import no.garnera.ultimateskyblock.SkyblockConfig;

/// Loot condition that passes with the configured crate palette chance.
public record IsletPaletteChanceCondition() implements LootItemCondition {

    /**
     * The record carries no state, so the unit codec decodes every occurrence in loot data to this
     * one shared instance.
     */
    public static final IsletPaletteChanceCondition INSTANCE = new IsletPaletteChanceCondition();
    public static final MapCodec<IsletPaletteChanceCondition> MAP_CODEC = MapCodec.unit(INSTANCE);

    public static void register() {
        Registry.register(BuiltInRegistries.LOOT_CONDITION_TYPE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "islet_palette_chance"),
                MAP_CODEC);
    }

    @Override
    public MapCodec<IsletPaletteChanceCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        // The chance is read from config on every test, so a changed value applies to the next
        // roll; for example, chance 0.25 passes a roll of 0.1 and fails a roll of 0.25.
        return passes(SkyblockConfig.get().isletCratePaletteChance, context.getRandom().nextDouble());
    }

    /// Passes when the roll falls below the chance; a chance of 0 never passes, 1 always does.
    public static boolean passes(double chance, double roll) {
        return roll < chance;
    }
}
