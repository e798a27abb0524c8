// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: makes the common damage sources, each of its
// type's entry in the damage type registry (so it is in the type's tags).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * A source of the type's entry in the registries the stand-in's server and levels share, looked up as the source is
     * made (the server loads the registry as it starts; before that the type stands alone, in no tag).
     */
    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        Holder<DamageType> type = RegistryAccess.DEFAULT.lookupOrThrow(Registries.DAMAGE_TYPE).get(key)
                .<Holder<DamageType>>map(h -> h).orElseGet(() -> Holder.direct(new DamageType(key.identifier().getPath())));
        return new DamageSource(type, key, direct, causing, null);
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return source(key, null, null);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return source(key, entity, entity);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource lava() {
        return source(DamageTypes.LAVA);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource freeze() {
        return source(DamageTypes.FREEZE);
    }

    public DamageSource thorns(Entity source) {
        return source(DamageTypes.THORNS, source);
    }

    public DamageSource thrown(Entity projectile, Entity owner) {
        return source(DamageTypes.THROWN, projectile, owner);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }
}
