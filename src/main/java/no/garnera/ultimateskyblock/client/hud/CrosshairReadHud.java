package no.garnera.ultimateskyblock.client.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.skill.ClientBestiary;

import org.jspecify.annotations.Nullable;

/**
 * The crosshair read: name and current health of the mob under the
 * crosshair, once its bestiary rank is at least 1.
 */
public final class CrosshairReadHud {

	private CrosshairReadHud() {}

	/**
	 * The living, countable mob under the crosshair within read range, or
	 * null when there is none, a block is in the way, or its bestiary rank
	 * is below 1.
	 */
	public static @Nullable LivingEntity target() {
		Minecraft minecraft = Minecraft.getInstance();
		Entity camera = minecraft.getCameraEntity();
		if (minecraft.level == null || minecraft.player == null || camera == null) return null;
		// Off in the config means no target, so line also returns null.
		if (!ClientConfig.get().crosshairRead) return null;

		double range = ClientBestiary.readRange();
		Vec3 eye = camera.getEyePosition();
		Vec3 end = eye.add(camera.getViewVector(1f).scale(range));

		// A block in the way shortens the ray.
		HitResult wall = minecraft.level.clip(new ClipContext(eye, end,
				ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
		if (wall.getType() != HitResult.Type.MISS) {
			// Clamps the ray at the block so mobs behind it aren't picked.
			end = wall.getLocation();
		}

		AABB sweep = camera.getBoundingBox()
				.expandTowards(end.subtract(eye))
				.inflate(1d);
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(camera, eye, end, sweep,
				entity -> entity instanceof LivingEntity living
						&& living.isAlive()
						&& !entity.isSpectator()
						&& BestiaryData.counts(entity),
				eye.distanceToSqr(end));
		if (hit == null || !(hit.getEntity() instanceof LivingEntity living)) return null;

		// The rank check comes last, after the nearest hit is chosen, so a low-rank mob in front
		// hides any mob behind it.
		if (ClientBestiary.rank(BestiaryData.kind(living)) < 1) return null;
		return living;
	}

	/** {@code Mob · 24/40}, or nothing. */
	public static @Nullable Component line() {
		LivingEntity target = target();
		if (target == null) return null;
		// Current health rounded up to a whole point.
		String hp = String.format(java.util.Locale.ROOT, "%.0f/%.0f",
				Math.ceil((double) target.getHealth()), target.getMaxHealth());
		return Component.translatable("hud.ultimateskyblock.crosshair_read",
				target.getDisplayName(), hp);
	}
}
