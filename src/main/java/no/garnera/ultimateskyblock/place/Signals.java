package no.garnera.ultimateskyblock.place;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.network.ToastPayload;
import no.garnera.ultimateskyblock.run.Telemetry;

/**
 * The signal pipeline: cues, each with a tier, particle and sound, loaded from
 * {@code data/ultimateskyblock/signals/cues.json}, and the toasts that go with them.
 * <p>
 * Server-side emits draw from per-level particle and sound budgets and are deduped
 * per (cue, position) within a short window unless the cue repeats. Rings, puffs and
 * ambient motes are added on the level directly and are not budgeted.
 */
public final class Signals {

	public enum Tier { MINOR, NOTABLE, MAJOR, MILESTONE }

	/** A data-defined cue with its resolved particle and sound. */
	public record Cue(CueSpec spec, ParticleOptions particle, SoundEvent sound, SoundSource source) {
		public String id() { return spec.id(); }
		public Tier tier() { return spec.tier(); }
	}

	private static final Map<String, Cue> CUES = new HashMap<>();
	/**
	 * Weak keys let an unloaded level's state be collected; the whole map is also cleared when the
	 * server stops.
	 */
	private static final Map<ServerLevel, LevelState> STATES = new WeakHashMap<>();
	private static long particlesSent;
	private static long soundsSent;
	private static long dropped;
	/** The value of {@code dropped} at the last {@link #takeDroppedSinceSnapshot()}. */
	private static long droppedAtSnapshot;
	private static int lastParticleCount;

	/** Recently sent cue ids, oldest first, at most {@link #EMITTED_CAP}. */
	private static final ArrayDeque<String> EMITTED = new ArrayDeque<>();
	private static final int EMITTED_CAP = 256;

	/** {@link #animate} shows no mote unless a player is within this distance. */
	public static final double AMBIENT_RADIUS = 24.0;

	/** Motes added by {@link #animate}. */
	private static long ambientSent;
	/** Particles added by {@link #ring} and {@link #puff}. */
	private static long ringSent;

