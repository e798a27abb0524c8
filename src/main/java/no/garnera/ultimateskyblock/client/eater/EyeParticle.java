package no.garnera.ultimateskyblock.client.eater;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.ui.EffectLimits;

import org.joml.Vector3fc;

/**
 * The eye that opens in front of the player: one full-bright, translucent quad kept
 * {@link #DISTANCE} blocks ahead of the camera, sized from the field of view.
 */
public final class EyeParticle extends SingleQuadParticle {
    /** How far ahead of the camera the quad is placed. */
    static final float DISTANCE = 2.0F;

    /** The fraction of the visible height the quad's half-size covers. */
    static final float COVER = 0.40F;

    /** Whether the flash is toned down; decided when the particle is spawned. */
    private final boolean reduceFlashes;

    private EyeParticle(ClientLevel level, double x, double y, double z,
                        boolean reduceFlashes, TextureAtlasSprite sprite) {
        super(level, x, y, z, sprite);
        this.reduceFlashes = reduceFlashes;
        this.hasPhysics = false;
        this.gravity = 0.0F;
        this.lifetime = 20;
        float peak = EffectLimits.apparitionBrightness(reduceFlashes);
        this.quadSize = halfSize(Minecraft.getInstance().options.fov().get());
        this.setColor(peak, peak, peak);
        // The particle starts invisible. tick sets the alpha each tick from the particle's age.
        this.setAlpha(0.0F);
    }

    /**
     * The quad's half-size for the given field of view, clamped to 30–110 degrees, from the
     * visible height at {@link #DISTANCE} blocks.
     */
    static float halfSize(double fovDegrees) {
        double fov = Math.max(30.0D, Math.min(110.0D, fovDegrees));
        // The visible height at DISTANCE blocks is 2·2·tan(fov/2). At fov 70 that is about 2.80,
        // which gives a half-size of 0.40·2.80/2 ≈ 0.56.
        double visible = 4.0D * Math.tan(Math.toRadians(fov) / 2.0D);
        return (float) (COVER * visible / 2.0D);
    }

    @Override
    public void tick() {
        super.tick();
        this.setAlpha(EffectLimits.apparitionAlpha(this.age, this.reduceFlashes));
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        // Keep the quad in front of the camera, with no interpolation from the previous position.
        Vec3 eye = camera.position();
        Vector3fc forward = camera.forwardVector();
        this.x = eye.x + forward.x() * DISTANCE;
        this.y = eye.y + forward.y() * DISTANCE;
        this.z = eye.z + forward.z() * DISTANCE;
        // The previous position is set equal to the current one, so interpolation cannot pull the
        // quad away from the camera.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        super.extract(state, camera, partialTick);
    }

    protected int getLightCoords(float partialTick) {
        return 0xF000F0; // full-bright
    }

    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    public static Particle create(ClientLevel level, double x, double y, double z,
                                  double xa, SpriteSet sprites) {
        // xa carries the reduced-flashes flag: 0.5 or more means reduced.
        return new EyeParticle(level, x, y, z, xa >= 0.5D, sprites.first());
    }
}
