// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped stack with a pickup delay and age.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE = EntityType.Builder.<ItemEntity>of(ItemEntity::new, net.minecraft.world.entity.MobCategory.MISC)
            .sized(0.25F, 0.25F).build(null);

    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private boolean unlimitedLifetime;
    private EntityReference<Entity> thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, 0.0, 0.2, 0.0);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        super(TYPE, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        this.item = stack;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public int getAge() {
        return age;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        this.pickupDelay = 0;
    }

    public void setNeverPickUp() {
        this.pickupDelay = Short.MAX_VALUE;
    }

    public void setUnlimitedLifetime() {
        this.unlimitedLifetime = true;
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower == null ? null : new EntityReference<>(thrower);
    }

    public Entity getOwner() {
        return thrower == null ? null : thrower.getEntity();
    }

    @Override
    public void tick() {
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (!unlimitedLifetime) age++;
        if (!unlimitedLifetime && age >= 6000) discard();
    }
}
