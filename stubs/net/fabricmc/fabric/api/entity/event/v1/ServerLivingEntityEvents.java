// Stand-in for Fabric API's net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents: damage (first false cancels), after damage and after death.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    /** Every listener must allow the damage; the first false cancels it and stops the rest. */
    public static final Event<AllowDamage> ALLOW_DAMAGE = EventFactory.create(listeners -> (entity, source, amount) -> {
        for (AllowDamage l : listeners) {
            if (!l.allowDamage(entity, source, amount)) return false;
        }
        return true;
    });
    public static final Event<AfterDamage> AFTER_DAMAGE = EventFactory.create(listeners -> (entity, source, baseDamage, damageTaken, blocked) -> {
        for (AfterDamage l : listeners) l.afterDamage(entity, source, baseDamage, damageTaken, blocked);
    });
    public static final Event<AfterDeath> AFTER_DEATH = EventFactory.create(listeners -> (entity, source) -> {
        for (AfterDeath l : listeners) l.afterDeath(entity, source);
    });

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource damageSource);
    }
}
