/*
 * Registers four simple particle types as static fields, so registration runs once when the class
 * initializes; the empty register() only forces that initialization.
 */
package no.garnera.ultimateskyblock.content;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Particle types. */
public final class ModParticles {

    private ModParticles() {
    }

    public static final SimpleParticleType MOTE = register("mote");
    public static final SimpleParticleType RUNE = register("rune");
    public static final SimpleParticleType SPRAY = register("spray");
    public static final SimpleParticleType EATER_EYE = register("eater_eye");

    private static SimpleParticleType register(String name) {
        // Adds one type under ultimateskyblock:<name>, e.g. "eater_eye" becomes
        // ultimateskyblock:eater_eye, and returns it for the field.
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", name),
                FabricParticleTypes.simple());
    }

    public static void register() {
        // static init does the work
    }
}
