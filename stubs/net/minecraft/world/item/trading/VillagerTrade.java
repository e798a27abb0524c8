// Stand-in for Minecraft's net.minecraft.world.item.trading.VillagerTrade: a data-driven trade that rolls an offer.
package net.minecraft.world.item.trading;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import org.jspecify.annotations.Nullable;

public record VillagerTrade(ItemCost wants, Optional<ItemCost> additionalWants, ItemStackTemplate gives, int maxUses,
        int xp, float priceMultiplier, List<LootItemFunction> givenItemModifiers) {
    /**
     * A villager_trade file: "wants" and "additional_wants" ({"id", "count"}), "gives" (a stack), "max_uses", "xp",
     * "reputation_discount" and "given_item_modifiers" (loot functions applied to what it gives).
     */
    public static final Codec<VillagerTrade> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemCost.CODEC.fieldOf("wants").forGetter(VillagerTrade::wants),
            ItemCost.CODEC.optionalFieldOf("additional_wants").forGetter(VillagerTrade::additionalWants),
            ItemStackTemplate.CODEC.fieldOf("gives").forGetter(VillagerTrade::gives),
            Codec.INT.optionalFieldOf("max_uses", 4).forGetter(VillagerTrade::maxUses),
            Codec.INT.optionalFieldOf("xp", 1).forGetter(VillagerTrade::xp),
            Codec.FLOAT.optionalFieldOf("reputation_discount", 0.0F).forGetter(VillagerTrade::priceMultiplier),
            LootItemFunction.DIRECT_CODEC.listOf().optionalFieldOf("given_item_modifiers", List.of())
                    .forGetter(VillagerTrade::givenItemModifiers))
            .apply(i, VillagerTrade::new));

    public VillagerTrade(ItemCost wants, Optional<ItemCost> additionalWants, ItemStackTemplate gives, int maxUses, int xp,
            float priceMultiplier) {
        this(wants, additionalWants, gives, maxUses, xp, priceMultiplier, List.of());
    }

    public @Nullable MerchantOffer getOffer(LootContext context) {
        ItemStack given = gives.create();
        for (LootItemFunction f : givenItemModifiers) given = f.apply(given, context);
        return given.isEmpty() ? null : new MerchantOffer(wants, additionalWants, given, 0, maxUses, xp, priceMultiplier);
    }
}
