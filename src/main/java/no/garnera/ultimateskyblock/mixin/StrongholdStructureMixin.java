/*
 * After vanilla lays out all of a stronghold's pieces, trims them whenever the chunk generator is
 * the skyblock void one.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;

import no.garnera.ultimateskyblock.world.gen.SkyblockWorldgen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In a void world, cuts a generated stronghold down to its portal room.
 */
@Mixin(StrongholdStructure.class)
public class StrongholdStructureMixin {

    /**
     * TAIL, so the full vanilla piece set is already in the builder. The hook is static because
     * generatePieces is static.
     */
    @Inject(method = "generatePieces", at = @At("TAIL"))
    private static void ultimateskyblock$portalRoomOnly(StructurePiecesBuilder builder,
                                                        Structure.GenerationContext context, CallbackInfo ci) {
        // In a world that is not void, vanilla's stronghold is kept whole.
        if (SkyblockWorldgen.isVoid(context.chunkGenerator())) {
            // Gets the builder to trim in place, together with the stronghold's start chunk from
            // the generation context.
            SkyblockWorldgen.portalRoomOnly(builder, context.chunkPos());
        }
    }
}
