// Stand-in for Minecraft's net.minecraft.world.level.block.NetherPortalBlock: the nether portal's block, along the x or z
// axis. An entity inside it is taken (a player after 80 ticks in it, or one in creative at once; other entities at once)
// to the other of the overworld and the Nether, its position there the block's scaled by the dimensions' coordinate
// scales (divided by 8 going into the Nether, multiplied by 8 coming out), onto the portal the destination's portal
// forcer finds near it or makes there.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.portal.PortalForcer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class NetherPortalBlock extends Block implements Portal {
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);

    /** The ticks a survival player stands in the portal before it is taken (the game rule's default). */
    private static final int PLAYER_DELAY = 80;

    public NetherPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects,
            boolean pastEdges) {
        entity.setAsInsidePortal(this, pos);
    }

    @Override
    public int getPortalTransitionTime(ServerLevel level, Entity entity) {
        // These delays are fixed and no game rules are read, unlike Minecraft, which takes the
        // player delays from them.
        return entity instanceof Player player ? (player.getAbilities().invulnerable ? 1 : PLAYER_DELAY) : 0;
    }

    @Override
    public @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        ServerLevel destination = level.getServer().getLevel(level.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER);
        if (destination == null) return null;
        boolean toNether = destination.dimension() == Level.NETHER;
        double scale = toNether ? 1.0 / 8.0 : level.dimension() == Level.NETHER ? 8.0 : 1.0;
        // This scales from the block rather than the entity, and clamps to the height but not the
        // world border, unlike Minecraft.
        BlockPos target = BlockPos.containing(pos.getX() * scale, Math.clamp(pos.getY(), destination.getMinY(), destination.getMaxY()),
                pos.getZ() * scale);
        PortalForcer forcer = destination.getPortalForcer();
        Optional<BlockPos> portal = forcer.findClosestPortalPosition(target, toNether);
        if (portal.isEmpty()) {
            BlockState state = level.getBlockState(pos);
            portal = forcer.createPortal(target, state.hasProperty(AXIS) ? state.getValue(AXIS) : Direction.Axis.X);
        }
        if (portal.isEmpty()) return null;
        Vec3 at = forcer.arrival(portal.get(), entity);
        return new TeleportTransition(destination, at, entity.getDeltaMovement(), entity.getYRot(), entity.getXRot(),
                TeleportTransition.DO_NOTHING);
    }
}
