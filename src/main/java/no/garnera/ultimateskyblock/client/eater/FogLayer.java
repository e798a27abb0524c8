package no.garnera.ultimateskyblock.client.eater;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.content.ModParticles;
import no.garnera.ultimateskyblock.eater.ShadowRules;
import no.garnera.ultimateskyblock.network.EaterCuePayload;

/**
 * The fog sheet: a flat grid of quads laid at the ring's fog height around the camera, drawn after
 * the translucent features.
 * <p>
 * Per-corner alpha is a cheap deterministic stand-in for noise: a sine product drifting with the
 * game time, times a radial fade that reaches zero at {@link #REACH} blocks from the camera.
 * The colour is {@link ShadowRules#FOG_RGB}.
 * <p>
 * When the sheet should be visible but has not been drawn for a while, the client tick spawns
 * motes at the layer height instead.
 */
public final class FogLayer {

    /** Cells per side of the square grid. */
    private static final int CELLS = 18;
    /** Cell size in blocks. */
    private static final int CELL = 16;
    /** Corners per side of the grid. */
    private static final int STEPS = CELLS + 1;
    /** Reused per-frame corner tables. */
    private static final float[] CORNER_X = new float[STEPS];
    private static final float[] CORNER_Z = new float[STEPS];
    /**
     * Indexed as i * STEPS + j, so 19 × 19 = 361 corners. The geometry callback reads these shared
     * tables, so it sees whatever the latest draw filled in.
     */
    private static final float[] CORNER_A = new float[STEPS * STEPS];

    /** Horizontal distance from the camera at which the sheet has faded out completely. */
    private static final float REACH = 128;

    /** Ticks between motes spawned while the sheet is missing, see {@link #tick}. */
    private static final int MOTE_EVERY = 10;

    /**
     * True only for cue arg 1 or 2. Any other arg turns the sheet off.
     */
    private static boolean on;
    private static boolean fight;
    /** The fight amount, eased on the client tick. */
    private static float fightMix;
    /** The height fade, eased toward its target on the client tick; negative until first set. */
    private static float heightShown = -1;
    /** The layer height, taken from the cue. */
    private static int layerY;
    /** Number of times the sheet was drawn. */
    private static volatile int draws;
    /** Set when the sheet reached the drawing stage this tick. */
    private static boolean drewThisTick;
    /**
     * Night ticks in a row on which draw never got past its clock check. It feeds
     * ShadowRules.fogMissing.
     */
    private static int ticksWithoutDraw;

    private FogLayer() {
    }

