package no.garnera.ultimateskyblock.bestiary;

import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.festival.Festivals;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.network.RedMoonPayload;
import no.garnera.ultimateskyblock.network.ToastPayload;
import no.garnera.ultimateskyblock.oath.OathPathFeeds;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Feats;
import no.garnera.ultimateskyblock.raid.RaidRules;
import no.garnera.ultimateskyblock.raid.Raids;
import no.garnera.ultimateskyblock.skill.perks.Tells;
import no.garnera.ultimateskyblock.sound.Sfx;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The Red Moon event: a scheduled night that is announced by day, holds the
 * threat while it is up, and pays marks to the whole team when it is lived
 * through with an elite slain and no player dead. Afterwards the next moon is
 * scheduled a random gap away.
 */
public final class RedMoon {
	/** Time of day at which dusk begins. */
	private static final long DUSK = 12500L;
	/** Ticks of darkness after which a night counts as lived. */
	private static final long LIVED = 2400L;

	/** The key this event holds and releases the threat under. */
	public static final String EVENT = "red_moon";

	/** Festival days push the Red Moon back; replaceable by callers. */
	public static Predicate<MinecraftServer> festivalDay =
			Festivals::isFestivalDay;

	private RedMoon() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(RedMoon::tick);
		// First sync on join.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
				server.execute(() -> send(server, handler.player)));
		// A player death marks the night as not survived.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			// Deaths only mark the moon while it is up; a death by day or on another night changes
			// nothing.
			if (entity instanceof ServerPlayer player && active(player.level().getServer())) {
				HuntState state = HuntState.get(player.level().getServer());
				var moon = state.moon();
				if (moon != null) {
					state.setMoon(new HuntState.Moon(moon.next(), moon.announced(),
							moon.elites(), true, moon.lived(), moon.survivedOnce(), moon.bellNight()));
				}
			}
		});
		// Bestiary credit scales by the configured factor while the moon is up.
		Bestiary.factor(EVENT, (player, kind, source) -> active(player.level().getServer())
				? SkyblockConfig.get().redMoonCreditFactor
				: 1.0);
	}

	/** The 1-based night number of the overworld clock. */
	public static long night(ServerLevel level) {
		long clock = level.getServer().overworld().getOverworldClockTime();
		// Night n starts at dusk of day n, so dusk at clock 12500 gives (0)/24000+1 = 1, and the
		// morning after (clock 24000) is still night 1; floorDiv keeps clocks before the first
		// dusk at night 0.
		return Math.floorDiv(clock - DUSK, 24_000L) + 1L;
	}

	public static boolean active(MinecraftServer server) {
		HuntState.Moon moon = HuntState.get(server).moon();
		if (moon == null || !no.garnera.ultimateskyblock.SkyblockConfig.get().redMoonEnabled) {
			return false;
		}
		// The moon is up only on its scheduled night and only after dusk; the morning half of that
		// night number does not count.
		return night(server.overworld()) == moon.next() && dark(server);
	}

	/** The night the next Red Moon is scheduled for. */
	public static long nextNight(MinecraftServer server) {
		return schedule(server).next();
	}

	/** The Xp factor while the moon is up. */
	public static double xpFactor(MinecraftServer server) {
		return active(server)
				? no.garnera.ultimateskyblock.SkyblockConfig.get().redMoonXpFactor : 1.0;
	}

	/** What a bell ring did: it rang, stayed silent, or was held off by
	 * another holder of the threat. */
	public enum Ring { RANG, SILENT, HELD }

	/** Boolean view of {@link #tryRing}. */
	public static boolean ring(MinecraftServer server) {
		return tryRing(server) == Ring.RANG;
	}

	/** Rings the bell by day: calls the Red Moon for the coming night unless
	 * it is already set, it is a festival day, or the bell rang too recently.
	 * Another holder of the threat can hold the ring off. */
	public static Ring tryRing(MinecraftServer server) {
		HuntState state = HuntState.get(server);
		HuntState.Moon moon = schedule(server);
		// The coming night's number while it is still day.
		long tonight = night(server.overworld()) + (dark(server) ? 0 : 1);
		// The bell is silent in the dark, on festival days, within the configured number of nights
		// since the last ring, and when the coming night is already scheduled.
		if (dark(server) || festivalDay.test(server)
				|| tonight - moon.bellNight() < no.garnera.ultimateskyblock.SkyblockConfig.get().redMoonBellNights
				|| moon.next() == tonight) {
			return Ring.SILENT;
		}
		// The threat is taken before the moon is written, so a refused ring leaves the schedule
		// untouched.
		if (!Threat.hold(server, EVENT)) {
			// Another event holds the threat; the ring is refused.
			Threat.refused(server, EVENT,
					Threat.holder(server).orElse("?"), null);
			return Ring.HELD;
		}
		// A rung moon starts fresh for tonight, keeping only whether one was ever survived, and
		// the ring night is recorded for the bell cooldown.
		state.setMoon(new HuntState.Moon(tonight, 0L, 0L, false, 0L, moon.survivedOnce(), tonight));
		announce(server, tonight);
		return Ring.RANG;
	}

	/** A slain elite counts toward surviving the night. */
	static void eliteSlain(MinecraftServer server) {
		if (!active(server)) {
			return;
		}
		HuntState state = HuntState.get(server);
		HuntState.Moon moon = state.moon();
		state.setMoon(new HuntState.Moon(moon.next(), moon.announced(),
				moon.elites() + 1, moon.died(), moon.lived(), moon.survivedOnce(), moon.bellNight()));
	}

	/** At dusk, claims the threat for tonight's scheduled moon. */
	static void askAtDusk(MinecraftServer server) {
		if (!no.garnera.ultimateskyblock.SkyblockConfig.get().redMoonEnabled || festivalDay.test(server)) {
			return;
		}
		HuntState.Moon moon = schedule(server);
		// A lived count above zero means the night has already been claimed, so dusk does not
		// claim twice.
		if (night(server.overworld()) == moon.next() && moon.lived() == 0L) {
			claim(server);
		}
	}

	/** Whether the overworld clock is past dusk. */
	public static boolean dark(MinecraftServer server) {
		long time = server.overworld().getOverworldClockTime() % 24_000L;
		return time >= DUSK;
	}

	private static HuntState.Moon schedule(MinecraftServer server) {
		HuntState state = HuntState.get(server);
		// The first call seeds the schedule at the configured first night; a bell night of -100
		// lets the bell ring at once.
		if (state.moon() == null) {
			state.setMoon(new HuntState.Moon(
					no.garnera.ultimateskyblock.SkyblockConfig.get().redMoonFirstNight, 0L, 0L, false, 0L, false, -100L));
		}
		return state.moon();
	}

	private static void tick(MinecraftServer server) {
		// The whole tick runs once a second; lived therefore grows by 20 ticks per pass.
		if (server.getTickCount() % 20 != 0 || !SkyblockState.isSkyblock(server)) {
			return;
		}
		// The threat's dusk check runs even with the Red Moon disabled.
		Threat.duskCheck(server);
		if (!no.garnera.ultimateskyblock.SkyblockConfig.get().redMoonEnabled) {
			return;
		}
		HuntState state = HuntState.get(server);
		HuntState.Moon moon = schedule(server);
		ServerLevel overworld = server.overworld();
		long night = night(overworld);
		// The 1-based day number.
		long day = overworld.getOverworldClockTime() / 24_000L + 1L;
		// A moon scheduled for a festival day is postponed a day.
		if (day == moon.next() && moon.lived() == 0L && festivalDay.test(server)) {
			state.setMoon(new HuntState.Moon(moon.next() + 1, moon.announced(),
					moon.elites(), moon.died(), 0L, moon.survivedOnce(), moon.bellNight()));
			return;
		}
		// Announcing once per scheduled night: the announced field records the night already
		// called.
		if (day == moon.next() && moon.announced() != moon.next()) {
			announce(server, moon.next());
			// Announce writes a new moon record, so the local copy is reread to keep the announced
			// night.
			moon = HuntState.get(server).moon();
		}
		if (night == moon.next() && dark(server)) {
			boolean raidHolds = Threat.holder(server)
					.filter("raid"::equals).isPresent();
			// With lived at 0 this decides whether the moon may open beside a raid; once lived it
			// decides whether it may go on.
			if (!RaidRules.redMoonMayOpen(
					Raids.active(server) && !raidHolds, moon.lived())) {
				return;
			}
			// The first pass of the night claims the threat and starts it; if the claim fails the
			// moon has already been pushed a night by claim.
			if (moon.lived() == 0L) {
				if (!claim(server)) {
					return; // Another event holds the threat
				}
				dusk(server);
				Threat.openNight(server, night);
				Elites.awaitHerald(night);
			}
			// Renew the hold once a minute.
			if (moon.lived() > 0L && moon.lived() % 1200L == 0L) {
				Threat.hold(server, EVENT);
			}
			state.setMoon(new HuntState.Moon(moon.next(), moon.announced(),
					moon.elites(), moon.died(), moon.lived() + 20L, moon.survivedOnce(), moon.bellNight()));
		} else if (night == moon.next() && (moon.lived() > 0L || day > moon.next())
				|| night > moon.next()) {
			over(server, moon);
		}
	}

	/** Takes the threat for tonight; if another event holds it, the moon is
	 * pushed back a night and the wait recorded. */
	private static boolean claim(MinecraftServer server) {
		if (Threat.hold(server, EVENT)) {
			return true;
		}
		HuntState state = HuntState.get(server);
		HuntState.Moon moon = state.moon();
		String holder = Threat.holder(server).orElse("?");
		// The moon moves one night later and its announcement and lived count reset, so the new
		// night is called afresh.
		state.setMoon(new HuntState.Moon(moon.next() + 1L, 0L, moon.elites(), moon.died(), 0L,
				moon.survivedOnce(), moon.bellNight()));
		Threat.waited(server, EVENT, holder);
		return false;
	}

	private static void announce(MinecraftServer server, long night) {
		HuntState state = HuntState.get(server);
		HuntState.Moon moon = state.moon();
		state.setMoon(new HuntState.Moon(moon.next(), night, moon.elites(),
				moon.died(), moon.lived(), moon.survivedOnce(), moon.bellNight()));
		MutableComponent announcement = Component.translatable(
				"bestiary.ultimateskyblock.page.event.red_moon");
		if (Threat.active(server)) {
			announcement.append(" (").append(Component.translatable(
					"threat.ultimateskyblock.strength." + ThreatMath.strength(
							Threat.budget(server)))).append(")");
		}
		MomentPayload.broadcast(server, MomentPayload.Rarity.RARE, announcement
				.withStyle(ChatFormatting.RED));
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			Tells.hear(player, Sfx.REDMOON_HORN, SoundSource.AMBIENT, 1.0f, 1.0f);
			send(server, player);
		}
	}

	/** The toast warning players of a Red Moon rising under an active threat. */
	public static ToastPayload warning() {
		return new ToastPayload(ToastPayload.Kind.WARNING, ToastPayload.Sound.NONE,
				new ItemStack(ModItems.RED_MOON_BANNER_PATTERN),
				Component.translatable("threat.ultimateskyblock.warning.title"),
				Component.translatable("threat.ultimateskyblock.warning.line"));
	}

	private static void dusk(MinecraftServer server) {
		boolean warned = Threat.active(server);
		ToastPayload banner = warned ? warning() : null;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (warned && player.level() instanceof ServerLevel level) {
				// With the threat active, players get the danger signal and
				// the warning toast instead of the horn.
				Signals.emitDanger(level, player.blockPosition(), Signals.Tier.MAJOR,
						ThreatMath.danger(Threat.budget(server)));
				if (ServerPlayNetworking.canSend(player, ToastPayload.TYPE)) {
					ServerPlayNetworking.send(player, banner);
				}
			} else {
				Tells.hear(player, Sfx.REDMOON_DUSK, SoundSource.AMBIENT, 1.0f, 1.0f);
			}
			send(server, player);
		}
	}

	private static void over(MinecraftServer server, HuntState.Moon moon) {
		HuntState state = HuntState.get(server);
		boolean survivedOnce = moon.survivedOnce();
		// A night too short to be lived counts as slept through.
		boolean lived = moon.lived() >= LIVED;
		// Survival needs the night lived, at least one elite slain and no player death.
		boolean survived = lived && moon.elites() > 0L && !moon.died();
		if (!lived) {
			MomentPayload.broadcast(server, MomentPayload.Rarity.COMMON,
					Component.translatable("message.ultimateskyblock.red_moon_slept")
					.withStyle(ChatFormatting.GRAY));
		} else if (survived) {
			if (!survivedOnce) {
				// First Red Moon survived.
				HuntBoard.firstRedMoon(server);
			}
			survivedOnce = true;
			int marks = no.garnera.ultimateskyblock.SkyblockConfig.get()
					.redMoonSurviveMarks;
			// Every team member gets the marks, online or not.
			for (String member : TeamState.get(server).members()) {
				state.addMarks(UUID.fromString(member), marks);
			}
			Bestiary.refresh(server);
			if (Ghosts.active(server)) {
				Feats.redMoonSurvivors(server);
			}
			OathPathFeeds.redMoon(server);
			MomentPayload.broadcast(server, MomentPayload.Rarity.RARE,
					Component.translatable(
							"message.ultimateskyblock.red_moon_survived", marks)
					.withStyle(ChatFormatting.GOLD));
		} else {
			MomentPayload.broadcast(server, MomentPayload.Rarity.COMMON,
					Component.translatable("message.ultimateskyblock.red_moon_sets")
					.withStyle(ChatFormatting.GRAY));
		}
		SkyblockConfig cfg = SkyblockConfig.get();
		// The next moon falls a random gap away, pushed past any valley.
		RandomSource random = server.overworld().getRandom();
		// With gap 3 to 5 on night 10 the next falls on 13, 14 or 15; Math.max keeps nextInt
		// positive if the max is set below the min.
		long next = moon.next() + cfg.redMoonGapMin
				+ random.nextInt(Math.max(1, cfg.redMoonGapMax - cfg.redMoonGapMin + 1));
		// The peak is recorded before the threat is released.
		Threat.peak(server, EVENT);
		// Hand the threat back.
		Threat.release(server, EVENT);
		// The gap is applied before the valley, so the valley can only push the night further.
		next = Threat.afterValley(server, next);
		state.setMoon(new HuntState.Moon(next, 0, 0, false, 0,
				survivedOnce, moon.bellNight()));
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			send(server, player);
		}
	}

	static void send(MinecraftServer server, ServerPlayer player) {
		if (SkyblockState.isSkyblock(server)
				&& ServerPlayNetworking.canSend(player, RedMoonPayload.TYPE)) {
			ServerPlayNetworking.send(player,
					new RedMoonPayload(active(server), (int) nextNight(server)));
		}
	}
}
