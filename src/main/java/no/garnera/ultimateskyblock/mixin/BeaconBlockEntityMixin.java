/*
 * Keeps, per beacon, the highest pyramid level already announced. After each beacon tick, it fires
 * the construct-beacon trigger for nearby players whenever the level rises above that record.
 * BeaconLevels exposes the shadowed vanilla level and the announced level, so the static tick hook
 * reaches both through the entity.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.progress.BeaconLevels;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fires the beacon trigger for each new pyramid level on skyblock worlds. */
@Mixin(BeaconBlockEntity.class)
public abstract class BeaconBlockEntityMixin implements BeaconLevels {
    /**
     * Vanilla's current pyramid height, recomputed by the beacon's own tick.
     */
    @Shadow private int levels;

    /**
     * Highest level already announced. It starts at 0, so the first tick that sees a pyramid
     * announces it.
     */
    @Unique private int ultimateskyblock$announcedLevels;

    @Override
    public int ultimateskyblock$levels() {
        return levels;
    }

    @Override
    public int ultimateskyblock$announced() {
        return ultimateskyblock$announcedLevels;
    }

    @Override
    public void ultimateskyblock$setAnnounced(int levels) {
        ultimateskyblock$announcedLevels = levels;
    }

    /** Announces each pyramid level the beacon climbs, not just the one it stands at when met. */
    @Inject(method = "tick", at = @At("TAIL"))
    private static void ultimateskyblock$levels(
            Level level, BlockPos pos, BlockState state, BeaconBlockEntity entity, CallbackInfo ci) {
        BeaconLevels beacon = (BeaconLevels) entity;
        int levels = beacon.ultimateskyblock$levels();
        // Example: announced 3 and the pyramid drops to 1, so announced becomes 1, and regrowing
        // to 2 announces again.
        if (levels < beacon.ultimateskyblock$announced()) {
            // A broken pyramid forgets how high it was, so rebuilding it announces again.
            beacon.ultimateskyblock$setAnnounced(levels);
        }
        // Example: announced 2 and the pyramid grows to 3, so 3 > 2 passes and the trigger gets 3;
        // on the next tick, 3 <= 3 returns here.
        if (levels <= beacon.ultimateskyblock$announced()
                || !(level instanceof ServerLevel server) || !SkyblockState.isSkyblock(server.getServer())) {
            return;
        }

        // This is recorded before any player is found, so a rise is announced only once, even with
        // nobody nearby.
        beacon.ultimateskyblock$setAnnounced(levels);

        // Players around the beacon and its pyramid.
        AABB near = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY() - 4, pos.getZ())
                .inflate(10.0, 5.0, 10.0);
        // The box spans the beacon block down to four blocks below, then grows 10 horizontally and
        // 5 vertically. For example, a beacon at y 64 reaches y 55 to 69.
        for (ServerPlayer player : server.getEntitiesOfClass(ServerPlayer.class, near)) {
            // Each player in the box receives the current level.
            CriteriaTriggers.CONSTRUCT_BEACON.trigger(player, levels);
        }
    }
}
