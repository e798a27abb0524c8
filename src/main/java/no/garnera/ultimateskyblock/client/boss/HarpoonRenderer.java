package no.garnera.ultimateskyblock.client.boss;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.object.projectile.TridentModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ThrownTridentRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.NoDataSpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

import no.garnera.ultimateskyblock.boss.BossItems;
import no.garnera.ultimateskyblock.client.mixin.SpecialModelRenderersAccessor;

import org.joml.Vector3fc;

/**
 * The harpoon item, drawn with the trident model and a harpoon texture.
 *
 * <p>It also keeps the per-grade texture of thrown harpoons for their render
 * states.
 */
public final class HarpoonRenderer implements NoDataSpecialModelRenderer {

    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "ultimateskyblock", "harpoon");

    /** The base texture path; grade variants add a suffix before {@code .png},
     *  e.g. {@code moonmaw_harpoon_fine.png}. */
    private static final String TEXTURE_PATH = "textures/entity/moonmaw_harpoon";

    /** A thrown harpoon's render state has no sign of its grade, so the
     *  per-grade texture is kept here, weakly keyed on the state object. */
    private static final Map<ThrownTridentRenderState, Identifier> THROWN = new WeakHashMap<>();

    private final TridentModel model;
    private final Identifier texture;

    private HarpoonRenderer(TridentModel model, Identifier texture) {
        this.model = model;
        this.texture = texture;
    }

    public static void register() {
        // Adds this renderer type to the special-model id registry through an accessor, so model
        // JSON can refer to it by ID.
        SpecialModelRenderersAccessor.ultimateskyblock$idMapper().put(ID, Unbaked.MAP_CODEC);
    }

    /** The grade's own skin for this harpoon -- the {@code fine} variant for
     *  FINE, the base for every other grade. */
    public static Identifier texture(BossItems.Grade grade) {
        // FINE gives textures/entity/moonmaw_harpoon_fine.png; every other grade gives
        // moonmaw_harpoon.png.
        return Identifier.fromNamespaceAndPath("ultimateskyblock", TEXTURE_PATH
                + (grade == BossItems.Grade.FINE ? "_fine" : "") + ".png");
    }

    /** The skin a THROWN harpoon should wear -- null when the trident has no
     *  harpoon grade. */
    public static @org.jspecify.annotations.Nullable Identifier thrownTexture(
            net.minecraft.world.entity.projectile.arrow.ThrownTrident trident) {
        BossItems.Grade grade = no.garnera.ultimateskyblock.boss.ThrownHarpoon.grade(trident);
        return grade == null ? null : texture(grade);
    }

    /** Keep a thrown harpoon's skin for its render state; null forgets it. */
    public static void remember(ThrownTridentRenderState state,
                                @org.jspecify.annotations.Nullable Identifier texture) {
        // Passing null removes the entry, so a reused state does not keep an old skin.
        if (texture == null) THROWN.remove(state);
        else THROWN.put(state, texture);
    }

    /** The remembered skin for this render state, or null if none. */
    public static @org.jspecify.annotations.Nullable Identifier remembered(ThrownTridentRenderState state) {
        return THROWN.get(state);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int lightCoords,
            int overlayCoords,
            boolean foil,
            int outlineColor) {
        // An enchantment glint needs the glint render type; otherwise the plain texture is used.
        if (foil) {
            collector.submitModel(
                    model, Unit.INSTANCE, poseStack, RenderTypes.entitySolidGlint(texture), lightCoords, overlayCoords, outlineColor);
        } else {
            collector.submitModel(model, Unit.INSTANCE, poseStack, model.renderType(texture), lightCoords, overlayCoords, outlineColor);
        }
    }

    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        // A fresh, identity pose stack, so the extents are in the model's own space.
        PoseStack poseStack = new PoseStack();
        this.model.root().getExtentsForGui(poseStack, output);
    }

    /**
     * Comes from model JSON with one "texture" field; baking builds the trident model from the
     * TRIDENT layer.
     */
    public record Unbaked(Identifier texture) implements NoDataSpecialModelRenderer.Unbaked {

        public static final MapCodec<HarpoonRenderer.Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(
                instance -> instance.group(Identifier.CODEC.fieldOf("texture")
                                .forGetter(HarpoonRenderer.Unbaked::texture))
                        .apply(instance, HarpoonRenderer.Unbaked::new));

        @Override
        public MapCodec<HarpoonRenderer.Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public HarpoonRenderer bake(SpecialModelRenderer.BakingContext context) {
            return new HarpoonRenderer(
                    new TridentModel(context.entityModelSet().bakeLayer(ModelLayers.TRIDENT)), texture);
        }
    }
}
