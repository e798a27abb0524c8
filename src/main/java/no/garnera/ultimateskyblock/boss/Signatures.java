/*
 * Applies the server-side effects of boss-gear signatures on a skyblock server: a charged melee
 * bonus with a heal, charm saves against lava and falls, effects on hit and on kill, a sneak-use
 * teleport, and arrows that fly without gravity. register hooks the damage, death, item-use,
 * entity-load, end-of-tick and attack events. Each handler first passes the on() gate, then asks
 * held() for one signature id on a weapon or charm. Static state carries data between events:
 * SWING goes from attack to splinter, PENDING goes from the damage bonus to the hit or kill that
 * spends it, and FLIGHTS goes from arrow load to the tick handler. Kill counts and cooldown
 * timestamps are stored as persistent player attachments that are copied on death, so they survive
 * respawns.
 */
package no.garnera.ultimateskyblock.boss;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.DoubleSupplier;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Doubling;
import no.garnera.ultimateskyblock.skill.perks.WarHorn;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

public final class Signatures {

    /**
     * Soul Harvest kill count per player. afterDeath advances it through soulKillsAfter, and
     * spendSoul sets it back to 0 when a drain lands.
     */
    private static final AttachmentType<Integer> SOUL_KILLS = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "soul_kills"),
            builder -> builder.persistent(Codec.INT).copyOnDeath());
    /**
     * Game time of the last Ash Ward save. ashWard treats a missing value as -1.
     */
    private static final AttachmentType<Long> LAST_ASH = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "last_ash_ward"),
            builder -> builder.persistent(Codec.LONG).copyOnDeath());
    /**
     * Game time of the last blink, written by blink and read by blinkReady. resetBlinkRest removes
     * it.
     */
    private static final AttachmentType<Long> LAST_BLINK = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "last_blink"),
            builder -> builder.persistent(Codec.LONG).copyOnDeath());

    /**
     * Ash Ward fire resistance lasts 200 ticks, which is 10 seconds at 20 ticks per second.
     */
    private static final int ASH_FIRE_TICKS = 200;

    /** A charged Soul Harvest, waiting for the charged blow to land on its target. */
    private record Pending(UUID target, float heal) {}

    /**
     * Keyed by attacker UUID, so each player has at most one armed drain. Every direct strike
     * through damage() drops the old one before it may arm a new one.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Arrows flying without gravity. arrowLoaded adds them and flights removes them once they
     * expire, leave range or are removed.
     */
    private static final List<Flight> FLIGHTS = new ArrayList<>();
    /**
     * Attack strength of each player's latest swing, read before the swing resets it. Cleared when
     * the server stops.
     */
    private static final Map<UUID, Float> SWING = new HashMap<>();

    /** Re-entrancy guard: splinter and the Elder's Calm reflect both deal damage inside a damage event. */
    private static boolean splashing;

    /** Optional override for Pilfer's random draw. */
    @Nullable
    public static DoubleSupplier pilferDraw;

    private Signatures() {}

    /**
     * Call this once only: each register call adds another listener, so a second call would run
     * every handler twice per event.
     */
    public static void register() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(Signatures::allowDamage);
        ServerLivingEntityEvents.AFTER_DAMAGE.register(Signatures::afterDamage);
        ServerLivingEntityEvents.AFTER_DEATH.register(Signatures::afterDeath);
        UseItemCallback.EVENT.register(Signatures::use);
        ServerEntityEvents.ENTITY_LOAD.register(Signatures::arrowLoaded);
        ServerTickEvents.END_SERVER_TICK.register(Signatures::flights);
        // Records only server players. Returning PASS leaves the attack itself unchanged.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (player instanceof ServerPlayer) {
                SWING.put(player.getUUID(), player.getAttackStrengthScale(0.5F));
            }
            return InteractionResult.PASS;
        });
        // Drops stored UUIDs and arrow references so that nothing carries over into a later server
        // start in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            PENDING.clear();
            FLIGHTS.clear();
            SWING.clear();
        });
    }

    /**
     * A null server, disabled bosses or a non-skyblock world each turn every signature off.
     */
    private static boolean on(@Nullable MinecraftServer server) {
        return server != null && SkyblockConfig.get().bossesEnabled && SkyblockState.isSkyblock(server);
    }

    /** A signature the player holds and has leveled — both the live-weapon and the charm check. */
    private static Optional<Held> held(ItemStack stack, String id) {
        // A null or empty stack can hold no signature.
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        int level = BossItems.signatureLevel(stack, id);
        // A level of zero or below means the signature is present but not leveled, so it counts as
        // not held.
        if (level <= 0) {
            return Optional.empty();
        }
        // The stack's boss definition must also have gear whose signature id matches the requested
        // one. Gear with a different signature gives empty.
        return BossItems.def(stack).map(Bosses.Def::gear)
                .filter(g -> g != null && g.signature().id().equals(id))
                .map(g -> new Held(g.signature(), level));
    }

    /**
     * Pairs a signature with its level so that param(key) reads the value scaled for that level.
     */
    private record Held(Bosses.Signature sig, int level) {
        double param(String key) {
            return sig.param(key, level);
        }
    }

    /* ----------------------------------------------------------------------
     * Damage bonus — added on top of the incoming amount.
     * ---------------------------------------------------------------------- */

    public static float damage(LivingEntity victim, DamageSource source, float amount) {
        // Returns the damage to deal. The incoming amount comes back unchanged unless a charged
        // Soul Harvest adds its bonus; zero or negative amounts pass straight through.
        if (amount <= 0) {
            return amount;
        }
        // Only hits by a server player on a Mob qualify.
        if (!(victim instanceof Mob) || !(source.getEntity() instanceof ServerPlayer player)) {
            return amount;
        }
        // The player must be the direct entity, so arrows and thrown tridents never arm a drain.
        if (source.getDirectEntity() != player || !on(player.level().getServer())) {
            return amount;
        }

        PENDING.remove(player.getUUID()); // a fresh strike forfeits an armed drain
        Optional<Held> held = held(player.getMainHandItem(), "soul_harvest");
        if (held.isEmpty()) {
            return amount;
        }
        // The kills parameter is truncated to an int before the charge check.
        int every = (int) held.get().param("kills");
        int kills = player.getAttachedOrElse(SOUL_KILLS, 0);
        // Whether the weapon is charged depends only on the stored kill count and the per-level
        // kill threshold.
        if (!SignatureRules.soulCharged(kills, every)) {
            return amount;
        }
        // Arms the drain against this exact victim. The heal is only applied later, by spendSoul,
        // if the blow reaches that same victim.
        PENDING.put(player.getUUID(), new Pending(
                victim.getUUID(), SignatureRules.soulHeal(held.get().param("healHearts"))));
        return amount + (float) SignatureRules.soulBonus(held.get().param("bonusDamage"));
    }

    /** Cash an armed drain on the blow that planted it. */
    private static void spendSoul(ServerPlayer player, LivingEntity victim) {
        // The entry is removed before the check, so a drain is spent at most once, whether it
        // matches or not.
        Pending pending = PENDING.remove(player.getUUID());
        if (pending == null || !pending.target().equals(victim.getUUID())) {
            return;
        }
        // The kill count resets only when the drain actually lands.
        player.setAttached(SOUL_KILLS, 0);
        player.heal(pending.heal());
    }

    /* ----------------------------------------------------------------------
     * ALLOW_DAMAGE — the saves only ever subtract risk.
     * ---------------------------------------------------------------------- */

    private static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        // Returning true lets the damage through. Non-players, fake players and a disabled server
        // are never saved.
        if (!(entity instanceof ServerPlayer player) || entity instanceof FakePlayer || !on(player.level().getServer())) {
            return true;
        }
        // Only lava damage can be cancelled here. Returning false cancels the hit.
        if (source.is(DamageTypes.LAVA)) {
            return !ashWard(player);
        }
        // Fall damage is considered only when it would actually hurt.
        if (source.is(DamageTypeTags.IS_FALL) && amount > 0) {
            return !bounce(player, amount);
        }
        return true;
    }

    /** Cancels a lava hit once per cooldown: fire resistance, the flames put out and a hop upward. */
    private static boolean ashWard(ServerPlayer player) {
        // The first charm that carries Ash Ward decides the outcome. If that charm is on cooldown
        // the method returns false at once and checks no other charm.
        for (ItemStack charm : BossItems.activeCharms(player)) {
            Optional<Held> held = held(charm, "ash_ward");
            if (held.isEmpty()) {
                continue;
            }
            long now = player.level().getGameTime();
            int rest = SignatureRules.ashWardCooldownTicks(held.get().param("cooldownSeconds"));
            // A stored value of -1 means the ward has never fired, which is presumably treated as
            // ready.
            if (!SignatureRules.ready(player.getAttachedOrElse(LAST_ASH, -1L), now, rest)) {
                return false;
            }
            player.setAttached(LAST_ASH, now);
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, ASH_FIRE_TICKS, 0, true, true, true));
            player.clearFire();
            // Keeps the horizontal motion and sets an upward speed of 1.1.
            push(player, new Vec3(player.getDeltaMovement().x, 1.1, player.getDeltaMovement().z));
            return true;
        }
        return false;
    }

    /** Turns a damaging fall into a bounce instead of the damage. */
    private static boolean bounce(ServerPlayer player, float amount) {
        // Any active charm with a leveled Bounce signature cancels the fall. The level plays no
        // part beyond being above zero.
        for (ItemStack charm : BossItems.activeCharms(player)) {
            if (held(charm, "bounce").isEmpty()) {
                continue;
            }
            Vec3 v = player.getDeltaMovement();
            push(player, new Vec3(v.x, SignatureRules.bounceSpeed(amount), v.z));
            // Clears the accumulated fall so that the bounce's own landing starts counting from
            // zero.
            player.resetFallDistance();
            return true;
        }
        return false;
    }

    /** Server velocity never reaches the wearer's client on its own. */
    private static void push(ServerPlayer player, Vec3 velocity) {
        // Sets the motion on the server, then sends it to the player's own client in an
        // entity-motion packet.
        player.setDeltaMovement(velocity);
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
    }

    /* ----------------------------------------------------------------------
     * AFTER_DAMAGE — splinter, wither on hit, undertow, the Elder's Calm reflect.
     * ---------------------------------------------------------------------- */

    private static void afterDamage(LivingEntity victim, DamageSource source, float base, float taken, boolean blocked) {
        // When splashing is true, the damage comes from splinter or the reflect, so follow-up
        // effects are skipped and cannot chain. Hits that dealt nothing are ignored.
        if (taken <= 0 || !(victim.level() instanceof ServerLevel level) || !on(level.getServer()) || splashing) {
            return;
        }

        // A player victim gets only the reflect check, never the attacker-side effects.
        if (victim instanceof ServerPlayer player) {
            elderCalm(level, player, source);
            return;
        }

        // Only a real server player counts as the attacker.
        ServerPlayer attacker = source.getEntity() instanceof ServerPlayer p && !(p instanceof FakePlayer)
                ? p : null;
        if (attacker == null) {
            return;
        }
        // The attacker-side effects need the weapon item recorded on the damage source.
        ItemStack weapon = source.getWeaponItem();
        if (weapon == null || weapon.isEmpty()) {
            return;
        }
        // A direct melee hit cashes the drain, splinters and withers. A thrown trident instead
        // pulls the victim.
        if (source.getDirectEntity() == attacker) {
            spendSoul(attacker, victim);
            splinter(level, victim, attacker, weapon, source, taken);
            witherOnHit(victim, weapon);
        } else if (source.getDirectEntity() instanceof ThrownTrident) {
            undertow(level, victim, attacker, weapon);
        }
    }

    private static void splinter(ServerLevel level, LivingEntity victim, ServerPlayer player,
                                 ItemStack weapon, DamageSource source, float taken) {
        Optional<Held> held = held(weapon, "splinter");
        // A missing swing entry reads as 0, so splinter fires only for swings charged above 0.9.
        if (held.isEmpty() || SWING.getOrDefault(player.getUUID(), 0.0F) <= 0.9F) {
            return; // a spent swing does not split
        }
        // The splash damage is a share of the damage the victim actually took.
        float share = SignatureRules.splinterDamage(taken, held.get().param("share"));
        // The splash radius is capped at two blocks.
        double radius = Math.min(SignatureRules.SPLINTER_RADIUS_MAX, held.get().param("radius"));
        // No splash when the share works out to zero or less.
        if (share <= 0) {
            return;
        }
        // The inflated box only gathers candidates. The squared-distance test then keeps a sphere
        // around the victim; a 2-block radius keeps entities within squared distance 4.
        AABB box = victim.getBoundingBox().inflate(radius);
        // The guard is set around the splash hits and cleared in finally, even if one of them
        // throws.
        splashing = true;
        try {
            for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != victim && hostile(e, player) && e.isAlive()
                            && e.distanceToSqr(victim) <= radius * radius)) {
                // Reuses the original damage source, so each splash hit is credited to the player
                // and the weapon.
                other.hurtServer(level, source, share);
            }
        } finally {
            splashing = false;
        }
    }

    /** Splinter never reaches a villager, a golem, a tamable animal, or an ally. */
    private static boolean hostile(LivingEntity e, ServerPlayer player) {
        // Requires an Enemy, then excludes villagers, golems, tamables and anything the player is
        // allied to.
        return e instanceof Enemy
                && !(e instanceof AbstractVillager)
                && !(e instanceof IronGolem)
                && !(e instanceof TamableAnimal)
                && !player.isAlliedTo(e);
    }

    private static void witherOnHit(LivingEntity victim, ItemStack weapon) {
        // The rider gives the wither duration in seconds, defaulting to 3 (60 ticks). The
        // amplifier is the rider level minus one, so level 1 gives Wither I, and it never goes
        // below 0.
        BossItems.rider(weapon, "wither_on_hit").ifPresent(rider -> victim.addEffect(
                new MobEffectInstance(MobEffects.WITHER,
                        (int) (rider.number("seconds", 3.0) * 20.0), Math.max(0, rider.level() - 1))));
    }

    /** A trident hit pulls the victim toward its thrower. */
    private static void undertow(ServerLevel level, LivingEntity victim, ServerPlayer owner, ItemStack weapon) {
        Optional<Held> held = held(weapon, "undertow");
        if (held.isEmpty()) {
            return;
        }
        // Vector from the victim to the thrower.
        Vec3 to = owner.position().subtract(victim.position());
        double distance = to.length();
        double step = SignatureRules.undertowStep(held.get().param("blocks"), distance);
        // Stops when there is no pull, or when the two are almost at the same spot, which would
        // make the division below blow up.
        if (step <= 0 || distance < 0.001) {
            return;
        }
        // Turns the offset into a unit direction.
        Vec3 dir = to.scale(1 / distance);
        // Tries the full step, then 0.5 shorter each time while above 0.3. A step of 2.0 tries
        // 2.0, 1.5, 1.0 and 0.5; a step of 0.3 or less tries nothing.
        for (double s = step; s > 0.3; s -= 0.5) {
            Vec3 delta = dir.scale(s);
            // Shorten the pull until the victim fits — no dragging a mob through a wall.
            if (level.noCollision(victim, victim.getBoundingBox().move(delta))) {
                victim.teleportTo(victim.getX() + delta.x, victim.getY() + delta.y, victim.getZ() + delta.z);
                // Clears fall distance so the moved mob takes no fall damage from the pull.
                victim.resetFallDistance();
                return;
            }
        }
    }

    /** The reflect is one hit deep: thorns damage, the reflect included, is never reflected. */
    private static void elderCalm(ServerLevel level, ServerPlayer wearer, DamageSource source) {
        // Only direct hits by a living attacker other than the wearer are reflected. Projectiles
        // and self-damage are ignored.
        if (source.is(DamageTypes.THORNS) || !(source.getEntity() instanceof LivingEntity attacker)
                || source.getDirectEntity() != attacker || attacker == wearer) {
            return;
        }
        // The first charm with Elder's Calm reflects once. Any further such charms add nothing.
        for (ItemStack charm : BossItems.activeCharms(wearer)) {
            Optional<Held> held = held(charm, "elders_calm");
            if (held.isEmpty()) {
                continue;
            }
            // Guards the reflect so its damage starts no further after-damage effects.
            splashing = true;
            try {
                attacker.hurtServer(level, level.damageSources().thorns(wearer),
                        (float) held.get().param("attackerDamage"));
            } finally {
                splashing = false;
            }
            return;
        }
    }

    /* ----------------------------------------------------------------------
     * AFTER_DEATH — pilfer, rally, taking the soul.
     * ---------------------------------------------------------------------- */

    private static void afterDeath(LivingEntity entity, DamageSource source) {
        // Kill effects need a server level and the on() gate.
        if (!(entity.level() instanceof ServerLevel level) || !on(level.getServer())) {
            return;
        }
        // The killer must be a real server player.
        if (!(source.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer) {
            return;
        }
        // Kills of players trigger nothing.
        if (entity instanceof Player) {
            return;
        }
        ItemStack weapon = source.getWeaponItem();
        if (weapon == null || weapon.isEmpty()) {
            return;
        }

        // The drain is cashed before the kill count is advanced further down. If it lands,
        // soulKillsAfter therefore starts from 0.
        if (source.getDirectEntity() == player) {
            spendSoul(player, entity);
        }
        held(weapon, "pilfer").ifPresent(held -> {
            if (!(entity instanceof Mob mob)) {
                return;
            }
            // When pilferDraw is unset, the roll comes from the dying entity's own random source.
            double roll = pilferDraw != null ? pilferDraw.getAsDouble() : entity.getRandom().nextDouble();
            if (SignatureRules.pilfer(held.param("chance"), roll)) {
                pilfer(level, mob, source, player);
            }
        });
        held(weapon, "rally").ifPresent(held -> {
            // Builds one speed effect from the level's radius, duration and amplifier, and hands
            // it out below.
            double radius = SignatureRules.rallyRadius(held.param("radius"));
            MobEffectInstance speed = new MobEffectInstance(MobEffects.SPEED,
                    SignatureRules.rallyTicks(held.param("seconds")),
                    SignatureRules.rallyAmplifier(held.param("speedLevel")), true, true, true);
            // Walks every online player and keeps those in the same level, alive, not spectating
            // and within the radius of the killer. This includes the killer, whose distance to
            // itself is 0.
            for (ServerPlayer mate : level.getServer().getPlayerList().getPlayers()) {
                if (mate.level() != level || mate.isSpectator() || !mate.isAlive()
                        || mate.distanceToSqr(player) > radius * radius) {
                    continue;
                }
                // Team ghosts get no speed.
                if (TeamState.get(level.getServer()).isGhost(mate.getUUID())) {
                    continue;
                }
                // Gives each player a copy, so that no two players share one effect instance.
                mate.addEffect(new MobEffectInstance(speed));
            }
        });
        held(weapon, "soul_harvest").ifPresent(held -> {
            // Computes the new count from the current one and the per-level threshold, and stores
            // it.
            int mark = SignatureRules.soulKillsAfter(
                    player.getAttachedOrElse(SOUL_KILLS, 0), (int) held.param("kills"));
            player.setAttached(SOUL_KILLS, mark);
        });
    }

    /**
     * Rolls the mob's loot table once more and drops what doubling allows. Hollow mobs and mobs
     * called by a war horn are skipped.
     */
    private static void pilfer(ServerLevel level, Mob mob, DamageSource source, ServerPlayer player) {
        if (Elites.hollow(mob) || WarHorn.called(mob)) {
            return;
        }
        // A mob without a loot table drops nothing extra.
        mob.getLootTable().ifPresent(key -> {
            // Builds an entity loot context like a normal death drop, with the player as the last
            // damager and the player's luck applied.
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.THIS_ENTITY, mob)
                    .withParameter(LootContextParams.ORIGIN, mob.position())
                    .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                    .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, source.getEntity())
                    .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, source.getDirectEntity())
                    .withParameter(LootContextParams.LAST_DAMAGE_PLAYER, player)
                    .withLuck(player.getLuck())
                    .create(LootContextParamSets.ENTITY);
            for (ItemStack stack : level.getServer().reloadableRegistries()
                    .getLootTable(key).getRandomItems(params)) {
                // Only stacks that doubling allows are spawned. The rest of the roll is discarded.
                if (Doubling.mayDouble(stack)) {
                    mob.spawnAtLocation(level, stack);
                }
            }
        });
    }

    /** Keeps only the stacks that doubling may copy. */
    public static List<ItemStack> doublable(List<ItemStack> stacks) {
        // Applies the same filter as pilfer, to any list of stacks.
        return stacks.stream().filter(Doubling::mayDouble).toList();
    }

    /* ----------------------------------------------------------------------
     * Blink.
     * ---------------------------------------------------------------------- */

    private static InteractionResult use(Player user, Level world, InteractionHand hand) {
        // Blink fires only for a sneaking server player using the main hand.
        if (!(user instanceof ServerPlayer player) || hand != InteractionHand.MAIN_HAND
                || !player.isShiftKeyDown() || !on(world.getServer())) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.getItemInHand(hand);
        Optional<Held> held = held(stack, "blink");
        // The stored-timestamp cooldown is checked before any teleport attempt.
        if (held.isEmpty() || !blinkReady(player, held.get())) {
            return InteractionResult.PASS;
        }
        // SUCCESS ends the use; PASS lets ordinary item use go on.
        return blink(player, stack, held.get()) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /** Blink along the look direction up to the first wall, backing off in half-block steps until the player fits. */
    static boolean blink(ServerPlayer player, ItemStack stack, Held held) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        double max = SignatureRules.blinkMax(held.param("distance"));
        Vec3 end = eye.add(look.scale(max));
        // Traces collider blocks, ignoring fluids, from the eye along the look direction out to
        // the maximum distance.
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Clear distance to the first wall, or infinity when nothing is hit.
        double clear = hit.getType() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY
                : eye.distanceTo(hit.getLocation());
        // Starts at the distance SignatureRules allows for the maximum and the clear space, then
        // backs off by 0.5 while above 0.5. A start of 3.0 tries 3.0 down to 1.0.
        for (double d = SignatureRules.blinkDistance(max, clear); d > 0.5; d -= 0.5) {
            Vec3 delta = look.scale(d);
            // The whole bounding box must fit at the new spot, not just the feet.
            if (level.noCollision(player, player.getBoundingBox().move(delta))) {
                Vec3 from = player.position();
                player.teleportTo(from.x + delta.x, from.y + delta.y, from.z + delta.z);
                player.resetFallDistance();
                // Sets both the item cooldown and the stored timestamp. blinkReady reads only the
                // timestamp.
                player.getCooldowns().addCooldown(stack,
                        SignatureRules.blinkCooldownTicks(held.param("cooldownSeconds")));
                player.setAttached(LAST_BLINK, level.getGameTime());
                // The signal is emitted at the departure point.
                Signals.emit(level, BlockPos.containing(from), Signals.Tier.NOTABLE, Signals.cue("elite.blink"));
                return true;
            }
        }
        return false; // walled in — no blink, no cooldown
    }

    /**
     * Ready when enough game time has passed since the stored blink, using the per-level cooldown.
     */
    private static boolean blinkReady(ServerPlayer player, Held held) {
        return SignatureRules.ready(player.getAttachedOrElse(LAST_BLINK, -1L),
                player.level().getGameTime(), SignatureRules.blinkCooldownTicks(held.param("cooldownSeconds")));
    }

    /** Clears the blink rest: the stored time and the main-hand item's cooldown. */
    public static void resetBlinkRest(ServerPlayer player) {
        player.removeAttached(LAST_BLINK);
        // Clears the cooldown group of the current main-hand item only.
        player.getCooldowns().removeCooldown(
                player.getCooldowns().getCooldownGroup(player.getMainHandItem()));
    }

    /* ----------------------------------------------------------------------
     * Sky Bolt.
     * ---------------------------------------------------------------------- */

    private static void arrowLoaded(Entity entity, ServerLevel level) {
        // Entity load fires on every load, including when a chunk reloads, so an arrow can arrive
        // here more than once.
        if (!(entity instanceof AbstractArrow arrow)
                || !(arrow.getOwner() instanceof ServerPlayer) || !on(level.getServer())) {
            return;
        }
        ItemStack weapon = arrow.getWeaponItem();
        if (weapon == null) {
            return;
        }
        // Any arrow that already has no gravity returns here. It regains gravity only when its
        // weapon carries Sky Bolt.
        if (arrow.isNoGravity()) {
            // A reloaded bolt is no longer tracked, so it gets its gravity back.
            if (held(weapon, "skybolt").isPresent()) {
                arrow.setNoGravity(false);
            }
            return;
        }
        held(weapon, "skybolt").ifPresent(held -> {
            // Tracks the bolt with its launch position, its range and a deadline 400 ticks (20
            // seconds) ahead in game time.
            arrow.setNoGravity(true);
            FLIGHTS.add(new Flight(arrow, arrow.position(),
                    held.param("range"), level.getGameTime() + 400));
        });
    }

    private static void flights(MinecraftServer server) {
        // An empty list skips the work and the timing.
        if (FLIGHTS.isEmpty()) {
            return;
        }
        // The scan is timed under the bosses.tick key.
        try (Perf.Timer ignored = Perf.time("bosses.tick")) {
            Iterator<Flight> it = FLIGHTS.iterator();
            while (it.hasNext()) {
                Flight flight = it.next();
                AbstractArrow arrow = flight.arrow();
                // A removed arrow, or one past its deadline by its own level's clock, is dropped
                // from tracking.
                if (arrow.isRemoved() || arrow.level().getGameTime() > flight.until()) {
                    it.remove();
                    continue;
                }
                // Past its range the bolt falls again.
                if (arrow.position().distanceTo(flight.start()) >= flight.range()) {
                    // Once the straight-line distance from the launch point reaches the range,
                    // gravity is restored and tracking ends.
                    arrow.setNoGravity(false);
                    it.remove();
                }
            }
        }
    }

    /** Flights currently tracked. */
    public static int flying() {
        // The size of the tracked list, which may include arrows flights has not yet pruned.
        return FLIGHTS.size();
    }

    /**
     * until is an absolute game time, compared against the arrow's level clock.
     */
    private record Flight(AbstractArrow arrow, Vec3 start, double range, long until) {}
}
