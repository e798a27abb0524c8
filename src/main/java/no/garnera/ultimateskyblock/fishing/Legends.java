package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.eater.Children;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.lore.Echoes;
import no.garnera.ultimateskyblock.lore.Links;
import no.garnera.ultimateskyblock.network.DuelPayload;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.network.LegendsPayload;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Accessibility;
import no.garnera.ultimateskyblock.ui.AssistRules;
import no.garnera.ultimateskyblock.ui.OnboardingFacts;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The named legendary catches. A legend rises on a void bite when its
 * conditions hold ({@link #holds}) and a chance roll passes; a legend that
 * slipped before is owed and rises again without the roll.
 *
 * <p>Reeling a risen legend starts a strike duel ({@link LegendDuel});
 * sneaking through it lets it slip. A landed legend is recorded in the
 * journal and does not rise again.</p>
 */
public final class Legends {
	private static final int GOLD = 0xFFC83A;
	/** Spectral cyan the lantern paints the ghosts' hosts with. */
	public static final int GHOST_GLOW = 0xB8F4FF;
	private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(GOLD, 1.3F);
	private static final DustParticleOptions DARK_DUST = new DustParticleOptions(0x141A2E, 1.8F);
	/** How far a strike flash reaches. */
	private static final double FLASH_RANGE = 32.0D;

	public static final SoundEvent STRIKE = sound("fishing.legend.strike");
	public static final SoundEvent HIT = sound("fishing.legend.hit");
	public static final SoundEvent LANDED = sound("fishing.legend.landed");
	public static final SoundEvent SLIPS = sound("fishing.legend.slip");

	/** How long a landed legend's beam stands. */
	private static final int BEAM_TICKS = 100;
	/** How often the lantern repaints the ghost glows. */
	private static final int LANTERN_TICKS = 20;
	/** How far crewmates hear a legend rise or slip. */
	private static final int HEAR = 24;
	/** How far below the player stirrings are probed when no bobber is in the void. */
	private static final int PROBE_DEPTH = 8;
	private static final int PASS_SLACK = 5;
	/** How many witnesses the journal page names. */
	private static final int MAX_WITNESSES = 15;

	/** A legend risen to one angler, waiting for them to reel. */
	private record Risen(Legend legend, boolean retry, long at) {}

	/** A legend one angler is reeling in. */
	private record Duel(UUID angler, Legend legend, boolean retry, LegendDuel state) {}

	/** A landed legend's beam of light. */
	private record Beam(ResourceKey<Level> dimension, Vec3 pos, int ticks) {}

	/**
	 * The legend a surge brought, tied to that surge's serial
	 * ({@link Surge#active}).
	 */
	private record Brought(long serial, Legend legend) {}

	private static final Map<UUID, Risen> RISEN = new HashMap<>();
	private static final Map<FishingHook, Duel> DUELS = new LinkedHashMap<>();
	private static final List<Beam> BEAMS = new ArrayList<>();
	/** What each player was last told they were stirring: the board repaints on change alone. */
	private static final Map<UUID, Integer> STIRRING = new HashMap<>();
	/** The legend the current surge brought, if any. */
	private static @Nullable Brought brought;

	private Legends() {}

	static void register() {
		ServerTickEvents.END_SERVER_TICK.register(Legends::tick);
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			// Deaths are pinned for real players on skyblock servers only, so the Ferryman can
			// still find the grave after a respawn.
			if (entity instanceof ServerPlayer dead && !(dead instanceof FakePlayer)
					&& SkyblockState.isSkyblock(dead.level().getServer())) {
				fell(dead.level().getServer(), dead.getUUID(), GlobalPos.of(
						dead.level().dimension(), dead.blockPosition()));
			}
		});
		// All state is static, so it is cleared on stop to keep nothing across server restarts
		// within one process.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
	}

	private static SoundEvent sound(String name) {
		Identifier id = Identifier.fromNamespaceAndPath("ultimateskyblock", name);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
	}

	public static void clear() {
		RISEN.clear();
		DUELS.clear();
		BEAMS.clear();
		STIRRING.clear();
		brought = null;
	}

	/**
	 * Game time comes from the overworld, so timestamps stay on one clock across dimensions.
	 */
	private static long now(MinecraftServer server) {
		return server.overworld().getGameTime();
	}

	private static int day(MinecraftServer server) {
		// Days count from 1: clock time 0 to 23999 is day 1, and 24000 is day 2.
		return (int) (server.overworld().getOverworldClockTime() / 24000L + 1L);
	}

	/** Whether a legend's conditions hold at this bobber for this angler. */
	public static boolean holds(Legend legend, ServerLevel level, BlockPos bobber, ServerPlayer angler) {
		// A legend brought by the current surge holds anywhere inside that surge, before and
		// regardless of its own conditions or the config toggles below.
		if (carried(legend, level, bobber)) {
			return true;
		}
		SkyblockConfig cfg = SkyblockConfig.get();
		MinecraftServer server = level.getServer();
		// Night counts either from the overworld clock or from a squall's own night at the bobber.
		boolean night = SpeciesRules.night(SpeciesRules.timeOfDay(level.getOverworldClockTime()))
				|| Squalls.night(level, bobber);
		return switch (legend) {
			case FERRYMAN -> cfg.legendFerryman && night && ferryman(level, bobber);
			case OLD_HUNGRY -> night && level.dimension() == Level.OVERWORLD
					&& SpeciesRules.moon(Species.moonPhase(server), 0)
					&& liveBait(angler.getOffhandItem());
			case LANTERN_WHALE -> (level.isThundering() && level.dimension() == Level.OVERWORLD
							|| Squalls.inside(level, bobber))
					&& VoidFishing.streak(angler) >= cfg.legendWhaleStreak;
			case HOLLOW_KING -> Surge.inside(level, bobber)
					&& (level.precipitationAt(bobber) != Biome.Precipitation.NONE
							|| Squalls.inside(level, bobber));
			case COIL -> level.dimension() == Level.END && angler.getOffhandItem().is(ItemTags.SKULLS);
			case BELL -> cfg.legendsEnabled
					&& LegendRules.bell(night, level.dimension() == Level.OVERWORLD,
							sinceHandRing(level, bobber, cfg.legendBellRadius), cfg.legendBellTicks,
							!TideBell.near(level, bobber, cfg.legendBellRadius).isEmpty(),
							hung(angler), cfg.legendBellHang);
			case DUTCHMAN -> cfg.legendsEnabled && LegendRules.dutchman(night,
					level.isThundering() || Squalls.inside(level, bobber),
					angler.getVehicle() instanceof HappyGhast, voidBelow(level, angler, cfg.legendDutchmanVoid),
					cfg.legendDutchmanVoid);
			// The offhand lantern is passed to the rule alongside the angler's dread.
			case WISP -> cfg.legendsEnabled
					&& LegendRules.wisp(night, wispDread(angler), cfg.legendWispDread,
							angler.getOffhandItem().getItem() instanceof BlockItem b
									&& b.getBlock() instanceof LanternBlock);
		};
	}

	/** Ticks since the freshest hand ring among the bells around the bobber. */
	private static long sinceHandRing(ServerLevel level, BlockPos bobber, int radius) {
		// With no bell ever hand-rung nearby, Long.MAX_VALUE comes back, so any tick limit in the
		// Bell rule fails.
		long best = Long.MAX_VALUE;
		for (BlockPos bell : TideBell.near(level, bobber, radius)) {
			long rung = TideBell.handRung(level, bell);
			// Long.MIN_VALUE from handRung marks a bell never rung by hand and is skipped.
			if (rung != Long.MIN_VALUE) {
				best = Math.min(best, level.getGameTime() - rung);
			}
		}
		return best;
	}

	/** The live hook's hung count, for the Bell. */
	private static int hung(ServerPlayer angler) {
		return angler.fishing instanceof VoidBobber hook ? hook.ultimateskyblock$hung() : 0;
	}

	/** Open air below the angler (or their vehicle), probing no deeper than the limit. */
	private static int voidBelow(ServerLevel level, ServerPlayer angler, int limit) {
		// The probe starts at the vehicle when there is one, so a rider on a ghast measures the
		// air under the mount.
		BlockPos.MutableBlockPos probe = (angler.getVehicle() == null
						? angler : angler.getVehicle()).blockPosition().mutable();
		int open = 0;
		// Counting stops at the first non-air block, at the world floor, or at the limit, so the
		// result lies in 0..limit.
		while (open < limit && probe.getY() > level.getMinY()
				&& level.getBlockState(probe.move(0, -1, 0)).isAir()) {
			open++;
		}
		return open;
	}

	/** Wisp reads the angler's own dread, unless a test pins it. */
	static int wispDread(ServerPlayer angler) {
		return dreadForTest != null ? dreadForTest.applyAsInt(angler) : Dread.value(angler);
	}

	/** Test seam: pin the dread Wisp reads. */
	public static @Nullable ToIntFunction<ServerPlayer> dreadForTest;

	/**
	 * Whether the Old Hungry is held for this angler right now:
	 * overworld, live bait in the offhand, night, the right moon,
	 * and the legend still available.
	 */
	public static boolean heldForOldHungry(ServerPlayer angler) {
		if (!(angler.level() instanceof ServerLevel level)
				|| level.dimension() != Level.OVERWORLD || !liveBait(angler.getOffhandItem())) {
			return false;
		}
		MinecraftServer server = level.getServer();
		return SpeciesRules.night(SpeciesRules.timeOfDay(level.getOverworldClockTime()))
				&& SpeciesRules.moon(Species.moonPhase(server), 0)
				&& available(server, Legend.OLD_HUNGRY);
	}

	/** Live bait: a voidling of at least fine grade. */
	public static boolean liveBait(ItemStack stack) {
		return stack.is(ModItems.VOIDLING) && Grade.of(stack).ordinal() >= Grade.FINE.ordinal();
	}

	/** The ferry shows only while ghosts are active and the run goes on, near where a ghost fell. */
	private static boolean ferryman(ServerLevel level, BlockPos bobber) {
		MinecraftServer server = level.getServer();
		TeamState team = TeamState.get(server);
		if (!Ghosts.active(server) || team.runOver()) {
			return false;
		}
		double radius = SkyblockConfig.get().legendFerrymanRadius;
		for (String raw : team.ghosts()) {
			GlobalPos fell = fell(server, UUID.fromString(raw));
			// Graves with no known position, or in another dimension, are skipped.
			if (fell == null || !fell.dimension().equals(level.dimension())) {
				continue;
			}
			double dx = fell.pos().getX() - bobber.getX();
			double dz = fell.pos().getZ() - bobber.getZ();
			// Distances are compared squared and only on x and z, so height between the grave and
			// the bobber does not matter.
			if (dx * dx + dz * dz <= radius * radius) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Where a player fell: the journal's record, else the online
	 * player's last death location.
	 */
	public static @Nullable GlobalPos fell(MinecraftServer server, UUID player) {
		// The journal's record wins over the live death location, so the position survives logouts
		// and later deaths of the player.
		Optional<GlobalPos> kept = JournalState.get(server).of(player).fell();
		if (kept.isPresent()) {
			return kept.get();
		}
		ServerPlayer dead = server.getPlayerList().getPlayer(player);
		return dead == null ? null : dead.getLastDeathLocation().orElse(null);
	}

	/** Pin a death position where it will outlive the player. */
	public static void fell(MinecraftServer server, UUID player, GlobalPos where) {
		JournalState.get(server).setFell(player, where);
	}

	/**
	 * Whether a legend can still rise: enabled, not landed yet,
	 * and not already risen or in a duel.
	 */
	public static boolean available(MinecraftServer server, Legend legend) {
		if (legend == Legend.FERRYMAN && !SkyblockConfig.get().legendFerryman) {
			return false;
		}
		// One landing per legend.
		if (JournalState.get(server).legend(legend.id()) != null) {
			return false;
		}
		// A legend already risen to, or being fought by, any angler is held back, so two anglers
		// never hold the same legend at once.
		for (Risen risen : RISEN.values()) {
			if (risen.legend == legend) {
				return false;
			}
		}
		for (Duel duel : DUELS.values()) {
			if (duel.legend == legend) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Try to turn this bite into a risen legend: owed legends first,
	 * then a chance roll over the rest. Returns the legend's outcome,
	 * or {@code null} if none rose.
	 */
	public static VoidFishing.@Nullable Outcome rise(VoidFishing.Line line, RandomSource random) {
		ServerPlayer angler = line.angler();
		ServerLevel level = line.level();
		MinecraftServer server = level.getServer();
		// One risen legend per angler at a time; fake players and non-skyblock servers never raise
		// one.
		if (angler instanceof FakePlayer
				|| !SkyblockState.isSkyblock(server) || RISEN.containsKey(angler.getUUID())) {
			return null;
		}
		JournalState journal = JournalState.get(server);
		// Owed first, in declaration order, without the chance roll.
		for (Legend legend : Legend.values()) {
			if (journal.owed(legend.id()) > 0 && available(server, legend)
					&& holds(legend, level, line.bobber(), angler)) {
				journal.takeOwed(legend.id());
				return risen(line, legend, true);
			}
		}
		// legendChance is a percentage, so 25 becomes 0.25 per roll.
		double base = SkyblockConfig.get().legendChance / 100.0D;
		// Shuffled, so that when several legends hold none is favoured by declaration order.
		List<Legend> order = new ArrayList<>(List.of(Legend.values()));
		// Fisher–Yates shuffle: for five legends, i runs 4..1 and j is drawn from 0..i, giving
		// every order the same chance.
		for (int i = order.size() - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			Legend swap = order.get(i);
			order.set(i, order.get(j));
			order.set(j, swap);
		}
		// Each legend that holds gets its own roll at the base chance. With legendChance 10 and
		// two legends holding, some legend rises about 19% of the time, not 10%.
		for (Legend legend : order) {
			if (available(server, legend) && holds(legend, level, line.bobber(), angler)
					&& random.nextDouble() < base) {
				return risen(line, legend, false);
			}
		}
		return null;
	}

	private static VoidFishing.Outcome risen(VoidFishing.Line line, Legend legend, boolean retry) {
		ServerPlayer angler = line.angler();
		ServerLevel level = line.level();
		SkyblockConfig cfg = SkyblockConfig.get();
		// The rise time is kept so the tick loop can let the legend slip once the bite window
		// passes.
		RISEN.put(angler.getUUID(), new Risen(legend, retry, now(level.getServer())));
		Telemetry.note(level.getServer(), "legend_rise", legend.id(), angler);
		Component heard = Component.translatable("message.ultimateskyblock.legend_rises",
				angler.getDisplayName()).withStyle(ChatFormatting.GOLD);
		for (ServerPlayer mate : crew(angler, HEAR, true)) {
			Overlay.send(mate, heard);
		}
		if (angler.fishing != null) {
			List<ServerPlayer> near = level.players().stream()
					.filter(p -> p.distanceToSqr(angler) <= 4096.0D).toList();
			// The glow lasts as long as a bite can wait plus five ticks, matching the risen
			// timeout in tick().
			Glow.send(near, List.of(angler.fishing), GOLD, cfg.voidBiteMaxTicks + PASS_SLACK);
		}
		return legend.outcome();
	}

	/** A turning ring of gold dust around a legend's bobber; the start pulse is fuller. */
	static void shimmer(ServerLevel level, double x, double y, double z, boolean hooked) {
		int points = hooked ? 16 : 6;
		double spin = level.getGameTime() * 0.15D;
		for (int i = 0; i < points; i++) {
			double angle = spin + i * Math.PI * 2.0D / points;
			level.sendParticles(GOLD_DUST, x + Math.cos(angle) * 0.9D, y, z + Math.sin(angle) * 0.9D,
					1, 0.0D, 0.05D, 0.0D, 0.0D);
		}
		// The same tell through the signal layer, for eyes that catch no particles.
		Signals.emit(level, BlockPos.containing(x, y, z), Signals.Tier.NOTABLE,
				Signals.cue("legend.shimmer"), hooked ? 6 : 1);
		if (hooked) {
			// A dark silhouette spreading just under the bobber.
			level.sendParticles(DARK_DUST, x, y - 0.3D, z, 24, 1.2D, 0.05D, 1.2D, 0.0D);
		}
	}

	public static boolean dueling(FishingHook hook) {
		// The emptiness check skips the hash lookup on the common path with no duels.
		return !DUELS.isEmpty() && DUELS.containsKey(hook);
	}

	public static @Nullable LegendDuel duel(FishingHook hook) {
		Duel duel = DUELS.get(hook);
		return duel == null ? null : duel.state;
	}

	/** Whether the angler has a risen legend waiting. */
	public static boolean rising(ServerPlayer angler) {
		return RISEN.containsKey(angler.getUUID());
	}

	/**
	 * A reel input on a legend's hook: during a duel it is a strike;
	 * on a risen legend it starts the duel, or, when sneaking, lets
	 * the legend slip. Returns whether the reel was swallowed for a
	 * legend.
	 */
	public static boolean reel(ServerPlayer angler, FishingHook hook) {
		Duel live = DUELS.get(hook);
		if (live != null) {
			strike(angler, hook, live);
			return true;
		}
		Legend risen = hook instanceof VoidBobber bobber
				? Legend.of(bobber.ultimateskyblock$outcome()) : null;
		if (risen == null) {
			return false;
		}
		// The risen entry is removed whether the angler strikes or sneaks. A missing entry (it
		// already timed out) is treated as a first rise, not a retry.
		Risen rose = RISEN.remove(angler.getUUID());
		boolean retry = rose != null && rose.retry;
		// Sneaking lets the legend slip and returns false, so the reel is not swallowed and the
		// ordinary reel-in still happens.
		if (angler.isShiftKeyDown()) {
			sink(angler.level().getServer(), angler.getUUID(), angler, risen, retry);
			return false;
		}
		start(angler, hook, risen, retry);
		return true;
	}

	private static void start(ServerPlayer angler, FishingHook hook, Legend legend, boolean retry) {
		SkyblockConfig cfg = SkyblockConfig.get();
		RandomSource random = angler.getRandom();
		// At least one strike is scheduled, even if legendStrikes is configured as zero or
		// negative.
		int[] gaps = new int[Math.max(1, cfg.legendStrikes)];
		for (int i = 0; i < gaps.length; i++) {
			gaps[i] = LegendDuel.gap(cfg.legendStrikeGapMin, cfg.legendStrikeGapMax, random.nextDouble());
		}
		MinecraftServer server = angler.level().getServer();
		long now = now(server);
		Duel duel = new Duel(angler.getUUID(), legend, retry, new LegendDuel(
				now, gaps, cfg.legendStrikesNeeded, cfg.legendLockTicks));
		DUELS.put(hook, duel);
		// Reschedule the hook's next bite within the usual wait range.
		((VoidBobber) hook).ultimateskyblock$rebite(Mth.nextInt(random,
				cfg.voidFishingMinWaitTicks, Math.max(cfg.voidFishingMinWaitTicks, cfg.voidFishingMaxWaitTicks)));
		Signals.emit(angler.level(), hook.blockPosition(), Signals.Tier.MAJOR, Signals.cue("legend.rise"));
		Overlay.send(angler, Component.translatable("message.ultimateskyblock.legend_duel",
				legend.displayName(), duel.state.needed(), duel.state.strikes()).withStyle(ChatFormatting.GOLD));
		send(angler, hook, duel, now);
	}

	private static void strike(ServerPlayer angler, FishingHook hook, Duel duel) {
		long now = now(angler.level().getServer());
		LegendDuel.Press press = duel.state.press(now);
		if (press == LegendDuel.Press.HIT && hook.level() instanceof ServerLevel level) {
			// The pitch climbs with each landed hit.
			level.playSound(null, angler.blockPosition(), HIT, SoundSource.PLAYERS, 0.9F,
					1.0F + 0.2F * duel.state.hits());
			Signals.emit(level, hook.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("legend.hit_burst"));
			level.sendParticles(GOLD_DUST, hook.getX(), hook.getY() + 0.3D, hook.getZ(),
					10, 0.4D, 0.3D, 0.4D, 0.0D);
		}
		// A press can end the duel (landed or slipped). The duel is removed before end() runs, so
		// available() already sees the legend as free when sink() or land() looks at it.
		if (duel.state.state().over()) {
			DUELS.remove(hook);
			end(angler.level().getServer(), hook, duel);
		} else if (press != LegendDuel.Press.OVER) {
			send(angler, hook, duel, now);
		}
	}

	/** The strike window for this angler right now: config, sneaking crew, assist. */
	public static int windowTicks(ServerPlayer angler) {
		SkyblockConfig cfg = SkyblockConfig.get();
		int base = LegendDuel.windowTicks(cfg.legendStrikeTicks, sneakers(angler),
				cfg.legendCrewWindowBonus, cfg.legendCrewWindowMax);
		// The timing assist widens the window on top of the crew bonus.
		return AssistRules.scaled(base, Accessibility.assist(angler), cfg.timingAssistMax);
	}

	/**
	 * One ring of gold points traced for a single viewer with
	 * reduced flashes, in place of the flash.
	 */
	private static final class Ring {
		final ServerLevel level; final UUID viewer; final double x;
		final double y; final double z; int left = RING_TICKS;
		Ring(ServerLevel level, UUID viewer, double x, double y, double z) {
			this.level = level; this.viewer = viewer; this.x = x; this.y = y; this.z = z;
		}
	}

	/** How many ticks a reduced-flash ring is traced for. */
	public static final int RING_TICKS = 8;
	private static final int RING_POINTS = 16;
	private static final double RING_RADIUS = 0.8D;
	private static final List<Ring> RINGS = new ArrayList<>();

	/** Tally: how many times {@link #flash} washed this viewer with the gold pulse. */
	private static final Map<UUID, Integer> FLASHES_TO =
			new ConcurrentHashMap<>();
	/** Tally: how many ring particles this viewer was sent. */
	private static final Map<UUID, Integer> RING_POINTS_TO =
			new ConcurrentHashMap<>();

	public static int flashesTo(UUID viewer) {
		return FLASHES_TO.getOrDefault(viewer, 0);
	}

	public static int ringPointsTo(UUID viewer) {
		return RING_POINTS_TO.getOrDefault(viewer, 0);
	}

	/** Clear both tallies and the pending rings. */
	public static void resetCounts() {
		FLASHES_TO.clear();
		RING_POINTS_TO.clear();
		RINGS.clear();
	}

	/** The strike flash for nearby viewers: a gold pulse, or a traced ring for those who reduce flashes. */
	public static void flash(ServerLevel level, double x, double y, double z) {
		for (ServerPlayer p : level.players()) {
			if (p.distanceToSqr(x, y, z) > FLASH_RANGE * FLASH_RANGE) {
				continue;
			}
			if (Accessibility.reduceFlashes(p)) {
				// Reduced flashes: a ring traced over several ticks, for this viewer alone.
				RINGS.add(new Ring(level, p.getUUID(), x, y, z));
				Signals.emitTo(p, BlockPos.containing(x, y, z), Signals.Tier.MINOR, Signals.cue("legend.strike_ring"));
			} else {
				// The alpha byte is forced to full, making the flash colour opaque.
				Signals.flashTo(level, p, x, y, z, 0xFF000000 | GOLD);
				FLASHES_TO.merge(p.getUUID(), 1, Integer::sum);
			}
		}
	}

	/** Advance the active rings: each traces its points this tick until its ticks run out. */
	private static void rings(MinecraftServer server) {
		Iterator<Ring> it = RINGS.iterator();
		while (it.hasNext()) {
			Ring ring = it.next();
			ServerPlayer viewer = server.getPlayerList().getPlayer(ring.viewer);
			// A ring is dropped once its viewer logs off or changes level, or once its ticks are
			// spent.
			if (viewer == null || viewer.level() != ring.level || ring.left <= 0) {
				it.remove();
				continue;
			}
			for (int i = 0; i < RING_POINTS; i++) {
				double a = i * (Math.PI * 2.0D / RING_POINTS);
				ring.level.sendParticles(viewer, GOLD_DUST, false, false, ring.x + Math.cos(a) * RING_RADIUS, ring.y,
						ring.z + Math.sin(a) * RING_RADIUS, 1, 0.0D, 0.0D, 0.0D, 0.0D);
				RING_POINTS_TO.merge(ring.viewer, 1, Integer::sum);
			}
			// Each ring traces all sixteen points every tick, so one full ring sends 8 × 16 = 128
			// points.
			if (--ring.left <= 0) {
				it.remove();
			}
		}
	}

	/** How many living crewmates near the angler are sneaking. */
	public static int sneakers(ServerPlayer angler) {
		int sneaking = 0;
		for (ServerPlayer mate : crew(angler, SkyblockConfig.get().legendCrewRadius, false)) {
			if (mate.isShiftKeyDown()) {
				sneaking++;
			}
		}
		return sneaking;
	}

	/** Other real players in range in the angler's level; spectators and ghosts only when {@code dead} is set. */
	static List<ServerPlayer> crew(ServerPlayer angler, double radius, boolean dead) {
		List<ServerPlayer> crew = new ArrayList<>();
		for (ServerPlayer mate : angler.level().getServer().getPlayerList().getPlayers()) {
			if (mate == angler || mate instanceof FakePlayer
					|| mate.level() != angler.level()
					|| mate.distanceToSqr(angler) > radius * radius) {
				continue;
			}
			// Spectators and ghosts are included only when dead is set, as for hearing rises and
			// witnessing landings; they never count as sneakers.
			if (dead || !mate.isSpectator() && !Ghosts.isGhost(mate)) {
				crew.add(mate);
			}
		}
		return crew;
	}

	private static void end(MinecraftServer server, FishingHook hook, Duel duel) {
		ServerPlayer angler = server.getPlayerList().getPlayer(duel.angler);
		boolean landed = duel.state.state() == LegendDuel.State.LANDED;
		if (angler != null) {
			// The final duel state, so the client's bar closes.
			send(angler, hook, duel, now(server));
		}
		// A landed duel whose angler went offline is still treated as a slip, owing the legend if
		// it was a first rise.
		if (landed && angler != null) {
			land(angler, hook, duel.legend);
		} else {
			sink(server, duel.angler, angler, duel.legend, duel.retry);
		}
		// The Coil's hook is always discarded via part(); other legends lose their hook only when
		// landed, so a slipped hook stays in play.
		if (duel.legend == Legend.COIL) {
			// The Coil always parts the line, landed or not.
			part(hook, angler, landed);
		} else if (landed) {
			hook.discard();
		}
	}

	/** The line parts and the hook is gone. */
	private static void part(FishingHook hook, @Nullable ServerPlayer angler, boolean landed) {
		if (hook.level() instanceof ServerLevel level) {
			level.playSound(null, hook.getX(), hook.getY(), hook.getZ(),
					FishingSounds.LINE_CUT, SoundSource.NEUTRAL, 1.0F, 0.6F);
			level.sendParticles(ParticleTypes.POOF, hook.getX(), hook.getY() + 0.2D, hook.getZ(),
					8, 0.2D, 0.2D, 0.2D, 0.02D);
		}
		if (angler != null) {
			Overlay.send(angler, Component.translatable(landed
							? "message.ultimateskyblock.legend_coil_landed"
							: "message.ultimateskyblock.legend_coil_slipped")
					.withStyle(landed ? ChatFormatting.GOLD : ChatFormatting.GRAY));
		}
		hook.discard();
	}

	private static void send(ServerPlayer angler, FishingHook hook, Duel duel, long now) {
		if (!ServerPlayNetworking.canSend(angler, DuelPayload.TYPE)) {
			return;
		}
		LegendDuel d = duel.state;
		ServerPlayNetworking.send(angler, new DuelPayload(hook.getId(), duel.legend.ordinal(),
				d.state().ordinal(), d.strike(), d.strikes(), d.needed(),
				d.window(), d.hits(), d.misses(), d.locked(now)));
	}

	/**
	 * A legend is landed: the journal records it with its witnesses,
	 * the keepsake is thrown to the angler, the bait is eaten, and
	 * every player sees the title.
	 */
	static void land(ServerPlayer angler, FishingHook hook, Legend legend) {
		SkyblockConfig cfg = SkyblockConfig.get();
		MinecraftServer server = angler.level().getServer();
		int day = day(server);
		List<String> witnesses = new ArrayList<>();
		// Ghosts count as witnesses too.
		for (ServerPlayer mate : crew(angler, cfg.legendWitnessRadius, true)) {
			// The page names at most the first fifteen crewmates in range; the rest are dropped.
			if (witnesses.size() < MAX_WITNESSES) {
				witnesses.add(mate.getName().getString());
			}
		}
		JournalState journal = JournalState.get(server);
		// The journal decides: if the legend was already recorded, land() stops here with no
		// keepsake, title or reward.
		if (!journal.land(angler.getUUID(), legend.id(),
				new JournalState.Landed(day, angler.getName().getString(), witnesses))) {
			return;
		}
		Children.landed(angler, hook, legend);
		Links.atom(server, "legend:" + legend.id());
		OnboardingFacts.deed(server, "legend_landed");
		// Only legends in the CORE set count toward the legends-landed progress.
		if (Legend.CORE.contains(legend)) {
			Progress.distinct(angler, "legends_landed", legend.id());
		}
		Level level = hook.level();
		ItemEntity keepsake = new ItemEntity(level, hook.getX(), hook.getY(), hook.getZ(),
				new ItemStack(legend.keepsake()));
		VoidFishing.throwTo(keepsake, angler);
		level.addFreshEntity(keepsake);
		// The legend eats its bait.
		ItemStack bait = angler.getOffhandItem();
		// Bait is eaten only for the two legends that need it, only if the offhand still holds the
		// right item, and never in creative.
		if (!angler.isCreative() && (legend == Legend.OLD_HUNGRY && bait.is(ModItems.VOIDLING)
				|| legend == Legend.COIL && bait.is(ItemTags.SKULLS))) {
			bait.shrink(1);
		}
		Echoes.collect(server, "legend/" + legend.id(), angler);
		Skills.award(angler, Skill.ANGLING, cfg.legendXp);
		VoidFishing.tell(angler, legend.outcome());
		Signals.emit(angler.level(), hook.blockPosition(), Signals.Tier.MILESTONE, Signals.cue("legend.landed"));
		Component title = legend.displayName().copy()
				.withStyle(style -> style.withColor(legend.colour()).withBold(true));
		Component subtitle = Component.translatable("title.ultimateskyblock.legend_landed",
				angler.getDisplayName(), day).withStyle(ChatFormatting.GOLD);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player instanceof FakePlayer) {
				continue;
			}
			player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
			player.connection.send(new ClientboundSetTitleTextPacket(title));
			player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
			// Players near the catch already hear it; the rest get the sound sent to them.
			if (player.level() == angler.level() && !(player.distanceToSqr(angler) > 48.0D * 48.0D)) {
				continue;
			}
			player.connection.send(new ClientboundSoundPacket(
					BuiltInRegistries.SOUND_EVENT.wrapAsHolder(Signals.sound("legend.landed")),
					SoundSource.PLAYERS, player.getX(), player.getY(), player.getZ(), 1.0F, 1.0F,
					player.getRandom().nextLong()));
		}
		MomentPayload.broadcast(server, MomentPayload.Rarity.RARE, Component.translatable(
				"message.ultimateskyblock.legend_landed", angler.getDisplayName(), legend.displayName(), day)
				.withStyle(ChatFormatting.GOLD));
		// The beam is placed where the hook was when landed, so it stays even after the hook is
		// discarded.
		BEAMS.add(new Beam(level.dimension(), hook.position(), BEAM_TICKS));
		sendAll(server);
	}

	/** The legend slips away; unless it was already a retry, it is owed to the angler. */
	private static void sink(MinecraftServer server, UUID angler, @Nullable ServerPlayer online,
			Legend legend, boolean retry) {
		// A legend that slips on its retry is not owed again, which caps the chances at the
		// configured retries.
		if (!retry) {
			JournalState.get(server).owe(angler, legend.id(), SkyblockConfig.get().legendRetries);
		}
		if (online == null) {
			return;
		}
		Component line = Component.translatable("message.ultimateskyblock.legend_slips")
				.withStyle(ChatFormatting.GRAY);
		Overlay.send(online, line);
		for (ServerPlayer mate : crew(online, HEAR, true)) {
			Overlay.send(mate, line);
		}
		online.level().playSound(null, online.blockPosition(), SLIPS, SoundSource.PLAYERS, 0.8F, 0.8F);
	}

	// ---- the surge ----

	/**
	 * During an active surge, pick one of the still available
	 * surge legends and tie it to that surge. Returns whether one
	 * was brought.
	 */
	public static boolean bring(ServerPlayer player, ServerLevel level, BlockPos at) {
		MinecraftServer server = level.getServer();
		Surge.Active active = Surge.active(server);
		if (active == null) {
			return false;
		}
		List<Legend> unclaimed = new ArrayList<>();
		for (Legend legend : new Legend[] {Legend.OLD_HUNGRY, Legend.LANTERN_WHALE, Legend.HOLLOW_KING}) {
			if (available(server, legend)) {
				unclaimed.add(legend);
			}
		}
		if (unclaimed.isEmpty()) {
			return false;
		}
		// One of the still available surge legends is picked at random; Ferryman, Coil and the
		// rest are never brought.
		Legend found = unclaimed.get(level.getRandom().nextInt(unclaimed.size()));
		// The pick is tied to the surge's serial, so it expires when a new surge starts even if
		// this field is never cleared.
		brought = new Brought(active.serial(), found);
		Overlay.send(player, Component.translatable(
				"message.ultimateskyblock.legend_brought", found.displayName())
				.withStyle(ChatFormatting.GOLD));
		return true;
	}

	/** The legend the current surge brought, while that surge lasts. */
	public static @Nullable Legend brought(MinecraftServer server) {
		Brought now = brought;
		Surge.Active active = Surge.active(server);
		// A brought legend counts only while the surge with the same serial is active.
		return now == null || active == null || active.serial() != now.serial ? null : now.legend;
	}

	/** A brought legend holds anywhere inside the surge. */
	private static boolean carried(Legend legend, ServerLevel level, BlockPos bobber) {
		return brought(level.getServer()) == legend && Surge.inside(level, bobber);
	}

	/** Whether the player holds a fishing rod in either hand. */
	private static boolean holdsRod(ServerPlayer player) {
		return player.getMainHandItem().is(Items.FISHING_ROD)
				|| player.getOffhandItem().is(Items.FISHING_ROD);
	}

	/** The bitmask of the legends this player could raise here and now: at the bobber if it is in the void, else below the player. */
	public static int stirring(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		FishingHook line = player.fishing;
		// An in-void bobber is checked where it floats; otherwise a point eight blocks below the
		// player stands in, so a player not yet casting still sees what is stirring.
		BlockPos at = line instanceof VoidBobber bobber && bobber.ultimateskyblock$inVoid()
				? line.blockPosition() : player.blockPosition().below(PROBE_DEPTH);
		int mask = 0;
		for (Legend legend : Legend.values()) {
			if (available(server, legend) && Legends.holds(legend, player.level(), at, player)) {
				// Each legend takes the bit of its ordinal, which needs fewer than 32 legends to
				// fit an int.
				mask |= 1 << legend.ordinal();
			}
		}
		return mask;
	}

	/** Send this player the legends page: who landed each legend, and which ones are stirring for them. */
	public static void send(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		if (!SkyblockState.isSkyblock(server) || !ServerPlayNetworking.canSend(player, LegendsPayload.TYPE)) {
			return;
		}
		// Players not holding a rod are told nothing is stirring; the mask is stored so the tick
		// loop only repaints on change.
		int stirring = holdsRod(player) ? stirring(player) : 0;
		STIRRING.put(player.getUUID(), stirring);
		JournalState journal = JournalState.get(server);
		List<LegendsPayload.Entry> entries = new ArrayList<>();
		for (Legend legend : Legend.values()) {
			// Ferryman is left out while it is disabled.
			if (legend == Legend.FERRYMAN && !SkyblockConfig.get().legendFerryman) {
				continue;
			}
			JournalState.LandedBy landed = journal.legend(legend.id());
			entries.add(new LegendsPayload.Entry(legend.id(), legend.keepsake().builtInRegistryHolder(),
					landed == null ? 0 : Math.max(1, landed.landed().day()),
					landed == null ? "" : landed.landed().name(),
					landed == null ? List.of() : landed.landed().witnesses(),
					(stirring & 1 << legend.ordinal()) != 0));
		}
		ServerPlayNetworking.send(player, new LegendsPayload(entries));
	}

	private static void sendAll(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			send(player);
		}
	}

	// ---- the engine: duels, rings, timeouts, beams, lantern, stirrings ----

	private static void tick(MinecraftServer server) {
		long now = now(server);
		SkyblockConfig cfg = SkyblockConfig.get();

		if (!DUELS.isEmpty()) {
			duels(server, now);
		}
		if (!RINGS.isEmpty()) {
			rings(server);
		}

		if (!RISEN.isEmpty()) {
			Iterator<Map.Entry<UUID, Risen>> it = RISEN.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<UUID, Risen> entry = it.next();
				// A risen legend lapses once the bite window plus five ticks has passed; a clock
				// that ran backwards (now before at) also lapses it instead of leaving it waiting
				// forever.
				if (now - entry.getValue().at <= cfg.voidBiteMaxTicks + PASS_SLACK && now >= entry.getValue().at) {
					continue;
				}
				it.remove();
				Risen risen = entry.getValue();
				sink(server, entry.getKey(), server.getPlayerList().getPlayer(entry.getKey()),
						risen.legend, risen.retry);
			}
		}

		if (!BEAMS.isEmpty()) {
			beams(server);
		}

		if (server.getTickCount() % LANTERN_TICKS == 0) {
			lantern(server);
		}

		// A config value of zero or less is treated as every tick rather than dividing by zero.
		if (server.getTickCount() % Math.max(1, cfg.journalNowTicks) == 0
				&& SkyblockState.isSkyblock(server)) {
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (player instanceof FakePlayer) {
					continue;
				}
				// Repaint only when the stirring changed.
				int mask = holdsRod(player) ? stirring(player) : 0;
				Integer last = STIRRING.get(player.getUUID());
				// A player with no record yet is sent a page only if something is stirring;
				// otherwise only a changed mask triggers a repaint.
				if (last == null ? mask != 0 : last != mask) {
					send(player);
				}
			}
		}
	}

	private static void duels(MinecraftServer server, long now) {
		// Ended duels are collected and finished after the loop, because end() can discard hooks
		// and send payloads that should not run while the map is being iterated.
		List<Map.Entry<FishingHook, Duel>> ended = new ArrayList<>();
		Iterator<Map.Entry<FishingHook, Duel>> it = DUELS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<FishingHook, Duel> entry = it.next();
			FishingHook hook = entry.getKey();
			Duel duel = entry.getValue();
			ServerPlayer angler = server.getPlayerList().getPlayer(duel.angler);
			// Any of these means the duel can no longer be played: the angler logged off, the hook
			// was removed or changed owner, or it left the void. Each case counts as a slip, so a
			// first-time legend becomes owed.
			if (angler == null || hook.isRemoved() || hook.getPlayerOwner() != angler
					|| !(hook instanceof VoidBobber bobber) || !bobber.ultimateskyblock$inVoid()
					|| !(hook.level() instanceof ServerLevel level)) {
				// The angler or the hook is gone from the void: the legend slips.
				it.remove();
				sink(server, duel.angler, angler, duel.legend, duel.retry);
				if (angler != null && ServerPlayNetworking.canSend(angler, DuelPayload.TYPE)) {
					// A slip outside the duel's own state machine is sent by hand with SLIPPED and
					// a zero window and lock, so the client's bar closes even though the duel
					// state itself never ended.
					ServerPlayNetworking.send(angler, new DuelPayload(hook.getId(),
							duel.legend.ordinal(), LegendDuel.State.SLIPPED.ordinal(),
							duel.state.strike(), duel.state.strikes(), duel.state.needed(), 0,
							duel.state.hits(), duel.state.misses(), 0));
				}
				continue;
			}
			LegendDuel.Event event = duel.state.tick(now, () -> windowTicks(angler));
			if (event == LegendDuel.Event.CUE) {
				level.playSound(null, angler.blockPosition(), STRIKE, SoundSource.PLAYERS, 1.0F, 1.0F);
				level.playSound(null, hook.getX(), hook.getY(), hook.getZ(), STRIKE, SoundSource.NEUTRAL, 0.8F, 1.0F);
				flash(level, hook.getX(), hook.getY() + 0.3D, hook.getZ());
				level.sendParticles(GOLD_DUST, hook.getX(), hook.getY() + 0.3D, hook.getZ(),
						14, 0.35D, 0.25D, 0.35D, 0.0D);
				Glow.send(List.of(angler), List.of(hook), GOLD, duel.state.window());
				send(angler, hook, duel, now);
			} else if (event == LegendDuel.Event.MISS) {
				level.sendParticles(ParticleTypes.SPLASH, hook.getX(), hook.getY() + 0.2D, hook.getZ(),
						8, 0.3D, 0.1D, 0.3D, 0.1D);
				send(angler, hook, duel, now);
			}
			if (duel.state.state().over()) {
				it.remove();
				ended.add(entry);
			}
		}
		for (Map.Entry<FishingHook, Duel> entry : ended) {
			end(server, entry.getKey(), entry.getValue());
		}
	}

	private static void beams(MinecraftServer server) {
		List<Beam> next = new ArrayList<>();
		for (Beam beam : BEAMS) {
			ServerLevel level = server.getLevel(beam.dimension);
			// Beams whose dimension is not loaded are dropped.
			if (level == null) {
				continue;
			}
			// Particles are sent every other tick; the beam lasts BEAM_TICKS ticks, so 100 ticks
			// give 50 pulses.
			if (beam.ticks % 2 == 0) {
				for (int y = 0; y < 10; y++) {
					level.sendParticles(GOLD_DUST, beam.pos.x, beam.pos.y + y * 0.8D, beam.pos.z,
							2, 0.1D, 0.2D, 0.1D, 0.0D);
				}
				// The same column through the signal layer.
				for (int tier = 0; tier < 3; tier++) {
					Signals.emit(level, BlockPos.containing(
							beam.pos.x, beam.pos.y + 1.0D + tier * 1.6D, beam.pos.z),
							Signals.Tier.NOTABLE, Signals.cue("legend.beam"), 2);
				}
			}
			// A beam with one tick left is not carried over, so it vanishes after its last pulse.
			if (beam.ticks > 1) {
				next.add(new Beam(beam.dimension, beam.pos, beam.ticks - 1));
			}
		}
		BEAMS.clear();
		BEAMS.addAll(next);
	}

	// ---- the Lantern ----

	/** Ferryman's Lantern: the ghosts' hosts glow for whoever holds it. */
	public static void lantern(MinecraftServer server) {
		if (!Ghosts.active(server)) {
			return;
		}
		for (ServerPlayer holder : server.getPlayerList().getPlayers()) {
			if (holder instanceof FakePlayer
					|| holder.isSpectator()
					|| !holder.getMainHandItem().is(ModItems.FERRYMANS_LANTERN)
							&& !holder.getOffhandItem().is(ModItems.FERRYMANS_LANTERN)) {
				continue;
			}
			// The glow outlasts the 20-tick repaint by ten ticks, so it never flickers off between
			// repaints.
			Glow.send(List.of(holder), watched(holder), GHOST_GLOW, LANTERN_TICKS + 10);
		}
	}

	/** The entities the ghosts are watching through (their cameras), in the holder's level. */
	public static List<Entity> watched(ServerPlayer holder) {
		MinecraftServer server = holder.level().getServer();
		TeamState team = TeamState.get(server);
		List<Entity> watched = new ArrayList<>();
		for (ServerPlayer ghost : server.getPlayerList().getPlayers()) {
			if (ghost == holder || !team.isGhost(ghost.getUUID())) {
				continue;
			}
			// Only a camera on another entity counts, never the ghost itself or the holder.
			Entity eyes = ghost.getCamera();
			// The list holds each watched entity once, even when several ghosts watch the same
			// one.
			if (eyes != ghost && eyes != holder && eyes.level() == holder.level()
					&& !watched.contains(eyes)) {
				watched.add(eyes);
			}
		}
		return watched;
	}
}
