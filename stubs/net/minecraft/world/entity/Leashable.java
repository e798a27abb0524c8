// Stand-in for Minecraft's net.minecraft.world.entity.Leashable: an entity that can be leashed; leashableLeashedTo scans the holder's level.
package net.minecraft.world.entity;

import java.util.List;

public interface Leashable {
    Entity getLeashHolder();

    void setLeashedTo(Entity holder, boolean broadcast);

    void dropLeash();

    default double leashSnapDistance() {
        return 12.0;
    }

    default boolean isLeashed() {
        return getLeashHolder() != null;
    }

    static List<Leashable> leashableLeashedTo(Entity holder) {
        return holder.level().getEntitiesOfClass(Entity.class, holder.getBoundingBox().inflate(32.0),
                        e -> e instanceof Leashable l && l.getLeashHolder() == holder)
                .stream().map(e -> (Leashable) e).toList();
    }
}
