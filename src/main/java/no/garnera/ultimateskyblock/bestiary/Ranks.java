package no.garnera.ultimateskyblock.bestiary;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.Signatures;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;

/**
 * Bestiary ranks and their effect on combat damage.
 */
public final class Ranks {
	/** Bestiary rank thresholds. */
	public static final int READ = 1;
	/**
	 * A rank at or above a threshold unlocks its effect. Only WEAK_SPOT and GUARD are checked in
	 * this class.
	 */
	public static final int TELL = 2;
	public static final int WEAK_SPOT = 3;
	public static final int GUARD = 4;
	public static final int TRICK = 5;

	private Ranks() {
	}

	/** The registry id of the entity's type, the key a creature's ranks are kept under. */
	public static String kind(LivingEntity entity) {
		return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
	}

	/** The player's bestiary rank on the monster's kind. */
	public static int rank(ServerPlayer player, LivingEntity monster) {
		return Bestiary.rank(player.level().getServer(), player.getUUID(), kind(monster));
	}

	private static final DustParticleOptions SPARK =
			new DustParticleOptions(0xF4EEDC, 0.9f);

	/** Adjusts damage for elites, boss signatures and bestiary ranks. */
	public static float damage(LivingEntity victim, DamageSource source, float amount) {
		// Zero or negative damage, or damage on the client side, passes through unchanged.
		if (amount <= 0 || !(victim.level() instanceof ServerLevel level)) {
			return amount;
		}
		// Elite and signature adjustments come first, so the rank percentage multiplies their
		// result.
		amount = Elites.damage(victim, source, amount);
		amount = Signatures.damage(victim, source, amount);
		SkyblockConfig cfg = SkyblockConfig.get();
		// Weak spot: a player at the weak-spot rank, or on home ground, hits monsters of the kind harder.
		if (source.getEntity() instanceof ServerPlayer player && victim instanceof Mob
				&& SlayingPerks.monster(victim)
				&& !SlayingPerks.boss(victim)) {
			// A player below the weak-spot rank and off home ground gets no bonus. The return here
			// also skips the guard check, which only applies to a player victim anyway.
			if (rank(player, victim) < WEAK_SPOT && !Plinths.homeGround(player, kind(victim))) {
				return amount;
			}
			level.sendParticles(SPARK, victim.getX(), victim.getY(0.6), victim.getZ(), 4, 0.2, 0.2, 0.2, 0);
			// A percent of 25 makes 8 damage into 8 × 1.25 = 10.
			return amount * (1 + (float) cfg.bestiaryWeakSpotPercent / 100f);
		}
		// Guard: a player at the guard rank takes less damage from monsters of the kind.
		if (victim instanceof ServerPlayer player && source.getEntity() instanceof LivingEntity attacker
				&& SlayingPerks.monster(attacker)
				&& !SlayingPerks.boss(attacker)
				&& rank(player, attacker) >= GUARD) {
			level.sendParticles(ParticleTypes.POOF, player.getX(), player.getY(0.6),
					player.getZ(), 3, 0.2, 0.2, 0.2, 0.01);
			// A percent of 20 makes 10 damage into 10 × 0.8 = 8. A percent over 100 would give
			// negative damage.
			return amount * (1 - (float) cfg.bestiaryGuardPercent / 100f);
		}
		return amount;
	}
}
