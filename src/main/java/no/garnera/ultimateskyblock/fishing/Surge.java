/*
 * Keeps at most one timed fishing area, held in a static field shared across all levels, with its
 * start and end counted in overworld game ticks. A catch calls roll, which may call open; while an
 * area runs, open only extends it, and only if the position lies inside it, while extend, widen
 * and end change it from elsewhere. Bite code asks waitFactor and inside to scale waits for hooks
 * within the radius. A tick hook drops the area once its end tick passes and otherwise resends its
 * state every REFRESH_TICKS, and a server stop clears it.
 */
package no.garnera.ultimateskyblock.fishing;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.network.SurgePayload;
import no.garnera.ultimateskyblock.oath.OathPathFeeds;
import no.garnera.ultimateskyblock.run.Telemetry;

import org.jspecify.annotations.Nullable;

/**
 * The Surge: a timed area in which fish bite faster.
 */
public final class Surge {
	/**
	 * Players this many blocks or more from the centre get no updates, since closerThan is a
	 * strict comparison.
	 */
	private static final double SEEN_FROM = 160.0;
	/**
	 * Between expiries the state is resent whenever the server tick count is a multiple of this,
	 * so every 2 seconds at 20 ticks per second.
	 */
	private static final int REFRESH_TICKS = 40;

	/**
	 * Pre-incremented on each open, so the first Surge gets serial 1; a server stop does not reset
	 * it.
	 */
	private static long serial;
	/**
	 * May still hold a Surge past its end tick until tick() clears it, so readers go through
	 * active(server).
	 */
	private static @Nullable Active active;

	/**
	 * until and since are overworld game ticks; radius is in blocks and is always compared as a
	 * squared distance.
	 */
	public record Active(ResourceKey<Level> dimension, BlockPos centre, long until, UUID opener, int radius, long since, long serial, boolean called) {
		/**
		 * Records are immutable, so callers must assign the returned copy back to active.
		 */
		Active until(final long tick) {
			return new Active(this.dimension, this.centre, tick, this.opener, this.radius, this.since, this.serial, this.called);
		}
	}

	/** The cap on a Surge's length: the caller's cap when called, the Surge's own otherwise. */
	static int cap(final SkyblockConfig cfg, final boolean called) {
		return called ? cfg.tideCallerMaxTicks : cfg.surgeMaxTicks;
	}

	/** The room left under the cap, as a duration: zero when already at it, `0..requested` otherwise. */
	static int room(final long left, final int cfg, final int cap) {
		// Example: 500 ticks left, 300 requested, cap 600 gives min(300, 100) = 100; with 700
		// left, cap - left is negative and the result is 0.
		return (int) Math.max(0L, Math.min(cfg, cap - left));
	}

	private Surge() {
	}

	static void register() {
		ServerTickEvents.END_SERVER_TICK.register(Surge::tick);

		// Clearing on stop keeps an end tick from one server's game time from carrying into the
		// next.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> Surge.active = null);
	}

	public static @Nullable Active active(final MinecraftServer server) {
		final Active now = Surge.active;

		// An entry whose end tick has passed counts as absent even before tick() removes it.
		return now != null && now.until > server.overworld().getGameTime() ? now : null;
	}

	public static boolean inside(final ServerLevel level, final BlockPos pos) {
		final Active now = Surge.active(level.getServer());

		// Squared distances make the radius inclusive; a position in another dimension is never
		// inside.
		return now != null && now.dimension.equals(level.dimension()) && now.centre.distSqr(pos) <= (double) now.radius * now.radius;
	}

	/** The bite-wait multiplier at a position: the Surge's inside it, 1 outside. */
	public static double waitFactor(final ServerLevel level, final BlockPos pos) {
		return Surge.inside(level, pos) ? SkyblockConfig.get().surgeWaitMultiplier : 1.0;
	}

	/**
	 * Roll a Surge on a landed catch.
	 *
	 * @param clean whether the clean-catch chance applies
	 */
	static boolean roll(final ServerLevel level, final BlockPos pos, final ServerPlayer angler, final boolean clean) {
		final SkyblockConfig cfg = SkyblockConfig.get();
		// Config chances are percentages, so 5 becomes 0.05.
		final double chance = (clean ? cfg.surgeCleanChance : cfg.surgeChance) / 100.0;

		// open runs only when the random roll succeeds.
		return level.getRandom().nextDouble() < chance && Surge.open(level, pos, angler, cfg.surgeTicks);
	}

	/**
	 * Open a Surge centred on the given basin.
	 *
	 * <p>When one is already running, it is extended, provided the basin is inside it.</p>
	 *
	 * @return whether anything happened
	 */
	public static boolean open(final ServerLevel level, final BlockPos pos, final ServerPlayer opener, final int ticks) {
		return Surge.open(level, pos, opener, ticks, TideCaller.reach(opener));
	}

	public static boolean open(final ServerLevel level, final BlockPos pos, final ServerPlayer opener, final int ticks, final int radius) {
		return Surge.open(level, pos, opener, ticks, radius, false);
	}

