// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: a level's chunk source; keeps the generator and the
// chunk tickets added to it.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;

import java.util.ArrayList;
import java.util.List;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private ChunkGeneratorStructureState generatorState;
    private final List<Ticket> tickets = new ArrayList<>();
    public final ChunkMap chunkMap = new ChunkMap();
    private NaturalSpawner.SpawnState lastSpawnState;

    /**
     * The generatorState argument is not kept; as in the game's chunk map, the state is made from
     * the structure sets, here on first use.
     */
    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState generatorState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
    }

    public ServerLevel getLevel() { return level; }
    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
    /** The generator's structure state for the level's structure sets, made the first time asked (as the game's chunk map makes it). */
    public ChunkGeneratorStructureState getGeneratorState() {
        if (generatorState == null) {
            generatorState = generator.createState(level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE_SET),
                    randomState, level.getSeed());
        }
        return generatorState;
    }

    /** The chunk at those chunk coordinates; every chunk of a stand-in level counts as loaded. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean create) {
        return level.getChunk(chunkX, chunkZ, status, create);
    }

    /** The mob-spawn counts of the last spawning pass (none run here unless one is set). */
    public NaturalSpawner.SpawnState getLastSpawnState() { return lastSpawnState; }

    public void setLastSpawnState(NaturalSpawner.SpawnState state) { this.lastSpawnState = state; }

    /**
     * Only records the ticket; the game's chunk cache also loads the chunks within the radius and
     * keeps them loaded while the ticket lasts.
     */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        synchronized (tickets) {
            tickets.add(new Ticket(type, pos, radius));
        }
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        synchronized (tickets) {
            tickets.remove(new Ticket(type, pos, radius));
        }
    }

    /** The tickets added so far, in order. */
    public List<Ticket> tickets() {
        synchronized (tickets) {
            return List.copyOf(tickets);
        }
    }

    public record Ticket(TicketType type, ChunkPos pos, int radius) {}
}
