// Stand-in for Minecraft's net.minecraft.world.entity.Mob: target, persistence, leash and navigation held in fields;
// on the server each tick (aiStep) its target and goal selectors run the goals its kind registers (registerGoals),
// its navigation and move control walk it, then it moves (LivingEntity.aiStep).
package net.minecraft.world.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.storage.loot.LootTable;

public class Mob extends LivingEntity implements Leashable {
    /** The kill reward by kind: cube mobs their size, blazes and guardians 10, other enemies 5, animals 1 to 3, the rest 0. */
    @Override
    public int getExperienceReward(ServerLevel level, Entity killer) {
        // This stub hard-codes the reward by kind; Minecraft reads the kind's own value and adds a
        // bonus for equipped items.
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

    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    private int ambientSoundTime;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.25);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    /** Where a kind adds its goals (to goalSelector) and its targeting goals (to targetSelector). */
    protected void registerGoals() {
    }

    /** On the server: the AI step (unless the mob has none, or is immobile), then the move. */
    @Override
    public void aiStep() {
        if (level() instanceof ServerLevel server && !isNoAi()) {
            if (isImmobile()) {
                navigation.stop();
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            } else {
                serverAiStep(server);
            }
        }
        super.aiStep();
    }

    /** Targets, then goals, then the walk the navigation and move control ask for, then the kind's own step. */
    protected void serverAiStep(ServerLevel level) {
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        customServerAiStep(level);
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -80;
            playAmbientSound();
        }
    }

    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        return null;
    }

    public void playAmbientSound() {
        net.minecraft.sounds.SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, 1.0F, 1.0F);
    }

    /** A melee hit: the attack damage attribute as a mob attack, and a knockback away from this mob. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt && target instanceof LivingEntity living) {
            // This stub always knocks back by 0.4; Minecraft scales it by the attack knockback
            // attribute and skips it when that comes to zero.
            living.knockback(0.4, getX() - target.getX(), getZ() - target.getZ());
        }
        return hurt;
    }

    /** Turns the head and body to face the entity. */
    public void lookAt(Entity target, float maxYRot, float maxXRot) {
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        // Both limits are ignored in this stub, and only the yaw is set, all at once; Minecraft
        // turns the head by at most maxYRot and maxXRot per call and also sets the pitch.
        setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        setYHeadRot(getYRot());
    }

    /** Using this mob: the kind's own use (mobInteract). */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        if (!isAlive()) return net.minecraft.world.InteractionResult.PASS;
        // This stub goes straight to mobInteract; Minecraft's Mob first handles leashing and a few
        // item uses, such as a spawn egg.
        return mobInteract(player, hand);
    }

    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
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
        // The broadcast flag is ignored in this stub; in Minecraft it sends the leash change to
        // clients.
        this.leashHolder = holder;
    }

    @Override
    public void dropLeash() {
        this.leashHolder = null;
    }

    private final java.util.Map<EquipmentSlot, Float> dropChances = new java.util.EnumMap<>(EquipmentSlot.class);
    private boolean canPickUpLoot;
    private final MoveControl moveControl = new MoveControl(this);
    private java.util.Optional<ResourceKey<LootTable>> lootTable = java.util.Optional.empty();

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
        if (lootTable.isPresent()) return lootTable;
        ResourceKey<EntityType<?>> key = getType().key();
        return key == null ? java.util.Optional.empty()
                : java.util.Optional.of(ResourceKey.create(Registries.LOOT_TABLE, key.identifier().withPrefix("entities/")));
    }

    public void setLootTable(ResourceKey<LootTable> lootTable) {
        this.lootTable = java.util.Optional.ofNullable(lootTable);
    }

    /**
     * The game's own loot table for the mob's kind, which the stand-in keeps in place of the vanilla data pack: each of
     * its drops (VANILLA_DROPS) in a pool of its own (EMPTY for a kind that drops nothing here).
     */
    protected LootTable vanillaLootTable() {
        ResourceKey<EntityType<?>> key = getType().key();
        java.util.List<VanillaDrop> drops = key == null ? null : VANILLA_DROPS.get(key.identifier().toString());
        if (drops == null) return LootTable.EMPTY;
        LootTable.Builder table = LootTable.lootTable();
        for (VanillaDrop drop : drops) {
            table.withPool(net.minecraft.world.level.storage.loot.LootPool.lootPool()
                    .add(net.minecraft.world.level.storage.loot.entries.LootItem.lootTableItem(
                            net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(drop.item()))))
                    .apply(new net.minecraft.world.level.storage.loot.functions.LootItemFunctions.SetCount(
                            new net.minecraft.world.level.storage.loot.providers.number.UniformGenerator(drop.min(), drop.max()), false)));
        }
        return table.build();
    }

    /** A mob's vanilla drop: the item and how many, from min to max. */
    private record VanillaDrop(String item, int min, int max) {}

    /** The vanilla drops of the mobs the jobs kill, for kinds whose data pack has no table. */
    private static final java.util.Map<String, java.util.List<VanillaDrop>> VANILLA_DROPS = java.util.Map.ofEntries(
            java.util.Map.entry("minecraft:zombie", java.util.List.of(new VanillaDrop("minecraft:rotten_flesh", 0, 2))),
            java.util.Map.entry("minecraft:husk", java.util.List.of(new VanillaDrop("minecraft:rotten_flesh", 0, 2))),
            java.util.Map.entry("minecraft:drowned", java.util.List.of(new VanillaDrop("minecraft:rotten_flesh", 0, 2))),
            java.util.Map.entry("minecraft:skeleton", java.util.List.of(new VanillaDrop("minecraft:bone", 0, 2), new VanillaDrop("minecraft:arrow", 0, 2))),
            java.util.Map.entry("minecraft:stray", java.util.List.of(new VanillaDrop("minecraft:bone", 0, 2), new VanillaDrop("minecraft:arrow", 0, 2))),
            java.util.Map.entry("minecraft:spider", java.util.List.of(new VanillaDrop("minecraft:string", 0, 2), new VanillaDrop("minecraft:spider_eye", 0, 1))),
            java.util.Map.entry("minecraft:cave_spider", java.util.List.of(new VanillaDrop("minecraft:string", 0, 2), new VanillaDrop("minecraft:spider_eye", 0, 1))),
            java.util.Map.entry("minecraft:creeper", java.util.List.of(new VanillaDrop("minecraft:gunpowder", 0, 2))),
            java.util.Map.entry("minecraft:blaze", java.util.List.of(new VanillaDrop("minecraft:blaze_rod", 0, 1))),
            java.util.Map.entry("minecraft:ghast", java.util.List.of(new VanillaDrop("minecraft:ghast_tear", 0, 1), new VanillaDrop("minecraft:gunpowder", 0, 2))),
            java.util.Map.entry("minecraft:magma_cube", java.util.List.of(new VanillaDrop("minecraft:magma_cream", 0, 1))),
            java.util.Map.entry("minecraft:slime", java.util.List.of(new VanillaDrop("minecraft:slime_ball", 0, 2))),
            java.util.Map.entry("minecraft:enderman", java.util.List.of(new VanillaDrop("minecraft:ender_pearl", 0, 1))),
            java.util.Map.entry("minecraft:phantom", java.util.List.of(new VanillaDrop("minecraft:phantom_membrane", 0, 1))),
            java.util.Map.entry("minecraft:chicken", java.util.List.of(new VanillaDrop("minecraft:feather", 0, 2))),
            java.util.Map.entry("minecraft:squid", java.util.List.of(new VanillaDrop("minecraft:ink_sac", 1, 3))));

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
        // This stub does nothing to the mob; Minecraft's Mob also adds a random follow range bonus
        // and may make it left-handed.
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
