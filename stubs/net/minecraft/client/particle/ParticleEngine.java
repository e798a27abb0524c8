// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: makes a particle through the provider registered
// for its type (Fabric's ParticleProviderRegistry, given the type's sprites) and keeps the kinds made (none are drawn).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Identifier> made = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    /** The particle the type's provider makes at the place, with the motion (null with no provider or no world). */
    public @Nullable Particle createParticle(ParticleOptions options, double x, double y, double z,
            double xd, double yd, double zd) {
        Particle particle = makeParticle(options, x, y, z, xd, yd, zd);
        if (particle != null) {
            Identifier kind = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
            if (!made.contains(kind)) made.add(kind);
        }
        // The game's also adds the particle to be ticked and drawn; here it is only returned.
        return particle;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> @Nullable Particle makeParticle(T options, double x, double y, double z,
            double xd, double yd, double zd) {
        ParticleType<T> type = (ParticleType<T>) options.getType();
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.computeIfAbsent(type, t -> {
            ParticleProviderRegistry.PendingParticleFactory<T> factory = ParticleProviderRegistry.getInstance().get(type);
            return factory == null ? null : factory.create(sprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type)));
        });
        var level = Minecraft.getInstance().level;
        return provider == null || level == null ? null : provider.createParticle(options, level, x, y, z, xd, yd, zd, random);
    }

    /** The type's sprites: one, named after the type (art is not shipped). */
    private static SpriteSet sprites(Identifier type) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(type);
        return new SpriteSet() {
            @Override public TextureAtlasSprite get(int age, int lifetime) { return sprite; }
            @Override public TextureAtlasSprite get(RandomSource random) { return sprite; }
            @Override public TextureAtlasSprite first() { return sprite; }
        };
    }

    /** The kinds of particle made so far, each once, in the order first made. */
    public List<Identifier> made() {
        return made;
    }
}
