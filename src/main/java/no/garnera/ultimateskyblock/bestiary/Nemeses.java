package no.garnera.ultimateskyblock.bestiary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.hardcore.WakeModifiers;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.skill.Trophies;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.BossBars;

import org.jspecify.annotations.Nullable;

/**
 * Grudges and banes. A player killed by a hostile mob while ghosts are active opens a grudge against that
 * mob's kind; the killer (or a later mob of the kind spawning nearby) becomes the bane, a named, tougher,
 * glowing mob with a boss bar. Killing the bane avenges the grudge and credits the players who fought it.
 */
public final class Nemeses {
	/** Tag added to every bane. */
	public static final String TAG = "ultimateskyblock.bane";
	/**
	 * Marks a mob as a bane and holds the UUID of the ghost whose grudge it carries. It is
	 * persistent, so a bane stays a bane across saves, and the load hook below rebuilds its bar.
	 */
	private static final AttachmentType<UUID> BANE = AttachmentRegistry.create(
			Identifier.fromNamespaceAndPath("ultimateskyblock", "bane"),
			b -> b.persistent(UUIDUtil.CODEC));
	/**
	 * Id of the max-health modifier. A bane that is marked again finds it and does not stack a
	 * second one.
	 */
	private static final Identifier HEALTH = Identifier.fromNamespaceAndPath("ultimateskyblock", "bane_health");
	/** The outline colour of a bane's glow. */
	private static final int OUTLINE = 0x3FD8F0;
	/** Ticks between glow refreshes. */
	private static final int GLOW_EVERY = 100;
	/**
	 * Live boss bars, one per loaded bane. They are in memory only: they are rebuilt on entity
	 * load and cleared when the server stops. The bane lookup and the glow refresh go through this
	 * list.
	 */
	private static final List<BossBars.Bar> BARS = new ArrayList<>();

	private Nemeses() {
	}

