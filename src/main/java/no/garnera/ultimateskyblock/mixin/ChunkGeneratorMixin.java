/*
 * Changes chunk generation in three places. Structure-state creation is replaced outright with one
 * built from a filtered list of structure sets. During biome decoration, starts of ghost
 * structures are hidden from void generators, and void generators place no features. Which
 * generators are void, which structures are ghosts and what each mode allows are decided by
 * SkyblockWorldgen.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.placement.FeaturePlacer;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import no.garnera.ultimateskyblock.world.gen.SkyblockWorldgen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin {

    /**
     * Read both to filter structure sets by possible biomes and to build the replacement state.
     */
    @Shadow @Final protected BiomeSource biomeSource;

    @Shadow public abstract ChunkPos getOrigin(RandomState randomState);

    // Keeps only structure sets the skyblock mode allows and whose biomes this source can produce.
    @Inject(method = "createState", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$structureSets(HolderLookup<StructureSet> structureSets, RandomState randomState,
                                                long levelSeed,
                                                CallbackInfoReturnable<ChunkGeneratorStructureState> cir) {
        SkyblockWorldgen.Mode mode = SkyblockWorldgen.mode((ChunkGenerator) (Object) this);
        // A set with no structures, or whose structures list no biomes, yields an empty stream and
        // is dropped. The first map only widens each element to Holder, to match the list type the
        // constructor takes.
        List<Holder<StructureSet>> sets = structureSets.listElements().map(h -> (Holder<StructureSet>) h)
                .filter(h -> SkyblockWorldgen.allows(mode, h))
                .filter(h -> h.value().structures().stream()
                        .flatMap(e -> e.structure().value().biomes().stream())
                        .anyMatch(biomeSource.possibleBiomes()::contains))
                .collect(Collectors.toUnmodifiableList());
        // Setting a return value at HEAD cancels the vanilla body, so this filtered list is the
        // only one the state ever sees. The level seed is passed both as the level seed and as the
        // concentric-rings seed.
        cir.setReturnValue(ChunkGeneratorStructureStateInvoker.ultimateskyblock$create(
                randomState, biomeSource, levelSeed, getOrigin(randomState), levelSeed, sets));
    }

    @WrapOperation(method = "applyBiomeDecoration",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/StructureManager;startsForStructure(IILnet/minecraft/world/level/levelgen/structure/Structure;)Ljava/util/List;"))
    private List<StructureStart> ultimateskyblock$ghosts(StructureManager manager, int sectionX, int sectionZ,
                                                         Structure structure,
                                                         Operation<List<StructureStart>> original,
                                                         @Local(argsOnly = true) WorldGenLevel level) {
        // The real lookup always runs first, so non-void generators and non-ghost structures get
        // the vanilla starts unchanged.
        List<StructureStart> starts = original.call(manager, sectionX, sectionZ, structure);
        // The emptiness check comes first and skips the void and registry lookups when there is
        // nothing to hide. Returning an empty list makes decoration treat the structure as having
        // no starts in this section.
        if (!starts.isEmpty() && SkyblockWorldgen.isVoid((ChunkGenerator) (Object) this)
                && SkyblockWorldgen.isGhost(level.registryAccess(), structure)) {
            return List.of();
        }
        return starts;
    }

    // Void generators place no features.
    @WrapOperation(method = "applyBiomeDecoration",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/placement/FeaturePlacer;placeWithBiomeCheck(Lnet/minecraft/world/level/levelgen/placement/PlacedFeature;Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z"))
    private boolean ultimateskyblock$noFeatures(FeaturePlacer placer, PlacedFeature feature,
                                                RandomSource random, BlockPos origin,
                                                Operation<Boolean> original) {
        // isVoid is tested first, so on void generators the original placement is never called and
        // false is reported. Other generators pass straight through.
        return !SkyblockWorldgen.isVoid((ChunkGenerator) (Object) this)
                && original.call(placer, feature, random, origin);
    }
}
