// Stand-in for Minecraft's net.minecraft.world.level.dimension.end.EnderDragonFight: the End's dragon fight. It first
// looks the End over (a standing exit portal means its dragon was killed before); while a player is in the End and the
// fight's dragon has not been killed, the dragon is there: found, or spawned over the island's middle. The fight's
// dragon dying ends it: the exit portal opens on its podium at 0 0, and after the world's first dragon the egg is set on
// the podium's pillar.
package net.minecraft.world.level.dimension.end;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

public class EnderDragonFight {
    /** How high over the island's middle the dragon appears. */
    private static final int DRAGON_SPAWN_Y = 128;
    /** The height of the podium's middle pillar; the egg sits on it. */
    private static final int PILLAR = 4;

    private final ServerLevel level;
    private boolean scanned;
    private boolean previouslyKilled;
    private boolean dragonKilled;
    private @Nullable UUID dragonUUID;

    /** The fight of the End level. */
    public EnderDragonFight(ServerLevel level) {
        this.level = level;
    }

    /** Each tick of the End: once a player is there and the dragon is not dead, the fight has its dragon. */
    public void tick() {
        scanState();
        if (dragonKilled || level.players().isEmpty()) return;
        if (findDragon() == null) spawnDragon();
    }

    /** Looks the End over once: a standing exit portal means its dragon was killed before. */
    private void scanState() {
        if (scanned) return;
        scanned = true;
        previouslyKilled = dragonKilled = findExitPortal() != null;
    }

    /** The fight's dragon, alive in the End; a dragon found there when the fight has none (as after a restart) becomes its. */
    private @Nullable EnderDragon findDragon() {
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof EnderDragon dragon && dragon.isAlive()
                    && (dragonUUID == null || dragonUUID.equals(dragon.getUUID()))) {
                dragonUUID = dragon.getUUID();
                return dragon;
            }
        }
        return null;
    }

    private void spawnDragon() {
        EnderDragon dragon = EntityTypes.ENDER_DRAGON.create(level, EntitySpawnReason.EVENT);
        if (dragon == null) return;
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        dragon.snapTo(0.5, DRAGON_SPAWN_Y, 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(dragon);
        dragonUUID = dragon.getUUID();
    }

    public boolean hasPreviouslyKilledDragon() {
        scanState();
        return previouslyKilled;
    }

    /** The fight's dragon has died: the exit portal opens, and the first time the egg is laid on it. */
    public void setDragonKilled(EnderDragon dragon) {
        // Unlike the game's fight, no end gateway opens, no boss bar is updated and nothing of the
        // fight is saved; after a restart the state is found again from the portal.
        if (!dragon.getUUID().equals(dragonUUID)) return;
        dragonKilled = true;
        BlockPos portal = spawnExitPortal();
        if (!previouslyKilled) level.setBlockAndUpdate(portal.above(PILLAR), Blocks.DRAGON_EGG.defaultBlockState());
        previouslyKilled = true;
    }

    /** The exit portal's middle (the foot of its pillar), found by its portal blocks, or null when there is none. */
    private @Nullable BlockPos findExitPortal() {
        for (int y = level.getMinY(); y <= level.getMaxY(); y++) {
            if (level.getBlockState(new BlockPos(1, y, 0)).is(Blocks.END_PORTAL)) return new BlockPos(0, y, 0);
        }
        return null;
    }

    /**
     * The podium on the island's top at 0 0, with its portal open: a bedrock floor 7 wide, a bedrock rim round end
     * portal blocks, and a bedrock pillar in the middle. Returns the pillar's foot.
     */
    private BlockPos spawnExitPortal() {
        BlockPos middle = findExitPortal();
        if (middle == null) {
            BlockPos podium = getPodiumLocation(BlockPos.ZERO);
            level.getChunk(podium.getX() >> 4, podium.getZ() >> 4);
            middle = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, podium);
        }
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                double d = dx * dx + dz * dz;
                if (d > 3.5 * 3.5) continue;
                BlockState ring = d <= 2.5 * 2.5 ? Blocks.END_PORTAL.defaultBlockState() : Blocks.BEDROCK.defaultBlockState();
                level.setBlockAndUpdate(middle.offset(dx, -1, dz), Blocks.BEDROCK.defaultBlockState());
                level.setBlockAndUpdate(middle.offset(dx, 0, dz), ring);
            }
        }
        // The game's podium also has torches on this pillar; this stub sets bedrock only.
        for (int y = 0; y < PILLAR; y++) level.setBlockAndUpdate(middle.above(y), Blocks.BEDROCK.defaultBlockState());
        return middle;
    }

    /** The exit portal's position, above the origin. */
    public static BlockPos getPodiumLocation(BlockPos origin) {
        return new BlockPos(origin.getX(), 64, origin.getZ());
    }
}
