/*
 * Turns a noise-based chunk generator into a void generator whenever SkyblockWorldgen classifies
 * its noise settings as anything other than VANILLA. Both hooks read the shadowed settings holder
 * and make the same mode check, so terrain filling and world-generation mob spawning are switched
 * off together. Other generation steps of this generator are left as they are.
 */
package no.garnera.ultimateskyblock.mixin;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import no.garnera.ultimateskyblock.world.gen.SkyblockWorldgen;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseBasedChunkGenerator.class)
public class NoiseBasedChunkGeneratorMixin {

	/**
	 * The generator's own noise settings, shadowed so the mode is decided per generator instance
	 * rather than globally.
	 */
	@Shadow
	@Final
	private Holder<NoiseGeneratorSettings> settings;

	/**
	 * Outside vanilla mode no terrain is filled in, leaving the chunk empty.
	 */
	@Inject(method = "buildTerrain", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$voidTerrain(ChunkAccess chunk, Blender blender, RandomState randomState,
	                                          StructureManager structureManager, BiomeManager biomeManager,
	                                          @Nullable WorldGenRegion carverRegion, Set<Holder<Biome>> possibleBiomes,
	                                          CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
		// In vanilla mode, returning early lets the original method build terrain as usual.
		if (SkyblockWorldgen.mode(settings) == SkyblockWorldgen.Mode.VANILLA) {
			return;
		}
		// The worldgen heightmaps are still created so that later steps can read them.
		chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
		chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
		// An already completed future holding the unchanged chunk is returned, so no blocks are
		// filled and anything waiting on the future continues at once.
		cir.setReturnValue(CompletableFuture.completedFuture(chunk));
	}

	/**
	 * Outside vanilla mode no mobs are spawned during chunk generation.
	 */
	@Inject(method = "spawnOriginalMobs", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$noWorldgenMobs(WorldGenRegion region, CallbackInfo ci) {
		// Cancelling skips the initial mob spawning vanilla does for a freshly generated chunk.
		if (SkyblockWorldgen.mode(settings) != SkyblockWorldgen.Mode.VANILLA) {
			ci.cancel();
		}
	}

}