	/**
	 * Open a Surge.
	 *
	 * <p>A struck fish passes `surgeTicks`, a default its caps clamp.</p>
	 */
	public static boolean open(final ServerLevel level, final BlockPos pos, final ServerPlayer opener, final int ticks, final int radius, final boolean called) {
		final SkyblockConfig cfg = SkyblockConfig.get();
		final MinecraftServer server = level.getServer();
		final long now = server.overworld().getGameTime();
		final Active current = Surge.active(server);

		if (current != null) {
			// The test uses the running Surge's centre and radius, not the radius passed in.
			if (!Surge.inside(level, pos)) {
				return false;
			}

			// An extension always adds surgeExtendTicks and ignores the ticks argument, clamped by
			// the running Surge's cap. Example: 100 left, extend 200, cap 250 gives 250, so the
			// Surge ends at now + 250.
			final long left = Math.min(Surge.cap(cfg, current.called()), current.until() - now + cfg.surgeExtendTicks);

			Surge.active = current.until(now + left);
			Surge.send(server);

			return true;
		}

		// A radius below 1 is raised to 1.
		final int reach = Math.max(1, radius);
		final int cap = Surge.cap(cfg, called);

		Surge.active = new Active(level.dimension(), pos.immutable(), now + Math.min(cap, ticks), opener.getUUID(), reach, now, ++Surge.serial, called);

		// The inflated box is a cube; the filter trims it to the sphere so that hooks already
		// waiting inside are shortened at once.
		for (final FishingHook hook : level.getEntitiesOfClass(FishingHook.class, new AABB(pos).inflate(reach), h -> h.blockPosition().distSqr(pos) <= (double) reach * reach)) {
			((VoidBobber) hook).ultimateskyblock$shorten(cfg.surgeWaitMultiplier);
		}

		level.playSound(null, pos, FishingSounds.SURGE, SoundSource.AMBIENT, 2.0F, 0.5F);
		Surge.send(server);
		Telemetry.note(server, "surge_opened", "called", opener);
		OathPathFeeds.counter(opener, "surges");

		// Example: a length of 2400 ticks is 120 seconds, shown as "2:00".
		final int seconds = Math.min(cap, ticks) / 20;

		MomentPayload.broadcast(server, MomentPayload.Rarity.COMMON,
			Component.translatable("message.ultimateskyblock.surge", opener.getDisplayName(), String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60))
				.withStyle(ChatFormatting.LIGHT_PURPLE));

		return true;
	}

	/**
	 * Extend the running Surge, whoever opened it.
	 *
	 * @return the ticks actually added: less than asked once the cap is reached
	 */
	public static int extend(final MinecraftServer server, final int ticks) {
		final Active current = Surge.active(server);

		if (current == null || ticks <= 0) {
			return 0;
		}

		final long now = server.overworld().getGameTime();
		final long left = current.until() - now;
		// Example: 400 left, 300 asked, cap 600 gives grew = 200, so the end moves from now + 400
		// to now + 600.
		final int grew = Surge.room(left, ticks, Surge.cap(SkyblockConfig.get(), current.called()));

		if (grew > 0) {
			Surge.active = current.until(now + left + grew);
			Surge.send(server);
		}

		return grew;
	}

	/**
	 * Widen the running Surge; a radius no larger than the current one changes nothing.
	 */
	public static void widen(final MinecraftServer server, final int radius) {
		final Active current = Surge.active(server);

		if (current == null || radius <= current.radius()) {
			return;
		}

		// The serial, start and end are kept; only the radius changes.
		Surge.active = new Active(current.dimension(), current.centre(), current.until(), current.opener(), radius, current.since(), current.serial(), current.called());

		// Only bobbers in the newly covered ring are sped; those inside the old radius already were.
		final ServerLevel level = server.getLevel(current.dimension());

		if (level != null) {
			// Squared radii so that hooks can be compared against squared distances without a
			// square root.
			final double was = (double) current.radius() * current.radius();
			final double is = (double) radius * radius;

			for (final FishingHook hook : level.getEntitiesOfClass(FishingHook.class, new AABB(current.centre()).inflate(radius), h -> {
				final double d = h.blockPosition().distSqr(current.centre());

				return d > was && d <= is;
			})) {
				((VoidBobber) hook).ultimateskyblock$shorten(SkyblockConfig.get().surgeWaitMultiplier);
			}
		}

		Surge.send(server);
	}

	public static void end(final MinecraftServer server) {
		if (Surge.active != null) {
			// Setting the end tick to 0 makes send report zero ticks left, so clients learn the
			// Surge has ended before the field is cleared.
			Surge.active = Surge.active.until(0L);
			Surge.send(server);
			Surge.active = null;
		}
	}

	private static void tick(final MinecraftServer server) {
		final Active now = Surge.active;

		if (now == null) {
			return;
		}

		// An expired Surge is sent once more, with zero left, before it is dropped.
		if (now.until() <= server.overworld().getGameTime()) {
			Surge.send(server);

			Surge.active = null;
		} else if (server.getTickCount() % REFRESH_TICKS == 0) {
			Surge.send(server);
		}
	}

	private static void send(final MinecraftServer server) {
		final Active now = Surge.active;

		if (now == null) {
			return;
		}

		final ServerLevel level = server.getLevel(now.dimension());

		if (level == null) {
			return;
		}

		// Clamped at zero so that an expired Surge never reports negative time.
		final int left = (int) Math.max(0L, now.until() - server.overworld().getGameTime());
		final SurgePayload payload = new SurgePayload(now.centre(), now.radius(), left);

		for (final ServerPlayer player : level.players()) {
			// Only players in the Surge's dimension, near enough, whose client accepts
			// SurgePayload are sent it.
			if (player.blockPosition().closerThan(now.centre(), SEEN_FROM) && ServerPlayNetworking.canSend(player, SurgePayload.TYPE)) {
				ServerPlayNetworking.send(player, payload);
			}
		}
	}
}
