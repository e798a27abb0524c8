// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalBlock: the end portal's block, a portal to another
// dimension. An entity in it is taken at once: to the End, onto the obsidian platform where arrivals land (made there
// afresh each time), or, from the End (the exit portal), back to the spawn point.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class EndPortalBlock extends Block implements Portal {
    /** Where an arrival in the End stands, on the middle of the obsidian platform. */
    public static final BlockPos END_SPAWN_POINT = new BlockPos(100, 49, 0);

    public EndPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** An entity in the portal (not riding or ridden) is taken through it. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects,
            boolean pastEdges) {
        if (level instanceof ServerLevel && !entity.isPassenger() && !entity.isVehicle()) entity.setAsInsidePortal(this, pos);
    }

    /** From the End to the spawn point; from elsewhere to the End's platform, made there first. */
    @Override
    public @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        if (level.dimension() == Level.END) {
            // Every entity goes to the world spawn here; the game sends a player to their own
            // respawn point instead.
            LevelData.RespawnData spawn = level.getServer().overworld().getRespawnData();
            ServerLevel home = level.getServer().getLevel(spawn.dimension());
            if (home == null) home = level.getServer().overworld();
            return new TeleportTransition(home, Vec3.atBottomCenterOf(spawn.pos()), Vec3.ZERO, spawn.yaw(), spawn.pitch(),
                    TeleportTransition.DO_NOTHING);
        }
        ServerLevel end = level.getServer().getLevel(Level.END);
        if (end == null) return null;
        createEndPlatform(end, END_SPAWN_POINT);
        return new TeleportTransition(end, Vec3.atBottomCenterOf(END_SPAWN_POINT), Vec3.ZERO, 90.0F, 0.0F,
                TeleportTransition.DO_NOTHING);
    }

    /** The obsidian platform: a 5x5 floor under the spot, and the three blocks above the floor cleared. */
    private static void createEndPlatform(ServerLevel end, BlockPos spot) {
        for (BlockPos at : BlockPos.betweenClosed(spot.offset(-2, -1, -2), spot.offset(2, 2, 2))) {
            end.setBlockAndUpdate(at.immutable(), (at.getY() < spot.getY() ? Blocks.OBSIDIAN : Blocks.AIR).defaultBlockState());
        }
    }
}
