/*
 * Exposes ChunkGeneratorStructureState's constructor as a static call, which ChunkGeneratorMixin
 * uses to build a state from its own filtered structure sets.
 */
package no.garnera.ultimateskyblock.mixin;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkGeneratorStructureState.class)
public interface ChunkGeneratorStructureStateInvoker {

    @Invoker("<init>")
    static ChunkGeneratorStructureState ultimateskyblock$create(RandomState randomState, BiomeSource biomeSource,
                                                                long levelSeed, ChunkPos origin,
                                                                long concentricRingsSeed,
                                                                List<Holder<StructureSet>> possibleStructureSets) {
        // Mixin replaces this body with the constructor call once the interface is applied, so
        // reaching this throw means the invoker was never wired in.
        throw new AssertionError();
    }
}
