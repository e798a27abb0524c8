// Stand-in for Minecraft's net.minecraft.world.entity.EntityReference: a reference to an entity by UUID.
package net.minecraft.world.entity;

import java.util.UUID;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private final T entity;

    public EntityReference(T entity) {
        this.uuid = entity.getUUID();
        this.entity = entity;
    }

    public UUID getUUID() {
        return uuid;
    }

    public T getEntity() {
        return entity;
    }
}
