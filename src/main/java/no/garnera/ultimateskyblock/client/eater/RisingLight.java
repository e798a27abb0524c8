package no.garnera.ultimateskyblock.client.eater;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.network.EaterCuePayload;
import no.garnera.ultimateskyblock.place.Signals;

/**
 * The rising light: for the cue's duration, columns of particles orbit the cue position and climb.
 * <p>
 * Under {@code reduceFlashes} only every other tick spawns particles.
 */
public final class RisingLight {
    private static final int COLUMNS = 8;
    private static final double RADIUS = 3.0;
    /** Height in blocks over which the particles climb before wrapping. */
    private static final int HEIGHT = 24;
    private static final double RISE = 0.25;
    private static long until = -1;
    private static BlockPos at = BlockPos.ZERO;
    private static int ticks;
    private static boolean reduced;
    private static ParticleOptions rod;

    private RisingLight() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(RisingLight::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, client) -> client.execute(RisingLight::stop));
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> stop());
    }

    static void start(EaterCuePayload cue) {
        at = cue.at();
        // A negative duration clamps to 0, which leaves until at 0 so the effect never runs.
        ticks = Math.max(0, cue.ticks());
        until = ticks;
        // The particle is looked up once per start and reused on every tick of the effect.
        rod = Signals.cue("eater.death").particle();
        // Latched at start for the whole effect.
        reduced = ClientConfig.get().reduceFlashes;
    }

    /**
     * The position and particle are kept. Only the countdown is cleared, which is enough to stop
     * ticking.
     */
    static void stop() {
        until = -1;
        ticks = 0;
    }

    public static boolean running() {
        return until > 0;
    }

    public static long ticksLeft() {
        return Math.max(0, until);
    }

    private static void tick(Minecraft client) {
        if (until <= 0) {
            return;
        }
        ClientLevel level = client.level;
        if (level == null) {
            stop();
            return;
        }
        // Counts up from 0 at the first tick to ticks - 1 at the last, while until counts down.
        long step = ticks - until;
        until--;
        // Odd steps are skipped, so the orbit and climb keep their pace with half the particles.
        if (reduced && (step & 1) == 1) {
            return;
        }
        // The columns orbit the centre and climb, wrapping at HEIGHT.
        double turn = step * 0.05;
        for (int i = 0; i < COLUMNS; i++) {
            // Eight columns spaced π/4 apart complete one full circle.
            double angle = turn + i * (Math.PI / 4);
            double x = at.getX() + 0.5 + Math.cos(angle) * RADIUS;
            double z = at.getZ() + 0.5 + Math.sin(angle) * RADIUS;
            // Example: step 10, i = 1 gives (30 + 5) % 24 = 11 blocks above the cue. Each column
            // is offset 5 blocks from the last.
            double y = at.getY() + ((step * 3 + i * 5) % HEIGHT);
            level.addParticle(rod, x, y, z, 0, RISE, 0);
        }
    }
}
