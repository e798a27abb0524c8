/*
 * Getter and setter for Creeper's private maxSwell fuse length, used by casting a Creeper to this
 * interface.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Creeper.class)
public interface CreeperAccessor {
    @Accessor("maxSwell")
    void ultimateskyblock$setMaxSwell(int maxSwell);

    @Accessor("maxSwell")
    int ultimateskyblock$maxSwell();
}