	public static void register() {
		ServerLivingEntityEvents.AFTER_DEATH.register(Nemeses::died);
		ServerEntityEvents.ENTITY_LOAD.register((mob, level) -> {
			// Entity load can fire for a bane that already has a bar, for example one just made in
			// bane(). The noneMatch check keeps it from getting a second bar.
			if (mob instanceof Mob m && m.hasAttached(BANE) && BARS.stream().noneMatch(bar -> bar.mob() == m)) {
				BARS.add(bar(level, m));
			}
		});
		ServerTickEvents.END_SERVER_TICK.register(Nemeses::tick);
		// Bars hold entity references from the stopped server. Hiding and clearing them keeps a
		// later server start in the same process from reusing them.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			BARS.forEach(BossBars::hide);
			BARS.clear();
		});
		// Kinds with an open grudge count double in the bestiary.
		Bestiary.factor("grudge", (player, kind, source) -> open(player.level().getServer()).contains(kind) ? 2.0 : 1.0);
		// A half-woken ghost's wake costs scaled levels.
		WakeModifiers.factor(WakeModifiers.Cost.LEVELS, "nemesis_avenged",
				c -> halfWake(c.server(), c.ghost()) ? SkyblockConfig.get().nemesisWakeLevelFactor : 1.0);
	}

	/** The kinds with an open grudge. */
	public static Set<String> open(MinecraftServer server) {
		// A set, so several open grudges against one kind still give a single factor of 2 in the
		// bestiary.
		Set<String> kinds = new HashSet<>();
		for (HuntState.Grudge grudge : HuntState.get(server).grudges()) {
			if (grudge.open()) {
				kinds.add(grudge.kind());
			}
		}
		return kinds;
	}

	public static boolean isBane(Entity entity) {
		return entity.hasAttached(BANE);
	}

	/** Whether any grudge of this ghost is half-woken. */
	public static boolean halfWake(MinecraftServer server, UUID ghost) {
		for (HuntState.Grudge grudge : HuntState.get(server).grudges()) {
			if (grudge.ghost().equals(ghost) && grudge.halfWake()) {
				return true;
			}
		}
		return false;
	}

	private static void died(LivingEntity entity, DamageSource source) {
		if (entity instanceof ServerPlayer player) {
			// Grudges open only while ghosts are active; any other player death leaves no mark.
			if (Ghosts.active(player.level().getServer())) {
				mark(player, source);
			}
		} else if (entity instanceof Mob mob && mob.hasAttached(BANE)) {
			fell(mob);
		}
	}

	/** Opens a grudge against the hostile mob that killed the player, recent attacker as fallback. */
	private static void mark(ServerPlayer player, DamageSource source) {
		MinecraftServer server = player.level().getServer();
		LivingEntity killer = null;
		// The direct killer counts only if it is hostile. Otherwise the last mob that hurt the
		// player is used, as long as that hit was within nemesisAttributionTicks of the death.
		if (source.getEntity() instanceof LivingEntity attacker
				&& attacker instanceof Enemy) {
			killer = attacker;
		} else if (player.getLastHurtByMob() != null
				&& player.tickCount - player.getLastHurtByMobTimestamp() <= SkyblockConfig.get().nemesisAttributionTicks) {
			killer = player.getLastHurtByMob();
		}
		// Boss mobs and kinds the bestiary does not count never open a grudge. A last attacker
		// that is not an Enemy is dropped here too.
		if (killer instanceof Mob mob && killer instanceof Enemy
				&& !SlayingPerks.boss(killer) && BestiaryData.counts(killer)) {
			ServerLevel level = player.level();
			HuntState state = HuntState.get(server);
			// The grudge opens with no bane, no avenger, 0 and not half-woken. The bane id is
			// filled in by bane() once a mob takes it up.
			HuntState.Grudge grudge = new HuntState.Grudge(player.getUUID(), player.getName().getString(),
					BestiaryData.kind(mob), Optional.empty(), Elites.day(level), player.blockPosition(),
					level.dimension().identifier().toString(), Optional.empty(), 0L, false);
			state.addGrudge(grudge);
			BestiarySync.changedAll(server);
			if (mob.isAlive() && !mob.isRemoved()) {
				// addGrudge is taken to append, so the new grudge sits at the last index.
				bane(mob, state.grudges().size() - 1);
			} else {
				// The killer is gone; the grudge stays open without a bane.
				MomentPayload.broadcast(server, MomentPayload.Rarity.COMMON,
						Component.translatable("message.ultimateskyblock.grudge_open", mob.getType().getDescription(),
								player.getDisplayName()).withStyle(ChatFormatting.RED));
			}
		}
	}

	/** Makes the mob the bane of the grudge at index: named, tougher, with a boss bar and glow. */
	private static void bane(Mob mob, int index) {
		MinecraftServer server = mob.level().getServer();
		HuntState state = HuntState.get(server);
		HuntState.Grudge grudge = state.grudges().get(index);
		// The grudge is updated first, so bar() below finds it open with this mob as its bane.
		state.setGrudge(index, grudge.withBane(Optional.of(mob.getUUID())));
		mob.setAttached(BANE, grudge.ghost());
		mob.addTag(TAG);
		// Keeps the bane from despawning while the grudge is still open.
		mob.setPersistenceRequired();
		mob.setCustomName(Component.translatable("entity.ultimateskyblock.bane", grudge.name())
				.withStyle(ChatFormatting.RED));
		mob.setCustomNameVisible(true);
		AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
		if (health != null && !health.hasModifier(HEALTH)) {
			// With ADD_MULTIPLIED_TOTAL, a factor of 3.0 adds +2.0, so 20 max health becomes 60. A
			// factor of 1.0 adds nothing.
			health.addPermanentModifier(new AttributeModifier(HEALTH,
					SkyblockConfig.get().nemesisHealthFactor - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
		// Health is raised to the new maximum; otherwise the bane would spawn at its old health.
		mob.setHealth(mob.getMaxHealth());
		if (BARS.stream().noneMatch(bar -> bar.mob() == mob)) {
			BARS.add(bar((ServerLevel) mob.level(), mob));
		}
		MomentPayload.broadcast(server, MomentPayload.Rarity.COMMON, Component.translatable(
						"message.ultimateskyblock.bane_marked", mob.getType().getDescription(), grudge.name(),
						Component.translatable("bestiary.ultimateskyblock.page.event.nemesis"))
				.withStyle(ChatFormatting.RED));
		glow(server, mob);
	}

	/** Whether this freshly spawned mob takes up an open grudge of its kind, near the death spot or a player. */
	static boolean claim(Mob mob) {
		MinecraftServer server = mob.level().getServer();
		HuntState state = HuntState.get(server);
		List<HuntState.Grudge> grudges = state.grudges();
		String kind = BestiaryData.kind(mob);
		double radius = SkyblockConfig.get().nemesisRegrudgeRadius;
		for (int i = 0; i < grudges.size(); i++) {
			HuntState.Grudge grudge = grudges.get(i);
			if (grudge.open() && grudge.bane().isEmpty() && grudge.kind().equals(kind)) {
				// A mob is near if it is within the radius of the death spot in the same
				// dimension, or within the radius of any player in its own level.
				boolean near = grudge.dimension().equals(mob.level().dimension().identifier().toString())
						&& grudge.pos().closerToCenterThan(mob.position(), radius);
				for (ServerPlayer player : server.getPlayerList().getPlayers()) {
					near |= player.level() == mob.level() && player.distanceToSqr(mob) <= radius * radius;
				}
				if (near) {
					// Only the first open, unclaimed grudge of the kind is taken. One mob carries
					// at most one grudge.
					bane(mob, i);
					return true;
				}
			}
		}
		return false;
	}

	/** A bane died: avenges its grudge and credits the players who fought it, or frees the grudge if none did. */
	private static void fell(Mob mob) {
		MinecraftServer server = mob.level().getServer();
		HuntState state = HuntState.get(server);
		UUID ghost = mob.getAttached(BANE);
		// The bar goes whether or not a grudge is found below, so a bane whose grudge is already
		// closed keeps no bar.
		BARS.removeIf(bar -> {
			if (bar.mob() == mob) {
				BossBars.hide(bar);
				return true;
			}
			return false;
		});
		List<HuntState.Grudge> grudges = state.grudges();
		int index = -1;
		// This scan keeps the last match, so the newest open grudge naming this mob wins.
		for (int i = 0; i < grudges.size(); i++) {
			if (grudges.get(i).open() && grudges.get(i).bane().filter(mob.getUUID()::equals).isPresent()) {
				index = i;
			}
		}
		if (index < 0) {
			return;
		}
		HuntState.Grudge grudge = grudges.get(index);
		List<ServerPlayer> contributors = new ArrayList<>();
		for (UUID id : KillCredit.contributors(mob, SkyblockConfig.get().eliteContributorTicks)) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			// Offline contributors and fake players get no credit and cannot avenge.
			if (player != null && !(player instanceof FakePlayer)) {
				contributors.add(player);
			}
		}
		ServerPlayer killer = KillCredit.killer(mob);
		// The killer is credited even if KillCredit did not list it as a contributor, and is never
		// added twice.
		if (killer != null && !contributors.contains(killer)) {
			contributors.add(killer);
		}
		if (contributors.isEmpty()) {
			// No player took part: the grudge stays open and waits for a new bane.
			for (int i = 0; i < grudges.size(); i++) {
				if (grudges.get(i).open() && grudges.get(i).bane().filter(mob.getUUID()::equals).isPresent()) {
					state.setGrudge(i, grudges.get(i).withBane(Optional.empty()));
				}
			}
			MomentPayload.broadcast(server, MomentPayload.Rarity.COMMON, Component.translatable(
							"message.ultimateskyblock.grudge_passes", grudge.name(), mob.getType().getDescription())
					.withStyle(ChatFormatting.RED));
			return;
		}
		// The killer avenges; without one, the first contributor.
		ServerPlayer avenger = killer != null ? killer : contributors.getFirst();
		long day = Elites.day((ServerLevel) mob.level());
		// The grudge is recorded as half-woken only if its ghost is still a ghost when the bane
		// falls. That flag scales the wake cost through the factor set up in register().
		boolean ghostStill = ghost != null && TeamState.get(server).isGhost(ghost);
		for (int i = 0; i < grudges.size(); i++) {
			if (i != index && grudges.get(i).open() && grudges.get(i).bane().filter(mob.getUUID()::equals).isPresent()) {
				state.setGrudge(i, grudges.get(i).avenged(avenger.getName().getString(), day,
						TeamState.get(server).isGhost(grudges.get(i).ghost())));
			}
		}
		state.setGrudge(index, grudge.avenged(avenger.getName().getString(), day, ghostStill));
		BestiarySync.changedAll(server);
		for (ServerPlayer player : contributors) {
			Bestiary.credit(player, mob, SkyblockConfig.get().nemesisCreditHalves, Bestiary.Source.NEMESIS);
		}
		Progress.addCounter(avenger, "ultimateskyblock:banes_avenged", 1L);
		Trophies.give(avenger, Trophies.bane(grudge.kind(), grudge.name(), avenger.getName().getString(), day));
		mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
				Signals.sound("toast.challenge"), SoundSource.PLAYERS, 0.8f, 1.0f);
		MomentPayload.broadcast(server, MomentPayload.Rarity.RARE, Component.translatable(ghostStill
								? "message.ultimateskyblock.bane_avenged_wake" : "message.ultimateskyblock.bane_avenged",
						grudge.name(), avenger.getDisplayName()).withStyle(ChatFormatting.GOLD));
	}

	/** Clears the half-wake mark on every grudge of this ghost. */
	public static void woken(MinecraftServer server, UUID ghost) {
		HuntState state = HuntState.get(server);
		List<HuntState.Grudge> grudges = state.grudges();
		for (int i = 0; i < grudges.size(); i++) {
			if (grudges.get(i).ghost().equals(ghost) && grudges.get(i).halfWake()) {
				state.setGrudge(i, grudges.get(i).woken());
			}
		}
	}

	/** Every second: drops bars of dead banes, refreshes the glow, and wakes half-woken ghosts no longer ghosts. */
	private static void tick(MinecraftServer server) {
		// Runs every 20 ticks and only while a bar exists. Since GLOW_EVERY is a multiple of 20,
		// the glow check below still hits every 100 ticks.
		if (BARS.isEmpty() || server.getTickCount() % 20 != 0) {
			return;
		}
		BARS.removeIf(bar -> {
			if (!bar.mob().isAlive() || bar.mob().isRemoved()) {
				BossBars.hide(bar);
				return true;
			}
			return false;
		});
		for (BossBars.Bar bar : BARS) {
			Mob mob = (Mob) bar.mob();
			if (server.getTickCount() % GLOW_EVERY == 0) {
				glow(server, mob);
			}
		}
		for (HuntState.Grudge grudge : HuntState.get(server).grudges()) {
			// Once the ghost is no longer a ghost, its half-wake marks are cleared. woken()
			// replaces grudges in the list being iterated here.
			if (grudge.halfWake() && !TeamState.get(server).isGhost(grudge.ghost())) {
				woken(server, grudge.ghost());
			}
		}
	}

	/** The boss bar for a bane, showing its victim's name and the grudge's day. */
	private static BossBars.Bar bar(ServerLevel level, Mob mob) {
		UUID ghost = mob.getAttached(BANE);
		String name = "?";
		long day = 0;
		// If the ghost has several open grudges, the last one supplies the name and day. With
		// none, "?" and day 0 are shown.
		for (HuntState.Grudge grudge : HuntState.get(mob.level().getServer()).grudges()) {
			if (grudge.ghost().equals(ghost) && grudge.open()) {
				name = grudge.name();
				day = grudge.day();
			}
		}
		return BossBars.show(level, mob, BossBars.Style.BANE,
				Component.translatable("bossbar.ultimateskyblock.bane", name, day));
	}

	private static void glow(MinecraftServer server, Mob mob) {
		double range = SkyblockConfig.get().nemesisGlowRange;
		List<ServerPlayer> viewers = new ArrayList<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.level() == mob.level() && player.distanceToSqr(mob) <= range * range) {
				viewers.add(player);
			}
		}
		// The glow lasts 20 ticks longer than the refresh period, so it does not flicker off
		// between refreshes.
		Glow.send(viewers, List.of(mob), OUTLINE, GLOW_EVERY + 20);
	}

	/** The living bane of a ghost, or null if none has a bar. */
	public static @Nullable Mob bane(MinecraftServer server, UUID ghost) {
		for (BossBars.Bar bar : BARS) {
			// Takes the first bar whose mob carries this ghost's id. A bane that is not loaded has
			// no bar, so null is returned for it.
			if (ghost.equals(bar.mob().getAttached(BANE))) {
				return (Mob) bar.mob();
			}
		}
		return null;
	}

}
