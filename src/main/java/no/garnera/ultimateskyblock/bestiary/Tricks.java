/*
 * Decides whether a player's hit, shot or shield block counters a mob's tell, and applies the
 * effect. A player can only trick a mob they know: knows() checks rank or plinth lending and the
 * exemption rules. The public entry points attack, hurt, returns, steadyGaze and shield each run
 * their own checks, then route every success through landed(), which shows particles, plays a
 * sound, emits a signal, sends the overlay message and notifies listeners. Witch and drowned
 * effects are stored as expiry game times in attachments, and grounded phantoms are kept in
 * FALLING, which tick() pulls down each server tick. register() hooks that tick and must run
 * before phantoms can be grounded.
 */
package no.garnera.ultimateskyblock.bestiary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.mixin.slaying.PlayerCritInvoker;
import no.garnera.ultimateskyblock.network.TellPayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.skill.perks.Tells;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

public final class Tricks {

	/**
	 * Called in registration order by landed() after each trick; nothing ever removes an entry.
	 */
	private static final List<Listener> LISTENERS = new ArrayList<>();
	/**
	 * If any rule matches a mob, knows() returns false for it, so no trick can land on it.
	 */
	private static final List<Predicate<LivingEntity>> EXEMPT = new ArrayList<>();
	/**
	 * Holds the game time until which the witch cannot drink; set by the bottle trick and read by
	 * bottleKnocked().
	 */
	private static final AttachmentType<Long> NO_DRINK = AttachmentRegistry.create(Identifier.fromNamespaceAndPath("ultimateskyblock", "trick_no_drink"));
	/**
	 * Holds the game time until which the drowned stays disarmed; set by the disarm trick and read
	 * by disarmed().
	 */
	private static final AttachmentType<Long> DISARMED = AttachmentRegistry.create(Identifier.fromNamespaceAndPath("ultimateskyblock", "trick_disarmed"));
	/** Gold dust shown where a trick lands. */
	private static final DustParticleOptions GOLD = new DustParticleOptions(0xFFD24A, 1.1f);
	/** Phantoms forced from the sky stay grounded while their stagger holds. */
	private static final List<Mob> FALLING = new ArrayList<>();

	private Tricks() {
	}

