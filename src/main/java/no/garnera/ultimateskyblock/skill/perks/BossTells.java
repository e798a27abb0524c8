/*
 * Telegraphs wither skull barrages and Ender Dragon dives. A load listener records each wither.
 * Every server tick scans those withers and drops dead or removed ones. Once the configured
 * interval since a wither's last barrage has passed, it picks a player target, stores it in AIMED
 * and opens a barrage tell whose callback drops that aim. On a later tick, a wither still in AIMED
 * whose tell is no longer open fires its volley, which clears the aim and closes the tell. Dives
 * are opened from outside through dive, and all three maps are emptied when the server stops.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.network.TellPayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Skills;

import org.jspecify.annotations.Nullable;

/**
 * Telegraphed attacks for the Wither and the Ender Dragon. Loaded withers, their last barrage time
 * and their aimed target are held in weak maps so unloaded bosses are dropped automatically.
 */
public final class BossTells {

	/**
	 * Withers seen loading; weak keys let unloaded bosses vanish, and tick also prunes removed or
	 * dead ones.
	 */
	private static final Set<WitherBoss> WITHERS = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Game time of each wither's last barrage, used to space barrages by witherBarrageTicks.
	 */
	private static final Map<WitherBoss, Long> LAST = new WeakHashMap<>();
	/**
	 * Target held between opening the barrage tell and firing the volley; a wither's presence here
	 * means a barrage is pending.
	 */
	private static final Map<WitherBoss, LivingEntity> AIMED = new WeakHashMap<>();

	private BossTells() {}

	static void register() {
		ServerEntityEvents.ENTITY_LOAD.register((entity, sl) -> {
			if (entity instanceof WitherBoss w) WITHERS.add(w);
		});
		ServerTickEvents.END_SERVER_TICK.register(BossTells::tick);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			WITHERS.clear();
			LAST.clear();
			AIMED.clear();
		});
	}

	private static void tick(MinecraftServer server) {
		if (!Skills.active(server) || WITHERS.isEmpty()) return;
		SkyblockConfig cfg = SkyblockConfig.get();
		// Iterates a copy because the loop removes entries from WITHERS.
		for (WitherBoss wither : Set.copyOf(WITHERS)) {
			if (wither.isRemoved() || !wither.isAlive()) { WITHERS.remove(wither); continue; }
			if (!(wither.level() instanceof ServerLevel level)) continue;
			// Skips the invulnerable spawn charge-up and withers with AI switched off.
			if (wither.getInvulnerableTicks() > 0 || wither.isNoAi()) continue;
			long now = level.getGameTime();
			// A pending barrage blocks new ones; the volley fires on the first tick the tell is
			// found closed.
			if (AIMED.containsKey(wither)) {
				if (!Tells.isOpen(wither)) volley(wither);
				continue;
			}
			LivingEntity target = target(wither);
			// A wither seen for the first time gets now as its last barrage, so it waits a full
			// interval: with witherBarrageTicks 200 and first sight at time 1000, the earliest
			// barrage is at 1200.
			long last = LAST.getOrDefault(wither, now);
			LAST.putIfAbsent(wither, now);
			if (target != null && now - last >= cfg.witherBarrageTicks) barrage(wither, target);
		}
	}

	/** Prefers the wither's own player target, otherwise the nearest eligible player within 32 blocks. */
	private static @Nullable LivingEntity target(WitherBoss wither) {
		// Creative and spectator players are never targeted, whether taken from the wither's own
		// target or from the nearest-player search.
		if (wither.getTarget() instanceof Player p && p.isAlive() && !p.isSpectator() && !p.isCreative()) return p;
		Player near = wither.level().getNearestPlayer(wither, 32);
		return near != null && near.isAlive() && !near.isSpectator() && !near.isCreative() ? near : null;
	}

	/** Remembers the target and opens the barrage tell; the volley fires once the tell has closed. */
	public static void barrage(WitherBoss wither, LivingEntity target) {
		if (!(wither.level() instanceof ServerLevel level)) return;
		SkyblockConfig cfg = SkyblockConfig.get();
		// Resetting LAST here also spaces barrages started from outside tick.
		LAST.put(wither, level.getGameTime());
		AIMED.put(wither, target);
		Tells.open(wither, TellPayload.Kind.BARRAGE, cfg.tellBarrageTicks, () -> AIMED.remove(wither));
		Signals.emit(level, wither.blockPosition().above(3), Signals.Tier.MAJOR, Signals.cue("boss.barrage"));
		level.playSound(null, wither.getX(), wither.getY(), wither.getZ(),
				SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 2f, 0.6f);
	}

	/** Fires a fan of wither skulls from the head toward the remembered target; returns the skull count. */
	public static int volley(WitherBoss wither) {
		// Removing the aim first keeps a second call from firing again; a missing or dead target
		// yields 0 skulls.
		LivingEntity target = AIMED.remove(wither);
		Tells.close(wither);
		if (target == null || !target.isAlive() || !(wither.level() instanceof ServerLevel level)) return 0;
		// At least one skull is fired even if the configured count is zero or negative.
		int skulls = Math.max(1, SkyblockConfig.get().witherBarrageSkulls);
		Vec3 head = new Vec3(wither.getX(), wither.getY() + 3, wither.getZ());
		// Aims from a point 3 blocks above the wither's feet at the middle of the target's
		// bounding box.
		Vec3 aim = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(head).normalize();
		// A horizontal vector perpendicular to the aim, used to fan the skulls sideways.
		Vec3 side = new Vec3(-aim.z, 0, aim.x).normalize();
		for (int i = 0; i < skulls; i++) {
			// Offsets are centred on the aim: 3 skulls give -0.18, 0 and 0.18; 4 give -0.27,
			// -0.09, 0.09 and 0.27.
			double spread = (i - (skulls - 1) / 2.0) * 0.18;
			WitherSkull skull = new WitherSkull(level, wither, aim.add(side.scale(spread)).normalize());
			skull.setOwner(wither);
			skull.setPos(head.x, head.y, head.z);
			level.addFreshEntity(skull);
		}
		// 1024: the wither shoot sound event
		level.levelEvent(null, 1024, wither.blockPosition(), 0);
		return skulls;
	}

	public static boolean aiming(WitherBoss wither) {
		return AIMED.containsKey(wither);
	}

	/** Opens the dive tell with a growl; the tell's callback puts the dragon back into its holding pattern. */
	public static void dive(EnderDragon dragon) {
		// Dives are only telegraphed while skills are active on the server.
		if (!(dragon.level() instanceof ServerLevel level) || !Skills.active(level.getServer())) return;
		Tells.open(dragon, TellPayload.Kind.DIVE, SkyblockConfig.get().tellDiveTicks,
				() -> dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN));
		Signals.emit(level, dragon.blockPosition(), Signals.Tier.MAJOR, Signals.cue("boss.tell"));
		level.playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(),
				SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3f, 1.2f);
	}

	/**
	 * True only for the two boss tell kinds.
	 */
	static boolean bossKind(TellPayload.Kind kind) {
		return kind == TellPayload.Kind.BARRAGE || kind == TellPayload.Kind.DIVE;
	}
}
