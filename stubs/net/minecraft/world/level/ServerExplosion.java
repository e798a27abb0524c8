// Stand-in for Minecraft's net.minecraft.world.level.ServerExplosion: an explosion in a server level (Level.explode
// makes one). It hurts the entities near it, then the blocks it reaches (within its radius, where its strength there is
// more than the block's resistance) go, their drops falling.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Breaks the blocks within a sphere of the radius and hurts the entities within twice the radius,
 * the entities before the blocks go.
 */
public class ServerExplosion {
    private final ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final boolean breaksBlocks;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius) {
        this(level, source, center, radius, true);
    }

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius, boolean breaksBlocks) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
        this.breaksBlocks = breaksBlocks;
    }

    public ServerLevel level() {
        return level;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }

    /** The explosion happens; returns how many blocks it blew up. */
    public int explode() {
        List<BlockPos> blown = breaksBlocks ? calculateExplodedPositions() : List.of();
        hurtEntities();
        interactWithBlocks(blown);
        return blown.size();
    }

    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> out = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        BlockPos middle = BlockPos.containing(center);
        for (BlockPos pos : BlockPos.betweenClosed(middle.offset(-r, -r, -r), middle.offset(r, r, r))) {
            double distance = Math.sqrt(pos.getCenter().distanceToSqr(center));
            if (distance > radius) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F) continue;
            // Blocks are picked by distance alone, without Minecraft's random rays, so no block
            // shields another.
            float strength = (float) (radius * 1.3 * (1.0 - distance / radius));
            if (strength - (state.getBlock().properties().explosionResistance() + 0.3F) * 0.3F > 0.0F) out.add(pos.immutable());
        }
        return out;
    }

    private void hurtEntities() {
        double reach = radius * 2.0;
        for (Entity entity : level.getEntities(source, new AABB(center, center).inflate(reach))) {
            double distance = Math.sqrt(entity.distanceToSqr(center.x, center.y, center.z)) / reach;
            if (distance > 1.0) continue;
            double impact = 1.0 - distance;
            // Damage ignores how much of the entity the blast reaches, and the source is generic
            // rather than an explosion, with no knockback, unlike Minecraft.
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            entity.hurtServer(level, level.damageSources().generic(), damage);
        }
    }

    /** The blown blocks drop what they hold and go. */
    private void interactWithBlocks(List<BlockPos> blown) {
        for (BlockPos pos : blown) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            Block.dropResources(state, level, pos, level.getBlockEntity(pos));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
