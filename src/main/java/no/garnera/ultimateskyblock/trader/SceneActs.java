package no.garnera.ultimateskyblock.trader;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import no.garnera.ultimateskyblock.UltimateSkyblock;

/** A scene's act: the particle and sound its data file names, played where the scene happens. */
public final class SceneActs {

	private SceneActs() {}

	/** The act's id, or "" when the scene has no usable act. */
	static String id(Persona who, int part) {
		var act = act(who, part);
		// An act counts only when both its particle and its sound resolve, so id() and perform()
		// agree on what is usable.
		return act != null && particle(act) != null && sound(act) != null
				? act.get("id").getAsString() : "";
	}

	/** Plays the act at the given spot; logs an error when the scene has no usable act. */
	static void perform(ServerLevel world, BlockPos at, Persona who, int part) {
		var act = act(who, part);
		SimpleParticleType particle = act == null ? null : particle(act);
		SoundEvent sound = act == null ? null : sound(act);
		if (particle == null || sound == null) {
			UltimateSkyblock.LOGGER.error("Scene {}_{} has no usable act", who.id(), part);
			return;
		}
		world.sendParticles(particle, at.getX() + 0.5, at.getY() + 1.2, at.getZ() + 0.5,
				14, 0.4, 0.6, 0.4, 0.02);
		world.playSound(null, at, sound, SoundSource.NEUTRAL, 1f, 1f);
		// Recorded only after a successful play; a failed act leaves the previous value.
		last = act.get("id").getAsString();
	}

	/** The id of the last act played. */
	public static volatile String last = "";

	private static JsonObject act(Persona who, int part) {
		var scene = SceneKeepsakes.read(who, part);
		return scene != null && scene.has("act") ? scene.getAsJsonObject("act") : null;
	}

	private static SimpleParticleType particle(JsonObject act) {
		try {
			// Only simple particle types can be sent without options, so any other particle type
			// is treated as unusable.
			return BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(act.get("particle").getAsString()))
					instanceof SimpleParticleType simple ? simple : null;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private static SoundEvent sound(JsonObject act) {
		try {
			return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse(act.get("sound").getAsString()));
		} catch (RuntimeException ignored) {
			return null;
		}
	}
}