	/**
	 * Each call adds another tick handler, so calling this twice would pull grounded phantoms down
	 * twice per tick. Clearing on stop keeps FALLING from holding mobs from a server that has shut
	 * down.
	 */
	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(Tricks::tick);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> Tricks.FALLING.clear());
	}

	/**
	 * Registered through listen() and called synchronously from landed() on the server thread.
	 */
	public interface Listener {

		/** A reaction landed on a mob the player knows. */
		void onTrick(ServerPlayer player, LivingEntity mob, String trick);
	}

	/** Hear every landed reaction. */
	public static void listen(Listener listener) {
		// Duplicates are not filtered, so adding the same listener twice makes it fire twice per
		// trick.
		LISTENERS.add(listener);
	}

	/** Exclude mobs matching the rule from tricks. */
	public static void exempt(Predicate<LivingEntity> rule) {
		// Rules are checked before rank, so an exemption overrides both bestiary rank and plinth
		// lending.
		EXEMPT.add(rule);
	}

	/** Known = earned by bestiary rank, or lent by an activated plinth. */
	public static boolean knows(ServerPlayer player, LivingEntity mob) {
		// Fake players, spectators and bosses are ruled out before any rule or rank lookup.
		if (player instanceof FakePlayer || player.isSpectator() || SlayingPerks.boss(mob)) return false;
		for (Predicate<LivingEntity> rule : Tricks.EXEMPT) {
			if (rule.test(mob)) return false;
		}
		// For example, with bestiaryTrickRank 3, a rank 2 player knows the mob only if a plinth
		// lends its kind.
		return Ranks.rank(player, mob) >= SkyblockConfig.get().bestiaryTrickRank
				|| Plinths.lendsTrick(player, Ranks.kind(mob));
	}

	/**
	 * The landed reactions on a hit. Returns the trick for callers,
	 * or null when nothing triggered.
	 */
	public static @Nullable String attack(ServerPlayer player, LivingEntity mob) {
		// Off a server level nothing can land, so the result is null.
		if (!(mob.level() instanceof ServerLevel level)) return null;
		SkyblockConfig cfg = SkyblockConfig.get();
		// The jam is checked before the tell window because it needs no tell and no crit. It also
		// neither consumes a tell nor looks at the TELLBREAKER perk.
		if (mob instanceof Pillager pillager && pillager.isChargingCrossbow() && knows(player, mob)) {
			pillager.stopUsingItem();
			pillager.setChargingCrossbow(false);
			Tells.stagger(mob, cfg.trickJamTicks);
			Tricks.landed(level, player, mob, "jam");
			return "jam";
		}
		TellPayload.Kind tell = Tells.window(mob);
		if (tell == null || !knows(player, mob)) return null;
		// A crit needs a nearly full attack charge (over 0.9) plus the vanilla crit conditions
		// reached through the invoker. Only the snuff and stagger cases require it.
		boolean crit = player.getAttackStrengthScale(0.5f) > 0.9f && ((PlayerCritInvoker) player).ultimateskyblock$canCriticalAttack(mob);
		// Used as the base of the attachment expiries. For example, now 1000 and trickBottleTicks
		// 100 block drinking while the game time is below 1100.
		long now = level.getGameTime();
		String trick;
		// The open tell must match the mob's class. On a mismatch the method returns null before
		// anything is consumed or shown.
		switch (tell) {
			case SWELL -> {
				if (!(mob instanceof Creeper) || !crit) return null;
				trick = "snuff";
				Tells.stagger(mob, cfg.trickSnuffTicks);
			}
			case SWING -> {
				if (!(mob instanceof Zombie) || !crit) return null;
				trick = "stagger";
				Tells.stagger(mob, cfg.trickStaggerTicks);
			}
			case CROUCH -> {
				if (!(mob instanceof Spider)) return null;
				trick = "flip";
				Tells.stagger(mob, cfg.trickFlipTicks);
			}
			case DRINK -> {
				if (!(mob instanceof Witch)) return null;
				trick = "bottle";
				mob.setAttached(NO_DRINK, now + cfg.trickBottleTicks);
				level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.GLASS_BOTTLE), mob.getX(), mob.getEyeY(), mob.getZ(), 10, 0.2, 0.1, 0.2, 0.08);
				level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 0.9f, 1.1f);
			}
			case SWOOP -> {
				if (!(mob instanceof Phantom phantom)) return null;
				trick = "ground";
				Tells.stagger(mob, cfg.trickGroundTicks);
				// The contains check keeps each phantom in FALLING once, so tick() slows it only
				// once per tick.
				if (!FALLING.contains(phantom)) FALLING.add(phantom);
			}
			case THROW -> {
				if (!(mob instanceof Drowned drowned)) return null;
				trick = "disarm";
				mob.setAttached(DISARMED, now + cfg.trickDisarmTicks);
				drowned.stopUsingItem();
			}
			default -> {
				return null;
			}
		}
		// Players with the TELLBREAKER perk leave the tell open. Without it the tell is consumed,
		// so the same window cannot give a second trick.
		if (!Perk.TELLBREAKER.has(player)) Tells.consume(mob);
		Tricks.landed(level, player, mob, trick);
		return trick;
	}

	/** A snowball into a known blaze's flame tell snuffs it. */
	public static void hurt(LivingEntity victim, DamageSource source) {
		// All of these must hold: a blaze victim, a snowball as the direct cause, a server player
		// as owner, a server level and an open FLAME tell. The tell is then consumed whatever
		// perks the player has.
		if (!(victim instanceof Blaze)) return;
		if (!(source.getDirectEntity() instanceof Snowball)) return;
		if (!(source.getEntity() instanceof ServerPlayer player) || !(victim.level() instanceof ServerLevel level)) return;
		if (Tells.window(victim) != TellPayload.Kind.FLAME || !knows(player, victim)) return;
		Tells.consume(victim);
		Tells.stagger(victim, SkyblockConfig.get().trickSnuffTicks);
		level.sendParticles(ParticleTypes.SMOKE, victim.getX(), victim.getY(0.5), victim.getZ(), 16, 0.4, 0.4, 0.4, 0.02);
		level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.8f, 1.2f);
		Tricks.landed(level, player, victim, "snuff_shot");
	}

	/** Whether a known ghast's fireball is returned; true when the trick applied. */
	public static boolean returns(ServerPlayer player, Projectile fireball) {
		// No tell window is checked here, only the ghast owner and knows(). Off a server level the
		// trick still returns true, but without feedback.
		if (!(fireball.getOwner() instanceof Ghast ghast) || !knows(player, ghast)) return false;
		if (player.level() instanceof ServerLevel level) {
			Tricks.landed(level, player, ghast, "return");
		}
		return true;
	}

	/** Whether the player can hold a known enderman's gaze. */
	public static boolean steadyGaze(Player player, LivingEntity enderman) {
		// A client-side player is not a ServerPlayer, so it always gets false here.
		return player instanceof ServerPlayer server && knows(server, enderman);
	}

	/** Shield block: catch a skeleton's arrow, or parry a melee swing. */
	public static boolean shield(LivingEntity holder, DamageSource source) {
		// Catching is tried first and short-circuits, so a caught arrow is never also treated as a
		// parry.
		return catchArrow(holder, source) || parry(holder, source);
	}

	/** A shield raised early enough against a known melee attacker staggers it. */
	private static boolean parry(LivingEntity holder, DamageSource source) {
		if (!(holder instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return false;
		// Requiring the direct entity to be the attacker itself restricts parries to melee hits,
		// since projectiles are direct entities of their own.
		if (source.getDirectEntity() != source.getEntity() || !(source.getEntity() instanceof Mob attacker)) return false;
		if (!(attacker instanceof Vindicator
				|| attacker instanceof Piglin
				|| attacker instanceof PiglinBrute
				|| attacker instanceof WitherSkeleton)) return false;
		// getTicksUsingItem counts how long the shield has been raised. With a window of 10, a
		// shield raised 8 ticks ago parries and one raised 12 ticks ago does not.
		if (player.getTicksUsingItem() > SkyblockConfig.get().trickParryWindowTicks || !knows(player, attacker)) return false;
		Tells.consume(attacker);
		Tells.stagger(attacker, SkyblockConfig.get().trickParryTicks);
		Tricks.landed(level, player, attacker, "parry");
		return true;
	}

	/** The parry's twin: a skeleton's arrow caught on the shield becomes yours. */
	private static boolean catchArrow(LivingEntity holder, DamageSource source) {
		if (!(holder instanceof ServerPlayer player) || !(source.getDirectEntity() instanceof AbstractArrow arrow)) return false;
		if (!(arrow.getOwner() instanceof AbstractSkeleton skeleton) || !(player.level() instanceof ServerLevel level)) return false;
		if (!knows(player, skeleton)) return false;
		// One arrow is copied from the arrow's pickup stack, which keeps tipped arrows as they
		// are. An empty stack falls back to a plain arrow.
		ItemStack caught = arrow.getPickupItemStackOrigin().copyWithCount(1);
		if (caught.isEmpty()) caught = new ItemStack(Items.ARROW);
		// If the inventory is full, the arrow is dropped at the player instead of lost.
		if (!player.getInventory().add(caught)) player.drop(caught, false, Prediction.SERVER_ONLY);
		// Discarding the entity stops it from lingering as a second arrow that could also be
		// picked up.
		arrow.discard();
		Tricks.landed(level, player, skeleton, "catch");
		return true;
	}

	/** A struck witch cannot drink until the timer runs out. */
	public static boolean bottleKnocked(LivingEntity witch) {
		// A missing attachment means the trick never hit, so the witch may drink. The limit is
		// strict: at the expiry tick itself this is already false.
		Long until = witch.getAttached(NO_DRINK);
		return until != null && until > witch.level().getGameTime();
	}

	/** A disarmed drowned cannot reach for the trident. */
	public static boolean disarmed(LivingEntity drowned) {
		Long until = drowned.getAttached(DISARMED);
		// Uses the same expiry rule as bottleKnocked: an unset attachment or a reached time means
		// not disarmed.
		return until != null && until > drowned.level().getGameTime();
	}

	/**
	 * Shared feedback for every trick. The effects are placed at different heights on the mob:
	 * dust at 0.6, the signal block at 0.8 and the sound at the feet.
	 */
	private static void landed(ServerLevel level, ServerPlayer player, LivingEntity mob, String trick) {
		level.sendParticles(GOLD, mob.getX(), mob.getY(0.6), mob.getZ(), 12, 0.3, 0.35, 0.3, 0.0);
		// Emit a notable signal where the trick landed.
		Signals.emit(level, BlockPos.containing(mob.getX(), mob.getY(0.8), mob.getZ()), Signals.Tier.NOTABLE, Signals.cue("trick.landed"));
		level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 0.8f, 1.8f);
		// The trick name picks the lang key and the mob type name fills its argument. For example,
		// "jam" uses message.ultimateskyblock.trick.jam.
		Overlay.send(player, Component.translatable("message.ultimateskyblock.trick." + trick, mob.getType().getDescription()).withStyle(ChatFormatting.GOLD));
		for (Listener listener : LISTENERS) {
			listener.onTrick(player, mob, trick);
		}
	}

	/**
	 * Drops phantoms that are removed, dead or no longer staggered, so the list only ever holds
	 * live grounded ones.
	 */
	private static void tick(MinecraftServer server) {
		Iterator<Mob> it = FALLING.iterator();
		while (it.hasNext()) {
			Mob mob = it.next();
			if (mob.isRemoved() || !mob.isAlive() || !Tells.staggered(mob)) {
				it.remove();
				continue;
			}
			if (!mob.onGround()) {
				Vec3 v = mob.getDeltaMovement();
				// Horizontal speed is halved and vertical speed is capped at -0.6. For example,
				// (0.4, 0.2, -0.2) becomes (0.2, -0.6, -0.1), while a faster fall such as -1.0 is
				// kept. needsSync pushes the changed motion to clients.
				mob.setDeltaMovement(v.x * 0.5, Math.min(v.y, -0.6), v.z * 0.5);
				mob.needsSync = true;
			}
		}
	}
}
