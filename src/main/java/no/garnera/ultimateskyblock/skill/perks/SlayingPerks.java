/*
 * Runs the server-side slaying perks: executions, Cleave and reap arc strikes, Void Shove with
 * bowling, Warcry with Muster, the Reaping Arc capstone, projectile return, and trap kills sent to
 * the soul jars. register() hooks the game events once at startup. An attack records a pending
 * Swing that afterAttack consumes when the hit lands. Damage and death events settle deed credit
 * from the UUID-keyed marks left by shoves, pulls and arcs. The end-of-tick handler clears pending
 * swings, re-aims homing projectiles, advances bowling and Muster, and every 200 ticks prunes
 * marks too old to earn credit. All state is static and is cleared when the server stops.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.bestiary.Tricks;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.fishing.Horrors;
import no.garnera.ultimateskyblock.mixin.slaying.LivingEntityAccessor;
import no.garnera.ultimateskyblock.network.SlayingStatePayload;
import no.garnera.ultimateskyblock.oath.HunterTier;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Capstone;
import no.garnera.ultimateskyblock.skill.Capstones;
import no.garnera.ultimateskyblock.skill.Chords;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Duos;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.MasterDeeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.PerkToggles;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

public final class SlayingPerks {
    /**
     * Tag added to each mob only for the duration of the Reaping Arc damage call, so code reacting
     * to that damage can tell an arc hit apart.
     */
    public static final String HARVESTED = "ultimateskyblock.harvested";
    /**
     * Tag on a projectile that has been sent back or turned aside; it stops the same projectile
     * being returned twice and lets afterDeath credit Return to Sender kills.
     */
    public static final String RETURNED = "ultimateskyblock.returned";

    /**
     * Exact entity types that are exempt from executions, shoves, Warcry, bowling and the far
     * harvest ring, and whose projectiles are never turned aside.
     */
    private static final Set<EntityType<?>> BOSSES = Set.of(EntityTypes.ENDER_DRAGON, EntityTypes.WITHER, EntityTypes.WARDEN,
            EntityTypes.ELDER_GUARDIAN);
    /**
     * An entity carrying either tag counts as elite, which changes the execution threshold and
     * earns the second Executioner deed.
     */
    private static final Set<String> ELITE_TAGS = Set.of("ultimateskyblock.elite", "ultimateskyblock.bane");
    /**
     * Dust particle drawn along the diagonal slash of an execution.
     */
    private static final DustParticleOptions SLASH = new DustParticleOptions(0xEDE6D3, 1.4F);
    /**
     * Ticks a Warcry pull stays live: the window in which strikes on pulled mobs count, the
     * lifetime of a Muster answer, and a lower bound on how long marks are kept.
     */
    private static final int PULL_TICKS = 200;
    private static final double ARRIVED = 3.0;
    /**
     * Slowness amplifier applied by Muster; amplifier 2 is the third effect level.
     */
    private static final int MUSTER_SLOW = 2;
    /**
     * Horizontal speed, in blocks per tick, below which a bowling ball is treated as resting and
     * pushes nothing.
     */
    private static final double ROLLING = 0.15;
    /**
     * Minimum speed for a re-aimed arrow; aim() keeps the projectile's own speed when it is
     * faster.
     */
    private static final double ARROW_SPEED = 1.5;
    /**
     * Minimum speed for a re-aimed fireball or other non-arrow projectile.
     */
    private static final double FIREBALL_SPEED = 0.8;

    private SlayingPerks() {
    }

    /**
     * Snapshot taken when the attack starts: the target, whether attack strength was above 0.9,
     * and whether the hit qualifies for Void Shove.
     */
    private record Swing(LivingEntity target, boolean charged, boolean shove) {
    }

    /**
     * Which player acted on an entity, and at which game tick; credit windows compare this tick
     * against the tick of death or of the strike.
     */
    private record Mark(UUID player, long tick) {
    }

    /**
     * A returned projectile that is re-aimed at its shooter every tick until the game time passes
     * until.
     */
    private record Homing(Projectile projectile, LivingEntity shooter, long until) {
    }

    /**
     * A mob launched by a honed Void Shove. pins holds the mobs it has already knocked, so each
     * one is hit at most once per ball.
     */
    private record Ball(LivingEntity mob, UUID shover, long until, Set<UUID> pins) {
    }

    /**
     * A mob pulled by a honed Warcry that could path to the shouter; it is slowed once it comes
     * within 3 blocks, or dropped after until.
     */
    private record Answer(Mob mob, UUID shouter, long until) {
    }

    /**
     * The set of distinct pulled mobs struck during one game tick, kept per puller.
     */
    private record Struck(long tick, Set<UUID> mobs) {
    }

    // State of an attack in progress, consumed once the hit lands.
    private static final Map<UUID, Swing> SWINGS = new HashMap<>();
    // Game tick at which each player's Void Shove is ready again.
    private static final Map<UUID, Long> SHOVE_READY = new HashMap<>();
    // Who last shoved each mob, and when.
    private static final Map<UUID, Mark> SHOVED = new HashMap<>();
    /**
     * Mobs drawn in by Warcry, keyed by mob UUID, with the puller and the tick of the pull.
     */
    private static final Map<UUID, Mark> PULLED = new HashMap<>();
    // Mobs struck by a Reaping Arc, with who struck them and when.
    private static final Map<UUID, Mark> ARCED = new HashMap<>();
    // When each player's swing was last refunded by an execution.
    private static final Map<UUID, Long> REFUNDS = new HashMap<>();
    /**
     * Returned projectiles being steered back at their shooters.
     */
    private static final List<Homing> HOMING = new ArrayList<>();
    /**
     * Active bowling balls from honed Void Shoves.
     */
    private static final List<Ball> BALLS = new ArrayList<>();
    /**
     * Muster answers that are waiting for their mob to arrive.
     */
    private static final List<Answer> ANSWERS = new ArrayList<>();
    /**
     * Keyed by the puller's UUID; only the entry for the current tick is meaningful.
     */
    private static final Map<UUID, Struck> STRUCK = new HashMap<>();

    /**
     * Must run once at startup; it also registers the other slaying modules in the order listed.
     */
    public static void register() {
        AttackEntityCallback.EVENT.register(SlayingPerks::attack);
        PerkKey.verb((player, held) -> SlayingPerks.weapon(held) && Perk.WARCRY.has(player),
                SlayingPerks::warcry);
        Capstones.effect(Capstone.REAPING_ARC, SlayingPerks::reapingArc);
        ServerLivingEntityEvents.AFTER_DAMAGE.register(SlayingPerks::afterDamage);
        ServerLivingEntityEvents.AFTER_DEATH.register(SlayingPerks::afterDeath);
        ServerTickEvents.END_SERVER_TICK.register(SlayingPerks::tick);
        // Deferred with server.execute so the sync runs as a later server task rather than inside
        // the join callback.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> sync(handler.player, false)));
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, from, to) ->
                sync(player, false));
        // Static state survives across server runs in the same process, so entity references and
        // marks from one world are dropped when its server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SWINGS.clear();
            SHOVE_READY.clear();
            SHOVED.clear();
            PULLED.clear();
            ARCED.clear();
            REFUNDS.clear();
            HOMING.clear();
            BALLS.clear();
            ANSWERS.clear();
            STRUCK.clear();
        });
        Tells.register();
        WarHorn.register();
        SoulJars.register();
        HorrorDuos.register();
        HunterTier.register();
        MobFarm.register();
        BossFight.register();
        BossTells.register();
    }

    /** Hostile living entities that are not players. */
    public static boolean monster(Entity entity) {
        return entity instanceof LivingEntity && entity instanceof Enemy && !(entity instanceof Player);
    }

    /**
     * Matches by exact entity type only; elite tags do not make an entity a boss.
     */
    public static boolean boss(Entity entity) {
        return BOSSES.contains(entity.getType());
    }

    /** Items the slaying perks treat as weapons. */
    public static boolean weapon(ItemStack stack) {
        return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES) || stack.is(ItemTags.SPEARS)
                || stack.is(Items.MACE);
    }

    static boolean elite(Entity entity) {
        // True when any of the entity's tags is in ELITE_TAGS.
        return entity.entityTags().stream().anyMatch(ELITE_TAGS::contains);
    }

    /** True when one more point of damage would break the tool. */
    private static boolean worn(ItemStack tool) {
        // Example: max damage 250 with damage value 249 leaves 1 point, so the tool is worn. An
        // undamageable item is never worn.
        return tool.isDamageableItem() && tool.getMaxDamage() - tool.getDamageValue() <= 1;
    }

    /**
     * Ignores anything but real, non-spectating server players, and does nothing while skills are
     * inactive. A SUCCESS result is returned only when the perk has already dealt with the target
     * (a returned projectile or an execution), so the normal hit does not also apply. Otherwise it
     * returns PASS and only records the swing.
     */
    private static InteractionResult attack(Player who, Level world, InteractionHand hand, Entity target,
                                            @Nullable EntityHitResult hit) {
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel)
                || (player instanceof FakePlayer) || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        if (!Skills.active(player.level().getServer())) {
            return InteractionResult.PASS;
        }
        // The projectile branch runs first; if sendBack refuses, the projectile is not a monster,
        // so the method falls through to PASS below.
        if (target instanceof Projectile projectile
                && (Perk.RETURN_TO_SENDER.has(player) || Tricks.returns(player, projectile))
                && sendBack(player, projectile)) {
            return InteractionResult.SUCCESS;
        }
        // Hits on a dragon part count against the dragon itself.
        if (target instanceof EnderDragonPart part) {
            Tells.tryBreak(player, part.parentMob);
            return InteractionResult.PASS;
        }
        if (!(target instanceof LivingEntity living) || !monster(living)) {
            return InteractionResult.PASS;
        }
        // An execution replaces the swing entirely, with refund true so durability, refund and
        // reap follow.
        if (execute(player, living, true)) {
            return InteractionResult.SUCCESS;
        }
        Tricks.attack(player, living);
        Tells.tryBreak(player, living);
        // Remembered so afterAttack can follow through once the hit lands.
        SWINGS.put(player.getUUID(), new Swing(living,
                player.getAttackStrengthScale(0.5F) > 0.9F, shoves(player, living)));
        return InteractionResult.PASS;
    }

    /** After the hit has landed, whatever rides on it. */
    public static void afterAttack(Player who, Entity target) {
        if (!(who instanceof ServerPlayer player)) {
            return;
        }
        // Removing the entry makes a swing fire its effects at most once; the target is compared
        // by reference, so a hit on any other entity discards it.
        Swing swing = SWINGS.remove(player.getUUID());
        if (swing == null || swing.target() != target) {
            return;
        }
        if (swing.shove()) {
            shove(player, swing.target());
        }
        // The held item is checked again because the weapon may have broken or changed between the
        // attack and the landed hit.
        if (swing.charged() && Perk.CLEAVE.has(player) && weapon(player.getMainHandItem())) {
            cleave(player, swing.target());
        }
    }

    /** On a swing: keeps a fresh refund charged and sends back fireballs in front of the player. */
    public static void swing(ServerPlayer player) {
        Long refund = REFUNDS.remove(player.getUUID());
        // Any stored refund is consumed by this swing. When the swing comes at most 2 ticks after
        // the execution, for example an execution at tick 500 and a swing at tick 502, the attack
        // ticker is set high again so the new swing reads as fully charged.
        if (refund != null && player.level().getGameTime() - refund <= 2L) {
            ((LivingEntityAccessor) player).ultimateskyblock$setAttackStrengthTicker(Integer.MAX_VALUE / 2);
        }
        // Only players holding Return to Sender go on to deflect fireballs by swinging.
        if (!Perk.RETURN_TO_SENDER.has(player) || player.isSpectator() || (player instanceof FakePlayer)) {
            return;
        }
        // Cone test: dot of the unit direction with the look vector at least 0.5 means within 60
        // degrees of where the player looks, for example dead ahead gives 1.0 and a fireball at a
        // right angle gives 0.
        double reach = SkyblockConfig.get().returnReach;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        for (Projectile projectile : player.level().getEntitiesOfClass(Projectile.class,
                player.getBoundingBox().inflate(reach),
                p -> p instanceof LargeFireball || p instanceof SmallFireball)) {
            Vec3 to = projectile.position().subtract(eye);
            if (to.lengthSqr() <= reach * reach && to.normalize().dot(look) >= 0.5) {
                sendBack(player, projectile);
            }
        }
    }

    /** An execution refunds the swing: the attack is fully charged again. */
    static void refund(ServerPlayer player) {
        ((LivingEntityAccessor) player).ultimateskyblock$setAttackStrengthTicker(Integer.MAX_VALUE / 2);
        // The timestamp lets swing() restore the full charge if the client's next swing arrives
        // right after the execution; sync with refund true tells the client.
        REFUNDS.put(player.getUUID(), player.level().getGameTime());
        sync(player, true);
    }

    /**
     * Executioner: a monster below the health threshold dies outright. Bosses are exempt.
     */
    static boolean execute(ServerPlayer player, LivingEntity target, boolean refund) {
        // Needs the perk, a living non-boss monster, and a target that is still alive, so an
        // entity already dying is not executed twice.
        if (!Perk.EXECUTIONER.has(player) || !monster(target) || boss(target) || !target.isAlive()) {
            return false;
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        boolean elite = elite(target);
        boolean honed = Honed.has(player, Perk.EXECUTIONER);
        double threshold = SlayingRules.executeThreshold(cfg.executeThreshold, cfg.executeHonedThreshold,
                cfg.executeEliteThreshold, cfg.welcomePartyThreshold, honed, elite,
                HorrorDuos.welcome(player, target));
        // The threshold is a fraction of max health. Example: max health 20 and threshold 0.25
        // execute at 5 health or below; at 5.5 the method returns false and the normal attack
        // proceeds.
        if (target.getHealth() > target.getMaxHealth() * threshold) {
            return false;
        }
        ServerLevel level = player.level();
        ItemStack weapon = player.getMainHandItem();
        DamageSource source = weapon.getDamageSource(player);
        // Credit the player before the target dies.
        target.setLastHurtByPlayer(player, 100);
        KillCredit.tag(target, player);
        // Show the hit to clients without dealing damage.
        level.broadcastDamageEvent(target, source);
        // Health goes to zero before die() so the target is no longer alive while death handling
        // runs, and no armor or damage reduction applies.
        target.setHealth(0.0F);
        target.die(source);
        // The finishing stroke carries the swing into the kill: a diagonal slash across the body.
        Vec3 at = target.position().add(0.0, target.getBbHeight() * 0.6, 0.0);
        // Perpendicular to the look direction in the horizontal plane. Seven points from i = -3 to
        // 3, spaced 0.18 sideways and 0.12 up, draw a slash about 1.08 blocks wide and 0.72 tall.
        Vec3 side = new Vec3(-player.getLookAngle().z, 0.0, player.getLookAngle().x).normalize();
        for (int i = -3; i <= 3; i++) {
            Vec3 p = at.add(side.scale(i * 0.18)).add(0.0, i * 0.12, 0.0);
            level.sendParticles(SLASH, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0F, 0.6F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 1.0F, 0.8F);
        // Deed 0 counts every execution; deed 1 counts only elites and hooked horrors.
        Deeds.add(player, Perk.EXECUTIONER, 0, 1);
        if (elite || Horrors.hooked(target)) {
            Deeds.add(player, Perk.EXECUTIONER, 1, 1);
        }
        // Only a direct swing passes refund true. Executions inside an arc pass false, which skips
        // the durability cost that sweep charges itself and keeps reap from starting another sweep
        // recursively.
        if (refund) {
            if (weapon.isDamageableItem()) {
                weapon.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            }
            refund(player);
            if (honed) {
                reap(player, target);
            }
        }
        return true;
    }


    /** Cleave: a charged swing also strikes monsters in an arc in front of the player. */
    private static void cleave(ServerPlayer player, LivingEntity struck) {
        // Cleave strikes at full weapon damage (share 1.0). The honed version widens reach and arc
        // and adds a push; the unhoned version has no push.
        SkyblockConfig cfg = SkyblockConfig.get();
        boolean wide = Honed.has(player, Perk.CLEAVE);
        var hit = sweep(player, struck, wide ? cfg.cleaveHonedReach : cfg.cleaveReach,
                wide ? cfg.cleaveHonedArcDegrees : cfg.cleaveArcDegrees, 1.0,
                wide ? cfg.cleaveHonedPush : 0.0);
        // Kills are counted per entity type, keyed by the registry id of the type.
        for (LivingEntity other : hit) {
            if (!other.isAlive()) {
                Deeds.kind(player, Perk.CLEAVE, 1,
                        BuiltInRegistries.ENTITY_TYPE.getKey(other.getType()).toString());
            }
        }
        if (hit.isEmpty()) {
            return;
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.7F);
        // Deed 0 needs at least two secondary targets in one swing.
        if (hit.size() >= 2) {
            Deeds.add(player, Perk.CLEAVE, 0, 1);
        }
    }

    /** Honed Executioner: an execution carries on into a weaker arc strike. */
    private static void reap(ServerPlayer player, LivingEntity executed) {
        // The weapon is checked first because the execution that led here has just spent a
        // durability point and may have broken it.
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!weapon(player.getMainHandItem())) {
            return;
        }
        boolean wide = Honed.has(player, Perk.CLEAVE);
        // Uses the same reach and arc as Cleave, including the honed values when Cleave is honed,
        // but scales damage by reapCleaveShare.
        var hit = sweep(player, executed, wide ? cfg.cleaveHonedReach : cfg.cleaveReach,
                wide ? cfg.cleaveHonedArcDegrees : cfg.cleaveArcDegrees, cfg.reapCleaveShare,
                wide ? cfg.cleaveHonedPush : 0.0);
        if (!hit.isEmpty()) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.55F);
        }
    }

    /** One arc strike, shared by Cleave and the honed Executioner. Held weapons only. */
    private static List<LivingEntity> sweep(ServerPlayer player, LivingEntity struck,
                                            double reach, double degrees, double share, double push) {
        // The box query is followed by an exact spherical distance check, a horizontal arc test
        // around the look direction and a line-of-sight test. The weapon is rechecked for every
        // target because each landed hit costs one durability point.
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(reach),
                e -> e != struck && e.isAlive() && monster(e) && !player.isAlliedTo(e))) {
            if (player.distanceToSqr(other) > reach * reach) {
                continue;
            }
            if (!SlayingRules.inArc(other.getX() - player.getX(), other.getZ() - player.getZ(),
                    look.x, look.z, degrees)) {
                continue;
            }
            if (!player.hasLineOfSight(other)) {
                continue; // no hits through walls
            }
            ItemStack weapon = player.getMainHandItem();
            if (!weapon(weapon)) {
                return hit; // the weapon broke mid-arc
            }
            // With 2 points left, one hit leaves 1, and the next target stops the arc here, so the
            // arc itself never spends the last point.
            if (worn(weapon)) {
                break; // the arc stops before the weapon's last durability point
            }
            DamageSource source = weapon.getDamageSource(player);
            boolean landed;
            // An execution inside the arc counts as landed and is still charged durability below.
            if (execute(player, other, false)) {
                landed = true;
            } else {
                landed = other.hurtServer(level, source,
                        (float) (weaponDamage(player, weapon, other, source) * share));
                if (landed) {
                    // Secondary targets get the weapon's enchantment effects too.
                    EnchantmentHelper.doPostAttackEffects(level, other, source);
                }
            }
            if (landed) {
                hit.add(other);
                weapon.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
                level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                        other.getX(), other.getY(0.5), other.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
                if (push > 0.0 && other.isAlive()) {
                    // Passing the offset toward the player pushes the target away from the player.
                    other.knockback(push, player.getX() - other.getX(), player.getZ() - other.getZ(), source,
                            0.0F);
                }
            }
        }
        return hit;
    }

    /**
     * Void Shove applies to a sneaking hit on a non-boss standing near the void, once the cooldown is over.
     */
    private static boolean shoves(ServerPlayer player, LivingEntity target) {
        // Needs sneaking, the perk held and toggled on, and a non-boss target.
        if (!player.isShiftKeyDown() || !Perk.VOID_SHOVE.has(player) || boss(target) || !on(player, Perk.VOID_SHOVE)) {
            return false;
        }
        // A missing cooldown entry defaults to tick 0, so a player who has never shoved is ready.
        return player.level().getGameTime() >= SHOVE_READY.getOrDefault(player.getUUID(), 0L)
                && nearVoid(player.level(), target.blockPosition());
    }

    /** True if any column within reach of pos is open all the way down to the bottom of the world. */
    public static boolean nearVoid(ServerLevel level, BlockPos pos) {
        // Scans a square of (2 * reach + 1) squared columns, for example 25 columns for a reach of
        // 2. A column whose motion-blocking height is at or below the world's minimum Y has
        // nothing to stand on.
        int reach = SkyblockConfig.get().voidShoveReach;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX() + dx, pos.getZ() + dz)
                        <= level.getMinY()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void shove(ServerPlayer player, LivingEntity target) {
        SkyblockConfig cfg = SkyblockConfig.get();
        ServerLevel level = player.level();
        // (-sin yaw, cos yaw) is the player's horizontal facing, so the push goes straight ahead
        // of the player.
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        // Knockback resistance scales only the horizontal push; the lift always applies.
        double resist = 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        // This is added on top of the normal hit. Example: voidShoveKnockback 3 and no resistance
        // give 0.4 * 2 * 1 = 0.8; full resistance gives 0; a setting of 1 adds nothing sideways.
        double extra = 0.4 * (cfg.voidShoveKnockback - 1.0) * resist;
        target.push(
                -Mth.sin(yaw) * extra,
                cfg.voidShoveLift,
                Mth.cos(yaw) * extra);
        KillCredit.tag(target, player);
        HorrorDuos.shoved(player, target);
        long now = level.getGameTime();
        // The mark feeds the void-kill credit in afterDeath; the cooldown starts now and is sent
        // to the client by the sync at the end.
        SHOVED.put(target.getUUID(), new Mark(player.getUUID(), now));
        SHOVE_READY.put(player.getUUID(), now + cfg.voidShoveCooldownTicks);
        // Only a honed shove turns the mob into a bowling ball, for bowlingTicks ticks.
        if (Honed.has(player, Perk.VOID_SHOVE)) {
            BALLS.add(new Ball(target, player.getUUID(), now + cfg.bowlingTicks,
                    new HashSet<>()));
        }
        level.sendParticles(ParticleTypes.GUST,
                target.getX(), target.getY(0.5), target.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0F, 0.7F);
        sync(player, false);
    }

    /** Bowling: a shoved mob knocks back the monsters it rolls into. */
    private static void bowl(MinecraftServer server) {
        // Runs once per tick while balls exist. A ball is dropped when its mob dies or is removed,
        // or when its time runs out, but it may rest and roll again until then.
        SkyblockConfig cfg = SkyblockConfig.get();
        Iterator<Ball> it = BALLS.iterator();
        while (it.hasNext()) {
            Ball ball = it.next();
            LivingEntity mob = ball.mob();
            if (!mob.isAlive() || mob.isRemoved() || !(mob.level() instanceof ServerLevel level)
                    || level.getGameTime() > ball.until()) {
                it.remove();
                continue;
            }
            Vec3 motion = mob.getDeltaMovement();
            // Only horizontal speed is used, so a mob that is just falling does not bowl.
            double speed = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
            if (speed < ROLLING) {
                continue; // resting: it rolls again when pushed
            }
            // Unit horizontal direction of travel; speed is at least ROLLING here, so the division
            // is safe.
            double wayX = motion.x / speed;
            double wayZ = motion.z / speed;
            // The shover may be offline; pins are still knocked and marked, but kill credit and
            // duo hooks are skipped.
            ServerPlayer shover = server.getPlayerList().getPlayer(ball.shover());
            // A box grown by 0.35 blocks acts as a contact test. Bosses, non-monsters and mobs
            // already pinned by this ball are skipped.
            for (LivingEntity pin : level.getEntitiesOfClass(LivingEntity.class,
                    mob.getBoundingBox().inflate(0.35),
                    e -> e != mob && e.isAlive() && monster(e) && !boss(e) && !ball.pins().contains(e.getUUID()))) {
                ball.pins().add(pin.getUUID());
                // The negated travel direction makes knockback push the pin along the ball's path.
                pin.knockback(0.4 * cfg.bowlingKnockback, -wayX, -wayZ, pin.damageSources().generic(), 0.0F);
                // Pins get a shove mark in the shover's name, so a pin knocked into the void also
                // earns Void Shove credit.
                SHOVED.put(pin.getUUID(), new Mark(ball.shover(), level.getGameTime()));
                if (shover != null) {
                    KillCredit.tag(pin, shover);
                    HorrorDuos.shoved(shover, pin);
                }
                level.sendParticles(ParticleTypes.CRIT,
                        pin.getX(), pin.getY(0.5), pin.getZ(), 8, 0.2, 0.3, 0.2, 0.2);
                level.playSound(null, pin.getX(), pin.getY(), pin.getZ(),
                        SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0F, 1.2F);
            }
        }
    }

    /** Describes what Warcry would do, without using it. */
    public static String warcryPreview(ServerPlayer player) {
        // Uses the same filter as warcry(), without pathfinding, so the count can exceed the mobs
        // that actually answer.
        SkyblockConfig cfg = SkyblockConfig.get();
        int reach = Honed.has(player, Perk.WARCRY) ? cfg.warcryHonedRadius : cfg.warcryRadius;
        List<Mob> candidates = player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(reach),
                m -> m.isAlive() && monster(m) && !(m instanceof Enderman)
                        && !boss(m) && m.distanceToSqr(player) <= reach * reach);
        return "Warcry: " + candidates.size() + " eligible monsters within " + reach
                + " blocks before pathfinding. Cost: " + cfg.warcryFood
                + " food points (half-shanks), paid only if at least one can reach you. Current food: "
                + player.getFoodData().getFoodLevel() + ". Terrain and moving targets are checked again when you act; bosses and endermen are excluded.";
    }

    /** Warcry: nearby monsters target the player and path toward them; food is paid only if any answer. */
    private static boolean warcry(ServerPlayer player, ItemStack held) {
        // Food is checked before anything moves; creative players and a cost of 0 skip both the
        // check and the payment.
        SkyblockConfig cfg = SkyblockConfig.get();
        FoodData food = player.getFoodData();
        if (!player.isCreative() && cfg.warcryFood > 0 && food.getFoodLevel() < cfg.warcryFood) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.warcry_hungry")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        ServerLevel level = player.level();
        boolean muster = Honed.has(player, Perk.WARCRY);
        int reach = muster ? cfg.warcryHonedRadius : cfg.warcryRadius;
        double radius = reach;
        long now = level.getGameTime();
        int pulled = 0;
        int coming = 0;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(radius),
                m -> m.isAlive() && monster(m) && !(m instanceof Enderman)
                        && !boss(m) && m.distanceToSqr(player) <= radius * radius)) {
            // Every eligible mob is targeted and counted even without a path. The path result only
            // decides Muster, and pulled counts only mobs that were not already targeting the
            // player.
            Path path = mob.getNavigation().createPath(player, 0);
            boolean reaches = path != null && path.canReach();
            if (mob.getTarget() != player) {
                pulled++;
            }
            coming++;
            mob.setTarget(player);
            if (path != null) {
                mob.getNavigation().moveTo(path, 1.0);
            }
            // Marks the pull so strikes on this mob within PULL_TICKS count toward the Warcry
            // deed.
            PULLED.put(mob.getUUID(), new Mark(player.getUUID(), now));
            if (cfg.warcryGlowTicks > 0) {
                mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, cfg.warcryGlowTicks, 0, false, false));
            }
            // Muster (Honed): mobs that can reach the player are slowed when they arrive.
            if (muster && reaches) {
                ANSWERS.add(new Answer(mob, player.getUUID(), now + PULL_TICKS));
            }
            Signals.emit(level, BlockPos.containing(mob.getX(), mob.getY(1.1), mob.getZ()),
                    Signals.Tier.MINOR, Signals.cue("warcry.pull"));
        }
        // With no mob in range, no food is spent and the method returns false.
        if (coming == 0) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.warcry_none", reach)
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (!player.isCreative() && cfg.warcryFood > 0) {
            food.setFoodLevel(food.getFoodLevel() - cfg.warcryFood);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.7F, 1.5F);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.warcry", coming)
                .withStyle(ChatFormatting.GOLD));
        // The deed grows by the number of newly pulled mobs, which may be 0 when all were already
        // targeting the player.
        Deeds.add(player, Perk.WARCRY, 0, pulled);
        return true;
    }

    /** Muster: answering mobs are slowed once they reach the shouter. */
    private static void muster(MinecraftServer server) {
        // Each answer ends either with one slowness application or with removal when the mob dies,
        // the shouter leaves or changes level, or PULL_TICKS run out.
        int ticks = SkyblockConfig.get().musterSlowTicks;
        Iterator<Answer> it = ANSWERS.iterator();
        while (it.hasNext()) {
            Answer answer = it.next();
            Mob mob = answer.mob();
            ServerPlayer shouter = server.getPlayerList().getPlayer(answer.shouter());
            if (!mob.isAlive() || mob.isRemoved() || shouter == null || shouter.level() != mob.level()
                    || mob.level().getGameTime() > answer.until()) {
                it.remove();
                continue;
            }
            // A squared distance of 9.0 means within 3 blocks.
            if (mob.distanceToSqr(shouter) <= 9.0) {
                it.remove();
                mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, MUSTER_SLOW));
                if (mob.level() instanceof ServerLevel level) {
                    level.sendParticles(ParticleTypes.CRIT,
                            mob.getX(), mob.getY(1.0), mob.getZ(), 5, 0.2, 0.1, 0.2, 0.05);
                }
            }
        }
    }

    /** Counts the distinct pulled mobs a player strikes in the same tick, for Warcry's deed. */
    private static void struck(LivingEntity mob, DamageSource source, boolean missed) {
        // Runs for any damage from a server player on a mob, not only from the puller, but the
        // tally and the deed go to the player who pulled the mob.
        if (missed || PULLED.isEmpty() || !(source.getEntity() instanceof ServerPlayer)
                || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        Mark pull = PULLED.get(mob.getUUID());
        long now = level.getGameTime();
        // A pull older than PULL_TICKS no longer counts.
        if (pull == null || now - pull.tick() > PULL_TICKS) {
            return;
        }
        Struck struck = STRUCK.get(pull.player());
        // A new tick starts a fresh set. Example: three distinct pulled mobs struck in one tick
        // grow the set to 3, and the deed is raised to at least 3.
        if (struck == null || struck.tick() != now) {
            struck = new Struck(now, new HashSet<>());
            STRUCK.put(pull.player(), struck);
        }
        ServerPlayer puller = level.getServer().getPlayerList().getPlayer(pull.player());
        // add() returns false for a mob already struck this tick, so a second hit on it does not
        // count again.
        if (struck.mobs().add(mob.getUUID()) && puller != null) {
            Deeds.atLeast(puller, Perk.WARCRY, 1, struck.mobs().size());
        }
    }

    /** Reaping Arc: strikes every monster around the player and knocks the survivors back. */
    private static boolean reapingArc(ServerPlayer player, ItemStack tool) {
        // The inner ring includes bosses. The outer harvest ring excludes bosses and only takes
        // grounded or swimming Mobs that cannot path to the player, so flying monsters out there
        // are never harvested.
        SkyblockConfig cfg = SkyblockConfig.get();
        ServerLevel level = player.level();
        boolean oathforged = OathTier.oathforged(player, Oath.HUNTER);
        // The Hunter's oath cuts a wider ring.
        double radius = SlayingRules.arcRadius(oathforged ? cfg.hunterArcRadius : cfg.reapingArcRadius,
                Chords.crewBoost(player));
        List<LivingEntity> near = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius),
                e -> e.isAlive() && monster(e) && e.distanceToSqr(player) <= radius * radius));
        // Farther out, grounded or swimming monsters that cannot path to the player are struck too.
        double harvest = Math.max(radius, cfg.reapingArcHarvestRadius);
        for (LivingEntity held : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(harvest),
                e -> e.isAlive() && monster(e) && !boss(e) && e.distanceToSqr(player) > radius * radius
                        && e.distanceToSqr(player) <= harvest * harvest)) {
            if (held instanceof Mob mob
                    && (mob.onGround() || mob.isInLiquid())) {
                Path path = mob.getNavigation().createPath(player, 0);
                if (path == null || !path.canReach()) {
                    near.add(held);
                }
            }
        }
        // Projectiles are only gathered when the capstone is honed; otherwise the list is empty.
        List<Projectile> incoming = Honed.has(player, Capstone.REAPING_ARC)
                ? incoming(player, radius) : List.of();
        // With nothing to strike or deflect, the arc fails and costs no durability.
        if (near.isEmpty() && incoming.isEmpty()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.arc_none")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        DamageSource source = tool.getDamageSource(player);
        // Stronger knockback near the void when the duo holds Void Shove.
        boolean edgeLine = Duos.holder(player, Perk.VOID_SHOVE) != null;
        long now = level.getGameTime();
        for (LivingEntity mob : near) {
            KillCredit.tag(mob, player);
            mob.addTag(HARVESTED);
            // Creepers take no damage from the arc but are still knocked back and marked below.
            if (!(mob instanceof Creeper) && mob.hurtServer(level, source, weaponDamage(player, tool, mob, source))) {
                EnchantmentHelper.doPostAttackEffects(level, mob, source);
            }
            mob.removeTag(HARVESTED);
            // Dead mobs get no knockback or mark; a dead blaze earns capstone deed 1 directly.
            if (!mob.isAlive()) {
                if (mob instanceof Blaze) {
                    MasterDeeds.add(player, Capstone.REAPING_ARC, 1, 1);
                }
                continue;
            }
            double knockback = SlayingRules.arcKnockback(cfg.reapingArcKnockback,
                    edgeLine && nearVoid(level, mob.blockPosition()), cfg.arcEdgeKnockback);
            mob.knockback(knockback, player.getX() - mob.getX(), player.getZ() - mob.getZ(), source, 0.0F);
            // The mark lets afterDeath credit a blaze that falls into the void within the credit
            // window.
            ARCED.put(mob.getUUID(), new Mark(player.getUUID(), now));
            if (oathforged && BestiaryData.counts(mob)) {
                Oaths.mark(player, mob);
            }
        }
        // The count covers every targeted mob, including creepers and mobs the hit did not hurt.
        MasterDeeds.atLeast(player,
                Capstone.REAPING_ARC, 0, near.size());
        // Honed: projectiles in the arc are turned aside.
        for (Projectile projectile : incoming) {
            turnAside(player, projectile);
        }
        // One durability point per use, however many mobs were struck.
        if (tool.isDamageableItem()) {
            tool.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        }
        // The arc drawn in air — twelve crescents around the player.
        for (int i = 0; i < 12; i++) {
            // i * PI / 6 steps 30 degrees, so twelve points close the circle at 0.6 of the arc
            // radius.
            double angle = i * Math.PI / 6.0;
            level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    player.getX() + Math.cos(angle) * radius * 0.6, player.getY(0.5),
                    player.getZ() + Math.sin(angle) * radius * 0.6, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2F, 0.5F);
        return true;
    }

    /** Moving projectiles near the player, fired by a non-boss monster or by no one. */
    private static List<Projectile> incoming(ServerPlayer player, double radius) {
        // Skips projectiles already returned and those owned by bosses or non-monsters. A squared
        // speed above 0.01 means more than 0.1 blocks per tick, so resting projectiles are
        // ignored.
        return player.level().getEntitiesOfClass(Projectile.class, player.getBoundingBox().inflate(radius),
                p -> !p.entityTags().contains(RETURNED)
                        && (p.getOwner() == null || monster(p.getOwner()) && !boss(p.getOwner()))
                        && p.getDeltaMovement().lengthSqr() > 0.01
                        && p.distanceToSqr(player) <= radius * radius);
    }

    /**
     * Sends a projectile back at its living shooter, or otherwise away from the player.
     */
    private static void turnAside(ServerPlayer player, Projectile projectile) {
        // A living shooter in the same level gets the projectile back, homing; anything else is
        // pushed straight away.
        if (projectile.getOwner() instanceof LivingEntity shooter && shooter.isAlive()
                && shooter.level() == projectile.level()) {
            returnTo(player, projectile, shooter);
            return;
        }
        // No shooter to return to: push it away from the player, never downward.
        Vec3 out = projectile.position().subtract(player.position());
        out = new Vec3(out.x, Math.max(0.1, out.y), out.z);
        if (out.lengthSqr() < 1e-6) {
            return;
        }
        // Keeps the projectile's own speed, but never less than 0.8.
        projectile.setDeltaMovement(out.normalize().scale(
                Math.max(projectile.getDeltaMovement().length(), 0.8)));
        projectile.addTag(RETURNED);
        // Flags the new velocity for sending to clients.
        projectile.needsSync = true;
    }

    /** Returns a fireball to the living non-player that fired it. */
    private static boolean sendBack(ServerPlayer player, Projectile fireball) {
        // Only large and small fireballs not yet returned, fired by a living non-player that is
        // still alive, are sent back.
        if (!(fireball instanceof LargeFireball)
                && !(fireball instanceof SmallFireball)
                || fireball.entityTags().contains(RETURNED)
                || !(fireball.getOwner() instanceof LivingEntity shooter)
                || shooter instanceof Player || !shooter.isAlive()) {
            return false;
        }
        returnTo(player, fireball, shooter);
        return true;
    }

    /**
     * The player becomes the owner, so damage and kills from the returned projectile come from the
     * player, which afterDeath uses for the Return to Sender deed.
     */
    private static void returnTo(ServerPlayer player, Projectile projectile, LivingEntity shooter) {
        // setOwner() resets the pickup rule; keep the original one.
        AbstractArrow.Pickup pickup =
                projectile instanceof AbstractArrow arrow
                        ? arrow.pickup : null;
        projectile.setOwner(player);
        if (projectile instanceof AbstractArrow arrow
                && pickup != null) {
            arrow.pickup = pickup;
        }
        projectile.addTag(RETURNED);
        aim(projectile, shooter);
        // Re-aimed every tick by tick() until returnHomingTicks have passed.
        HOMING.add(new Homing(projectile, shooter,
                player.level().getGameTime() + SkyblockConfig.get().returnHomingTicks));
        player.level().playSound(null, projectile.getX(), projectile.getY(), projectile.getZ(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0F, 1.3F);
    }

    private static void aim(Projectile projectile, LivingEntity shooter) {
        // Aims at the shooter's eyes; a projectile already at that point is left alone.
        Vec3 to = shooter.getEyePosition().subtract(projectile.position());
        if (to.lengthSqr() < 1.0e-6) {
            return;
        }
        double speed = Math.max(projectile.getDeltaMovement().length(),
                projectile instanceof AbstractArrow
                        ? ARROW_SPEED : FIREBALL_SPEED);
        projectile.setDeltaMovement(to.normalize().scale(speed));
        if (projectile instanceof AbstractHurtingProjectile hurting) {
            // Each re-aim sets the hurting projectile's acceleration to a fixed 0.1.
            hurting.accelerationPower = 0.1;
        }
        projectile.needsSync = true;
    }

    /** A returned lesser fireball on a fire-immune thing burns it anyway. */
    public static boolean returnedHit(SmallFireball fireball,
                                      Entity target) {
        // Applies only to returned small fireballs hitting a fire-immune target on the server.
        if (!fireball.entityTags().contains(RETURNED) || !target.fireImmune()
                || !(fireball.level() instanceof ServerLevel level)) {
            return false;
        }
        // Uses a thrown damage source with the fireball's current owner, the returning player, and
        // the configured damage.
        target.hurtServer(level, level.damageSources().thrown(fireball, fireball.getOwner()),
                (float) SkyblockConfig.get().returnedFireballDamage);
        return true;
    }

    private static void afterDamage(LivingEntity entity, DamageSource source, float baseDamage, float damage,
                                    boolean blocked) {
        // Nothing runs while skills are inactive.
        if (!(entity.level() instanceof ServerLevel level) || !Skills.active(level.getServer())) {
            return;
        }
        // Honed Return to Sender: a blocked arrow from a non-player flies back at its shooter.
        if (blocked && entity instanceof ServerPlayer player
                && source.getDirectEntity() instanceof AbstractArrow arrow
                && !arrow.entityTags().contains(RETURNED)
                && source.getEntity() instanceof LivingEntity shooter && !(shooter instanceof Player)
                && shooter.isAlive() && shooter.level() == level
                && Honed.has(player, Perk.RETURN_TO_SENDER)) {
            returnTo(player, arrow, shooter);
        }
        // A fully blocked hit does not count as struck.
        struck(entity, source, blocked && damage <= 0.0F);
    }

    /**
     * Players are excluded. Both shove and arc marks are removed on any death, so they never
     * outlive their mob.
     */
    private static void afterDeath(LivingEntity entity, DamageSource source) {
        if (!(entity.level() instanceof ServerLevel level) || !Skills.active(level.getServer())
                || entity instanceof Player) {
            return;
        }
        MinecraftServer server = level.getServer();
        // The killing blow also counts toward the Warcry tally.
        struck(entity, source, false);
        boolean voided = source.is(DamageTypes.FELL_OUT_OF_WORLD);
        long now = level.getGameTime();
        int credit = SkyblockConfig.get().voidShoveCreditTicks;
        Mark shoved = SHOVED.remove(entity.getUUID());
        // Credit window example: credit 100 ticks, shoved at tick 1000, fell out of the world at
        // tick 1080, and 80 is within 100, so the shover earns deed 0 and a kind entry keyed by
        // the dimension id.
        if (shoved != null && voided && now - shoved.tick() <= credit) {
            ServerPlayer shover = server.getPlayerList().getPlayer(shoved.player());
            if (shover != null) {
                Deeds.add(shover, Perk.VOID_SHOVE, 0, 1);
                Deeds.kind(shover, Perk.VOID_SHOVE, 1,
                        level.dimension().identifier().toString());
            }
        }
        // A blaze knocked into the void by a Reaping Arc counts for the capstone.
        Mark arced = ARCED.remove(entity.getUUID());
        if (arced != null && voided && entity instanceof Blaze
                && now - arced.tick() <= credit) {
            ServerPlayer reaper = server.getPlayerList().getPlayer(arced.player());
            if (reaper != null) {
                MasterDeeds.add(reaper,
                        Capstone.REAPING_ARC, 1, 1);
            }
        }
        // A ghast or blaze killed directly by a returned projectile credits the player sender:
        // deed 0 for a ghast, 1 for a blaze.
        if ((entity instanceof Ghast || entity instanceof Blaze)
                && source.getDirectEntity() != null && source.getDirectEntity().entityTags().contains(RETURNED)
                && source.getEntity() instanceof ServerPlayer sender) {
            Deeds.add(sender, Perk.RETURN_TO_SENDER, entity instanceof Ghast ? 0 : 1, 1);
        }
        // trapper: an uncredited mob dying to a trap source was never hunted.
        trapper(level, entity, source);
    }

    /** Damage from traps and the environment rather than from a player. */
    static boolean trap(DamageSource source) {
        // Any source whose causing entity is a player is never a trap.
        if (source.getEntity() instanceof Player) {
            return false;
        }
        return source.is(DamageTypes.FALL) || source.is(DamageTypes.LAVA) || source.is(DamageTypes.IN_FIRE)
                || source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.CAMPFIRE)
                || source.is(DamageTypes.CACTUS) || source.is(DamageTypes.SWEET_BERRY_BUSH)
                || source.is(DamageTypes.DROWN) || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.HOT_FLOOR) || source.is(DamageTypes.STALAGMITE)
                || source.is(DamageTypes.FALLING_STALACTITE) || source.is(DamageTypes.FELL_OUT_OF_WORLD)
                // Projectiles with no owner, such as those from dispensers.
                || source.getEntity() == null && source.getDirectEntity() instanceof Projectile;
    }

    /** Trapper's range, wider when Honed. */
    public static double trapperRange(ServerPlayer player) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return Honed.has(player, Perk.TRAPPER) ? cfg.trapperHonedRange : cfg.trapperRange;
    }

    /** A monster killed by a trap with no player credit goes to the soul jars. */
    private static void trapper(ServerLevel level, LivingEntity entity, DamageSource source) {
        // Void deaths are excluded here even though trap() accepts them, and so is any mob with
        // player involvement inside trapperHitTicks.
        SkyblockConfig cfg = SkyblockConfig.get();
        // Only when no player hit it recently or holds the kill credit.
        if (!monster(entity) || !trap(source) || source.is(DamageTypes.FELL_OUT_OF_WORLD)
                || entity.getLastHurtByPlayer() != null || KillCredit.killerId(entity) != null
                || !KillCredit.contributors(entity, cfg.trapperHitTicks).isEmpty()) {
            return;
        }
        SoulJars.trapKill(level, entity);
    }

    /**
     * Order matters: swings left from this tick are dropped first, then homing, bowling and Muster
     * run on entity state at the end of the tick.
     */
    private static void tick(MinecraftServer server) {
        // Swing state lasts only until the end of the tick.
        SWINGS.clear();
        Iterator<Homing> it = HOMING.iterator();
        while (it.hasNext()) {
            Homing homing = it.next();
            Projectile projectile = homing.projectile();
            // Homing ends when the projectile is removed, the shooter dies or leaves, the two are
            // in different levels, or the time runs out.
            if (projectile.isRemoved() || !homing.shooter().isAlive() || homing.shooter().isRemoved()
                    || projectile.level() != homing.shooter().level()
                    || projectile.level().getGameTime() > homing.until()) {
                it.remove();
                continue;
            }
            aim(projectile, homing.shooter());
        }
        if (!BALLS.isEmpty()) {
            bowl(server);
        }
        if (!ANSWERS.isEmpty()) {
            muster(server);
        }
        // Every 200 ticks, drop marks too old to earn credit.
        if (server.getTickCount() % 200 == 0) {
            long now = server.overworld().getGameTime();
            int keep = Math.max(SkyblockConfig.get().voidShoveCreditTicks, PULL_TICKS);
            SHOVED.values().removeIf(mark -> now - mark.tick() > keep);
            PULLED.values().removeIf(mark -> now - mark.tick() > keep);
            ARCED.values().removeIf(mark -> now - mark.tick() > keep);
            REFUNDS.values().removeIf(tick -> now - tick > 20L);
            STRUCK.values().removeIf(struck -> struck.tick() != now);
        }
    }

    /** Whether the player has the perk toggled on. */
    public static boolean on(ServerPlayer player, Perk perk) {
        // Delegates to PerkToggles.
        return PerkToggles.on(player, perk);
    }

    /** Sends the shove cooldown, war horn state, spoils setting and refund flag to the client. */
    public static void sync(ServerPlayer player, boolean refund) {
        // Clients that cannot receive the payload get nothing.
        if (!ServerPlayNetworking.canSend(player,
                SlayingStatePayload.TYPE)) {
            return;
        }
        // Remaining cooldown in ticks, never negative. Example: ready at tick 1200, now 1150,
        // sends 50; after 1200 it sends 0.
        int cooldown = (int) Math.max(0L, SHOVE_READY.getOrDefault(player.getUUID(), 0L)
                - player.level().getGameTime());
        ServerPlayNetworking.send(player,
                new SlayingStatePayload(cooldown,
                        WarHorn.calling(player.level()), SkyblockConfig.get().spoilsPerLevel, refund));
    }

    /**
     * Sends the state to every online player, with the refund flag off.
     */
    static void syncAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sync(player, false);
        }
    }

    /**
     * Starts from the player's attack damage attribute and applies the weapon's enchantment damage
     * for this target and source; attack strength and critical hits are not applied.
     */
    private static float weaponDamage(ServerPlayer player, ItemStack weapon, LivingEntity target,
                                      DamageSource source) {
        float base = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        return EnchantmentHelper.modifyDamage(player.level(), weapon, target, source, base);
    }
}
