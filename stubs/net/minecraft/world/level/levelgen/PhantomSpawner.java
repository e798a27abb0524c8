// Stand-in for Minecraft's net.minecraft.world.level.levelgen.PhantomSpawner: the overworld's phantom spawner, ticked by its
// level each tick. Every one to two minutes, at night, each player out under the sky who has not rested for three days
// (the longer, the likelier) may get one to a few phantoms 20 to 34 blocks above.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Phantom;

public class PhantomSpawner {
    private int nextTick;

    public void tick(ServerLevel level, boolean spawnEnemies) {
        if (!spawnEnemies || level.getDifficulty() == Difficulty.PEACEFUL) return;
        RandomSource random = level.getRandom();
        if (--nextTick > 0) return;
        nextTick += (60 + random.nextInt(60)) * 20;
        if (level.dimensionType().hasSkyLight() && !level.isDarkOutside()) return;
        // Unlike the game's spawner, no insomnia game rule, local difficulty or free-space check
        // is made before spawning.
        for (ServerPlayer player : level.players()) {
            BlockPos pos = player.blockPosition();
            if (player.isSpectator() || level.dimensionType().hasSkyLight() && (pos.getY() < level.getSeaLevel() || !level.canSeeSky(pos))) {
                continue;
            }
            int sinceRest = Math.max(1, player.getStats().getValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST)));
            if (random.nextInt(sinceRest) < 72000) continue;
            BlockPos at = pos.above(20 + random.nextInt(15)).east(-10 + random.nextInt(21)).south(-10 + random.nextInt(21));
            int count = 1 + random.nextInt(level.getDifficulty().ordinal() + 1);
            for (int i = 0; i < count; i++) {
                Phantom phantom = EntityTypes.PHANTOM.create(level, EntitySpawnReason.NATURAL);
                if (phantom == null) continue;
                phantom.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
                level.addFreshEntityWithPassengers(phantom);
            }
        }
    }
}