    public static void register() {
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(FogLayer::draw);
        ClientTickEvents.END_CLIENT_TICK.register(FogLayer::tick);
        // Disconnect may fire off the client thread, so the reset is queued onto it.
        ClientPlayConnectionEvents.DISCONNECT.register((h, client) -> client.execute(FogLayer::reset));
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> reset());
    }

    static void set(EaterCuePayload cue) {
        // Arg 1 is the plain sheet and arg 2 the sheet with the fight. Anything else switches both
        // off.
        on = cue.arg() == 1 || cue.arg() == 2;
        fight = cue.arg() == 2;
        layerY = cue.at().getY();
        // A new cue restarts the missing-sheet count, so motes do not appear straight away.
        ticksWithoutDraw = 0;
    }

    static int layerY() {
        return layerY;
    }

    private static void reset() {
        // Negative makes the next tick snap to its target instead of easing up from zero.
        heightShown = -1;
        on = false;
        fight = false;
        fightMix = 0;
        drewThisTick = false;
        ticksWithoutDraw = 0;
    }

    public static int drawCount() {
        return draws;
    }

    static boolean on() {
        return on;
    }

    /** Draws the sheet as a grid of flat quads centred on the camera's cell. */
    private static void draw(LevelRenderContext context) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        // Only the overworld shows the sheet, and only while a cue has it on.
        if (!on || level == null || !level.dimension().equals(Level.OVERWORLD)) {
            return;
        }
        float clockAlpha = ShadowRules.fogBaseAlpha(level.getOverworldClockTime(), fightMix);
        if (clockAlpha <= 0) {
            return;
        }
        // Counts as drawn for the tick, even if the height fade hides it below.
        drewThisTick = true;
        // Before the first tick sets heightShown it is -1, so alpha is negative and nothing is
        // drawn.
        float alpha = clockAlpha * heightShown;
        if (alpha <= 0) {
            return;
        }
        draws++;
        Vec3 camera = context.levelState().cameraRenderState.pos;
        float drift = ShadowRules.fogDrift(ClientConfig.get().reduceMotion)
                * (level.getGameTime() + context.levelState().worldPartialTicks);
        // The grid is laid on world-aligned cell positions around the camera.
        double x0 = Math.floor(camera.x / CELL) * CELL - CELL * (CELLS / 2d);
        double z0 = Math.floor(camera.z / CELL) * CELL - CELL * (CELLS / 2d);
        // One alpha per corner, so neighbouring quads share their edge values.
        float dy = (float) (layerY - camera.y);
        for (int i = 0; i <= CELLS; i++) {
            float rx = (float) (x0 + i * CELL - camera.x);
            for (int j = 0; j <= CELLS; j++) {
                float rz = (float) (z0 + j * CELL - camera.z);
                // Rewritten on every inner pass with the same value for this i. Only the last
                // write matters.
                CORNER_X[i] = rx;
                CORNER_Z[j] = rz;
                CORNER_A[i * STEPS + j] = corner(rx, rz, camera, drift, alpha);
            }
        }
        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), RenderTypes.debugQuads(), (pose, consumer) -> {
            float red = ShadowRules.FOG_RGB[0], green = ShadowRules.FOG_RGB[1], blue = ShadowRules.FOG_RGB[2];
            for (int i = 0; i < CELLS; i++) {
                for (int j = 0; j < CELLS; j++) {
                    int at = i * STEPS + j;
                    consumer.addVertex(pose, CORNER_X[i], dy, CORNER_Z[j]).setColor(red, green, blue, CORNER_A[at]);
                    // STEPS equals CELLS + 1, so at + CELLS + 1 is corner (i + 1, j) and at +
                    // CELLS + 2 is (i + 1, j + 1).
                    consumer.addVertex(pose, CORNER_X[i + 1], dy, CORNER_Z[j]).setColor(red, green, blue, CORNER_A[at + CELLS + 1]);
                    consumer.addVertex(pose, CORNER_X[i + 1], dy, CORNER_Z[j + 1]).setColor(red, green, blue, CORNER_A[at + CELLS + 2]);
                    consumer.addVertex(pose, CORNER_X[i], dy, CORNER_Z[j + 1]).setColor(red, green, blue, CORNER_A[at + 1]);
                }
            }
        });
    }

    /** Alpha at one corner: a drifting pattern times a radial edge fade. */
    private static float corner(float rx, float rz, Vec3 camera, float drift, float alpha) {
        double wx = camera.x + rx, wz = camera.z + rz;
        // The sine-cosine product lies in [-1, 1], so the pattern stays between 0.6 and 1.0.
        float pattern = 0.8f + 0.2f * (float) (Math.sin((wx + drift) * 0.05) * Math.cos((wz - drift * 0.7) * 0.045));
        // Edge fade by the farther horizontal axis from the camera.
        float rim = 1 - Math.min(1, Math.max(Math.abs(rx), Math.abs(rz)) / REACH);
        return alpha * pattern * rim;
    }

    private static void tick(Minecraft client) {
        ClientLevel level = client.level;
        // Eased on the client tick rather than per frame.
        fightMix = ShadowRules.approach(fightMix, fight ? 1 : 0, 0.05f);
        boolean night = on && level != null && client.player != null
                && level.dimension().equals(Level.OVERWORLD)
                && (fight || ShadowRules.fogFade(level.getOverworldClockTime()) > 0);
        if (on && level != null) {
            // The fight fades by eye height, otherwise by the viewer's feet.
            Entity viewer = client.getCameraEntity();
            if (viewer != null) {
                float target = fight
                        ? ShadowRules.fightFogFade(viewer.getEyeY(), layerY)
                        : ShadowRules.fogHeightFade(viewer.getY(), layerY);
                // The first value snaps; later ones ease toward the target.
                heightShown = heightShown < 0 ? target : ShadowRules.approach(heightShown, target, 0.1f);
            }
        }
        if (!night) {
            ticksWithoutDraw = 0;
            drewThisTick = false;
            return;
        }
        // Any drawn tick clears the run. Otherwise it grows by one per night tick.
        ticksWithoutDraw = drewThisTick ? 0 : ticksWithoutDraw + 1;
        drewThisTick = false;
        // The sheet should be showing but is not being drawn: fall back to motes at the layer.
        if (!ShadowRules.fogMissing(ticksWithoutDraw) || heightShown <= 0)
            return;
        long time = level.getGameTime();
        // Reduced motion halves the mote rate, to one every 20 ticks.
        int every = ClientConfig.get().reduceMotion ? MOTE_EVERY * 2 : MOTE_EVERY;
        if (time % every != 0) {
            return;
        }
        // Position hashed from the game time, not taken from the world RNG.
        int h = (int) (time * 2654435761L >>> 7);
        double x = client.player.getX() + (h & 31) - 16;
        double z = client.player.getZ() + (h >> 5 & 31) - 16;
        client.particleEngine.createParticle(ModParticles.MOTE, x, layerY, z, 0, 0, 0);
    }
}
