// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: spawning mobs where the biome allows them. Each tick
// (spawnForChunks) the chunks within 8 of a player each get one try per category that has room under the caps (the
// level's count against its cap, and a nearby player's): monsters when enemies spawn, creatures every 400 ticks. A try
// picks a random spot in the chunk and a mob from the biome's list (inside a nether fortress's bounds, on nether bricks,
// the fortress's own list); the mob spawns there on solid ground with room, not within 24 blocks of a player or of the
// world spawn in its level, and a monster only in the dark (no block light, and night under the sky; in the Nether, a
// block light of 7 at most).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class NaturalSpawner {
    private static final int SPAWN_DISTANCE_CHUNK = 8;
    /** The chunks round one player (17 by 17): the caps are per that many spawnable chunks. */
    private static final int MAGIC_NUMBER = 289;

    private NaturalSpawner() {}

    /** How many mobs of the category may be about, per 289 spawnable chunks (and round each player). */
    private static int max(MobCategory category) {
        return switch (category) {
            case MONSTER -> 70;
            case CREATURE -> 10;
            case AMBIENT -> 15;
            case WATER_AMBIENT -> 20;
            case MISC -> 0;
            default -> 5;
        };
    }

    /** The mob counts of a spawn pass: by category in the level, and by chunk for the caps round each player. */
    public static class SpawnState {
        private final int spawnableChunkCount;
        private final List<ChunkPos> players;
        private final Map<MobCategory, Integer> counts = new EnumMap<>(MobCategory.class);
        private final Map<MobCategory, List<ChunkPos>> where = new EnumMap<>(MobCategory.class);

        SpawnState(int spawnableChunkCount, List<ChunkPos> players) {
            this.spawnableChunkCount = spawnableChunkCount;
            this.players = players;
        }

        private void count(MobCategory category, ChunkPos chunk) {
            counts.merge(category, 1, Integer::sum);
            where.computeIfAbsent(category, c -> new ArrayList<>()).add(chunk);
        }

        private boolean canSpawnForCategoryGlobal(MobCategory category) {
            return counts.getOrDefault(category, 0) < max(category) * spawnableChunkCount / MAGIC_NUMBER;
        }

        /** Whether a player near the chunk has fewer mobs of the category near it than the cap. */
        private boolean canSpawnForCategoryLocal(MobCategory category, ChunkPos chunk) {
            for (ChunkPos player : players) {
                if (!near(player, chunk)) continue;
                int n = 0;
                for (ChunkPos at : where.getOrDefault(category, List.of())) if (near(player, at)) n++;
                if (n < max(category)) return true;
            }
            return false;
        }

        private void afterSpawn(Mob mob, ChunkAccess chunk) {
            count(mob.getType().getCategory(), chunk.getPos());
        }
    }

    private static boolean near(ChunkPos a, ChunkPos b) {
        return Math.abs(a.x() - b.x()) <= SPAWN_DISTANCE_CHUNK && Math.abs(a.z() - b.z()) <= SPAWN_DISTANCE_CHUNK;
    }

    /** Checked before a mob of a type is made at a position. */
    @FunctionalInterface
    public interface SpawnPredicate {
        boolean test(EntityType<?> type, ServerLevel level, BlockPos pos, ChunkAccess chunk);
    }

    /** Told of each mob spawned. */
    @FunctionalInterface
    public interface AfterSpawnCallback {
        void run(Mob mob, ChunkAccess chunk);
    }

    /** One tick of natural spawning in the level; the counts it starts from become the chunk source's last spawn state. */
    public static void spawnForChunks(ServerLevel level, boolean spawnEnemies) {
        List<ChunkPos> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) if (!player.isSpectator()) players.add(new ChunkPos(player.blockPosition()));
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (ChunkPos p : players) {
            for (int dx = -SPAWN_DISTANCE_CHUNK; dx <= SPAWN_DISTANCE_CHUNK; dx++) {
                for (int dz = -SPAWN_DISTANCE_CHUNK; dz <= SPAWN_DISTANCE_CHUNK; dz++) chunks.add(new ChunkPos(p.x() + dx, p.z() + dz));
            }
        }
        SpawnState state = new SpawnState(chunks.size(), players);
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Mob mob && !mob.isRemoved()) state.count(mob.getType().getCategory(), new ChunkPos(mob.blockPosition()));
        }
        level.getChunkSource().setLastSpawnState(state);
        List<MobCategory> categories = new ArrayList<>();
        // Ambient and water categories never spawn in this stub; Minecraft tries them every tick
        // as well.
        if (spawnEnemies) categories.add(MobCategory.MONSTER);
        if (level.getGameTime() % 400L == 0L) categories.add(MobCategory.CREATURE);
        categories.removeIf(c -> !state.canSpawnForCategoryGlobal(c));
        for (ChunkPos pos : chunks) {
            ChunkAccess chunk = level.getChunk(pos.x(), pos.z());
            for (MobCategory category : categories) {
                if (state.canSpawnForCategoryLocal(category, pos)) spawnCategoryForChunk(category, level, chunk, state);
            }
        }
    }

    /** One try in the chunk, at a random spot of it (the stand-in keeps no heightmaps to narrow the height down). */
    private static void spawnCategoryForChunk(MobCategory category, ServerLevel level, ChunkAccess chunk, SpawnState state) {
        int x = chunk.getPos().getMinBlockX() + level.getRandom().nextInt(16);
        int z = chunk.getPos().getMinBlockZ() + level.getRandom().nextInt(16);
        BlockPos pos = new BlockPos(x, level.getMinY() + level.getRandom().nextInt(level.getHeight()), z);
        spawnCategoryForPosition(category, level, chunk, pos, NaturalSpawner::isValidSpawnPosition, state::afterSpawn);
    }

    private static boolean isValidSpawnPosition(EntityType<?> type, ServerLevel level, BlockPos pos, ChunkAccess chunk) {
        double x = pos.getX() + 0.5, y = pos.getY(), z = pos.getZ() + 0.5;
        if (level.getNearestPlayer(x, y, z, 24.0, false) != null || level.getRespawnData().dimension() == level.dimension()
                && level.getRespawnData().pos().distToCenterSqr(x, y, z) < 24.0 * 24.0) {
            return false;
        }
        if (!SpawnPlacements.isSpawnPositionOk(type, level, pos)
                || !SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, pos, level.getRandom())) {
            return false;
        }
        if (type.getCategory() != MobCategory.MONSTER) return true;
        if (level.dimension() == Level.NETHER) return level.getBrightness(LightLayer.BLOCK, pos) <= 7;
        return level.getBrightness(LightLayer.BLOCK, pos) == 0 && (!level.canSeeSky(pos) || level.isDarkOutside());
    }

    /** Whether the position is inside a nether fortress (for monsters, which use the fortress spawn list there). */
    public static boolean isInNetherFortressBounds(BlockPos pos, ServerLevel level, MobCategory category, StructureManager structures) {
        if (category != MobCategory.MONSTER || !level.getBlockState(pos.below()).is(net.minecraft.world.level.block.Blocks.NETHER_BRICKS)) {
            return false;
        }
        Structure fortress = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                .getValue(BuiltinStructures.FORTRESS);
        return fortress != null && structures.getStructureAt(pos, fortress).isValid();
    }

    /** The mobs that may spawn at the position: a fortress's inside its bounds, else the generator's (its biome's). */
    private static net.minecraft.util.random.WeightedList<MobSpawnSettings.SpawnerData> mobsAt(ServerLevel level,
            StructureManager structures, MobCategory category, BlockPos pos) {
        return isInNetherFortressBounds(pos, level, category, structures)
                ? net.minecraft.world.level.levelgen.structure.structures.NetherFortressStructure.FORTRESS_ENEMIES
                : level.getChunkSource().getGenerator().getMobsAt(level, structures, category, pos);
    }

    /** Spawns one mob of the category at the position, picked from its list (see mobsAt), if the predicate allows it. */
    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, ChunkAccess chunk, BlockPos pos,
            SpawnPredicate predicate, AfterSpawnCallback callback) {
        var mobs = mobsAt(level, level.structureManager(), category, pos);
        var pick = mobs.getRandom(level.getRandom());
        if (pick.isEmpty()) return;
        MobSpawnSettings.SpawnerData data = pick.get();
        if (!predicate.test(data.type(), level, pos, chunk)) return;
        if (!(data.type().create(level, EntitySpawnReason.NATURAL) instanceof Mob mob)) return;
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (!level.noCollision(mob)) return;
        // The mob is added without a finalizeSpawn call, unlike Minecraft, which calls it first.
        level.addFreshEntityWithPassengers(mob);
        callback.run(mob, chunk);
    }
}
