/*
 * Maps four of the mod's particle types to client providers when register is called: three reuse
 * the vanilla end rod, flame and splash providers, and the eater eye builds an EyeParticle from
 * the spawn position, the x velocity and the sprite set.
 */
package no.garnera.ultimateskyblock.client;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.particle.EndRodParticle;
import net.minecraft.client.particle.FlameParticle;
import net.minecraft.client.particle.SplashParticle;

import no.garnera.ultimateskyblock.client.eater.EyeParticle;
import no.garnera.ultimateskyblock.content.ModParticles;

/** Registers the client half of every particle the mod declares, in one place. */
public final class ClientParticles {
    private ClientParticles() {
    }

    public static void register() {
        var registry = ParticleProviderRegistry.getInstance();
        registry.register(ModParticles.MOTE, EndRodParticle.Provider::new);
        registry.register(ModParticles.RUNE, FlameParticle.Provider::new);
        registry.register(ModParticles.SPRAY, SplashParticle.Provider::new);
        // Of the three velocity components, only xa reaches EyeParticle.create; ya, za and the
        // random source are not used.
        registry.register(ModParticles.EATER_EYE,
                sprites -> (type, level, x, y, z, xa, ya, za, random) -> EyeParticle.create(level, x, y, z, xa, sprites));
    }
}
