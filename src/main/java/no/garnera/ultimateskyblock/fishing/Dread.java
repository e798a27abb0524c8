package no.garnera.ultimateskyblock.fishing;

import java.util.Locale;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LightLayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.eater.QuietVoid;
import no.garnera.ultimateskyblock.lore.Cues;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Dread: a per-player score that rises with night bites and falls over
 * time; its stage is derived from the configured stage thresholds.
 * Killing a hooked horror relieves some of it.
 */
public final class Dread {
	/** The dread stages. */
	public enum Stage { CALM, UNEASY, WATCHED, HUNTED }

	private static final AttachmentType<DreadData> DREAD = AttachmentRegistry.create(
			Identifier.fromNamespaceAndPath("ultimateskyblock", "dread"),
			builder -> builder.persistent(DreadData.CODEC));

	/** Block light at or above which a player counts as lantern-lit. */
	private static final int LANTERN_LIGHT = 10;

	/** Game ticks per minute. */
	private static final long MINUTE = 1200L;

	private Dread() {
	}

	/** Wires the once-a-second sweep, the horror-kill relief, the
	 * sleep reset and the disconnect/join bookkeeping. */
	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(Dread::tick);
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (entity instanceof Mob mob && Horrors.hooked(mob)
					&& KillCredit.killer(mob) != null) {
				Features.guard("night_fishing", () -> relieveFor(mob));
			}
		});
		// Waking up when it is no longer night clears the dread.
		EntitySleepEvents.STOP_SLEEPING.register((entity, pos) -> {
			if (entity instanceof ServerPlayer player
					&& on() && !Horrors.night(player.level().getServer())) {
				set(player, 0, 0);
			}
		});
		net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register(
				(handler, sender, server) -> settle(handler.getPlayer()));
		Leaving.register("dread.stamp", Dread::stampOnDisconnect);
	}

	/** The player's dread data (zeroes when none is stored). */
	private static DreadData data(ServerPlayer player) {
		// A fresh zero record is returned without being attached, so reading a player's dread
		// never stores anything.
		return player.getAttachedOrElse(DREAD, new DreadData(0, 0, 0L));
	}

	/** The dread score. */
	public static int value(ServerPlayer player) {
		return data(player).value();
	}

	/** The current stage. */
	public static Stage stage(ServerPlayer player) {
		// The stage index is clamped, so stage thresholds beyond the enum's four entries stop at
		// HUNTED.
		return Stage.values()[Math.min(
				DreadRules.stage(value(player), SkyblockConfig.get().dreadStages),
				Stage.values().length - 1)];
	}

	/** Whether dread is tracked: needs both dread and night fishing
	 * enabled. */
	public static boolean on() {
		SkyblockConfig cfg = SkyblockConfig.get();
		return cfg.dreadEnabled && cfg.nightFishingEnabled;
	}

	/** Stores a new reading stamped with the current game time, and
	 * sends the journal when the stage changes. Does nothing if the
	 * reading is unchanged. */
	private static void set(ServerPlayer player, int value, int frac) {
		DreadData before = data(player);
		// Writing an unchanged reading would re-stamp the time, which settle reads as the last
		// write, so it is skipped.
		if (before.value() == value && before.frac() == frac) {
			return;
		}
		player.setAttached(DREAD,
				before.with(value, frac, player.level().getGameTime()));
		int[] stages = SkyblockConfig.get().dreadStages;
		if (DreadRules.stage(before.value(), stages)
				!= DreadRules.stage(value, stages)) {
			Journal.send(player);
		}
	}

	/**
	 * One bite at night on a skyblock world: raises dread by the
	 * per-bite amount for this band, scaled by the quiet-void factor
	 * and capped at the maximum.
	 */
	public static void bite(ServerPlayer player, int bandIndex) {
		MinecraftServer server = player.level().getServer();
		if (!on() || player instanceof net.fabricmc.fabric.api.entity.FakePlayer
				|| !SkyblockState.isSkyblock(server) || !Horrors.night(server)) {
			return;
		}
		SkyblockConfig cfg = SkyblockConfig.get();
		DreadData before = data(player);
		// The per-bite rise is added first and the sum is then capped at dreadMax.
		int after = Math.min(cfg.dreadMax, before.value()
				+ DreadRules.riseOnBite(cfg.dreadPerBite, cfg.dreadBandGain,
				bandIndex, QuietVoid.dreadFactor(server)));
		set(player, after, before.frac());
		// The peak is only touched when the score actually rose, which a score already at the cap
		// never does.
		if (after > before.value()) {
			peak(server, player, after);
		}
		int oldStage = DreadRules.stage(before.value(), cfg.dreadStages);
		int newStage = DreadRules.stage(after, cfg.dreadStages);
		if (newStage > oldStage) {
			crossed(server, player, newStage);
		} else if (newStage >= 2) {
			Cues.emit(player.level(), player.blockPosition(), "MINOR", "dread.rise");
		}
		Telemetry.beat(server, "night_fishing", 1, player);
	}

	/** Announces a newly reached stage to the player and records it. */
	private static void crossed(MinecraftServer server, ServerPlayer player, int newStage) {
		String word = Stage.values()[Math.min(newStage, Stage.values().length - 1)]
				.name().toLowerCase(Locale.ROOT);
		Overlay.sendQueued(player, Component.translatable("dread.ultimateskyblock.stage." + word));
		Cues.emit(player.level(), player.blockPosition(), "NOTABLE", "dread.rise");
		Telemetry.note(server, "dread", "stage:" + word, player);
		Telemetry.marker(server, "fish", player);
		Telemetry.beat(server, "night_fishing", 2, player);
	}

	/** Raises dread by a fixed amount at night on a skyblock world,
	 * capped at the maximum. */
	public static void raise(ServerPlayer player, int amount) {
		MinecraftServer server = player.level().getServer();
		if (amount <= 0 || !on() || player instanceof net.fabricmc.fabric.api.entity.FakePlayer
				|| !SkyblockState.isSkyblock(server) || !Horrors.night(server)) {
			return;
		}
		SkyblockConfig cfg = SkyblockConfig.get();
		DreadData before = data(player);
		int after = Math.min(cfg.dreadMax, before.value() + amount);
		set(player, after, before.frac());
		if (after > before.value()) {
			peak(server, player, after);
		}
		int newStage = DreadRules.stage(after, cfg.dreadStages);
		if (newStage > DreadRules.stage(before.value(), cfg.dreadStages)) {
			crossed(server, player, newStage);
		}
	}

	/** Raises the player's recorded peak dread to this value if it is
	 * higher. */
	private static void peak(MinecraftServer server, ServerPlayer player, int value) {
		// Telemetry counts only go up, so the peak is stored as a running total. Adding the
		// difference makes it equal the new peak: a total of 40 with a new value of 55 adds 15.
		long reached = Telemetry.playerValue(server, player, "dread.peak");
		if (value > reached) {
			Telemetry.count(server, player, "dread.peak", value - reached);
		}
	}

	/** At maximum dread, a thrash drops the score to the configured
	 * level. */
	public static void thrashed(ServerPlayer player) {
		SkyblockConfig cfg = SkyblockConfig.get();
		// The thrash only has an effect at the cap itself.
		if (!on() || value(player) < cfg.dreadMax) {
			return;
		}
		set(player, DreadRules.afterThrash(cfg.dreadStages), 0);
	}

	/** Relief for killing a hooked horror. */
	public static void relieve(ServerPlayer player) {
		if (!on()) {
			return;
		}
		set(player, Math.max(0, value(player) - SkyblockConfig.get().dreadHorrorRelief), 0);
		Telemetry.beat(player.level().getServer(), "night_fishing", 3, player);
	}

	/** Gives the relief for a killed horror to its angler, if online. */
	private static void relieveFor(Mob mob) {
		Horrors.Hooked hooked = Horrors.of(mob);
		ServerPlayer angler = hooked == null
				? null : mob.level().getServer().getPlayerList().getPlayer(hooked.angler());
		if (angler != null) {
			relieve(angler);
		}
	}

	/** Runs the sweep once a second. */
	private static void tick(MinecraftServer server) {
		// This runs once every 20 server ticks, about once a second.
		if (server.getTickCount() % 20 != 0) {
			return;
		}
		sweep(server);
	}

	/**
	 * Lets every online player's dread fall at the rate that fits their
	 * situation: lantern light, company near an active eater, daytime,
	 * or idling at night without a line out.
	 */
	public static void sweep(MinecraftServer server) {
		if (!on() || !SkyblockState.isSkyblock(server)) {
			return;
		}
		Features.guard("night_fishing",
				() -> {
			try (no.garnera.ultimateskyblock.core.Perf.Timer t =
					no.garnera.ultimateskyblock.core.Perf.time("night_fishing.tick")) {
			SkyblockConfig cfg = SkyblockConfig.get();
			boolean night = Horrors.night(server);
			boolean eater = no.garnera.ultimateskyblock.eater.Eater.active(server);
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				DreadData data = player.getAttached(DREAD);
				// Players with no dread are skipped, so attachments are not created for them.
				if (data == null || (data.value() == 0 && data.frac() == 0)) {
					continue;
				}
				boolean lanterned = player.level().getBrightness(
						LightLayer.BLOCK, player.blockPosition()) >= LANTERN_LIGHT;
				// Lantern light takes priority, and company is only checked when the player is not
				// lantern-lit.
				boolean company = !lanterned && eater
						&& !Legends.crew(
								player, cfg.eaterCompanyRadius, false).isEmpty();
				int perMinute = DreadRules.perMinute(lanterned, company, !night,
						night && player.fishing == null, cfg.dreadLanternPerMinute,
						cfg.dreadDayPerMinute, cfg.dreadIdlePerMinute);
				int[] after = DreadRules.fall(data.value(), data.frac(), perMinute);
				// Writing only on change avoids re-stamping the time each second.
				if (after[0] != data.value() || after[1] != data.frac()) {
					set(player, after[0], after[1]);
				}
			}
			}
		});
	}

	/** Stamps the disconnect game time while dread is nonzero, so
	 * {@link #settle} can account for the time away. */
	public static void stampOnDisconnect(ServerPlayer player) {
		DreadData data = data(player);
		if (!on() || data.value() == 0) {
			return;
		}
		player.setAttached(DREAD, data.with(data.value(), data.frac(),
				player.level().getGameTime()));
	}

	/** On join, lets dread fall for the whole minutes elapsed since the
	 * last stamp. */
	public static void settle(ServerPlayer player) {
		DreadData data = data(player);
		// at == 0 means the reading was never stamped, so there is no baseline to measure the time
		// away from.
		if (!on() || data.value() == 0 || data.at() == 0L) {
			return;
		}
		// The game time may be lower than the stamp, for example in another world, so the elapsed
		// time is clamped at zero. Partial minutes are dropped: 2500 ticks give 2 minutes.
		long away = Math.max(0L, player.level().getGameTime() - data.at());
		set(player, DreadRules.settleAway(data.value(), away / MINUTE,
				SkyblockConfig.get().dreadIdlePerMinute), data.frac());
	}
}
