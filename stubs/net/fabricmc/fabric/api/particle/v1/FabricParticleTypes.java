// Stand-in for Fabric API's net.fabricmc.fabric.api.particle.v1.FabricParticleTypes: makes new particle types for mods to register.
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.core.particles.SimpleParticleType;

public final class FabricParticleTypes {
    private FabricParticleTypes() {}

    /** A particle type without options, shown only within the normal particle distance. */
    public static SimpleParticleType simple() {
        return new SimpleParticleType(false) {};
    }
}