	// Per-level state is dropped when the server stops; the warm-up runs once it has started.
	static {
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> STATES.clear());
		ServerLifecycleEvents.SERVER_STARTED.register(Signals::warm);
	}

	private record LevelState(SignalRules.Budget particles, SignalRules.Budget sounds, SignalRules.Dedupe dedupe,
	                          SignalRules.Budget chatter) {}

	/** Chatter cues are {@code visitor.<a>.<b>}; their sounds draw from a budget of their own. */
	static boolean isChatter(String cueId) {
		// Needs a second dot after the prefix: "visitor.a.b" is chatter, "visitor.a" is not,
		// because indexOf returns -1 when no dot follows.
		return cueId.startsWith("visitor.") && cueId.indexOf('.', "visitor.".length()) > 0;
	}

	public record Stats(long particlesSent, long soundsSent, long dropped, int lastParticleCount) {}

	/** Recently sent cue ids, oldest first. */
	public static List<String> emitted() {
		// Copies under the lock so callers get a snapshot that later sends cannot change.
		synchronized (EMITTED) { return List.copyOf(EMITTED); }
	}

	/** Forgets the recently sent cue ids. */
	public static void clearEmitted() {
		synchronized (EMITTED) { EMITTED.clear(); }
	}

	/** Drops since the last call. */
	public static long takeDroppedSinceSnapshot() {
		// Example: with dropped at 10 and the snapshot at 7, this returns 3, and an immediate
		// second call returns 0.
		long delta = dropped - droppedAtSnapshot;
		droppedAtSnapshot = dropped;
		return delta;
	}

	public static Stats stats() { return new Stats(particlesSent, soundsSent, dropped, lastParticleCount); }

	private Signals() {}

	/** Reads cues.json from the classpath and resolves each cue's particle and sound. */
	public static void load() {
		// Any read or parse failure, including a malformed entry, is rethrown as
		// IllegalStateException, so a bad cues.json stops loading.
		try (Reader reader = new InputStreamReader(
				Signals.class.getResourceAsStream("/data/ultimateskyblock/signals/cues.json"),
				StandardCharsets.UTF_8)) {
			JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
			for (JsonElement element : array) {
				CueSpec spec = CueSpec.parse(element.getAsJsonObject());
				// A cue with a sound gets its own sound event, registered unless already present.
				Identifier event = Identifier.fromNamespaceAndPath("ultimateskyblock", spec.id());
				SoundEvent sound = null;
				if (!spec.sound().isEmpty()) {
					// Reusing an event that is already registered lets load run again without
					// registering the same id twice.
					sound = BuiltInRegistries.SOUND_EVENT.containsKey(event)
							? BuiltInRegistries.SOUND_EVENT.getValue(event)
							: Registry.register(BuiltInRegistries.SOUND_EVENT, event, SoundEvent.createVariableRangeEvent(event));
				}
				ParticleOptions particle = particleOf(spec.id(), spec.particle());
				// When two entries share an id, the later one replaces the earlier.
				CUES.put(spec.id(), new Cue(spec, particle, sound, source(spec.source())));
			}
			UltimateSkyblock.LOGGER.info("Loaded {} cues", CUES.size());
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("could not load signals/cues.json", e);
		}
	}

	/**
	 * Resolves a cue's particle field: a registered simple-particle id, or null for
	 * a sound-only cue. Unknown ids and particle types that need options throw.
	 */
	public static ParticleOptions particleOf(String cueId, String particle) {
		if (particle.isEmpty()) return null;
		ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(particle));
		// Only particle types that are their own options pass. A missing id also fails here,
		// because null is never an instance.
		if (type instanceof ParticleOptions options) return options;
		throw new IllegalArgumentException("cue " + cueId + ": " + particle
				+ " is not a registered simple particle");
	}

	private static SoundSource source(String name) {
		return switch (name) {
			case "players" -> SoundSource.PLAYERS;
			case "hostile" -> SoundSource.HOSTILE;
			case "ambient" -> SoundSource.AMBIENT;
			case "neutral" -> SoundSource.NEUTRAL;
			// An unrecognised source name falls back to BLOCKS without any error.
			default -> SoundSource.BLOCKS;
		};
	}

	/** Looks up a cue by id. Throws if the cue is unknown, or if {@link #load()} has
	 *  not run yet. */
	public static Cue cue(String id) {
		Cue cue = CUES.get(id);
		// An empty map means load has not run, so that case gets its own message instead of
		// "unknown cue".
		if (cue == null && CUES.isEmpty()) {
			throw new IllegalStateException("Signals.load() has not run yet, so cue " + id
					+ " cannot be read; call cue() after mod init");
		}
		if (cue == null) throw new IllegalArgumentException("unknown cue " + id);
		return cue;
	}

	/** The cue for a danger level: 1 or less is danger.1, 2 is danger.2, higher is danger.3. */
	public static Cue danger(int level) {
		String id;
		// Zero and negative levels also map to danger.1.
		if (level <= 1) id = "danger.1";
		else if (level == 2) id = "danger.2";
		else id = "danger.3";
		return cue(id);
	}

	/** Broadcasts the cue for a danger level. */
	public static void emitDanger(ServerLevel level, BlockPos pos, Tier tier, int danger) {
		emit(level, pos, tier, danger(danger));
	}

	/** The cue's sound event, for callers that play it themselves outside the budget. */
	public static SoundEvent sound(String id) {
		return cue(id).sound();
	}

	private static LevelState stateOf(ServerLevel level, SkyblockConfig cfg) {
		// Budgets are sized from the config when a level is first used. Later config changes apply
		// only after the map is cleared on server stop. Chatter example: a sound budget of 9 gives
		// 3, and 4 gives max(2, 1) = 2.
		return STATES.computeIfAbsent(level, l -> new LevelState(
				new SignalRules.Budget(cfg.signalBudgetPerSecond),
				new SignalRules.Budget(cfg.signalSoundBudgetPerSecond),
				new SignalRules.Dedupe(),
				// Chatter has its own, smaller sound budget.
				new SignalRules.Budget(Math.max(2, cfg.signalSoundBudgetPerSecond / 3))));
	}

	/**
	 * Runs the pipeline's code paths once at server start so the first real cue does
	 * not pay their first-use costs. Any failure is logged and ignored.
	 */
	static void warm(MinecraftServer server) {
		try {
			SkyblockConfig cfg = SkyblockConfig.get();
			Map<ServerLevel, LevelState> scratch = new WeakHashMap<>();
			// Built in a scratch map so the live STATES and its real budgets are left untouched.
			scratch.computeIfAbsent(server.overworld(),
					l -> new LevelState(new SignalRules.Budget(cfg.signalBudgetPerSecond),
							new SignalRules.Budget(cfg.signalSoundBudgetPerSecond),
							new SignalRules.Dedupe(),
							new SignalRules.Budget(Math.max(2, cfg.signalSoundBudgetPerSecond / 3))));

			// The rule and budget methods the send path uses; results discarded.
			SignalRules.Budget budget = new SignalRules.Budget(cfg.signalBudgetPerSecond);
			SignalRules.Dedupe dedupe = new SignalRules.Dedupe();
			for (Tier t : Tier.values()) {
				SignalRules.clampTier(t, t);
				SignalRules.reserve(t);
				SignalRules.particleCap(t);
				SignalRules.maxVolume(t);
				SignalRules.needsWitness(t);
				SignalBlock.stepOf(t);
				SignalBlock.lightTicks(t);
			}
			budget.take(0L, 1, 0.0);
			dedupe.isFresh(0L, "warm", 0L, cfg.signalSameCueTicks);
			dedupe.stamp(0L, "warm", 0L);
			SignalRules.reachVolume(1.0f, 10.0, 16);
			SignalRules.inReach(1.0, 16);
			isChatter("warm");
			SignalBlock.light(1);

			// A particle far below the world, and a sound packet that is never sent.
			ServerLevel overworld = server.overworld();
			// Placed far below any world height so no player sees it.
			overworld.sendParticles(ParticleTypes.SOUL, 0, -100_000, 0, 1, 0, 0, 0, 0);
			new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.BELL_BLOCK),
					SoundSource.BLOCKS, 0, -100_000, 0, 1f, 1f, 0L);

			// Only touches the lock; the size is discarded.
			synchronized (EMITTED) { EMITTED.size(); }
		} catch (Throwable t) {
			UltimateSkyblock.LOGGER.warn("The Signals warm-up failed (the first cue will be slower; nothing else is affected)", t);
		}
	}

	/** Broadcasts a cue at a world position: budgeted, deduped, one batched particle packet. */
	public static void emit(ServerLevel level, BlockPos pos, Tier tier, Cue cue) {
		emit(level, pos, tier, cue, cue.spec().count());
	}

	/** Broadcasts at a caller-chosen particle count (still capped and budgeted). */
	public static void emit(ServerLevel level, BlockPos pos, Tier tier, Cue cue, int particles) {
		send(level, pos, tier, cue, particles, null, false, -1f, -1f);
	}

	/** Broadcasts with caller-chosen pitch and volume. */
	public static void emit(ServerLevel level, BlockPos pos, Tier tier, Cue cue, float pitch, float volume) {
		send(level, pos, tier, cue, cue.spec().count(), null, false, pitch, volume);
	}

	/** Shows a cue to one viewer. Still budgeted, and deduped per viewer. */
	public static void emitTo(ServerPlayer viewer, BlockPos pos, Tier tier, Cue cue) {
		emitTo(viewer, pos, tier, cue, cue.spec().count());
	}

	/** As {@link #emitTo(ServerPlayer, BlockPos, Tier, Cue)} with an explicit particle count
	 *  (still capped against the tier). */
	public static void emitTo(ServerPlayer viewer, BlockPos pos, Tier tier, Cue cue, int particles) {
		send(viewer.level(), pos, tier, cue, particles, viewer, false, -1f, -1f);
	}

	/** Shows a cue to one viewer, with the sound shaped over {@code reach} (see {@code soundReach}). */
	public static void emitToWithin(ServerPlayer viewer, BlockPos pos, Tier tier, Cue cue, int reach) {
		send(viewer.level(), pos, tier, cue, cue.spec().count(), viewer, false, -1f, -1f, reach);
	}

	/** Shows a cue to one viewer with the sound at {@code soundAt} and the particles at
	 *  {@code particleAt}; dedupe uses {@code soundAt}. */
	public static void emitToSplit(ServerPlayer viewer, BlockPos soundAt, BlockPos particleAt, Tier tier, Cue cue) {
		send(viewer.level(), soundAt, tier, cue, cue.spec().count(), viewer, false, -1f, -1f, 0, particleAt);
	}

	/** As {@link #emitTo(ServerPlayer, BlockPos, Tier, Cue)} but with an explicit volume
	 *  (still capped against the tier; a negative volume uses the cue's own). */
	public static void emitToAtVolume(ServerPlayer viewer, BlockPos pos, Tier tier, Cue cue, float volume) {
		send(viewer.level(), pos, tier, cue, cue.spec().count(), viewer, false, -1f, volume);
	}

	/** Shows a cue to one viewer with the particle packet's always-show flag set. */
	public static void emitToAlways(ServerPlayer viewer, BlockPos pos, Tier tier, Cue cue) {
		send(viewer.level(), pos, tier, cue, cue.spec().count(), viewer, true, -1f, -1f);
	}

	/**
	 * Shows the cue to each player in the level within the cue's reach of pos, with the
	 * sound shaped over that reach. Returns the players it was sent to.
	 */
	public static List<ServerPlayer> emitWithin(ServerLevel level, BlockPos pos, Tier tier, Cue cue) {
		int reach = cue.spec().reach();
		List<ServerPlayer> reached = new ArrayList<>();
		for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
			if (player.level() != level) continue;
			// Distance is measured to the block centre, matching the send position.
			if (SignalRules.inReach(player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), reach)) {
				send(level, pos, tier, cue, cue.spec().count(), player, false, -1f, -1f, reach);
				reached.add(player);
			}
		}
		return reached;
	}

	/** Sends without sound reach shaping. */
	private static void send(ServerLevel level, BlockPos pos, Tier tier, Cue cue,
	                         int particles, ServerPlayer viewer, boolean alwaysShow, float pitchOverride, float volumeOverride) {
		send(level, pos, tier, cue, particles, viewer, alwaysShow, pitchOverride, volumeOverride, 0);
	}

	/**
	 * @param soundReach  when positive and sent to one viewer, the volume is shaped by the
	 *                    viewer's distance over this reach, and a source farther than 12
	 *                    blocks is moved to 12 blocks from the viewer in the same direction.
	 *                    Zero keeps the source position and volume.
	 */
	private static void send(ServerLevel level, BlockPos pos, Tier tier, Cue cue,
	                         int particles, ServerPlayer viewer, boolean alwaysShow, float pitchOverride, float volumeOverride, int soundReach) {
		send(level, pos, tier, cue, particles, viewer, alwaysShow, pitchOverride, volumeOverride, soundReach, null);
	}

	/** @param particlePos replaces only the particle origin when set ({@code pos} stays the one
	 *  for dedupe, sound and light). */
	private static void send(ServerLevel level, BlockPos pos, Tier tier, Cue cue,
	                         int particles, ServerPlayer viewer, boolean alwaysShow, float pitchOverride, float volumeOverride,
	                         int soundReach, BlockPos particlePos) {
		SkyblockConfig cfg = SkyblockConfig.get();
		// The tier used for caps, the reserve, the witness check and the light.
		Tier use = SignalRules.clampTier(cue.tier(), tier);
		long now = level.getGameTime();
		double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;

		// Broadcasts of a tier that needs a witness are dropped when no player is near.
		if (viewer == null && SignalRules.needsWitness(use) && !witnessed(level, x, y, z, cfg.signalMinorRadius)) {
			drop(level, cue);
			return;
		}

		// Single-viewer sends dedupe per viewer.
		LevelState state = stateOf(level, cfg);
		// Repeat cues neither check nor stamp dedupe.
		if (!cue.spec().repeat() && !state.dedupe().isFresh(now, dedupeKey(cue, viewer), pos.asLong(), cfg.signalSameCueTicks)) {
			drop(level, cue);
			return;
		}

		// The tier's reserve share of each budget.
		double reserve = SignalRules.reserve(use);
		boolean wantsParticle = cue.particle() != null && particles > 0;
		boolean wantsSound = cue.sound() != null;

		// A cue with neither particles nor sound counts as sent.
		boolean sent = !wantsParticle && !wantsSound;

		// A zero or negative requested count leaves wantsParticle false, so no particles are sent.
		int count = Math.min(particles, SignalRules.particleCap(use));

		// When the budget refuses, no particles go out, but the sound may still be sent.
		if (wantsParticle && count > 0 && state.particles().take(now, count, reserve)) {
			double s = cue.spec().spread();
			// Particles alone may ride a different point than the sound/reach anchor.
			double px = particlePos == null ? x : particlePos.getX() + 0.5;
			double py = particlePos == null ? y : particlePos.getY() + 0.5;
			double pz = particlePos == null ? z : particlePos.getZ() + 0.5;
			if (viewer == null) {
				level.sendParticles(cue.particle(), px, py, pz, count, s, s, s, cue.spec().speed());
			} else {
				// Specific-viewer variant carries the always-show flag (see emitToAlways).
				level.sendParticles(viewer, cue.particle(), true, alwaysShow, px, py, pz, count, s, s, s, cue.spec().speed());
			}
			particlesSent += count;
			lastParticleCount = count;
			sent = true;
		}

		// Chatter cues draw from their own budget; other sounds from the level's sound budget.
		if (wantsSound && (isChatter(cue.id()) ? state.chatter().take(now, 1, 0.0) : state.sounds().take(now, 1, reserve))) {
			// A negative override means the cue's own volume; either value is capped at the tier's
			// maximum.
			float volume = Math.min(volumeOverride >= 0f ? volumeOverride : cue.spec().volume(),
					SignalRules.maxVolume(use));
			float pitch = pitchOverride >= 0f ? pitchOverride : cue.spec().pitch();

			// Shape the volume by distance and keep the source within 12 blocks of the viewer.
			double sx = x, sy = y, sz = z;
			if (viewer != null && soundReach > 0) {
				Vec3 toSource = new Vec3(x, y, z)
						.subtract(viewer.position());
				double distance = toSource.length();
				volume = SignalRules.reachVolume(volume, distance, soundReach);
				// Example: a source 30 blocks away is heard from 12 blocks along the same line, at
				// the volume shaped for 30.
				if (distance > SignalRules.SOUND_DISTANCE) {
					Vec3 anchor = viewer.position()
							.add(toSource.scale(SignalRules.SOUND_DISTANCE / distance));
					sx = anchor.x; sy = anchor.y; sz = anchor.z;
				}
			}
			if (viewer == null) {
				// A broadcast plays at pos; the shifted sx/sy/sz apply only to single-viewer
				// sends.
				level.playSound(null, pos, cue.sound(), cue.source(), volume, pitch);
			} else {
				// A single-viewer sound goes out as a packet to that player only.
				viewer.connection.send(new ClientboundSoundPacket(
						BuiltInRegistries.SOUND_EVENT.wrapAsHolder(cue.sound()),
						cue.source(), sx, sy, sz, volume, pitch, level.getRandom().nextLong()));
			}
			soundsSent++;
			sent = true;
		}
		// Sending either particles or sound counts as sent; a drop means both were refused or
		// capped.
		if (!sent) {
			// Nothing was sent: budgets empty or the particle count capped to zero.
			drop(level, cue);
			return;
		}
		// Only sent cues stamp dedupe and the emitted ring.
		if (!cue.spec().repeat()) state.dedupe().stamp(now, dedupeKey(cue, viewer), pos.asLong());
		synchronized (EMITTED) {
			// Evicts the oldest id so the deque never exceeds EMITTED_CAP.
			if (EMITTED.size() >= EMITTED_CAP) EMITTED.removeFirst();
			EMITTED.addLast(cue.id());
		}

		// Broadcasts also pulse the signal block's light.
		if (viewer == null) SignalBlock.pulse(level, pos, use, cue.spec().light());
	}

	/** Broadcasts dedupe on the cue id; single-viewer sends add the viewer's UUID. */
	private static String dedupeKey(Cue cue, ServerPlayer viewer) {
		// Including the UUID keeps one viewer's send from suppressing the same cue for another
		// viewer.
		return viewer == null ? cue.id() : cue.id() + "#" + viewer.getUUID();
	}

	/** Counts a dropped cue and reports its id to telemetry. */
	private static void drop(ServerLevel level, Cue cue) {
		dropped++;
		Telemetry.first(level.getServer(), "ui_signal_drop", cue.id(), null);
	}

	/** Whether a non-spectator player in the level is within {@code radius} of the point. */
	private static boolean witnessed(ServerLevel level, double x, double y, double z, int radius) {
		// Widened to double before squaring, so a large radius cannot overflow int.
		double r2 = (double) radius * radius;
		for (ServerPlayer player : level.players()) {
			if (!player.isSpectator() && player.distanceToSqr(x, y, z) <= r2) return true;
		}
		return false;
	}

	/** The toast sound for a tier: none for MAJOR, the challenge sound for MILESTONE, else the class sound. */
	public static ToastPayload.Sound toastSound(Tier tier) {
		return switch (tier) {
			case MAJOR -> ToastPayload.Sound.NONE;
			case MILESTONE -> ToastPayload.Sound.CHALLENGE;
			default -> ToastPayload.Sound.CLASS;
		};
	}

	/** Sends a toast to one player; MINOR tiers send nothing. */
	public static void toast(ServerPlayer player, Tier tier, ItemStack icon, Component title, Component line) {
		// MINOR sends no toast and is not counted.
		if (tier == Tier.MINOR) return;
		Telemetry.count(player.level().getServer(), player, "ui.toast", 1L);
		send(player, tier, icon, title, line);
	}

	/** The one send shape (canSend gate + kind/tempo routing) every toast rides. */
	private static void send(ServerPlayer player, Tier tier, ItemStack icon, Component title, Component line) {
		// Players whose client cannot receive the payload are skipped silently.
		if (ServerPlayNetworking.canSend(player, ToastPayload.TYPE)) {
			ServerPlayNetworking.send(player,
					new ToastPayload(ToastPayload.Kind.DISCOVERY, toastSound(tier), icon, title, line));
		}
	}

	/** Sends the toast to every online player; MINOR tiers send nothing. */
	public static void crew(MinecraftServer server, Tier tier, ItemStack icon, Component title, Component line) {
		if (tier == Tier.MINOR) return;
		// Counted once per broadcast, not once per player.
		Telemetry.count(server, "ui.toast", 1L);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) send(player, tier, icon, title, line);
	}

	/** Motes added by {@link #animate} so far. */
	public static long ambientSent() { return ambientSent; }

	/** One flash of the given colour at a point, for one viewer. */
	public static void flashTo(ServerLevel level, ServerPlayer viewer, double x, double y, double z, int argb) {
		level.sendParticles(viewer, ColorParticleOption.create(
				ParticleTypes.FLASH, argb), false, false, x, y, z, 1, 0, 0, 0, 0);
	}

	/** Particles added by {@link #ring} and {@link #puff} so far. */
	public static long ringSent() { return ringSent; }

	/** Adds the cue's particle at {@code count} points evenly spaced on a circle around the point. */
	public static void ring(Level level, Cue cue, double x, double y, double z, double radius) {
		if (cue.particle() == null) return;
		int points = cue.spec().count();
		for (int i = 0; i < points; i++) {
			// Example: 4 points fall at 0, 90, 180 and 270 degrees; a count of 0 adds nothing.
			double a = i * 2 * Math.PI / points;
			level.addParticle(cue.particle(), x + Math.cos(a) * radius, y, z + Math.sin(a) * radius, 0, 0, 0);
			ringSent++;
		}
	}

	/** Adds one of the cue's particles at a point. */
	public static void puff(Level level, Cue cue, double x, double y, double z) {
		if (cue.particle() == null) return;
		level.addParticle(cue.particle(), x, y, z, 0, 0, 0);
		ringSent++;
	}

	/**
	 * Ambient mote: on one call in twenty, and only with a player within
	 * {@link #AMBIENT_RADIUS}, adds a slowly rising particle above the block.
	 */
	public static void animate(Level level, BlockPos pos, RandomSource random, Cue cue) {
		if (cue.particle() == null) return;
		// The one-in-twenty roll comes before the player search, so most calls skip that search.
		if (random.nextInt(20) != 0) return;
		if (level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, AMBIENT_RADIUS, false) == null) return;
		ambientSent++;
		// The mote starts 0.2 to 0.8 across the block and 0.6 to 1.2 up, then rises at 0.02 per
		// tick.
		level.addParticle(cue.particle(),
				pos.getX() + 0.2 + random.nextDouble() * 0.6,
				pos.getY() + 0.6 + random.nextDouble() * 0.6,
				pos.getZ() + 0.2 + random.nextDouble() * 0.6,
				0, 0.02, 0);
	}
}
