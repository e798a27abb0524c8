// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: an entity kind.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Animal extends AgeableMob {
    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    private int inLove;
    private java.util.UUID loveCause;

    /** The breeding food of the animal kinds registered here; other kinds (bee, …) take none of these items. */
    public boolean isFood(ItemStack stack) {
        EntityType<?> t = getType();
        if (t == EntityTypes.COW || t == EntityTypes.MOOSHROOM || t == EntityTypes.SHEEP || t == EntityTypes.GOAT)
            return stack.is(Items.WHEAT);
        if (t == EntityTypes.PIG) return stack.is(Items.CARROT) || stack.is(Items.POTATO) || stack.is(Items.BEETROOT);
        if (t == EntityTypes.CHICKEN) return stack.is(Items.WHEAT_SEEDS) || stack.is(Items.MELON_SEEDS)
                || stack.is(Items.PUMPKIN_SEEDS) || stack.is(Items.BEETROOT_SEEDS)
                || stack.is(Items.TORCHFLOWER_SEEDS) || stack.is(Items.PITCHER_POD);
        if (t == EntityTypes.RABBIT) return stack.is(Items.CARROT);
        if (t == EntityTypes.FROG) return stack.is(Items.SLIME_BALL);
        return false;
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    public void setInLove(Player player) {
        this.inLove = 600;
        this.loveCause = player == null ? null : player.getUUID();
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public int getInLoveTime() {
        return inLove;
    }

    public void setInLoveTime(int ticks) {
        this.inLove = ticks;
    }

    @Override
    public void tick() {
        super.tick();
        if (inLove > 0) inLove--;
    }
}
