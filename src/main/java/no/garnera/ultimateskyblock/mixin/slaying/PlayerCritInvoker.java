package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes vanilla's check whether the player can land a critical hit. */
@Mixin(Player.class)
public interface PlayerCritInvoker {

    /**
     * Generated accessor for vanilla's private crit check.
     */
    @Invoker("canCriticalAttack")
    boolean ultimateskyblock$canCriticalAttack(Entity target);
}
