// Stand-in for Fabric API's net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents: a living entity starts or stops sleeping.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

public final class EntitySleepEvents {
    private EntitySleepEvents() {}

    public static final Event<StartSleeping> START_SLEEPING = EventFactory.create(listeners -> (entity, sleepingPos) -> {
        for (StartSleeping l : listeners) l.onStartSleeping(entity, sleepingPos);
    });
    public static final Event<StopSleeping> STOP_SLEEPING = EventFactory.create(listeners -> (entity, sleepingPos) -> {
        for (StopSleeping l : listeners) l.onStopSleeping(entity, sleepingPos);
    });

    @FunctionalInterface
    public interface StartSleeping {
        void onStartSleeping(LivingEntity entity, BlockPos sleepingPos);
    }

    @FunctionalInterface
    public interface StopSleeping {
        void onStopSleeping(LivingEntity entity, BlockPos sleepingPos);
    }
}
