// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: a vibration-making event and its range.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> SHEAR = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> INSTRUMENT_PLAY = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> ENTITY_DIE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> RESONATE_15 = Holder.direct(new GameEvent(16));

    /** Who caused the event and which block state it touched. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity entity) {
            return new Context(entity, null);
        }

        public static Context of(Entity entity, BlockState state) {
            return new Context(entity, state);
        }

        public static Context of(BlockState state) {
            return new Context(null, state);
        }
    }
}
