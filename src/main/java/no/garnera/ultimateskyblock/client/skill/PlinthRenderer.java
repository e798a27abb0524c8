/*
 * Draws a plinth's trophy item on top of the block, turned to match the plinth's facing. Each
 * frame, extractRenderState copies the facing and resolves the trophy into the reusable State, and
 * submit then draws from that State alone. An empty trophy leaves the State's item cleared, so
 * submit draws nothing.
 */
package no.garnera.ultimateskyblock.client.skill;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.bestiary.TrophyPlinthBlock;
import no.garnera.ultimateskyblock.bestiary.TrophyPlinthBlockEntity;

/** Draws the trophy item on a plinth, turned to match the plinth's facing. */
public class PlinthRenderer implements BlockEntityRenderer<TrophyPlinthBlockEntity, PlinthRenderer.State> {

    private static final float TOP = 0.75F;
    private static final float SCALE = 0.55F;

    private final ItemModelResolver items;

    public PlinthRenderer(BlockEntityRendererProvider.Context context) {
        // The resolver is kept from the provider context so each frame can turn a trophy stack
        // into a drawable model.
        this.items = context.itemModelResolver();
    }

    /**
     * Per-frame snapshot filled by extractRenderState and read by submit. The facing defaults to
     * north until the first extraction.
     */
    static public class State extends BlockEntityRenderState {
        final ItemStackRenderState item = new ItemStackRenderState();
        Direction facing = Direction.NORTH;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
        TrophyPlinthBlockEntity plinth, State state, float partial, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay crumbling
    ) {
        BlockEntityRenderer.super.extractRenderState(plinth, state, partial, camera, crumbling);
        // Reads the facing from the block state, not the block entity, so the item turns with the
        // placed block.
        state.facing = plinth.getBlockState().getValue(TrophyPlinthBlock.FACING);

        ItemStack trophy = plinth.trophy();
        if (trophy.isEmpty()) {
            // Clearing the item makes submit's isEmpty check skip drawing, so no model from a
            // previous frame is shown.
            state.item.clear();
        } else {
            // Resolves in the fixed display context. The packed block position, cut down to an
            // int, serves as the model seed, so it stays the same for a given plinth.
            this.items.updateForTopItem(state.item, trophy, ItemDisplayContext.FIXED, plinth.getLevel(), null, (int) plinth.getBlockPos().asLong());
        }
    }

    @Override
    public void submit(State state, PoseStack matrices, SubmitNodeCollector queue, CameraRenderState camera) {
        if (state.item.isEmpty()) {
            return;
        }

        matrices.pushPose();
        // Moves to the block's horizontal centre, 1.025 blocks up from its corner.
        matrices.translate(0.5F, 1.025F, 0.5F);
        // Gives north (yaw 180) no turn, south (yaw 0) 180 degrees, east (yaw 270) -90 and west
        // (yaw 90) 90.
        matrices.rotateDegrees(Axis.YP, 180.0F - state.facing.toYRot());
        matrices.scale(SCALE, SCALE, SCALE);
        state.item.submit(matrices, queue, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        // Popping restores the pose stack for whatever is drawn after this plinth.
        matrices.popPose();
    }
}
