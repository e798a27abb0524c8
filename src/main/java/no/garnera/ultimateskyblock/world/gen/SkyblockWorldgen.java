package no.garnera.ultimateskyblock.world.gen;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdPieces;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.progress.IsletChart;

/**
 * How the skyblock generators differ from vanilla. A dimension whose noise settings are the mod's
 * own generates in {@link Mode#VOID}: no terrain, no features and no worldgen mobs, its ghost
 * structures keep their starts but place no pieces, and strongholds are cut down to their portal
 * room. Every other generator is {@link Mode#VANILLA}.
 */
public final class SkyblockWorldgen {

    /** How a generator builds its chunks. */
    public enum Mode {
        /** Vanilla terrain, features and structures. */
        VANILLA,
        /** Empty terrain: only structures are laid out. */
        VOID
    }

    /**
     * Vanilla structure sets a void generator leaves out, because the mod places its own in their
     * stead (the strongholds come from ultimateskyblock:skyblock_strongholds).
     */
    private static final List<Identifier> REPLACED = List.of(Identifier.withDefaultNamespace("strongholds"));

    private SkyblockWorldgen() {
    }

    /** The mode of a noise generator's settings: void for the mod's own settings. */
    public static Mode mode(Holder<NoiseGeneratorSettings> settings) {
        // Only the key's namespace counts: any registered settings under the mod's id are void. A
        // direct holder has no key, so it is vanilla.
        return settings.unwrapKey()
                .filter(key -> key.identifier().getNamespace().equals(UltimateSkyblock.MOD_ID))
                .isPresent() ? Mode.VOID : Mode.VANILLA;
    }

    /** The mode of a generator; only a noise generator with the mod's settings is void. */
    public static Mode mode(ChunkGenerator generator) {
        // A generator that is not noise-based is vanilla whatever it builds.
        return generator instanceof NoiseBasedChunkGenerator noise ? mode(noise.generatorSettings()) : Mode.VANILLA;
    }

    public static boolean isVoid(ChunkGenerator generator) {
        return mode(generator) == Mode.VOID;
    }

    /** Whether the level is the overworld of a skyblock world: an overworld generating void. */
    public static boolean isSkyblockOverworld(ServerLevel level) {
        // Only the overworld counts; a void generator in another dimension does not make this
        // true.
        return level.dimension() == Level.OVERWORLD && isVoid(level.getChunkSource().getGenerator());
    }

    /**
     * Whether a generator in this mode keeps a structure set: vanilla generators keep every set but
     * the mod's own, void generators every set but the vanilla ones the mod replaces.
     */
    public static boolean allows(Mode mode, Holder<StructureSet> set) {
        // A set without a registry key is kept in either mode.
        return set.unwrapKey().map(key -> {
            Identifier id = key.identifier();
            // Void mode keeps the mod's own sets and every vanilla set not listed in REPLACED.
            return mode == Mode.VANILLA
                    ? !id.getNamespace().equals(UltimateSkyblock.MOD_ID)
                    : !REPLACED.contains(id);
        }).orElse(true);
    }

    /** Whether the structure is tagged as a ghost ({@link IsletChart#GHOSTS_TAG}). */
    public static boolean isGhost(RegistryAccess access, Structure structure) {
        // Throws if the access has no structure registry.
        return access.lookupOrThrow(Registries.STRUCTURE).wrapAsHolder(structure).is(IsletChart.GHOSTS_TAG);
    }

    /**
     * Keeps only a finished stronghold's portal room. A stronghold without one is left with no
     * pieces, and so no start.
     */
    public static void portalRoomOnly(StructurePiecesBuilder builder, ChunkPos chunk) {
        // The pieces are read out before clear() so they can be added back one at a time.
        List<StructurePiece> pieces = builder.build().pieces();
        builder.clear();
        for (StructurePiece piece : pieces) {
            // Only portal rooms are kept, in the order they were built; every corridor and room
            // around them is dropped.
            if (piece instanceof StrongholdPieces.PortalRoom) {
                builder.addPiece(piece);
            }
        }
        // An empty builder means this stronghold gets no start at all.
        if (builder.isEmpty()) {
            UltimateSkyblock.LOGGER.warn("The stronghold at chunk {} has no portal room; none is kept", chunk);
        }
    }
}
