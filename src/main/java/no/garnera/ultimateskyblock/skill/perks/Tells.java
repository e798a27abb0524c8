package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Bestiary;
import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.bestiary.Ranks;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.network.TellPayload;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Tells: a mob that is mid-move or mid-cast is open to a clean break. Every tell is
 * a visible window on the mob; breaking it cancels the move, staggers the mob and
 * marks it for bestiary credit. Interactive kinds check {@link #isOpen} at the moment
 * of the effect.
 */
public final class Tells {
    private record Window(TellPayload.Kind kind, long until, Runnable cancel) {
    }

    private record Leap(Mob mob, LivingEntity target, float yd, long at) {
    }

    private record Blink(Mob mob, double x, double y, double z, long at) {
    }

    private static final AttachmentType<Window> WINDOW =
            AttachmentRegistry.create(Identifier.fromNamespaceAndPath("ultimateskyblock", "tell"));
    private static final AttachmentType<Long> STAGGER =
            AttachmentRegistry.create(Identifier.fromNamespaceAndPath("ultimateskyblock", "stagger"));
    private static final AttachmentType<UUID> BROKEN_BY =
            AttachmentRegistry.create(Identifier.fromNamespaceAndPath("ultimateskyblock", "tell_broken_by"));

    private static final List<Leap> LEAPS = new ArrayList<>();
    private static final List<Blink> BLINKS = new ArrayList<>();
    private static final int LEAP_TICKS = 10;
    private static boolean blinking;

    private Tells() {
    }

    /**
     * Tellbreaker riposte hooks: other perks register here to act on a honed break.
     * Handlers fire in the same tick as the break, after the refund.
     */
    @FunctionalInterface
    public interface Riposte {
        void onRiposte(ServerPlayer breaker, net.minecraft.world.entity.Mob mob);
    }

    /**
     * Listeners run in registration order and are never removed.
     */
    private static final java.util.List<Riposte> RIPOSTES = new ArrayList<>();

    public static void riposte(Riposte listener) {
        RIPOSTES.add(listener);
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(Tells::tick);
        ServerLivingEntityEvents.AFTER_DEATH.register(Tells::afterDeath);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            LEAPS.clear();
            BLINKS.clear();
            breaking = null;
            breaker = null;
        });
    }

    /** Tell visibility: skill holders, players of high enough bestiary rank, elite creepers, quarries. */
    public static boolean sees(ServerPlayer player, LivingEntity mob) {
        if (player.isSpectator() || player instanceof FakePlayer) {
            return false;
        }
        return Perk.TELLBREAKER.has(player)
                || Ranks.rank(player, mob) >= SkyblockConfig.get().bestiaryTellRank
                || (mob instanceof Creeper && Elites.isElite(mob))
                || player.getUUID().equals(Oaths.quarry(mob));
    }

    /**
     * Opens a tell window on a mob. Suppressed on bosses except for boss kinds, while
     * already open, and when no viewer is near. The cancel hook clears whatever the mob
     * held mid-move.
     */
    public static void open(Mob mob, TellPayload.Kind kind, int ticks, Runnable cancel) {
        if (!(mob.level() instanceof ServerLevel level) || ticks <= 0) {
            return;
        }
        // Bosses only open windows of boss kinds.
        if (SlayingPerks.boss(mob) && !BossTells.bossKind(kind)) {
            return;
        }
        if (isOpen(mob)) {
            return;
        }
        double see = SkyblockConfig.get().tellViewRange;
        // The window is kept if any seeing player is within twice the view range, with a floor of
        // 16 blocks; with a view range of 5 that gives 16, and with 12 it gives 24.
        double keepRange = Math.max(2 * see, 16);
        List<ServerPlayer> viewers = new ArrayList<>();
        boolean keep = false;
        for (ServerPlayer player : level.players()) {
            if (!sees(player, mob)) {
                continue;
            }
            double distance = player.distanceToSqr(mob);
            keep |= distance <= keepRange * keepRange;
            // The mob's target always gets the cue; others only within view range.
            if (player == mob.getTarget() || distance <= see * see) {
                viewers.add(player);
            }
        }
        if (!keep) {
            return; // no viewer close enough to care
        }
        // Replaces any attached window; isOpen above guarantees the previous one has expired or
        // its action gate no longer holds.
        mob.setAttached(WINDOW, new Window(kind, level.getGameTime() + ticks, cancel));
        send(viewers, new TellPayload(mob.getId(), kind, ticks));
    }

    public static void hear(ServerPlayer player, SoundEvent sound, SoundSource source,
                            float volume, float pitch) {
        player.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, player.getX(), player.getY(),
                player.getZ(), volume, pitch, player.getRandom().nextLong()));
    }

    private static void send(List<ServerPlayer> viewers, TellPayload payload) {
        for (ServerPlayer viewer : viewers) {
            if (ServerPlayNetworking.canSend(viewer, TellPayload.TYPE)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }

    /**
     * Enderman blink: delays the teleport behind a visible window and marks the landing
     * spot for viewers. {@link #blinking} lets the delayed teleport itself through.
     */
    public static boolean blink(Mob mob, double x, double y, double z) {
        if (blinking || !(mob.level() instanceof ServerLevel level) || SlayingPerks.boss(mob)) {
            return false;
        }
        for (Blink existing : BLINKS) {
            if (existing.mob() == mob) {
                // Returning true without adding a second entry keeps the original due tick, so
                // repeated teleport attempts during the window cannot push the blink later.
                return true; // already pending; re-tries must not restart the clock
            }
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        List<ServerPlayer> viewers = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(mob) <= (double) cfg.tellBlinkRange * cfg.tellBlinkRange
                    && sees(player, mob)) {
                viewers.add(player);
            }
        }
        // Step down through the target column to the first solid block.
        BlockPos.MutableBlockPos ground = BlockPos.containing(x, y, z).mutable();
        // Walks down from the target point while the block has no collision shape, stopping at the
        // level's minimum Y; a column with no floor ends on a non-solid block and is rejected
        // below.
        while (ground.getY() > level.getMinY()
                && level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()) {
            ground.move(0, -1, 0);
        }
        if (viewers.isEmpty()
                || level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()) {
            return false; // nobody can see it, or the column has no floor
        }
        int ticks = cfg.tellBlinkTicks;
        Blink blink = new Blink(mob, x, y, z, level.getGameTime() + ticks);
        BLINKS.add(blink);
        mob.setAttached(WINDOW, new Window(TellPayload.Kind.BLINK, level.getGameTime() + ticks,
                () -> BLINKS.remove(blink)));
        // The landing height is one above the first solid block, so with ground at Y 63 the cues
        // go at about Y 64.1 and 65.0.
        double landY = ground.getY() + 1;
        for (ServerPlayer viewer : viewers) {
            Signals.emitTo(viewer, BlockPos.containing(x, landY + 0.1, z), Signals.Tier.MAJOR,
                    Signals.cue("tell.blink"));
            Signals.emitTo(viewer, BlockPos.containing(x, landY + 1.0, z), Signals.Tier.MAJOR,
                    Signals.cue("tell.landing"));
        }
        send(viewers, new TellPayload(mob.getId(), TellPayload.Kind.BLINK, ticks));
        return true;
    }

    /**
     * Whether the mob's window is open at the current tick. Some kinds also require the
     * matching action to still be under way (swell, draw, drink).
     */
    public static boolean isOpen(LivingEntity entity) {
        Window window = entity.getAttached(WINDOW);
        // A window is still open on the tick equal to until, so a window of N ticks lasts N + 1
        // ticks counting the opening tick.
        if (window == null || entity.level().getGameTime() > window.until()) {
            return false;
        }
        return switch (window.kind()) {
            case SWELL -> entity instanceof Creeper creeper && creeper.getSwellDir() > 0;
            case DRAW -> entity.isUsingItem();
            case DRINK -> entity instanceof Witch witch && witch.isDrinkingPotion();
            // No extra gate: the window alone decides.
            case SWING, CROUCH, BLINK, THROW, SWOOP, FLAME, FLARE, BARRAGE, DIVE -> true;
        };
    }

    public static TellPayload.@Nullable Kind window(LivingEntity entity) {
        // Kind is read only after isOpen confirms a window exists, so the attachment cannot be
        // null here.
        return isOpen(entity) ? entity.getAttached(WINDOW).kind() : null;
    }

    /** Removes the window and runs its cancel hook. */
    public static void consume(LivingEntity entity) {
        Window window = entity.getAttached(WINDOW);
        if (window != null) {
            // The attachment is removed before the hook runs, so a hook that checks or reopens the
            // window sees it already gone.
            entity.removeAttached(WINDOW);
            window.cancel().run();
        }
    }

    /** Removes the window without running its cancel hook. */
    public static void close(LivingEntity entity) {
        if (entity.hasAttached(WINDOW)) {
            entity.removeAttached(WINDOW);
        }
    }

    // The mob just broken and its breaker; read once by {@link #damage}, reset every tick.
    @Nullable
    private static LivingEntity breaking;
    @Nullable
    private static ServerPlayer breaker;

    static boolean tryBreak(ServerPlayer player, LivingEntity target) {
        if (!(target instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || !isOpen(mob) || !Perk.TELLBREAKER.has(player)) {
            return false;
        }
        Window window = mob.getAttached(WINDOW);
        // Bosses can carry non-boss kinds only if set outside open(), such as the crouch flight
        // window; those are refused here.
        if (SlayingPerks.boss(mob) && !BossTells.bossKind(window.kind())) {
            return false; // other boss windows cannot be broken
        }
        // Cancel whatever the mob held mid-move.
        mob.removeAttached(WINDOW);
        window.cancel().run();
        stagger(mob, SkyblockConfig.get().breakStaggerTicks);
        // Kept on the mob for afterDeath; a later break by another player overwrites it, so only
        // the last breaker can earn the credit.
        mob.setAttached(BROKEN_BY, player.getUUID());
        breaking = mob;
        breaker = player;
        Deeds.add(player, Perk.TELLBREAKER, 0, 1);
        Deeds.kind(player, Perk.TELLBREAKER, 1,
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());

        level.sendParticles(ParticleTypes.CRIT, mob.getX(), mob.getY(0.6), mob.getZ(), 14,
                0.3, 0.4, 0.3, 0.3);
        Signals.emit(level, BlockPos.containing(mob.getX(), mob.getY(0.6), mob.getZ()),
                Signals.Tier.NOTABLE, Signals.cue("tell.break"));
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.SHIELD_BREAK.value(),
                SoundSource.PLAYERS, 0.9F, 1.4F);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.tell_break", mob.getType().getDescription())
                .withStyle(ChatFormatting.GOLD));
        // Honed riposte: refund, then notify the registered listeners.
        if (Honed.has(player, Perk.TELLBREAKER)) {
            SlayingPerks.refund(player);
            for (Riposte listener : RIPOSTES) {
                listener.onRiposte(player, mob);
            }
        }
        return true;
    }

    /** The breaker's next hit on the broken mob takes the break multiplier, once. */
    public static float damage(LivingEntity target, DamageSource source, float damage) {
        // Only the exact mob object broken this tick and a hit whose source entity is the same
        // breaker qualify; both fields are cleared on use, so a second hit in the same tick deals
        // normal damage.
        if (target == breaking && source.getEntity() == breaker && breaker != null) {
            breaking = null;
            breaker = null;
            return (float) (damage * SkyblockConfig.get().breakDamageMultiplier);
        }
        return damage;
    }

    /**
     * Applies a stagger and stops the mob's navigation.
     * Re-applying extends, never shortens.
     */
    public static void stagger(LivingEntity entity, int ticks) {
        long until = entity.level().getGameTime() + ticks;
        Long before = entity.getAttached(STAGGER);
        // Re-applying a shorter stagger keeps the later end tick; the mob's navigation is stopped
        // either way.
        entity.setAttached(STAGGER, before == null ? until : Math.max(before, until));
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    public static boolean staggered(LivingEntity entity) {
        Long until = entity.getAttached(STAGGER);
        // Strictly greater, so a stagger ending at tick T no longer holds on tick T.
        return until != null && until > entity.level().getGameTime();
    }

    /**
     * Spider crouch: the leap is held behind a window and launched toward the target
     * when it expires.
     */
    public static boolean crouch(Mob mob, @Nullable LivingEntity target, float yd) {
        if (!(mob instanceof Spider) || !(mob.level() instanceof ServerLevel level)
                || !(target instanceof ServerPlayer player) || !sees(player, mob)
                || SlayingPerks.boss(mob)) {
            return false;
        }
        for (Leap existing : LEAPS) {
            if (existing.mob() == mob) {
                // Returning true without a new entry keeps the first due tick; a fresh Leap would
                // restart the crouch each time the spider re-tries its jump.
                return true; // already pending; re-tries must not restart the clock
            }
        }
        int ticks = SkyblockConfig.get().tellCrouchTicks;
        Leap leap = new Leap(mob, target, yd, level.getGameTime() + ticks);
        LEAPS.add(leap);
        // The spider is staggered for the whole crouch, so it stands still until the leap fires.
        stagger(mob, ticks);
        open(mob, TellPayload.Kind.CROUCH, ticks, () -> LEAPS.remove(leap));
        return true;
    }

    @SuppressWarnings("DataFlowIssue")
    private static void tick(MinecraftServer server) {
        // Runs at the end of each server tick, so the break marker set during a tick survives only
        // until that tick ends; a hit landing in a later tick gets no multiplier.
        if (breaking != null) {
            // The break multiplier only holds for the tick of the break.
            breaking = null;
            breaker = null;
        }
        // Blinks resolve once due and the mob is not staggered; a staggered blink waits.
        Iterator<Blink> blinkIt = BLINKS.iterator();
        while (blinkIt.hasNext()) {
            Blink blink = blinkIt.next();
            Mob mob = blink.mob();
            if (mob.isRemoved() || !mob.isAlive()) {
                blinkIt.remove();
            } else if (mob.level().getGameTime() >= blink.at() && !staggered(mob)) {
                blinkIt.remove();
                close(mob);
                if (mob instanceof Enderman enderman) {
                    // The flag makes blink() return false for the teleport it is about to trigger,
                    // so the delayed jump is not caught and delayed again; the finally block
                    // clears it even if the teleport throws.
                    blinking = true;
                    try {
                        enderman.teleport(blink.x(), blink.y(), blink.z());
                    } finally {
                        blinking = false;
                    }
                }
            }
        }
        // Crouches resolve: the window closes and the spider leaps at its target.
        Iterator<Leap> leapIt = LEAPS.iterator();
        while (leapIt.hasNext()) {
            Leap leap = leapIt.next();
            Mob mob = leap.mob();
            if (mob.isRemoved() || !mob.isAlive()) {
                leapIt.remove();
                continue;
            }
            // A leap is not held back by stagger, unlike a blink; it fires on the due tick, and a
            // leap whose spider is airborne or whose target has died is dropped.
            if (mob.level().getGameTime() < leap.at()) {
                continue;
            }
            leapIt.remove();
            close(mob);
            LivingEntity target = leap.target();
            if (target.isAlive() && mob.onGround()) {
                Vec3 movement = mob.getDeltaMovement();
                Vec3 delta = new Vec3(target.getX() - mob.getX(), 0, target.getZ() - mob.getZ());
                // Aim at the target, keeping part of the current motion.
                if (delta.lengthSqr() > 1.0E-7) {
                    // Gives 0.4 blocks per tick toward the target plus a fifth of the current
                    // motion; standing still, the horizontal speed is exactly 0.4.
                    delta = delta.normalize().scale(0.4).add(movement.scale(0.2));
                }
                mob.setDeltaMovement(delta.x, leap.yd(), delta.z);
                // Marks the velocity change to be sent to clients, since it is set directly on the
                // server.
                mob.needsSync = true;
                // The window stays open through the flight.
                mob.setAttached(WINDOW, new Window(TellPayload.Kind.CROUCH,
                        mob.level().getGameTime() + LEAP_TICKS, () -> {
                }));
            }
        }
    }

    private static void afterDeath(LivingEntity entity, DamageSource source) {
        UUID by = entity.getAttached(BROKEN_BY);
        if (by == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // The last player to hit comes first; KillCredit is the fallback for deaths with no
        // recorded player hit.
        ServerPlayer killer = entity.getLastHurtByPlayer() instanceof ServerPlayer lastHit
                ? lastHit : KillCredit.killer(entity);
        // Credit only when the breaker is also the killer.
        if (killer != null && killer.getUUID().equals(by)) {
            Bestiary.credit(killer, entity, 1, Bestiary.Source.BREAK);
        }
    }
}
