// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: keeps the particles asked for (none are drawn).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;

import org.jspecify.annotations.Nullable;

public class ParticleEngine {
    /** One particle request. */
    public record Request(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {}

    private final List<Request> requests = new ArrayList<>();

    public @Nullable Particle createParticle(ParticleOptions options, double x, double y, double z,
            double xd, double yd, double zd) {
        requests.add(new Request(options, x, y, z, xd, yd, zd));
        return null;
    }

    /** The particles asked for, oldest first. */
    public List<Request> requests() {
        return requests;
    }
}
