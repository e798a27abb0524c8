// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FireworkRocketEntity: a rocket carrying its firework stack.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Having no tick of its own, this rocket never bursts, unlike Minecraft's, which explodes when its
 * flight time ends.
 */
public class FireworkRocketEntity extends Projectile {
    private static final EntityType<FireworkRocketEntity> TYPE = EntityType.Builder.<FireworkRocketEntity>of(FireworkRocketEntity::new, MobCategory.MISC)
            .sized(0.25F, 0.25F).build(null);

    private ItemStack stack = ItemStack.EMPTY;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(TYPE, level);
        setPos(x, y, z);
        this.stack = stack.copy();
    }

    public ItemStack getItem() {
        return stack;
    }
}
