// Stand-in for Minecraft's net.minecraft.world.entity.Mob: target, persistence, leash and navigation held in fields.
package net.minecraft.world.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.storage.loot.LootTable;

public class Mob extends LivingEntity implements Leashable {
    /** The kill reward by kind: cube mobs their size, blazes and guardians 10, other enemies 5, animals 1 to 3, the rest 0. */
    @Override
    public int getExperienceReward(ServerLevel level, Entity killer) {
        if (this instanceof net.minecraft.world.entity.monster.cubemob.AbstractCubeMob cube) return cube.getSize();
        if (this instanceof net.minecraft.world.entity.monster.Blaze
                || this instanceof net.minecraft.world.entity.monster.Guardian) return 10;
        if (this instanceof net.minecraft.world.entity.monster.Enemy) return 5;
        if (this instanceof net.minecraft.world.entity.animal.Animal) return 1 + getRandom().nextInt(3);
        return 0;
    }

    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private Entity leashHolder;
    private final PathNavigation navigation = new PathNavigation(this);

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addDefaultAttributes(AttributeMap map) {
        map.add(Attributes.FOLLOW_RANGE);
        map.add(Attributes.ATTACK_DAMAGE);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    @Override
    public Entity getLeashHolder() {
        return leashHolder;
    }

    @Override
    public void setLeashedTo(Entity holder, boolean broadcast) {
        this.leashHolder = holder;
    }

    @Override
    public void dropLeash() {
        this.leashHolder = null;
    }

    private final java.util.Map<EquipmentSlot, Float> dropChances = new java.util.EnumMap<>(EquipmentSlot.class);
    private boolean canPickUpLoot;
    private final MoveControl moveControl = new MoveControl(this);
    private ResourceKey<LootTable> lootTable;

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public float getDropChance(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, 0.085F);
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public java.util.Optional<ResourceKey<LootTable>> getLootTable() {
        if (lootTable != null) return java.util.Optional.of(lootTable);
        ResourceKey<EntityType<?>> key = getType().key();
        return key == null ? java.util.Optional.empty()
                : java.util.Optional.of(ResourceKey.create(Registries.LOOT_TABLE, key.identifier().withPrefix("entities/")));
    }

    public void setLootTable(ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    public boolean checkSpawnRules(LevelAccessor level, EntitySpawnReason reason) {
        return true;
    }

    /** No liquid inside the bounding box and no other living entity meeting it. */
    public boolean checkSpawnObstruction(LevelReader level) {
        if (!(level instanceof Level l)) return true;
        var box = getBoundingBox();
        return !l.containsAnyLiquid(box) && l.getEntities(this, box, e -> e instanceof LivingEntity && e.isAlive()).isEmpty();
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = getBbWidth() * 2.0 + 0.6;
        return distanceToSqr(target) <= reach * reach;
    }

    public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
        return data;
    }

    @Override
    public double leashSnapDistance() {
        return 12.0;
    }

    /** Replaces this mob with a new one of the given type in the same place; this one is discarded. */
    public <T extends Mob> T convertTo(EntityType<T> type, ConversionParams params, ConversionParams.AfterConversion<T> after) {
        if (isRemoved()) return null;
        T converted = type.create(level(), EntitySpawnReason.CONVERSION);
        if (converted == null) return null;
        converted.snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
        if (hasCustomName()) converted.setCustomName(getCustomName());
        converted.setNoAi(isNoAi());
        if (isPersistenceRequired()) converted.setPersistenceRequired();
        if (params.keepEquipment()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) converted.setItemSlot(slot, getItemBySlot(slot));
        }
        converted.setCanPickUpLoot(params.preserveCanPickUpLoot() ? canPickUpLoot() : converted.canPickUpLoot());
        for (String tag : getTags()) converted.addTag(tag);
        after.finalizeConversion(converted);
        level().addFreshEntity(converted);
        discard();
        return converted;
    }
}
