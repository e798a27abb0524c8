// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: a damage type with the entities behind it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final ResourceKey<DamageType> key;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this(type, null, directEntity, causingEntity, position);
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, null, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    /** A source whose type is also known by key (the stand-in DamageSources makes these). */
    public DamageSource(Holder<DamageType> type, ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.key = key;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public Holder<DamageType> typeHolder() {
        return type;
    }

    public DamageType type() {
        return type.value();
    }

    public String getMsgId() {
        return type().msgId();
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean isDirect() {
        return causingEntity == directEntity;
    }

    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    /**
     * A projectile as direct entity gives null here, unlike the game, which asks the direct entity
     * for its weapon (an arrow gives the bow that fired it).
     */
    public ItemStack getWeaponItem() {
        return directEntity instanceof LivingEntity living ? living.getMainHandItem() : null;
    }

    /**
     * Also true when the key given to the constructor matches, even if the holder is direct and
     * bound to no key, which the game's check alone would not allow.
     */
    public boolean is(ResourceKey<DamageType> key) {
        return key.equals(this.key) || type.is(key);
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.is(tag);
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
