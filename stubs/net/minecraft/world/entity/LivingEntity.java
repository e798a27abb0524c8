// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: health, attributes, effects and equipment held in fields.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity implements ContainerUser {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** What each slot held at the last tick, whose attribute modifiers the holder has. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain = new Brain<>();
    private float health;
    private Player lastHurtByPlayer;
    private LivingEntity lastHurtByMob;
    private DamageSource lastDamageSource;
    private int deathTime;
    private boolean baby;
    private boolean dead;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (Holder<Attribute> a : java.util.List.of(Attributes.MAX_HEALTH, Attributes.ARMOR, Attributes.MOVEMENT_SPEED,
                Attributes.KNOCKBACK_RESISTANCE, Attributes.SCALE)) {
            attributes.add(a);
        }
        addDefaultAttributes(attributes);
        this.health = getMaxHealth();
    }

    /** Where a subclass adds the attributes it has beyond a living entity's. */
    protected void addDefaultAttributes(AttributeMap map) {
    }

    @Override
    public LivingEntity getLivingEntity() {
        return this;
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        AttributeInstance i = attributes.getInstance(attribute);
        return i == null ? 0.0 : i.getBaseValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        if (health > 0.0F) dead = false;
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (health > 0.0F) setHealth(health + amount);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    /** Whether the entity can't act this tick (a mob then skips its AI step): while dead or dying. */
    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /**
     * Takes damage: the Fabric ALLOW_DAMAGE listeners may cancel it; a raised shield takes what it blocks
     * (applyItemBlocking); the player behind it is noted (resolvePlayerResponsibleForDamage), AFTER_DAMAGE hears it, and
     * at zero health the entity dies unless a totem saves it (checkTotemDeathProtection).
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (isInvulnerable() || isDeadOrDying() || isRemoved()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, damage)) return false;
        float blocked = applyItemBlocking(level, source, damage);
        damage -= blocked;
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity l) {
            lastHurtByMob = l;
            lastHurtByMobTimestamp = tickCount;
        }
        resolvePlayerResponsibleForDamage(source);
        float before = health;
        // Health drops by the full damage; the game first takes off armor, resistance and
        // enchantment protection, and ignores hits during the hurt cooldown.
        setHealth(health - damage);
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, damage, before - health, blocked > 0.0F);
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) die(source);
        return true;
    }

    /** A fall hurts a point for each block past the first three (none for the kinds that fly, flap or float down). */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        int damage = calculateFallDamage(fallDistance, multiplier);
        if (damage <= 0 || !(level() instanceof ServerLevel server)) return false;
        hurtServer(server, source, damage);
        return true;
    }

    protected int calculateFallDamage(double fallDistance, float multiplier) {
        EntityType<?> t = getType();
        if (t == EntityTypes.ALLAY || t == EntityTypes.BEE || t == EntityTypes.BLAZE || t == EntityTypes.BREEZE
                || t == EntityTypes.CHICKEN || t == EntityTypes.GHAST || t == EntityTypes.MAGMA_CUBE
                || t == EntityTypes.PHANTOM || t == EntityTypes.SHULKER || t == EntityTypes.WITHER) return 0;
        // The game's allowance comes from the safe-fall-distance attribute, not a fixed 3; here 10
        // blocks at multiplier 1.0 give 7.
        return (int) Math.floor((fallDistance - 3.0) * multiplier);
    }

    /** The player behind the damage (its causing entity), remembered for 100 ticks as the one who hurt this entity. */
    protected Player resolvePlayerResponsibleForDamage(DamageSource source) {
        if (!(source.getEntity() instanceof Player player)) return null;
        setLastHurtByPlayer(player, 100);
        return player;
    }

    /** A raised shield (an item used that blocks attacks) takes the whole hit and wears; how much it blocked. */
    protected float applyItemBlocking(ServerLevel level, DamageSource source, float damage) {
        ItemStack shield = getUseItem();
        BlocksAttacks blocks = shield.get(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS);
        // Blocks from any side; the game's shield only blocks hits from in front of the holder.
        if (blocks == null || damage <= 0.0F) return 0.0F;
        blocks.hurtBlockingItem(level, shield, this, getUsedItemHand(), damage);
        return damage;
    }

    /** A totem of undying in either hand saves the dying entity: it is used up and the entity lives on at one health. */
    protected boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            if (stack.get(net.minecraft.core.component.DataComponents.DEATH_PROTECTION) == null) continue;
            ItemStack used = stack.copy();
            stack.shrink(1);
            if (this instanceof net.minecraft.server.level.ServerPlayer player) {
                player.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(used.getItem()));
            }
            // The game also applies the totem's own effects (regeneration and others) after
            // clearing; here effects are only cleared.
            setHealth(1.0F);
            removeAllEffects();
            return true;
        }
        return false;
    }

    /**
     * Death: the one credited with the kill counts it (a player's killed stat), the drops fall (see
     * {@link #dropAllDeathLoot}), then the Fabric AFTER_DEATH listeners hear it; a non-player is then removed as killed.
     */
    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        if (getKillCredit() instanceof Player killer && killer != this) killer.awardStat(net.minecraft.stats.Stats.ENTITY_KILLED.get(getType()));
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
        level().gameEvent(this, net.minecraft.world.level.gameevent.GameEvent.ENTITY_DIE, position());
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        // Removed at once; the game leaves the body for 20 ticks of death animation first.
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    /**
     * The death's drops: a mob's loot table rolled (as killed by a player when one hurt it lately; where the data has
     * no table for it, the game's own, see Mob.vanillaLootTable), the equipment (see dropEquipment), the experience
     * (see dropExperience).
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean playerKilled = lastHurtByPlayerMemoryTime > 0;
        if (this instanceof Mob mob) mob.getLootTable().ifPresent(key -> {
            net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE, source)
                    .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ATTACKING_ENTITY, source.getEntity())
                    .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.LAST_DAMAGE_PLAYER, playerKilled ? lastHurtByPlayer : null)
                    .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
            net.minecraft.world.level.storage.loot.LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
            if (table == net.minecraft.world.level.storage.loot.LootTable.EMPTY) table = mob.vanillaLootTable();
            for (ItemStack drop : table.getRandomItems(params)) spawnAtLocation(level, drop);
        });
        dropEquipment(level);
        dropExperience(level, source.getEntity());
    }

    /** The death's experience orbs, worth the base reward. */
    protected void dropExperience(ServerLevel level, Entity killer) {
        int xp = getBaseExperienceReward(level);
        // Drops experience after any death; the game drops it only after a recent player hit, save
        // for a few kinds that always drop.
        if (xp > 0) net.minecraft.world.entity.ExperienceOrb.award(level, position(), xp);
    }

    protected void dropEquipment(ServerLevel level) {
    }

    protected int getBaseExperienceReward(ServerLevel level) {
        return getExperienceReward(level, getKillCredit());
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public Player getLastHurtByPlayer() {
        return lastHurtByPlayer;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
    }

    public int getDeathTime() {
        return deathTime;
    }

    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        // A weaker or shorter effect is just refused; the game keeps a weaker one hidden, to
        // resume after the stronger one ends.
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        if (old != null && old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration()) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        activeEffects.put(effect.getEffect(), effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public int getArmorValue() {
        return (int) getAttributeValue(Attributes.ARMOR);
    }

    private InteractionHand usedHand;
    private int useItemTicks;
    private int lastHurtByPlayerMemoryTime;
    /** Ticks since the last attack (a player's attack strength builds up with it). */
    protected int attackStrengthTicker;
    private int lastHurtByMobTimestamp;
    private float yHeadRot;
    private float yBodyRot;
    private BlockPos sleepingPos;
    private boolean fallFlying;
    public boolean swinging;

    public boolean isUsingItem() {
        return usedHand != null;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand == null ? InteractionHand.MAIN_HAND : usedHand;
    }

    public ItemStack getUseItem() {
        return usedHand == null ? ItemStack.EMPTY : getItemInHand(usedHand);
    }

    public void startUsingItem(InteractionHand hand) {
        this.usedHand = hand;
        this.useItemTicks = 0;
    }

    /** The item was used for its whole duration: what it leaves (see Item.finishUsingItem) is in the hand. */
    protected void completeUsingItem() {
        InteractionHand hand = usedHand;
        ItemStack used = getItemInHand(hand);
        ItemStack left = used.getItem().finishUsingItem(used, level(), this);
        if (left != used) setItemInHand(hand, left);
        stopUsingItem();
    }

    /** The use key let go: the item in use is told how much of its time was left (a trident is thrown), then put down. */
    public void releaseUsingItem() {
        ItemStack stack = getUseItem();
        if (!stack.isEmpty()) stack.getItem().releaseUsing(stack, level(), this, stack.getItem().getUseDuration(stack, this) - useItemTicks);
        stopUsingItem();
    }

    public void stopUsingItem() {
        this.usedHand = null;
        this.useItemTicks = 0;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItemTicks : 0;
    }

    public void knockback(double strength, double x, double z) {
        if (strength <= 0) return;
        // Knockback resistance is not applied here; the game scales the strength down by it first.
        Vec3 away = new Vec3(x, 0.0, z).normalize().scale(strength);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2.0 - away.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - away.z);
    }

    public void knockback(double strength, double x, double z, DamageSource source, float extra) {
        knockback(strength, x, z);
    }

    public void setLastHurtByPlayer(Player player, int memoryTime) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerMemoryTime = memoryTime;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    /** Who gets the credit for killing this entity: the last player to hurt it, else the last mob. */
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    public int getExperienceReward(ServerLevel level, Entity killer) {
        return 0;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }

    /** A living entity can be aimed at until it is removed. */
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public boolean onClimbable() {
        return false;
    }

    /** Line of sight, with no blocks to block it here: true within 128 blocks in the same level. */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level() && distanceToSqr(other) < 128.0 * 128.0;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    public float getYBodyRot() {
        return yBodyRot;
    }

    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public java.util.Optional<BlockPos> getSleepingPos() {
        return java.util.Optional.ofNullable(sleepingPos);
    }

    public void startSleeping(BlockPos pos) {
        this.sleepingPos = pos;
        setPose(Pose.SLEEPING);
        EntitySleepEvents.START_SLEEPING.invoker().onStartSleeping(this, pos);
    }

    public void stopSleeping() {
        BlockPos was = sleepingPos;
        this.sleepingPos = null;
        setPose(Pose.STANDING);
        if (was != null) EntitySleepEvents.STOP_SLEEPING.invoker().onStopSleeping(this, was);
    }

    public boolean isSwinging() {
        return swinging;
    }

    public void swing(InteractionHand hand) {
        this.swinging = true;
    }

    @Override
    public void tick() {
        super.tick();
        detectEquipmentUpdates();
        attackStrengthTicker++;
        if (lastHurtByPlayerMemoryTime > 0 && --lastHurtByPlayerMemoryTime == 0) lastHurtByPlayer = null;
        if (usedHand != null && getUseItem().isEmpty()) stopUsingItem();
        if (usedHand != null) getUseItem().getItem().onUseTick(level(), this, getUseItem(), getUseItem().getItem().getUseDuration(getUseItem(), this) - useItemTicks);
        if (usedHand != null && ++useItemTicks >= getUseItem().getItem().getUseDuration(getUseItem(), this)) completeUsingItem();
        activeEffects.values().removeIf(e -> !e.tickDown());
        // A player's moves come from its client (the host's input lines), not from the server's step.
        if (!level().isClientSide() && !isRemoved() && !(this instanceof Player)) aiStep();
        // Far below the world's floor the void hurts, as the game's below-world check does.
        if (level() instanceof ServerLevel server && isAlive() && getY() < server.getMinY() - 64) {
            hurtServer(server, damageSources().fellOutOfWorld(), 4.0F);
        }
        if (level() instanceof ServerLevel server && !isDeadOrDying()) freeze(server);
    }

    /**
     * A slot whose stack changed since the last tick: the old stack's attribute modifiers for the slot come off the
     * holder and the new one's go on (a held sword's attack damage and speed while it is in the main hand).
     */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack was = lastEquipment.getOrDefault(slot, ItemStack.EMPTY), now = getItemBySlot(slot);
            if (ItemStack.matches(was, now)) continue;
            was.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier);
            });
            now.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.addOrUpdateTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    /**
     * Powder snow freezes: the ticks frozen rise while the entity was in it (its entityInside marks that after the
     * entity's tick, so the mark is last tick's) and thaw two a tick out of it; fully frozen, every 40 ticks the cold
     * hurts, 5 for the kinds it hurts more (blaze, magma cube), else 1.
     */
    private void freeze(ServerLevel server) {
        int frozen = getTicksFrozen();
        if (wasInPowderSnow && canFreeze()) setTicksFrozen(Math.min(getTicksRequiredToFreeze(), frozen + 1));
        else setTicksFrozen(Math.max(0, frozen - 2));
        if (tickCount % 40 == 0 && isFullyFrozen() && canFreeze()) {
            hurtServer(server, damageSources().freeze(), getType() == EntityTypes.BLAZE || getType() == EntityTypes.MAGMA_CUBE ? 5.0F : 1.0F);
        }
    }

    @Override
    protected double getDefaultGravity() {
        return 0.08;
    }

    /** The living entity's step each tick: it moves (travel). */
    public void aiStep() {
        travel();
    }

    /** Falls by its gravity and moves by its motion, slowed by the air (0.98 up and down, 0.91 sideways), more on the ground. */
    protected void travel() {
        Vec3 v = getDeltaMovement();
        move(MoverType.SELF, new Vec3(v.x, v.y - getGravity(), v.z));
        v = getDeltaMovement();
        double slow = onGround() ? 0.6 * 0.91 : 0.91;
        setDeltaMovement(v.x * slow, (v.y - getGravity()) * 0.98, v.z * slow);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("Health", Codec.FLOAT, health);
        output.store("attributes", AttributeInstance.Packed.LIST_CODEC, attributes.pack());
        if (baby) output.putBoolean("IsBaby", true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("attributes", AttributeInstance.Packed.LIST_CODEC).ifPresent(attributes::apply);
        input.read("Health", Codec.FLOAT).ifPresent(h -> health = h);
        baby = input.getBooleanOr("IsBaby", false);
    }

    @Override
    public void kill(ServerLevel level) {
        if (isRemoved() || dead) return;
        // The game kills through hurtServer with generic_kill damage, so damage listeners hear it;
        // here hurtServer is skipped.
        setHealth(0.0F);
        die(level.damageSources().generic());
    }
}
