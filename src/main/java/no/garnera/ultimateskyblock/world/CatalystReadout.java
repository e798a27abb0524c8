package no.garnera.ultimateskyblock.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * What a vein says of itself: its face, the kind, the ore left, the cap, whether it is
 * resting and its seal. The ray and the vein lookup sit here, so every reader gets the same
 * reading.
 */
public final class CatalystReadout {

    /**
     * cap below zero marks a wearing vein whose limit is -cap; an empty kind means no vein.
     */
    public record Info(BlockPos face, String kind, int left, int cap, boolean resting,
            String sealed) {
        /**
         * Returned whenever no vein is found, so callers check kind().isEmpty() and not null.
         */
        public static final Info NONE = new Info(BlockPos.ZERO, "", 0, 0, false, "");
    }

    private CatalystReadout() {
    }

    /** The vein the player looks at, within their block reach. */
    public static Info look(ServerPlayer player) {
        // Only server levels hold veins; anything else reads as no vein.
        if (!(player.level() instanceof ServerLevel level)) return Info.NONE;
        Vec3 eye = player.getEyePosition();
        // The ray runs from the eye along the view for the player's block interaction range, so
        // the reach matches what they could click.
        Vec3 reach = eye.add(player.getViewVector(1).scale(player.blockInteractionRange()));
        // Outline shapes are hit and fluids are ignored, so looking through water still finds the
        // block behind it.
        BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK
                ? at(level, hit.getBlockPos())
                : Info.NONE;
    }

    /** The vein whose face belongs to the given position, or {@link Info#NONE}. */
    public static Info at(ServerLevel level, BlockPos looked) {
        // The looked-at block may be any part of the vein; faceAt resolves it to the face the vein
        // is stored under.
        BlockPos face = Catalyst.faceAt(level, looked);
        Catalyst.Vein vein = face == null ? null : Catalyst.vein(level, face);
        return vein == null ? Info.NONE
                : new Info(face, vein.kind(), vein.left(), vein.cap(), vein.resting(),
                        vein.sealed());
    }
}
