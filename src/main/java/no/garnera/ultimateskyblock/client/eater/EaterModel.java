/*
 * Defines the Eater's one model layer and lets renderers pull named parts out of it. register
 * hands createLayer to the layer registry, and createLayer hangs every part group under a single
 * root, sized to the 128 by 160 sheet. find then looks parts up by name, throwing when none
 * matches.
 */
package no.garnera.ultimateskyblock.client.eater;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;

/**
 * The Eater's shape: one model layer holding every part (head, segment, mouth, eye and the shadow
 * shapes), from which the renderer picks the part it draws by name.
 */
public final class EaterModel {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("ultimateskyblock", "eater"), "main");
    public static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("ultimateskyblock", "textures/entity/eater/body.png");

    /**
     * LayerDefinition.create receives these as the texture size, so every texOffs origin plus its
     * box's UV footprint has to stay inside 128 by 160.
     */
    public static final int SHEET_W = 128, SHEET_H = 160;

    /** The scale the renderer draws the model at. */
    public static final float SCALE = 2.0F;

    /** A texel near the sheet's bottom-right corner. */
    public static final int BONE_TEXEL_U = SHEET_W - 2;
    /**
     * With the current sheet this is texel (126, 158), two in from the right and bottom edges.
     */
    public static final int BONE_TEXEL_V = SHEET_H - 2;

    private static final float TURN = 0.3926991F; // 22.5 degrees, shared by the horns and the plates

    private EaterModel() {}

    public static void register() {
        ModelLayerRegistry.registerModelLayer(LAYER, EaterModel::createLayer);
    }

    /**
     * addOrReplaceChild replaces an existing child of the same name on the same parent, so a
     * reused name within one group would silently drop the earlier part; root-level names and the
     * names under head and segment are all distinct here.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        head(root);
        segment(root);
        mouth(root);
        eye(root);
        shadow(root);
        return LayerDefinition.create(mesh, SHEET_W, SHEET_H);
    }

    private static void head(PartDefinition root) {
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 94).addBox(-7, -14, -4, 14, 8, 16)        // skull
                .texOffs(52, 118).addBox(-5, -12, -12, 10, 5, 8)      // muzzle
                .texOffs(88, 118).addBox(-7, -16, -2, 4, 2, 10)       // brow ridges, right and left
                .addBox(3, -16, -2, 4, 2, 10)
                .texOffs(72, 146).addBox(-4, -7, -12, 8, 2, 1)        // front teeth
                .texOffs(80, 134).addBox(-5, -7, -11, 1, 2, 6)        // side teeth
                .addBox(4, -7, -11, 1, 2, 6),
                PartPose.ZERO);
        // The horns mirror each other: same box, x offset of 5 versus -5 and z roll of -TURN
        // versus TURN, so they splay outward symmetrically from the top of the skull at y -14.
        head.addOrReplaceChild("horn_l", CubeListBuilder.create()
                        .texOffs(60, 134).addBox(-1, -7, -1, 2, 7, 2),
                PartPose.offsetAndRotation(5, -14, 8, 0, 0, -TURN));
        head.addOrReplaceChild("horn_r", CubeListBuilder.create()
                        .texOffs(60, 134).addBox(-1, -7, -1, 2, 7, 2),
                PartPose.offsetAndRotation(-5, -14, 8, 0, 0, TURN));
        // The pivot at (0, -4, 8) sits at the back of the jaw, whose box runs from z -20 to 0
        // relative to it, so an xRot set on this part swings the jaw open about its rear hinge.
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(60, 94).addBox(-6, 1, -20, 12, 3, 20)
                .texOffs(90, 146).addBox(-5, -1, -19, 10, 2, 1)
                .texOffs(42, 134).addBox(-6, -1, -18, 1, 2, 8).addBox(5, -1, -18, 1, 2, 8),
                PartPose.offset(0, -4, 8));
    }

    private static void segment(PartDefinition root) {
        PartDefinition segment = root.addOrReplaceChild("segment", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-9, -14, -14, 18, 14, 28)      // body block
                .texOffs(0, 42).addBox(-3, -17, -12, 6, 3, 24)       // top ridge
                .texOffs(0, 118).addBox(9, -12, -12, 2, 8, 8)        // sockets on the side face
                .addBox(9, -12, -4, 2, 8, 8)
                .addBox(9, -12, 4, 2, 8, 8),
                PartPose.ZERO);
        // For i = 0, 1, 2 the z is -8, 0 and 8, the centres of the three 8-deep socket boxes (z
        // -12 to -4, -4 to 4, 4 to 12), so each plate and eye lines up with one socket.
        for (int i = 0; i < 3; i++) {
            float z = -8 + 8 * i;
            // Three plates along the ridge: the middle one stands upright, the outer two lean.
            segment.addOrReplaceChild("plate_" + i, CubeListBuilder.create()
                            .texOffs(94, 134).addBox(-4, -5, -1, 8, 5, 2),
                    PartPose.offsetAndRotation(0, -14, z, i == 1 ? 0.0F : -TURN, 0, 0));
            // Offset x 11 is the outer face of the sockets, which span x 9 to 11, so each 1-wide
            // eye sits flush against its socket, centred at y -8.
            segment.addOrReplaceChild("eye_" + i, CubeListBuilder.create()
                            .texOffs(0, 134).addBox(0, -3, -3, 1, 6, 6),
                    PartPose.offset(11, -8, z));
        }
    }

    private static void mouth(PartDefinition root) {
        CubeListBuilder mouth = CubeListBuilder.create()
                .texOffs(0, 69).addBox(-12, -1, -12, 24, 1, 24)      // throat floor
                .texOffs(0, 146).addBox(-16, -3, -16, 32, 3, 4)      // front and back lips
                .addBox(-16, -3, 12, 32, 3, 4)
                .texOffs(60, 42).addBox(-16, -3, -12, 4, 3, 24)      // side walls
                .addBox(12, -3, -12, 4, 3, 24);
        // Set once before the loop, this offset is shared by all eight teeth, so they draw the
        // same patch of the sheet.
        mouth.texOffs(68, 134);
        // Each pair is a tooth's (x, z) corner: for example {-8, -12} gives a 3 by 3 tooth over x
        // -8 to -5 and z -12 to -9, inside the front lip. The first four sit along the front and
        // back, the last four along the sides, each rising from y -9 to -3, taller than the lips.
        for (float[] t : new float[][]{{-8, -12}, {5, -12}, {-8, 9}, {5, 9}, {-12, -8}, {-12, 5}, {9, -8}, {9, 5}}) {
            mouth.addBox(t[0], -9, t[1], 3, 6, 3);                   // eight block teeth
        }
        root.addOrReplaceChild("mouth", mouth, PartPose.ZERO);
    }

    private static void eye(PartDefinition root) {
        root.addOrReplaceChild("eye", CubeListBuilder.create()
                .texOffs(20, 118).addBox(-4, -8, -4, 8, 8, 8),
                PartPose.ZERO);
        root.addOrReplaceChild("eye_frame", CubeListBuilder.create()
                .texOffs(14, 134).addBox(-6, -9, 3, 12, 10, 2),
                PartPose.ZERO);
    }

    /**
     * The shadow shapes keep the head's and segment's footprints but are shallower, 8 tall instead
     * of 14, and both read from texture origin (0, 0).
     */
    private static void shadow(PartDefinition root) {
        root.addOrReplaceChild("shadow_head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-7, -8, -4, 14, 8, 16)
                .addBox(-5, -6, -12, 10, 6, 8), PartPose.ZERO);
        root.addOrReplaceChild("shadow_segment", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-9, -8, -14, 18, 8, 28), PartPose.ZERO);
    }

    /** Finds a named part on the root or one level under any of its parts. */
    public static ModelPart find(ModelPart root, String name) {
        // The root is checked first, so a root-level part wins over a same-named part further
        // down; after that the first match in getAllParts order is returned.
        if (root.hasChild(name)) {
            return root.getChild(name);
        }
        for (ModelPart part : root.getAllParts()) {
            if (part.hasChild(name)) {
                return part.getChild(name);
            }
        }
        throw new IllegalArgumentException("the Eater's model has no part " + name);
    }
}
