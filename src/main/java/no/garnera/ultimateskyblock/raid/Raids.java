package no.garnera.ultimateskyblock.raid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.HuntState;
import no.garnera.ultimateskyblock.bestiary.RedMoon;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.boss.encounter.EvokerCaptain;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.festival.Festivals;
import no.garnera.ultimateskyblock.grave.GraveSite;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.progress.SkyTriggers;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.CrewScale;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.BossBars;
import no.garnera.ultimateskyblock.ui.HoldLine;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Island raids. A Bad Omen brought home turns into a Raid Omen; once it
 * is spent, waves of raiders spawn around the home. Clearing the final
 * wave with the totem paid wins the raid.
 *
 * <p>The party and the crew size are snapshotted when the raid begins.
 * A raid ends won, or dissolved when the home is left empty too long or
 * the final wave times out or ends without the totem paid.
 */
public final class Raids {
	/**
	 * The single raid boss bar; null when no raid is shown. Cleared on server stop so a new server
	 * never reuses a bar from an old one.
	 */
	private static BossBars.@Nullable Bar bar;
	// Camp gangway blocks still to lay, paced in a few per tick after the
	// wave has spawned.
	private static final List<BlockPos> LAYING = new ArrayList<>();
	/**
	 * Fractional block budget carried between ticks. It grows by 0.5 per tick, so one gangway
	 * block is laid every second tick.
	 */
	private static double layBudget;

	// Festival day check passed to the raid start rules; public so it can
	// be replaced.
	public static Predicate<MinecraftServer> festivalDay =
		Festivals::isFestivalDay;
	private static final String EVENT = "raid";

