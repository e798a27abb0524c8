// Stand-in for Minecraft's net.minecraft.world.entity.ContainerUser: an entity that opens containers.
package net.minecraft.world.entity;

public interface ContainerUser {
    LivingEntity getLivingEntity();

    default double getContainerInteractionRange() {
        return 4.0;
    }
}
