package no.garnera.ultimateskyblock.bestiary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.boss.encounter.HeraldEncounter;
import no.garnera.ultimateskyblock.contract.Outside;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.mixin.slaying.CreeperAccessor;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.ServerNames;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Trophies;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.skill.perks.Tells;
import no.garnera.ultimateskyblock.team.CrewScale;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.turn.Turn;
import no.garnera.ultimateskyblock.ui.BossBars;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Named elites risen from natural spawns. Living ones wear a name and affixes, show a boss bar, keep it while
 * struck, and vanish if left alone too long.
 */
public final class Elites {
	/** Tag added to every elite. */
	public static final String TAG = "ultimateskyblock.elite";
	public static final String HOLLOW_TAG = "ultimateskyblock.hollow";

	public record Elite(String name, List<String> affixes, long lastHit, boolean herald, String notice) {
		static final Codec<Elite> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("name").forGetter(Elite::name),
				Codec.STRING.listOf().fieldOf("affixes").forGetter(Elite::affixes),
				Codec.LONG.fieldOf("last_hit").forGetter(Elite::lastHit),
				Codec.BOOL.optionalFieldOf("herald", false).forGetter(Elite::herald),
				Codec.STRING.optionalFieldOf("notice", "").forGetter(Elite::notice))
				.apply(i, Elite::new));

		public Elite(String name, List<String> affixes, long lastHit, boolean herald) {
			this(name, affixes, lastHit, herald, "");
		}

		public boolean has(Affix affix) {
			return this.affixes.contains(affix.id());
		}

		Elite hit(long now) {
			return new Elite(this.name, this.affixes, now, this.herald, this.notice);
		}

		Elite without(Affix affix) {
			List<String> left = new ArrayList<>(this.affixes);
			left.remove(affix.id());

			return new Elite(this.name, List.copyOf(left), this.lastHit, this.herald, this.notice);
		}
	}

	/** A player's focus call: the next qualifying spawn within the radius rises as an elite. Refunded on expiry. */
	public record Call(UUID caller, String dimension, BlockPos at, long until, Runnable refund) {}

	/** Notified when elites rise and when they are slain. */
	public interface Listener {
		default void risen(Mob elite, Elite data) {}

		default void slain(Mob elite, Elite data, List<ServerPlayer> contributors) {}
	}

	private static final AttachmentType<Elite> ELITE = AttachmentRegistry.create(
			Identifier.fromNamespaceAndPath("ultimateskyblock", "elite"),
			builder -> builder.persistent(Elite.CODEC));

	private static final Identifier HEALTH = Identifier.fromNamespaceAndPath("ultimateskyblock", "elite_health");
	private static final Identifier SPEED = Identifier.fromNamespaceAndPath("ultimateskyblock", "elite_swift");
	private static final Identifier ARMOUR = Identifier.fromNamespaceAndPath("ultimateskyblock", "elite_armour");
	private static final Identifier FOOTING = Identifier.fromNamespaceAndPath("ultimateskyblock", "elite_footing");

	private static final DustParticleOptions PURPLE = new DustParticleOptions(0x9A48E8, 1.1F);
	private static final int OUTLINE = 0xA040FF;
	private static final int GLOW_EVERY = 100;
	private static final int RESTLESS_TICKS = 600;
	private static final int BLINK_PUFF_TICKS = 20;
	private static final int MENDING_QUIET = 80;

	private static final List<Mob> CANDIDATES = new ArrayList<>();
	private static final Map<Mob, BossBars.Bar> LIVE = new HashMap<>();
	private static final List<Call> CALLS = new ArrayList<>();
	private static final List<Listener> LISTENERS = new ArrayList<>();
	/** Game time of the last elite rise near each player. */
	private static final Map<UUID, Long> LAST_NEAR = new HashMap<>();
	/** A pending blink: where the mob lands, and the tick it lands on. */
	private record Jump(Mob mob, Vec3 to, long at) {}
	private static final List<Jump> JUMPS = new ArrayList<>();
	/** The night whose first elite was announced in chat. */
	private static long announcedNight = -1;
	/** Set while warm() runs the apply path. */
	private static boolean warming;
	/** The night a herald is awaited on. */
	private static long heraldNight = -1;
	/** A herald's escort: how many more nearby spawns rise as its riders. */
	private static final class Escort {
		final Mob herald;
		int left;

		Escort(Mob herald, int left) {
			this.herald = herald;
			this.left = left;
		}
	}

	private static final List<Escort> ESCORTS = new ArrayList<>();
	/** Festival-day check; replaceable. */
	public static Predicate<MinecraftServer> festivalDay = Outside::festival;
	private static final int GATE_CLOSED = 0;
	private static final int GATE_DAY = 1;
	private static final int GATE_ARMOUR = 2;
	public static final String ARMOUR_BAR = "elite_armour_bar";

	/** Name parts for rolled elites. */
	private static final String FIRST[] = {"Rattlebones", "Gravewick", "Hollowjaw", "Ashgrin", "Mirefang", "Bleakmaw", "Duskstride",
			"Cindervein", "Sallowspine", "Grimtallow", "Knellwright", "Tatterhide", "Umberclaw", "Glimmerbone", "Rookwhisper",
			"Marrowgnaw", "Palecoil", "Wickerjaw"};
	private static final String EPITHET[] = {"the Starved", "the Returned", "the Unquiet", "of the Long Fall", "the Hollow",
			"the Patient", "the Void-Kissed", "the Pale", "Who Walks Back", "the Unburied", "the Hungering", "the Twice-Fallen"};

	private Elites() {}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(Elites::tick);

		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
			if (entity instanceof Mob mob && mob.hasAttached(ELITE)) {
				// Elites reloaded from disk keep their persisted attachment and get a bar again;
				// computeIfAbsent avoids a second bar.
				LIVE.computeIfAbsent(mob, m -> bar(level, m));
			}
		});

		ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
			BossBars.Bar bar = entity instanceof Mob mob ? LIVE.remove(mob) : null;

			if (bar != null) {
				BossBars.hide(bar);
			}
		});

		ServerLivingEntityEvents.AFTER_DEATH.register(Elites::died);

		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			CANDIDATES.clear();
			LIVE.values().forEach(BossBars::hide);
			LIVE.clear();
			CALLS.clear();
			LAST_NEAR.clear();
			JUMPS.clear();
			announcedNight = -1;
			heraldNight = -1;
			ESCORTS.clear();
		});

		Tells.riposte((player, mob) -> strip(player, mob));
		Tricks.exempt(mob -> mob instanceof Creeper && isElite(mob));
	}

	public static void listen(Listener listener) {
		LISTENERS.add(listener);
	}

	public static boolean isElite(Entity entity) {
		return entity.hasAttached(ELITE);
	}

	public static @Nullable Elite elite(Entity entity) {
		return entity.getAttached(ELITE);
	}

	public static List<Mob> live() {
		return List.copyOf(LIVE.keySet());
	}

	/** Registers a focus call for the caller; false when one is already pending. */
	public static boolean call(ServerPlayer caller, int ticks, Runnable refund) {
		// One pending call per player; the first call stays and its refund is left untouched.
		for (Call call : CALLS) {
			if (call.caller().equals(caller.getUUID())) {
				return false;
			}
		}

		CALLS.add(new Call(caller.getUUID(), caller.level().dimension().identifier().toString(), caller.blockPosition(),
				caller.level().getGameTime() + ticks, refund));

		return true;
	}

	static void awaitHerald(long night) {
		heraldNight = night;
	}

	/** A natural spawn qualifies when the Bestiary counts it and it is not a boss-tier mob. */
	public static void spawned(Mob mob, EntitySpawnReason reason) {
		if (reason != EntitySpawnReason.NATURAL || !(mob.level() instanceof ServerLevel)
				|| !BestiaryData.counts(mob) || SlayingPerks.boss(mob)) {
			return;
		}

		CANDIDATES.add(mob);
	}

	private static void judge(MinecraftServer server, Mob mob) {
		if (!mob.isAlive() || mob.isRemoved() || !(mob.level() instanceof ServerLevel level) || isElite(mob)
				|| mob.isPassenger() || mob.isBaby()) {
			return;
		}

		if (level.dimension() == Level.OVERWORLD
				&& level.getHeight(Heightmap.Types.MOTION_BLOCKING, mob.getBlockX(), mob.getBlockZ()) > mob.getBlockY() + 1) {
			return;
		}

		if (Nemeses.claim(mob)) {
			return;
		}

		SkyblockConfig cfg = SkyblockConfig.get();
		ServerPlayer near = nearest(level, mob, cfg.eliteMinDistance, cfg.eliteMaxDistance);

		if (near == null) {
			return;
		}

		long now = level.getGameTime();
		String kind = BestiaryData.kind(mob);

		// A called spawn bypasses the day gate, rank, per-player gap and chance roll, but still respects the
		// population caps.
		Call call = null;

		for (Call c : CALLS) {
			if (c.dimension().equals(level.dimension().identifier().toString())
					&& c.at().closerThan(mob.blockPosition(), cfg.eliteCallRadius)) {
				call = c;
				break;
			}
		}

		// A herald's escort takes this spawn as a swift rider, if the threat budget pays for it.
		if (escortTakes(level, mob) && payRider(server)) {
			riseAs(level, mob, null, ServerNames.rider(), List.of("swift"));

			return;
		}

		// An awaited herald rises on its red-moon night after dusk, like a call.
		boolean redMoon = RedMoon.active(server);
		// A herald needs the red moon, the night it was awaited on, and clock time at or past
		// 13000 within the 24000-tick day.
		boolean herald = redMoon && heraldNight == RedMoon.night(level)
				&& level.getOverworldClockTime() % SharedConstants.TICKS_PER_GAME_DAY >= 13000;
		int gate = GATE_DAY;

		// Called spawns and heralds skip the day gate, rank, per-player gap and chance roll, and
		// reach the caps with gate left at GATE_DAY.
		if (call == null && !herald) {
			gate = cfg.elitesEnabled ? dayGate(server, level, cfg) : GATE_CLOSED;

			if (gate == GATE_CLOSED || crewRank(server, kind) < cfg.eliteMinRank) {
				return;
			}

			Long last = LAST_NEAR.get(near.getUUID());

			if (last != null && now - last < cfg.eliteMinGapTicks) {
				return;
			}

			double chance = redMoon ? cfg.redMoonEliteChance : cfg.eliteChance;

			if (mob.getRandom().nextDouble() >= chance) {
				return;
			}
		}

		// The cap check comes before the call and the herald wait are consumed, so a spawn that
		// finds no room leaves both pending for a later one.
		if (!room(server, redMoon, herald)) {
			return;
		}

		if (call != null) {
			CALLS.remove(call);
		}

		if (herald) {
			heraldNight = -1;
		}

		rise(level, mob, near, redMoon, herald);

		if (herald) {
			HeraldEncounter.raised(level, mob);
		}

		if (gate == GATE_ARMOUR) {
			Telemetry.count(server, "elites.armour_early", 1);
		}
	}

	/**
	 * The day gate: GATE_CLOSED when shut, GATE_DAY once the grace days are over, GATE_ARMOUR when the early
	 * armour rule opens it inside the grace days. A crew found wearing full iron banks the one-time latch.
	 */
	private static int dayGate(MinecraftServer server, ServerLevel level, SkyblockConfig cfg) {
		// The day is clamped so the narrowing cast cannot wrap to a negative number on very old
		// worlds.
		int day = (int) Math.min(day(level), Integer.MAX_VALUE);
		TeamState team = TeamState.get(server);

		boolean festival = festivalDay.test(server);
		boolean banked = team.counter(ARMOUR_BAR) > 0;
		boolean early = cfg.legendsEnabled && cfg.elitesIronArmourEarly;
		// Armour is only checked while the early path can still fire.
		boolean worn = early && !banked && !festival && day < cfg.eliteGraceDays && crewWearsIron(server, team);

		if (!EliteArmourRules.open(day, cfg.eliteGraceDays, early, banked, worn, festival)) {
			return GATE_CLOSED;
		}

		if (day >= cfg.eliteGraceDays) {
			return GATE_DAY;
		}

		// Banking happens only when worn armour opened the gate, so the latch is set at most from
		// this early path.
		if (worn) {
			team.add(ARMOUR_BAR, 1);
		}

		return GATE_ARMOUR;
	}

	/** Whether any living crew member wears iron from head to toe. */
	private static boolean crewWearsIron(MinecraftServer server, TeamState team) {
		for (ServerPlayer member : server.getPlayerList().getPlayers()) {
			if (!member.isAlive() || member.isSpectator() || team.isGhost(member.getUUID())) {
				continue;
			}

			List<String> worn = new ArrayList<>(4);

			for (EquipmentSlot slot : new EquipmentSlot[]{
					EquipmentSlot.HEAD, EquipmentSlot.CHEST,
					EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
				worn.add(BuiltInRegistries.ITEM
						.getKey(member.getItemBySlot(slot).getItem()).toString());
			}

			if (EliteArmourRules.fullIron(worn)) {
				return true;
			}
		}

		return false;
	}

	/** Counts this spawn against a nearby herald's escort, if one still has riders left. */
	private static boolean escortTakes(ServerLevel level, Mob mob) {
		// Spent escorts and those whose herald died or was removed are pruned first, so a stale
		// herald cannot claim riders.
		ESCORTS.removeIf(escort -> escort.left <= 0 || !escort.herald.isAlive() || escort.herald.isRemoved());

		if (ESCORTS.isEmpty() || mob.isRemoved() || !Affix.SWIFT.allows(BestiaryData.kind(mob))) {
			return false;
		}

		for (Escort escort : ESCORTS) {
			// The herald never counts as its own rider; riders must share its level and lie within
			// 64 blocks (4096 squared).
			if (escort.herald == mob || escort.herald.level() != level
					|| escort.herald.distanceToSqr(mob) > 64 * 64) {
				continue;
			}

			escort.left--;

			return true;
		}

		return false;
	}

	/** Charges the threat budget for a one-affix rider; free when no threat is active. */
	private static boolean payRider(MinecraftServer server) {
		SkyblockConfig cfg = SkyblockConfig.get();

		return !Threat.active(server)
				|| Threat.spend(server, ThreatMath.cost(1, false, cfg.threatCostPerAffix), 1);
	}

	/** Whether another elite fits under the caps. */
	private static boolean room(MinecraftServer server, boolean redMoon, boolean herald) {
		SkyblockConfig cfg = SkyblockConfig.get();

		// Under an active red-moon threat, the threat budget decides instead of the population cap.
		if (redMoon && Threat.active(server)) {
			return Threat.room(server, herald);
		}

		int living = 0;

		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!player.isSpectator() && !(player instanceof FakePlayer)
					&& !TeamState.get(server).isGhost(player.getUUID())) {
				living++;
			}
		}

		// At least one living player is assumed, so the cap is never zero; for example with 3
		// players, 2 per player and a total of 5, the cap is min(5, 6) = 5.
		int cap = Math.min(cfg.eliteMaxTotal, Math.max(1, living)
				* (redMoon ? cfg.redMoonElitesPerPlayer : cfg.eliteMaxPerPlayer));

		return LIVE.size() < cap;
	}

	/** Rolls a name and affixes for a confirmed candidate and stamps the elite onto it. */
	public static void rise(ServerLevel level, Mob mob, @Nullable ServerPlayer near, boolean redMoon, boolean herald) {
		SkyblockConfig cfg = SkyblockConfig.get();
		String kind = BestiaryData.kind(mob);
		RandomSource random = mob.getRandom();

		List<Affix> pool = new ArrayList<>();

		for (Affix affix : Affix.values()) {
			if (affix.allows(kind) && cfg.eliteAffixes.contains(affix.id())) {
				pool.add(affix);
			}
		}

		List<String> affixes = new ArrayList<>();

		// Red moons and heralds ask Turn for a base of two affixes, other rises for one.
		int count = Turn.affixCount(level.getServer(), kind, redMoon || herald ? 2 : 1);

		// Affixes are drawn without replacement, so there are no duplicates, and the count stops
		// short when the pool runs out.
		while (affixes.size() < count && !pool.isEmpty()) {
			affixes.add(pool.remove(random.nextInt(pool.size())).id());
		}

		// A folk affix may take the place of one rolled affix.
		String folk = null;

		// A folk affix can only replace an already rolled one, so an elite with no rolled affixes
		// never gets a folk one.
		if (!affixes.isEmpty() && cfg.legendsEnabled && FolkAffixRules.takesSlot(random.nextDouble(), cfg.folkEliteShare)) {
			boolean dusk = level.dimension() == Level.OVERWORLD && level.getOverworldClockTime() % SharedConstants.TICKS_PER_GAME_DAY >= 13000;

			folk = FolkAffixRules.pick(dusk, kind, random.nextDouble());

			if (folk != null) {
				affixes.set(random.nextInt(affixes.size()), folk);
			}
		}

		String name;

		if (herald) {
			name = ServerNames.herald();
		} else if (folk != null) {
			String first = FolkAffixRules.firstName(folk, random.nextInt(2));

			// A name starting with "the " is already complete; any other takes an epithet.
			name = first.startsWith("the ") ? first : first + " " + EPITHET[random.nextInt(EPITHET.length)];
		} else {
			name = FIRST[random.nextInt(FIRST.length)] + " " + EPITHET[random.nextInt(EPITHET.length)];
		}

		apply(level, mob, near, new Elite(name, List.copyOf(affixes), level.getGameTime(), herald), redMoon);

		// A herald brings an escort of riders, limited by the remaining threat when one is active.
		if (herald && cfg.legendsEnabled) {
			MinecraftServer server = level.getServer();
			int riders = FolkAffixRules.riders(cfg.heraldEscort,
					Threat.active(server) ? Threat.remaining(server) : cfg.heraldEscort);

			if (riders > 0) {
				ESCORTS.add(new Escort(mob, riders));
			}
		}
	}

	/** Stamps an elite identity onto the mob and announces it to the world around it. */
	private static void apply(ServerLevel level, Mob mob, @Nullable ServerPlayer near, Elite elite,
			boolean redMoon) {
		SkyblockConfig cfg = SkyblockConfig.get();
		String name = elite.name();
		boolean herald = elite.herald();
		List<String> affixes = elite.affixes();

		// The attachment is set before the bar is built, since barName reads the name and affixes
		// from it.
		mob.setAttached(ELITE, elite);
		mob.addTag(TAG);
		mob.setPersistenceRequired();
		mob.setCustomName(Component.literal(name).withStyle(ChatFormatting.LIGHT_PURPLE));

		int crew = CrewScale.size(level.getServer(), level, mob.blockPosition(),
				cfg.eliteBarRange);
		double crewFactor = CrewScale.scaled(cfg.eliteCrewHealthFactor, crew);

		// Bosses keep their own health.
		boolean boss = Bosses.of(mob).isPresent();

		// The multiplier is stored as factor minus one because ADD_MULTIPLIED_TOTAL scales by 1 +
		// amount; a factor of 3 with crew factor 1 adds 2.0, for triple health.
		if (!boss) modify(mob, Attributes.MAX_HEALTH, HEALTH, cfg.eliteHealthFactor * crewFactor - 1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

		if (elite.has(Affix.SWIFT)) {
			modify(mob, Attributes.MOVEMENT_SPEED, SPEED, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		}

		if (elite.has(Affix.ARMOURED)) {
			modify(mob, Attributes.ARMOR, ARMOUR, 8.0, AttributeModifier.Operation.ADD_VALUE);
			modify(mob, Attributes.KNOCKBACK_RESISTANCE, FOOTING, 0.5, AttributeModifier.Operation.ADD_VALUE);
		}

		// Health is filled after the modifiers so the mob starts at its raised maximum.
		mob.setHealth(mob.getMaxHealth());

		if (mob instanceof Creeper creeper) {
			((CreeperAccessor) creeper).ultimateskyblock$setMaxSwell(cfg.eliteCreeperFuseTicks);
		}

		LIVE.computeIfAbsent(mob, m -> bar(level, m));

		MinecraftServer server = level.getServer();

		// On a red moon the rise is charged to the threat budget; over budget, the rise still stands.
		if (redMoon && Threat.active(server) && Threat.spend(server,
				ThreatMath.cost(affixes.size(), herald, cfg.threatCostPerAffix), affixes.size())) {
			Telemetry.count(server, "elites.converted", 1);
		}

		// Warming with players online stops here.
		if (warming && !level.getServer().getPlayerList().getPlayers().isEmpty()) {
			return;
		}

		for (ServerPlayer player : level.players()) {
			if (player.distanceToSqr(mob) <= 64 * 64) {
				LAST_NEAR.put(player.getUUID(), level.getGameTime());
				Tells.hear(player, SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 1.0F, 0.6F);

				Overlay.send(player,
						EliteLines.rises(mob.getType().getDescription(), direction(player, mob),
								Math.round(Math.sqrt(player.distanceToSqr(mob))), name)
								.withStyle(ChatFormatting.LIGHT_PURPLE));
			}
		}

		// Chat announces the first elite of each night, and every herald.
		long night = RedMoon.night(level);

		if (herald || announcedNight != night) {
			announcedNight = night;
			// The chat line is placed relative to the triggering player, falling back to the first
			// player in the level; with none, it carries no location.
			ServerPlayer from = near != null ? near : level.players().isEmpty() ? null : level.players().getFirst();
			Component where = from == null ? Component.empty()
					: EliteLines.where(direction(from, mob), Math.round(Math.sqrt(from.distanceToSqr(mob))), from.getDisplayName());

			MomentPayload.broadcast(server, MomentPayload.Rarity.COMMON,
					EliteLines.chat(herald, mob.getType().getDescription(), name, where).withStyle(ChatFormatting.LIGHT_PURPLE));
		}

		if (warming) {
			return;
		}

		glow(server, mob);

		for (Listener listener : LISTENERS) {
			listener.risen(mob, elite);
		}
	}

	/** Raises an elite with a given name and fixed affixes instead of rolling them. */
	public static void riseAs(ServerLevel level, Mob mob, @Nullable ServerPlayer near, String name, List<String> affixIds) {
		riseAs(level, mob, near, name, affixIds, "");
	}

	/**
	 * Runs the apply path once on a mob without the usual announcements, then takes its boss bar away again.
	 */
	public static void warm(ServerLevel level, Mob mob) {
		// These calls discard their results; they only run the naming and chat-line code once
		// before apply.
		MomentPayload.Rarity.COMMON.name();

		EliteLines.chat(false, mob.getType().getDescription(), "Warm", Component.empty())
				.withStyle(ChatFormatting.LIGHT_PURPLE).getString();
		warming = true;

		// announcedNight is restored afterwards so a warm rise cannot use up the night's real
		// announcement.
		long saved = announcedNight;

		try {
			apply(level, mob, null, new Elite("Warm", List.of(Affix.SWIFT.id()), level.getGameTime(), false, ""), false);
		} finally {
			warming = false;
			announcedNight = saved;

			// The bar is removed in finally so a warm mob never keeps a live bar, even if apply
			// throws.
			BossBars.Bar bar = LIVE.remove(mob);

			if (bar != null) {
				// Viewers are overridden to none before hiding so no player is left seeing the
				// bar.
				BossBars.viewersOverride(bar, player -> false);
				BossBars.hide(bar);
			}
		}
	}

	public static void riseAs(ServerLevel level, Mob mob, @Nullable ServerPlayer near, String name, List<String> affixIds, String notice) {
		apply(level, mob, near, new Elite(name, List.copyOf(affixIds), level.getGameTime(), false, notice), false);
	}

	private static void modify(Mob mob, Holder<Attribute> attribute, Identifier id, double amount,
			AttributeModifier.Operation operation) {
		AttributeInstance instance = mob.getAttribute(attribute);

		// Modifiers are only added once per id, so applying to a mob that already carries them
		// does not stack.
		if (instance != null && !instance.hasModifier(id)) {
			instance.addPermanentModifier(new AttributeModifier(id, amount, operation));
		}
	}

	/** Rebuilds the mob's boss bar, if it is still an elite. */
	public static void restyleBar(ServerLevel level, Mob mob) {
		BossBars.Bar old = LIVE.remove(mob);

		if (old != null) {
			BossBars.hide(old);
		}

		if (isElite(mob)) {
			LIVE.put(mob, bar(level, mob));
		}
	}

	private static BossBars.Bar bar(ServerLevel level, Mob mob) {
		return BossBars.show(level, mob, Bosses.of(mob).isPresent()
				? BossBars.Style.BOSS : BossBars.Style.ELITE, barName(mob, false));
	}

	/** The bar names what makes it dangerous: every affix spelled out, restless nearing its deadline. */
	private static Component barName(Mob mob, boolean restless) {
		Elite elite = mob.getAttached(ELITE);

		if (elite == null) {
			return mob.getDisplayName();
		}

		MutableComponent name = Component.literal(elite.name());

		for (String affix : elite.affixes()) {
			name.append(" · ").append(Affix.byId(affix).displayName());
		}

		if (restless) {
			name.append(" · ").append(Component.translatable("elite.ultimateskyblock.restless"));
		}

		return name;
	}

	/** Records player hits on elites, halves projectile damage to warded ones, and lets frostbite elites slow players. */
	public static float damage(LivingEntity victim, DamageSource source, float amount) {
		Elite elite = victim.getAttached(ELITE);

		if (elite != null) {
			if (source.getEntity() instanceof ServerPlayer) {
				// Only direct player hits refresh lastHit, which is what keeps an elite from
				// sinking.
				victim.setAttached(ELITE, elite.hit(victim.level().getGameTime()));
			}

			return elite.has(Affix.WARDED) && source.is(DamageTypeTags.IS_PROJECTILE) ? amount * 0.5F : amount;
		}

		// Frostbite applies only to melee, where the damaging entity is the attacker itself, not
		// to projectiles or other indirect sources.
		if (victim instanceof ServerPlayer && source.getEntity() instanceof LivingEntity attacker
				&& source.getDirectEntity() == attacker) {
			Elite by = attacker.getAttached(ELITE);

			if (by != null && by.has(Affix.FROSTBITE) && amount > 0) {
				victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), attacker);
			}
		}

		return amount;
	}

	/** Riposte landed: the elite loses one affix, permanently, and the fight continues a little easier. */
	private static void strip(ServerPlayer player, Mob mob) {
		Elite elite = mob.getAttached(ELITE);

		if (elite == null || elite.affixes().isEmpty() || !(mob.level() instanceof ServerLevel level)) {
			return;
		}

		// The affix is picked at random; only SWIFT and ARMOURED carry attribute modifiers to
		// undo, the rest end simply by leaving the list.
		Affix gone = Affix.byId(elite.affixes().get(mob.getRandom().nextInt(elite.affixes().size())));

		mob.setAttached(ELITE, elite.without(gone));

		switch (gone) {
			case SWIFT -> remove(mob, Attributes.MOVEMENT_SPEED, SPEED);
			case ARMOURED -> {
				remove(mob, Attributes.ARMOR, ARMOUR);
				remove(mob, Attributes.KNOCKBACK_RESISTANCE, FOOTING);
			}
			default -> {}
		}

		level.sendParticles(ParticleTypes.ENCHANTED_HIT, mob.getX(), mob.getY(0.6), mob.getZ(), 20, 0.4, 0.4, 0.4, 0.2);
		level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.ITEM_BREAK.value(), SoundSource.PLAYERS,
				1.0F, 0.7F);
		Overlay.send(player, Component.translatable("message.ultimateskyblock.elite_stripped",
				gone.displayName(), elite.name()).withStyle(ChatFormatting.GOLD));

		BossBars.Bar bar = LIVE.get(mob);

		if (bar != null) {
			bar.title(barName(mob, false));
		}
	}

	private static void remove(Mob mob, Holder<Attribute> attribute, Identifier id) {
		AttributeInstance instance = mob.getAttribute(attribute);

		if (instance != null) {
			instance.removeModifier(id);
		}
	}

	private static void tick(MinecraftServer server) {
		if (!CANDIDATES.isEmpty()) {
			// Candidates are copied and cleared first, so spawns that arrive during judging wait
			// for the next tick rather than changing the list being iterated.
			List<Mob> now = List.copyOf(CANDIDATES);
			CANDIDATES.clear();

			for (Mob mob : now) {
				judge(server, mob);
			}
		}

		// Lapsed calls are refunded.
		long gameTime = server.overworld().getGameTime();

		for (Iterator<Call> it = CALLS.iterator(); it.hasNext();) {
			Call call = it.next();

			// A call lapses strictly after its until tick, is removed before its refund runs, and
			// uses overworld time whatever dimension it was made in.
			if (gameTime > call.until()) {
				it.remove();
				call.refund().run();
			}
		}

		// Pending blinks land when due, unless the mob is staggered.
		for (Iterator<Jump> it = JUMPS.iterator(); it.hasNext();) {
			Jump jump = it.next();

			if (!jump.mob().isAlive()) {
				it.remove();
			} else if (jump.mob().level().getGameTime() >= jump.at()) {
				it.remove();

				// A staggered mob's pending blink is dropped, not delayed.
				if (!Tells.staggered(jump.mob())) {
					jump.mob().teleportTo(jump.to().x, jump.to().y, jump.to().z);
					jump.mob().resetFallDistance();
				}
			}
		}

		SkyblockConfig cfg = SkyblockConfig.get();

		// The key set is copied because entries are removed inside the loop, including through
		// sink and discard.
		for (Mob mob : List.copyOf(LIVE.keySet())) {
			BossBars.Bar bar = LIVE.get(mob);

			if (bar == null) {
				continue;
			}

			Elite elite = mob.getAttached(ELITE);

			if (mob.isRemoved() || !mob.isAlive() || elite == null || !(mob.level() instanceof ServerLevel level)) {
				BossBars.hide(bar);
				LIVE.remove(mob);

				continue;
			}

			long now = level.getGameTime();
			long quiet = now - elite.lastHit();
			boolean boss = Bosses.of(mob).isPresent();

			// Bosses never sink; other elites vanish once eliteStayTicks pass without a player
			// hit, and show "restless" during the final 600 ticks.
			if (!boss && quiet >= cfg.eliteStayTicks) {
				BossBars.hide(bar);
				LIVE.remove(mob);
				sink(level, mob, elite);

				continue;
			}

			if (now % 20L == 0L) {
				bar.title(barName(mob, !boss && quiet >= cfg.eliteStayTicks - RESTLESS_TICKS));
			}

			if (now % GLOW_EVERY == 0L) {
				glow(server, mob);
			}

			look(level, mob, elite, now);
			FolkAffixes.tick(level, mob, elite, now);

			// Mending heals 1 health once a second, only after more than 80 quiet ticks both from
			// any mob attacker and since the last player hit.
			if (elite.has(Affix.MENDING) && now - mob.getLastHurtByMobTimestamp() > MENDING_QUIET && quiet > MENDING_QUIET
					&& now % 20L == 0L && mob.getHealth() < mob.getMaxHealth()) {
				mob.heal(1.0F);
			}

			// eliteBlinkTicks must be non-zero, or the modulo throws.
			if (elite.has(Affix.BLINK) && now % cfg.eliteBlinkTicks == 0L) {
				blink(level, mob);
			}
		}
	}

	// --- Tells: the elite's body language, world-readable through the Signals layer ---------------------------

	/** Ambient tells for the elite and each of its affixes, every fourth tick. */
	private static void look(ServerLevel level, Mob mob, Elite elite, long now) {
		if (now % 4L != 0L) {
			return;
		}

		Signals.emit(level, mob.blockPosition(), Signals.Tier.MINOR, Signals.cue("elite.look"));

		if (elite.has(Affix.SWIFT) && mob.getDeltaMovement().horizontalDistanceSqr() > 0.001) {
			level.sendParticles(PURPLE, mob.getX(), mob.getY() + 0.1, mob.getZ(), 2, 0.15, 0.02, 0.15, 0.0);
		}

		if (now % 20L == 0L) {
			if (elite.has(Affix.ARMOURED) && mob.getDeltaMovement().horizontalDistanceSqr() > 0.001) {
				level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(),
						SoundSource.HOSTILE, 0.5F, 0.7F);
			}

			if (elite.has(Affix.FROSTBITE)) {
				level.sendParticles(ParticleTypes.SNOWFLAKE, mob.getX(), mob.getY(0.6), mob.getZ(), 4, 0.3, 0.4, 0.3, 0.01);
			}

			if (elite.has(Affix.WARDED)) {
				Signals.emit(level, mob.blockPosition(), Signals.Tier.MINOR, Signals.cue("elite.ward"));
			}

			if (elite.has(Affix.MENDING)) {
				Signals.emit(level, mob.blockPosition(), Signals.Tier.MINOR, Signals.cue("elite.mend"));
			}

			if (elite.has(Affix.SPLITTER)) {
				level.sendParticles(ParticleTypes.WHITE_ASH, mob.getX(), mob.getY(0.5), mob.getZ(), 4, 0.3, 0.4, 0.3, 0.0);
			}
		}
	}

	/**
	 * Blink: picks a landing spot 8 to 4 blocks toward the target, signals it, and leaps there after a short
	 * delay.
	 */
	private static void blink(ServerLevel level, Mob mob) {
		LivingEntity target = mob.getTarget();

		// Only toward a living target at least five blocks away, and never while staggered.
		if (target == null || !target.isAlive() || mob.distanceTo(target) < 5.0F || Tells.staggered(mob)) {
			return;
		}

		Vec3 from = mob.position();
		// Vertical difference is dropped so the blink runs along the ground toward the target.
		Vec3 dir = target.position().subtract(from).multiply(1, 0, 1).normalize();

		// Reaches are tried from farthest to nearest, skipping any spot that would land within 3
		// blocks of the target.
		for (int reach = 8; reach >= 4; reach--) {
			Vec3 spot = from.add(dir.scale(reach));

			if (spot.distanceTo(target.position()) < 3.0) {
				continue;
			}

			// Walk down from above the spot and take the first solid floor with room for the mob.
			BlockPos.MutableBlockPos pos = BlockPos.containing(spot.x, from.y + 3.0, spot.z).mutable();

			// Scans at most 8 levels down from 3 above the mob's height; if no spot fits, the
			// blink does nothing.
			for (int dy = 0; dy < 8; dy++, pos.move(0, -1, 0)) {
				BlockPos floor = pos.below();

				if (level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()) {
					continue;
				}

				if (level.noCollision(mob, mob.getDimensions(mob.getPose()).makeBoundingBox(
						pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5))) {
					Vec3 to = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);

					Signals.emit(level, BlockPos.containing(to), Signals.Tier.NOTABLE, Signals.cue("elite.blink"));
					JUMPS.add(new Jump(mob, to, level.getGameTime() + BLINK_PUFF_TICKS));

					return;
				}
			}
		}
	}

	/** Outlines the mob for players within 64 blocks of it. */
	private static void glow(MinecraftServer server, Mob mob) {
		List<ServerPlayer> viewers = new ArrayList<>();

		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.level() == mob.level() && player.distanceToSqr(mob) <= 64 * 64) {
				viewers.add(player);
			}
		}

		// The outline lasts 20 ticks past the refresh interval so it does not flicker between
		// refreshes.
		Glow.send(viewers, List.of(mob), OUTLINE, GLOW_EVERY + 20);
	}

	// --- Death -------------------------------------------------------------------------------------------------

	/** An elite left unfought too long vanishes. */
	private static void sink(ServerLevel level, Mob mob, Elite elite) {
		Signals.emit(level, mob.blockPosition(), Signals.Tier.MAJOR, Signals.cue("elite.vanish"));
		level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE,
				1.0F, 0.5F);

		for (ServerPlayer player : level.players()) {
			if (player.distanceToSqr(mob) <= 64 * 64) {
				Overlay.send(player, Component.translatable("message.ultimateskyblock.elite_sinks", elite.name())
						.withStyle(ChatFormatting.GRAY));
			}
		}

		mob.discard();
	}

	/** A slain elite splits if it can, and credits everyone who fought it. */
	private static void died(LivingEntity entity, DamageSource source) {
		if (!(entity instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) {
			return;
		}

		Elite elite = mob.getAttached(ELITE);
		// The bar is removed even for non-elites, so a mob that lost its attachment does not leave
		// a stale bar.
		BossBars.Bar bar = LIVE.remove(mob);

		if (bar != null) {
			BossBars.hide(bar);
		}

		if (elite == null) {
			return;
		}

		if (elite.has(Affix.SPLITTER)) {
			split(level, mob);
		}

		MinecraftServer server = level.getServer();

		// Everyone who hit it inside the contributor window shares the kill.
		List<ServerPlayer> contributors = new ArrayList<>();

		for (UUID id : KillCredit.contributors(mob,
				SkyblockConfig.get().eliteContributorTicks)) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);

			if (player != null && !(player instanceof FakePlayer)) {
				contributors.add(player);
			}
		}

		ServerPlayer killer = KillCredit.killer(mob);

		// The killer is added if missing, so credit works even outside the contributor window.
		if (killer != null && !contributors.contains(killer)) {
			contributors.add(killer);
		}

		// Deaths with no player involved give no rewards and notify no listeners.
		if (contributors.isEmpty()) {
			return;
		}

		Turn.eliteSlain(level, mob.blockPosition());

		SkyblockConfig cfg = SkyblockConfig.get();
		long day = day(level);
		String slainBy = (killer != null ? killer : contributors.getFirst()).getName().getString();

		for (ServerPlayer player : contributors) {
			Bestiary.credit(player, mob, cfg.eliteCreditHalves, Bestiary.Source.ELITE);

			// The killer is left out here, so contributors also get slaying XP while the killer
			// does not get it twice.
			if (player != killer) {
				// Contributors other than the killer earn slaying XP too.
				Skills.award(player, Skill.SLAYING,
						SkillSources.killXp(mob, mob.getExperienceReward(level, player)));
			}

			// Bosses give no elite trophy.
			if (Bosses.of(mob).isEmpty()) {
				Trophies.give(player,
						Trophies.elite(BestiaryData.kind(mob), elite.name(), slainBy, day));
			}
		}

		RedMoon.eliteSlain(server);

		for (Listener listener : LISTENERS) {
			listener.slain(mob, elite, List.copyOf(contributors));
		}
	}

	/** Whether the entity is one of a splitter's halves. */
	public static boolean hollow(Entity mob) {
		return mob.entityTags().contains(HOLLOW_TAG);
	}

	private static void split(ServerLevel level, Mob mob) {
		EntityType<?> type = mob.getType();

		for (int i = 0; i < 2; i++) {
			// Halves spawn as MOB_SUMMONED, so spawned() never treats them as candidates, and they
			// carry no elite attachment.
			Entity copy = type.create(level, EntitySpawnReason.MOB_SUMMONED);

			if (!(copy instanceof Mob half)) {
				continue;
			}

			half.snapTo(mob.getX() + (i == 0 ? 0.4 : -0.4), mob.getY(), mob.getZ(), mob.getYRot(), 0.0F);
			half.addTag(HOLLOW_TAG);
			// Each half starts at half of its own type's default maximum health, not the elite's
			// raised one.
			half.setHealth(half.getMaxHealth() * 0.5F);
			half.setTarget(mob.getTarget());
			level.addFreshEntity(half);
		}

		level.sendParticles(ParticleTypes.WHITE_ASH, mob.getX(), mob.getY(0.5), mob.getZ(), 30, 0.5, 0.5, 0.5, 0.05);
	}

	// --- Shared ------------------------------------------------------------------------------------------------

	/** The highest Bestiary rank any crew member holds for this kind (0 when nobody does). */
	public static int crewRank(MinecraftServer server, String kind) {
		int best = 0;

		for (String member : TeamState.get(server).members()) {
			// Members are stored as UUID strings; an entry that is not a valid UUID throws.
			best = Math.max(best, Bestiary.rank(server, UUID.fromString(member), kind));
		}

		return best;
	}

	private static @Nullable ServerPlayer nearest(ServerLevel level, Mob mob, int min, int max) {
		ServerPlayer best = null;
		double bestDistance = Double.MAX_VALUE;

		for (ServerPlayer player : level.players()) {
			if (player.isSpectator() || player instanceof FakePlayer) {
				continue;
			}

			double distance = player.distanceToSqr(mob);

			if (distance < bestDistance) {
				bestDistance = distance;
				best = player;
			}
		}

		// Distances are compared squared; the nearest non-spectator, non-fake player must lie
		// between min and max blocks, so a closest player nearer than min vetoes the spawn even if
		// another player sits inside the band.
		return best != null && bestDistance >= (double) min * min && bestDistance <= (double) max * max
				? best : null;
	}

	/** The compass direction from one entity to another, as a translatable word. */
	static Component direction(Entity from, Entity to) {
		// Bearing in degrees with north (negative Z) as 0 and east (positive X) as 90; for example
		// a target 10 blocks east and 10 south gives atan2(10, -10) = 135, which rounds to index
		// 3, south_east.
		double angle = Math.toDegrees(Math.atan2(to.getX() - from.getX(), -(to.getZ() - from.getZ())));
		String[] names = {"north", "north_east", "east", "south_east", "south", "south_west",
				"west", "north_west"};
		// floorMod wraps negative sectors, so -135 degrees gives round(-3) = -3, index 5,
		// south_west; 180 and -180 both land on index 4.
		int index = (int) Math.floorMod(Math.round(angle / 45.0), 8);

		return Component.translatable("direction.ultimateskyblock." + names[index]);
	}

	static long day(ServerLevel level) {
		// Day numbering starts at 1: clock times 0 to 23999 are day 1 and 24000 is day 2.
		return level.getServer().overworld().getOverworldClockTime() / 24000L + 1;
	}
}