	private Raids() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(Raids::tick);
		ServerLifecycleEvents.SERVER_STARTED.register(Raids::started);
		// Static state outlives a server instance, so it is reset here; otherwise a later world
		// would resume a stale bar or gangway.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			bar = null;
			LAYING.clear();
		});
		// Party members who die during the raid are marked fallen; flawless
		// reads that list at the end.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			// Deaths count only while raids are on in a skyblock world; fell ignores players
			// outside the active party.
			if (entity instanceof ServerPlayer player && on(player.level().getServer())) {
				fell(player);
			}
		});
		RaidTrigger.register();
		RaidTotems.register();
	}

	private static boolean on(MinecraftServer server) {
		return SkyblockConfig.get().raidsEnabled && SkyblockState.isSkyblock(server);
	}

	public static boolean active(MinecraftServer server) {
		return RaidState.get(server).active() != null;
	}

	/** Island home, or the overworld spawn before an island exists. */
	public static BlockPos centre(MinecraftServer server) {
		BlockPos island = SkyblockState.get(server).island();
		// Falls back to the world spawn so raids still have a home before any island is recorded.
		return island != null ? island : server.overworld().getRespawnData().pos();
	}

	private static void started(MinecraftServer server) {
		if (!on(server)) {
			return;
		}
		// Runs before the bar is restored so the one-time gamerule switch and free-raid decision
		// happen on first start of the world.
		migrate(server);
		RaidState state = RaidState.get(server);
		if (state.active() != null) {
			showBar(server, state.active());
		}
	}

	/**
	 * Once per world: switch vanilla raids off, and do not grant the free
	 * raid to a crew that was already past it.
	 */
	public static void migrate(MinecraftServer server) {
		if (!on(server)) {
			return;
		}
		RaidState state = RaidState.get(server);
		if (state.migrated()) {
			return;
		}
		// Marked first, so the migration never repeats even if the following steps fail partway.
		state.markMigrated();
		if (!RaidRules.firstFreeAfterMigration(TeamState.get(server).distinct("advancements"))) {
			state.setFirstFree(false);
		}
		server.getCommands().performPrefixedCommand(
			server.createCommandSourceStack().withSuppressedOutput(),
			"gamerule raids false");
	}

	private static void tick(MinecraftServer server) {
		if (!on(server)) {
			return;
		}
		try (var t = Perf.time("raids.tick")) {
			tickRaids(server);
		}
	}

	private static void fell(ServerPlayer player) {
		RaidState state = RaidState.get(player.level().getServer());
		RaidState.Active active = state.active();
		String id = player.getUUID().toString();
		// Duplicates are skipped, so a player dying twice is listed once; non-party deaths never
		// count against flawless.
		if (active != null && active.party().contains(id) && !active.fallen().contains(id)) {
			// The fallen list is copied and the active record replaced, never mutated in place.
			List<String> fallen = new ArrayList<>(active.fallen());
			fallen.add(id);
			state.setActive(active.withFallen(fallen));
		}
	}

	private static void tickRaids(MinecraftServer server) {
		RaidState state = RaidState.get(server);
		long now = server.overworld().getGameTime();

		// Lay a few more gangway blocks each tick while a raid is active.
		if (!LAYING.isEmpty() && state.active() != null) {
			// Example: budgets 0.5, 1.0, 0.5, 1.0 give n = 0, 1, 0, 1.
			layBudget += 0.5;
			int n = (int) layBudget;
			layBudget -= n;
			List<BlockPos> laid = RaidCamp.lay(server.overworld(), LAYING, n);
			if (!laid.isEmpty()) {
				List<Long> camp = new ArrayList<>(state.active().camp());
				laid.forEach(p -> camp.add(p.asLong()));
				state.setActive(state.active().withCamp(camp));
			}
		}

		// Everything below runs every fifth tick; only gangway laying runs each tick.
		if (server.getTickCount() % 5 != 0) {
			return;
		}

		// One tide holds at a time. Refresh the claim while the fight runs.
		if (state.active() != null && server.getTickCount() % 1200L == 0) {
			Threat.hold(server, EVENT);
		}

		if (state.active() == null) {
			// Omens are checked once a second while no raid runs.
			if (server.getTickCount() % 20 == 0) {
				omens(server, state, now);
			}
			return;
		}

		// Once the camp has outlived its lifetime and no raider is left
		// alive, it is taken down.
		expireCamp(server, state, now);

		run(server, state, state.active(), now);
	}

	private static void expireCamp(MinecraftServer server, RaidState state, long now) {
		RaidState.Active active = state.active();
		if (active.camp().isEmpty()
			|| now - active.startedAt() < SkyblockConfig.get().raidCampLifetimeTicks) {
			return;
		}
		for (String id : active.raiders()) {
			Entity raider = server.overworld().getEntity(UUID.fromString(id));
			if (raider != null && raider.isAlive()) {
				// One live raider keeps the whole camp standing for another check.
				return;
			}
		}
		RaidCamp.remove(server.overworld(), active.camp().stream()
			.map(BlockPos::of).toList());
		// Pending gangway is dropped too, or laying would rebuild part of a camp just removed.
		LAYING.clear();
		// The camp list is emptied so end does not try to remove the same blocks again.
		state.setActive(active.withCamp(List.of()));
	}

	private static void omens(MinecraftServer server, RaidState state, long now) {
		SkyblockConfig cfg = SkyblockConfig.get();
		BlockPos centre = centre(server);
		ServerLevel level = server.overworld();
		// First, arrivals: a Bad Omen carried home becomes a Raid Omen that
		// spends 600 ticks later. Players already holding an omen are skipped.
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			boolean home = !player.isSpectator() && player.level() == level
				&& player.blockPosition().closerThan(centre, cfg.raidHomeRadiusBlocks);
			var bad = player.getEffect(MobEffects.BAD_OMEN);
			// An omen already pending for this player blocks a second Bad Omen from replacing it,
			// so the effect stays on the player.
			if (home && bad != null && !state.omens().containsKey(player.getUUID().toString())) {
				int amplifier = bad.getAmplifier();
				player.removeEffect(MobEffects.BAD_OMEN);
				player.addEffect(new MobEffectInstance(MobEffects.RAID_OMEN, 600, amplifier));
				// Stored level is amplifier + 1, so a Bad Omen amplifier 0 gives raid level 1.
				state.putOmen(player.getUUID(), new RaidState.Omen(now + 600, amplifier + 1, false));
			}
		}

		// Then spent omens: the holder must still be home, otherwise the
		// omen is dropped.
		for (Map.Entry<String, RaidState.Omen> entry : new ArrayList<>(state.omens().entrySet())) {
			RaidState.Omen omen = entry.getValue();
			if (now < omen.until()) {
				continue;
			}
			UUID id = UUID.fromString(entry.getKey());
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			boolean home = player != null && !player.isSpectator()
				&& player.level() == level
				&& player.blockPosition().closerThan(centre, cfg.raidHomeRadiusBlocks);
			if (!home) {
				// An omen spent away from home is lost rather than kept for later.
				state.removeOmen(id);
				continue;
			}
			// Peaceful difficulty never raids.
			boolean peaceful = server.getWorldData().getDifficulty() == Difficulty.PEACEFUL;
			// A held tide means not yet, and we say so once. The omen stays
			// spendable; the next check asks again.
			String holder = Threat.holder(server).filter(h -> !h.equals(EVENT)).orElse(null);
			if (RaidRules.mayStart(false, RedMoon.active(server), peaceful, true,
				festivalDay.test(server), holder != null)) {
				state.removeOmen(id);
				begin(server, state, player, omen.level(), now);
				// Only one raid can begin per check; remaining spent omens wait for the next
				// second, when a raid is active and omens are no longer checked.
				break;
			}
			// The waiting flag keeps the message to once per omen while it is retried every
			// second.
			if (!omen.waiting()) {
				state.putOmen(id, new RaidState.Omen(omen.until(), omen.level(), true));
				if (holder != null) {
					Overlay.sendQueued(player,
						Component.translatable("raid.ultimateskyblock.omen_waits_for",
							HoldLine.name(holder)));
					Threat.waited(server, EVENT, holder);
				} else {
					Overlay.sendQueued(player,
						Component.translatable("raid.ultimateskyblock.omen_waits"));
				}
			}
		}
	}

	private static void begin(MinecraftServer server, RaidState state,
		ServerPlayer starter, int omenLevel, long now) {
		ServerLevel level = server.overworld();
		BlockPos centre = centre(server);
		// Crew size and party are fixed here and used for every wave of this raid.
		int crew = CrewScale.size(server, level, centre,
			SkyblockConfig.get().raidHomeRadiusBlocks);
		List<String> party = new ArrayList<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Ghosts and spectators are left out of the party, so they never affect flawless.
			if (!player.isSpectator() && !Ghosts.isGhost(player)
				&& player.level() == level && player.blockPosition()
				.closerThan(centre, SkyblockConfig.get().raidHomeRadiusBlocks)) {
				party.add(player.getUUID().toString());
			}
		}

		// The tide is claimed before the raid state is set and the first wave spawns.
		Threat.hold(server, EVENT);
		RaidState.Active active = new RaidState.Active(now, 0, omenLevel, crew, now, now, 0L,
			List.of(), List.of(), 0.0, false, now, centre, List.copyOf(party), List.of());
		state.setActive(active);
		// The free first raid gets its own cue.
		boolean free = state.firstFree();
		Signals.emit(level, centre, Signals.Tier.MAJOR,
			free ? Signals.cue("raid.first") : Signals.cue("raid.called"));
		Telemetry.note(server, "raids_started", omenLevel + ":" + crew, starter);
		spawnWave(server, state, active, now);
	}

	private static void spawnWave(MinecraftServer server, RaidState state,
		RaidState.Active active, long now) {
		SkyblockConfig cfg = SkyblockConfig.get();
		ServerLevel level = server.overworld();
		RaidWaves.Counts counts = RaidWaves.counts(cfg, active.crew(), active.level(), active.wave());
		List<EntityType<?>> types = RaidSpawner.types(counts);
		List<Long> laidNow = new ArrayList<>();

		List<BlockPos> spots = RaidSpawner.spots(level, active.centre(), types.size(),
			cfg.raidSpawnMinBlocks, cfg.raidSpawnMaxBlocks, level.getRandom());
		// Too few natural spawn spots: plan a camp, lay its platform now and
		// pace the gangway in over the next ticks.
		if (spots.size() < cfg.raidMinSpotsCount && cfg.raidCampEnabled) {
			RaidCamp.Plan plan = RaidCamp.plan(active.centre(), lookup(level),
				cfg.raidSpawnMinBlocks, cfg.raidSpawnMaxBlocks);
			if (plan != null) {
				for (BlockPos laid : RaidCamp.lay(level, new ArrayList<>(plan.platform()),
					plan.platform().size())) {
					laidNow.add(laid.asLong());
				}
				// Any earlier gangway still pending is replaced by the new plan.
				LAYING.clear();
				LAYING.addAll(plan.gangway());
				spots = new ArrayList<>(plan.spots());
			}
		}
		// A camp already stands and the terrain still has too few spots:
		// spawn on the camp.
		if (spots.size() < cfg.raidMinSpotsCount && !active.camp().isEmpty()) {
			spots = campSpots(level, active);
		}

		// Waves are numbered from 0, so the final wave is waveCount - 1.
		boolean last = active.wave() == RaidWaves.waveCount(cfg) - 1;
		List<String> alive = new ArrayList<>();
		double health = 0;
		boolean captain = false;
		// With no spots at all nothing spawns and the wave is recorded empty; it then ends on the
		// next check.
		for (int i = 0; i < types.size() && !spots.isEmpty(); i++) {
			// Spots are reused in turn when there are fewer spots than raiders.
			BlockPos spot = spots.get(i % spots.size());
			EntityType<?> type = types.get(i);
			// At most one captain: the first vindicator of the final wave.
			boolean isCaptain = last && !captain && type == EntityTypes.VINDICATOR;
			Mob raider = RaidSpawner.spawn(level, type, spot, isCaptain);
			captain |= isCaptain;
			// Evokers are flagged only in the final wave, where they are also raised.
			if (type == EntityTypes.EVOKER) {
				raider.setAttached(RaidTotems.FLAGGED, last);
				if (last) {
					EvokerCaptain.raised(level, raider);
				}
			}
			alive.add(raider.getStringUUID());
			// Max health is summed so the bar starts full at spawn.
			health += raider.getMaxHealth();
		}
		RaidState.Active next = active.withRaiders(alive, health, now, active.wave());
		if (!laidNow.isEmpty()) {
			List<Long> camp = new ArrayList<>(active.camp());
			camp.addAll(laidNow);
			next = next.withCamp(camp);
		}
		state.setActive(next);
		// Telemetry reports waves counted from 1.
		Telemetry.note(server, "raids_wave", (active.wave() + 1) + ":" + alive.size(), null);
		showBar(server, next);
	}

	// Spawn spots on top of the saved camp planks that still stand, lie far
	// enough from the home and have air above. Re-checked against the
	// terrain each time.
	private static List<BlockPos> campSpots(ServerLevel level, RaidState.Active active) {
		double min = SkyblockConfig.get().raidSpawnMinBlocks;
		List<BlockPos> out = new ArrayList<>();
		for (long l : active.camp()) {
			BlockPos pos = BlockPos.of(l);
			if (!level.getBlockState(pos).is(Blocks.SPRUCE_PLANKS)) {
				continue;
			}
			// Compared squared to avoid a square root; a spot must be at least raidSpawnMinBlocks
			// from the home.
			if (pos.distSqr(active.centre()) < min * min
				|| !level.getBlockState(pos.above()).isAir()) {
				continue;
			}
			out.add(pos.above());
		}
		return out;
	}

	private static GraveSite.Lookup lookup(ServerLevel level) {
		return new GraveSite.Lookup() {
			@Override
			public boolean sturdy(BlockPos pos) {
				// Unloaded chunks count as neither sturdy nor free, so plans never reach into
				// them.
				return level.isLoaded(pos)
					&& level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
			}

			@Override
			public boolean free(BlockPos pos) {
				return level.isLoaded(pos) && level.getBlockState(pos).isAir();
			}
		};
	}

	private static void run(MinecraftServer server, RaidState state,
		RaidState.Active active, long now) {
		try (var t = Perf.time("raids.active")) {
			runWave(server, state, active, now);
		}
	}

	private static void runWave(MinecraftServer server, RaidState state,
		RaidState.Active active, long now) {
		SkyblockConfig cfg = SkyblockConfig.get();
		ServerLevel level = server.overworld();

		List<Mob> alive = new ArrayList<>();
		double health = 0;
		for (String id : active.raiders()) {
			Entity entity = level.getEntity(UUID.fromString(id));
			if (entity instanceof Mob mob && mob.isAlive()) {
				alive.add(mob);
				health += mob.getHealth();
			}
		}

		long lastNear = active.lastNear();
		List<ServerPlayer> near = new ArrayList<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!player.isSpectator() && !Ghosts.isGhost(player) && player.level() == level
				&& player.blockPosition().closerThan(active.centre(), cfg.raidHomeRadiusBlocks)) {
				near.add(player);
			}
		}
		if (!near.isEmpty()) {
			// lastNear advances only while someone is home; the abandon timer runs from the last
			// such check.
			lastNear = now;
		}

		if (bar != null) {
			// Remaining health against the wave's total; empty when no total
			// is known.
			double fraction = active.health() <= 0
				? 0
				: health / active.health();
			// Clamped to 0..1 because raiders can heal past what was counted.
			BossBars.progress(bar, (float) Math.max(0, Math.min(1, fraction)));
		}

		// Walk off, and the raid dissolves with no reward.
		if (now - lastNear >= cfg.raidAbandonTicks) {
			end(server, state, active, alive, "dissolved");
			return;
		}

		// Every couple of seconds, raiders without a target head back to
		// the home while someone is there.
		if (server.getTickCount() % 40 == 0) {
			for (Mob raider : alive) {
				if (raider.getTarget() == null && !near.isEmpty()) {
					raider.getNavigation().moveTo(active.centre().getX() + 0.5,
						active.centre().getY() + 1, active.centre().getZ() + 0.5, 1.0);
				}
			}
		}

		boolean timeout = now - active.waveStartedAt() >= cfg.raidWaveMaxTicks;
		if (alive.isEmpty() || timeout) {
			// Raiders left at a timeout are removed before the next wave or the end.
			for (Mob stranded : alive) {
				stranded.discard();
			}
			boolean lastWave = active.wave() >= RaidWaves.waveCount(cfg) - 1;
			if (lastWave) {
				// Only a cleared final wave with the totem paid wins; a
				// timeout or an unpaid totem dissolves the raid.
				if (timeout || !active.totemPaid()) {
					end(server, state, active, alive, "dissolved");
				} else {
					victory(server, state, active, near);
				}
			} else if (active.nextWaveAt() == 0) {
				state.setActive(active.withNext(now + cfg.raidWaveGapTicks).withNear(lastNear));
			} else if (now >= active.nextWaveAt()) {
				// The new record starts with no raiders and nextWaveAt reset to 0, keeping camp,
				// totem payment, party and fallen.
				spawnWave(server, state, new RaidState.Active(active.id(), active.wave() + 1,
					active.level(), active.crew(), active.startedAt(), now, 0L, List.of(),
					active.camp(), active.health(), active.totemPaid(), lastNear, active.centre(),
					active.party(), active.fallen()), now);
			} else {
				state.setActive(active.withNear(lastNear));
			}
		} else {
			state.setActive(active.withNear(lastNear));
		}
	}

	private static void victory(MinecraftServer server, RaidState state,
		RaidState.Active active, List<ServerPlayer> near) {
		SkyblockConfig cfg = SkyblockConfig.get();
		HuntState hunt = HuntState.get(server);
		// Rewards go only to players home at the moment of victory.
		for (ServerPlayer player : near) {
			player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE,
				cfg.raidHeroTicks, Math.max(0, active.level() - 1)));
			hunt.addMarks(player.getUUID(), cfg.raidMarks);
			SkyTriggers.RAID_WON.trigger(player);
			CriteriaTriggers.RAID_WIN.trigger(player);
			Progress.addCounter(player,
				"ultimateskyblock:raids_won", 1);
		}
		state.addWon();
		// The free first raid is used up.
		state.setFirstFree(false);
		Telemetry.count(server, "raids.won", 1);
		Signals.crew(server, Signals.Tier.MAJOR, new ItemStack(Items.TOTEM_OF_UNDYING),
			Component.translatable("raid.ultimateskyblock.victory.title"),
			Component.translatable("raid.ultimateskyblock.victory"));
		end(server, state, active, List.of(), "won");
	}

	private static void end(MinecraftServer server, RaidState state,
		RaidState.Active active, List<Mob> alive, String how) {
		for (Mob raider : alive) {
			raider.discard();
		}
		// The camp is taken down at every end, won or dissolved.
		RaidCamp.remove(server.overworld(),
			active.camp().stream().map(BlockPos::of).toList());
		LAYING.clear();
		if (bar != null) {
			BossBars.hide(bar);
			bar = null;
		}
		boolean flawless = false;
		if (how.equals("won")) {
			List<String> standing = new ArrayList<>();
			for (String id : active.party()) {
				// Party members who became ghosts also break flawless, even without a recorded
				// death.
				if (!active.fallen().contains(id)
					&& !TeamState.get(server).isGhost(UUID.fromString(id))) {
					standing.add(id);
				}
			}
			flawless = RaidRules.flawless(active.party(), standing);
		}
		// A dissolved raid always resets flawless to false.
		state.setLastFlawless(flawless);
		state.setActive(null);
		// Recorded so the bottle sale gap counts from this end.
		state.setLastEnd(server.overworld().getGameTime());
		Threat.release(server, EVENT);
		Threat.peak(server, EVENT);
		Telemetry.note(server, "raids_ended", how, null);
	}

	private static void showBar(MinecraftServer server, RaidState.Active active) {
		Component title = Component.translatable("raid.ultimateskyblock.bar",
			active.wave() + 1, RaidWaves.waveCount(SkyblockConfig.get()));
		if (bar == null) {
			// Shown to overworld players within 96 blocks of the home.
			bar = BossBars.show(server.overworld(), BossBars.Style.RAID, title,
				player -> player.level() == server.overworld()
					&& player.blockPosition().closerThan(active.centre(), 96));
		}
		// An existing bar, such as one restored at server start, only gets its title updated.
		bar.title(title);
	}

	public static boolean canSellBottle(MinecraftServer server) {
		RaidState state = RaidState.get(server);
		return RaidRules.bottleAllowed(server.overworld().getGameTime(),
			state.lastEnd(), state.lastBottle(), bottleGapDays(server));
	}

	public static int bottleGapDays(MinecraftServer server) {
		SkyblockConfig cfg = SkyblockConfig.get();
		return RaidRules.gapDays(RaidState.get(server).lastFlawless(),
			cfg.raidBottleMinGapDays, cfg.raidBottleFlawlessGapDays);
	}

	public static void bottleSold(MinecraftServer server) {
		RaidState.get(server).setLastBottle(server.overworld().getGameTime());
		Telemetry.note(server, "raids_omen", "bottle:" + SkyblockConfig.get().raidBottleLevel, null);
	}
}
