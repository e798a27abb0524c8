// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SculkCatalystBlockEntity: a sculk catalyst hears a
// mob die within 8 blocks and adds a charge of the mob's experience where it died; on the server each tick its
// SculkSpreader moves the charges (veins grow, blocks under them turn to sculk).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SculkSpreader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

public class SculkCatalystBlockEntity extends BlockEntity {
    private static final int LISTENER_RADIUS = 8;

    private final SculkSpreader sculkSpreader = new SculkSpreader();

    public SculkCatalystBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SCULK_CATALYST, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SculkCatalystBlockEntity catalyst) {
        catalyst.sculkSpreader.updateCursors(level, pos, level.getRandom());
    }

    /** A mob's death near it (not a player's) charges the spreader with the mob's experience. */
    public void handleGameEvent(ServerLevel level, Holder<GameEvent> event, Entity entity, Vec3 pos) {
        if (event != GameEvent.ENTITY_DIE || !(entity instanceof LivingEntity living) || entity instanceof Player) return;
        if (!getBlockPos().closerToCenterThan(pos, LISTENER_RADIUS)) return;
        // The mob's experience still drops in this stub; in Minecraft the catalyst takes it, so
        // none drops.
        sculkSpreader.addCursors(BlockPos.containing(pos.x, pos.y + 0.5, pos.z), living.getExperienceReward(level, living.getKillCredit()));
    }
}
