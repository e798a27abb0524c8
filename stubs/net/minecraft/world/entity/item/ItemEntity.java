// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped stack with a pickup delay and age that falls,
// joins stacks of its item lying by it, is picked up by a player touching it, and is gone far below the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    /** The item entity's type, registered as minecraft:item so dropped items are saved with their level. */
    private static final EntityType<ItemEntity> TYPE = register();

    private static EntityType<ItemEntity> register() {
        net.minecraft.resources.ResourceKey<EntityType<?>> key = net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.ENTITY_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("item"));
        if (net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(key.identifier())) {
            @SuppressWarnings("unchecked")
            EntityType<ItemEntity> known = (EntityType<ItemEntity>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(key.identifier());
            return known;
        }
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.<ItemEntity>of(ItemEntity::new, net.minecraft.world.entity.MobCategory.MISC).sized(0.25F, 0.25F).build(key));
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
        output.putInt("Age", unlimitedLifetime ? -32768 : age);
        output.putInt("PickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        int saved = input.getIntOr("Age", 0);
        unlimitedLifetime = saved == -32768;
        age = unlimitedLifetime ? 0 : saved;
        pickupDelay = input.getIntOr("PickupDelay", 0);
        if (item.isEmpty()) discard();
    }

    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private boolean unlimitedLifetime;
    private EntityReference<Entity> thrower;
    /** The only player who may pick the item up, when set. */
    private java.util.UUID target;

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

    /**
     * The item's motion each tick: it falls (0.04 a tick, unless it has no gravity) and moves through Entity.move,
     * stopping on the blocks it meets; the air slows it (0.98) and the ground more (0.6 sideways).
     */
    private void fall() {
        // No floating here: in Minecraft an item rises in water and lava.
        net.minecraft.world.phys.Vec3 v = getDeltaMovement().add(0.0, -getGravity(), 0.0);
        setDeltaMovement(v);
        move(net.minecraft.world.entity.MoverType.SELF, v);
        v = getDeltaMovement();
        // Every ground slows as 0.6 here; Minecraft uses the friction of the block beneath, so
        // items slide farther on ice.
        double slow = onGround() ? 0.6 * 0.98 : 0.98;
        if (horizontalCollision) setDeltaMovement(0.0, v.y * 0.98, 0.0);
        else setDeltaMovement(v.x * slow, v.y * 0.98, v.z * slow);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public boolean blocksBuilding() {
        return false;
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

    /**
     * A player touching the item picks up what fits in its inventory (counted in its picked_up stat), unless the item
     * waits or is meant for another.
     */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide() || pickupDelay > 0 || target != null && !target.equals(player.getUUID())) return;
        net.minecraft.world.item.Item kind = item.getItem();
        int before = item.getCount();
        // No pickup animation (Player.take) here, unlike Minecraft.
        player.getInventory().add(item);
        if (item.getCount() < before) player.awardStat(net.minecraft.stats.Stats.ITEM_PICKED_UP.get(kind), before - item.getCount());
        if (item.isEmpty()) discard();
    }

    /** Joins the stacks of the same item lying within half a block, the smaller into the larger. */
    private void mergeWithNeighbours() {
        for (ItemEntity other : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(0.5, 0.0, 0.5))) {
            if (other == this || !isMergable() || !other.isMergable() || !java.util.Objects.equals(target, other.target)
                    || !ItemStack.isSameItemSameComponents(item, other.item)) continue;
            if (other.item.getCount() < item.getCount()) merge(this, item, other, other.item);
            else merge(other, other.item, this, item);
        }
    }

    private boolean isMergable() {
        // Items with unlimited lifetime still merge here; Minecraft leaves them unmerged.
        return isAlive() && pickupDelay != Short.MAX_VALUE && age < 6000 && item.getCount() < item.getMaxStackSize();
    }

    /** Moves what fits of the source's stack onto the target's; the source is gone once empty. */
    private static void merge(ItemEntity target, ItemStack targetStack, ItemEntity source, ItemStack sourceStack) {
        int moved = Math.min(targetStack.getMaxStackSize() - targetStack.getCount(), sourceStack.getCount());
        target.setItem(targetStack.copyWithCount(targetStack.getCount() + moved));
        sourceStack.shrink(moved);
        target.pickupDelay = Math.max(target.pickupDelay, source.pickupDelay);
        target.age = Math.min(target.age, source.age);
        if (sourceStack.isEmpty()) source.discard();
        else source.setItem(sourceStack);
    }

    public Entity getOwner() {
        return thrower == null ? null : thrower.getEntity();
    }

    @Override
    public void tick() {
        if (level() instanceof net.minecraft.server.level.ServerLevel server) {
            fall();
            // Far below the world's floor the item is gone, as the game's below-world check discards it.
            if (getY() < server.getMinY() - 64) {
                discard();
                return;
            }
            if (tickCount % 2 == 0) mergeWithNeighbours();
        }
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (!unlimitedLifetime) age++;
        if (!unlimitedLifetime && age >= 6000) discard();
    }
}
