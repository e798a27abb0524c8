// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffer: one trade of a merchant, with its uses; a
// trade taken (take) spends the costs from the payment stacks.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private int specialPriceDiff;
    /**
     * Set only by the constructor here, because this stub has no updateDemand or resetUses as
     * Minecraft's class does, so getCostA's demand surcharge never changes after the offer is
     * built.
     */
    private int demand;
    private final float priceMultiplier;
    private final int xp;

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
            float priceMultiplier) {
        this.baseCostA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
            float priceMultiplier, int demand) {
        this(costA, costB, result, uses, maxUses, xp, priceMultiplier);
        this.demand = demand;
    }

    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, Optional.empty(), result, 0, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    public ItemCost getItemCostA() {
        return baseCostA;
    }

    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    private ItemStack getBaseCostA() {
        return baseCostA.itemStack().copy();
    }

    /** The first cost with demand and special price applied, at least 1 and at most a stack. */
    public ItemStack getCostA() {
        ItemStack a = getBaseCostA();
        if (a.isEmpty()) return ItemStack.EMPTY;
        int count = a.getCount();
        int extra = Math.max(0, (int) Math.floor(count * demand * priceMultiplier));
        a.setCount(Math.clamp(count + extra + specialPriceDiff, 1, a.getMaxStackSize()));
        return a;
    }

    public ItemStack getCostB() {
        return costB.map(c -> c.itemStack().copy()).orElse(ItemStack.EMPTY);
    }

    public ItemStack getResult() {
        return result;
    }

    public ItemStack assemble() {
        return result.copy();
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void increaseUses() {
        uses++;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void setToOutOfStock() {
        uses = maxUses;
    }

    public int getDemand() {
        return demand;
    }

    public int getSpecialPriceDiff() {
        return specialPriceDiff;
    }

    public void setSpecialPriceDiff(int value) {
        specialPriceDiff = value;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public int getXp() {
        return xp;
    }

    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        if (!baseCostA.test(a) || a.getCount() < getCostA().getCount()) return false;
        return costB.isEmpty() ? b.isEmpty() : costB.get().test(b) && b.getCount() >= costB.get().count();
    }

    /** Takes the trade's costs from the payment stacks when they pay for it; false (and nothing taken) when not. */
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(getCostA().getCount());
        if (!getCostB().isEmpty()) b.shrink(getCostB().getCount());
        return true;
    }
}
