package no.garnera.ultimateskyblock.skill.perks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skills;

import org.jspecify.annotations.Nullable;

/**
 * bossbreaker and rally.
 *
 * bossbreaker multiplies a player's damage against big foes, and when
 * honed cuts the damage named bosses deal to the player.
 *
 * rally hands out resistance to the players around its holder while
 * there is a fight, strength as well when a boss is near, and
 * regeneration on top of that when honed.
 */
public final class BossFight {

    private BossFight() {}

    /** the rally pulse: once a second. */
    private static final int PULSE = 20;
    /** effects run longer than the pulse: the crew keeps them by standing close. */
    private static final int EFFECT_TICKS = 60;
    /** when each player was last hurt by a monster, for rally's fight test. */
    private static final Map<UUID, Long> HURT = new HashMap<>();
    /** rallied players, and the game tick their rally holds until. */
    private static final Map<UUID, Long> RALLIED = new HashMap<>();

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BossFight::tick);
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, damage, blocked) -> {
            // !(damage > 0) also rejects NaN, which a plain damage <= 0 would let through.
            if (!(entity instanceof ServerPlayer player) || !(damage > 0)) return;
            if (source.getEntity() instanceof LivingEntity hurter && SlayingPerks.monster(hurter)) {
                HURT.put(player.getUUID(), player.level().getGameTime());
            }
        });
        ServerLivingEntityEvents.AFTER_DEATH.register(BossFight::afterDeath);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { HURT.clear(); RALLIED.clear(); });
    }

    /** big enough to be worth standing for: bosses, elites, raid captains and ravagers. */
    public static boolean big(Entity entity) {
        return SlayingPerks.boss(entity) || SlayingPerks.elite(entity)
                || captain(entity) || entity.getType() == EntityTypes.RAVAGER;
    }

    /** named trouble proper: bosses plus this mod's own bosses. */
    public static boolean named(Entity entity) {
        return SlayingPerks.boss(entity) || Bosses.of(entity).isPresent();
    }

    private static boolean captain(Entity entity) {
        return entity instanceof Raider raider && (raider.isPatrolLeader() || raider.isCaptain());
    }

    /**
     * scales incoming damage: a bossbreaker's hit on a big foe is
     * multiplied, and a honed bossbreaker takes less from named bosses.
     */
    public static float damage(LivingEntity target, DamageSource source, float amount) {
        // zero or negative amounts are passed through, so healing or cancelled hits are never
        // scaled.
        if (amount <= 0) return amount;
        if (!(target.level() instanceof ServerLevel level) || !Skills.active(level.getServer())) return amount;
        SkyblockConfig cfg = SkyblockConfig.get();
        // a player hitting itself, and fake players, get no bonus.
        if (source.getEntity() instanceof ServerPlayer player && player != target
                && !(player instanceof FakePlayer) && big(target) && Perk.BOSSBREAKER.has(player)) {
            boolean honed = Honed.has(player, Perk.BOSSBREAKER);
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(),
                    10, target.getBbWidth() * 0.4, 0.4, target.getBbWidth() * 0.4, 0.3);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, target.getX(), target.getY(0.6), target.getZ(),
                    6, 0.3, 0.3, 0.3, 0.2);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0f, 0.7f);
            Deeds.add(player, Perk.BOSSBREAKER, 0, 1);
            // the return here means a bossbreaker's own hit never also gets the guard below.
            return amount * (float) (honed ? cfg.bossbreakerHonedDamage : cfg.bossbreakerDamage);
        }
        // the honed guard: damage from named bosses is cut, never below zero
        if (target instanceof ServerPlayer player && source.getEntity() != null
                && named(source.getEntity()) && Perk.BOSSBREAKER.has(player)
                && Honed.has(player, Perk.BOSSBREAKER)) {
            // with a guard of 0.3 a hit of 10 becomes 7; a guard of 1 or more gives 0, never
            // negative damage.
            return amount * (float) Math.max(0, 1 - cfg.giantslayerGuard);
        }
        return amount;
    }

    private static void afterDeath(LivingEntity entity, DamageSource source) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (!Skills.active(level.getServer()) || entity instanceof Player) return;
        ServerPlayer killer = killer(entity);
        if (killer == null) return;
        if (big(entity) && Perk.BOSSBREAKER.has(killer)) {
            Deeds.add(killer, Perk.BOSSBREAKER, 1, 1);
        }
        Long until = RALLIED.get(killer.getUUID());
        // rally credit counts only while the killer's rally is still running, up to EFFECT_TICKS
        // after the last pulse that reached them.
        if (until != null && level.getGameTime() <= until
                && (big(entity) || entity instanceof Blaze) && Perk.RALLY.has(killer)) {
            Deeds.add(killer, Perk.RALLY, 1, 1);
        }
    }

    private static @Nullable ServerPlayer killer(LivingEntity entity) {
        // the last player to hurt the entity comes first; KillCredit is the fallback.
        ServerPlayer killer = entity.getLastHurtByPlayer() instanceof ServerPlayer p
                ? p : KillCredit.killer(entity);
        return killer == null || killer instanceof FakePlayer ? null : killer;
    }

    private static void tick(MinecraftServer server) {
        // the rally runs once per PULSE ticks, not every tick.
        if (server.getTickCount() % PULSE != 0 || !Skills.active(server)) return;
        for (ServerPlayer holder : server.getPlayerList().getPlayers()) {
            if (!holder.isAlive() || holder.isSpectator() || !Skills.earning(holder)) continue;
            if (Perk.RALLY.has(holder)) rally(holder);
        }
    }

    /**
     * a rally if there's a fight for it to steel for: a named boss near
     * the holder, or a player in radius recently hurt by a monster.
     * returns how many players were rallied.
     */
    public static int rally(ServerPlayer holder) {
        SkyblockConfig cfg = SkyblockConfig.get();
        ServerLevel level = holder.level();
        boolean honed = Honed.has(holder, Perk.RALLY);
        double radius = honed ? cfg.rallyHonedRadius : cfg.rallyRadius;
        long now = level.getGameTime();
        // a named boss within rallyBossRange of the holder counts as a fight on its own and also
        // earns strength.
        boolean boss = !level.getEntitiesOfClass(LivingEntity.class,
                holder.getBoundingBox().inflate(cfg.rallyBossRange),
                e -> e.isAlive() && named(e)).isEmpty();
        boolean fight = boss;
        List<ServerPlayer> crew = level.getServer().getPlayerList().getPlayers().stream()
                .filter(p -> p.level() == level).toList();
        for (ServerPlayer player : crew) {
            // once a fight is found the rest are skipped, so the last assignment never resets it
            // to false.
            if (fight || player.distanceToSqr(holder) > radius * radius) continue;
            Long hurt = HURT.get(player.getUUID());
            // with rallyFightTicks 100, a hit at game time 1000 keeps the fight going up to tick
            // 1100.
            fight = hurt != null && now - hurt <= cfg.rallyFightTicks;
        }
        if (!fight) return 0;
        int rallied = 0;
        // the holder is in the crew too, so a lone holder rallies itself.
        for (ServerPlayer player : crew) {
            if (!player.isAlive() || player.isSpectator()
                    || player.distanceToSqr(holder) > radius * radius) continue;
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, EFFECT_TICKS, 0, true, true));
            if (boss) {
                player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, EFFECT_TICKS, 0, true, true));
                if (honed) {
                    player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, EFFECT_TICKS, 0, true, true));
                }
            }
            // the rally lasts as long as the effects, so credit stops when they would run out.
            RALLIED.put(player.getUUID(), now + EFFECT_TICKS);
            rallied++;
        }
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, holder.getX(), holder.getY(1.1), holder.getZ(),
                5, 0.4, 0.3, 0.4, 0.05);
        Deeds.add(holder, Perk.RALLY, 0, 1); // counts even alone
        return rallied;
    }

    /** marks the player as in a fight, for rally's fight test. */
    public static void hurt(ServerPlayer player) {
        HURT.put(player.getUUID(), player.level().getGameTime());
    }
}
