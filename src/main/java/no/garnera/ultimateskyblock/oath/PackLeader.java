package no.garnera.ultimateskyblock.oath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.skill.perks.SlayingRules;

import org.jspecify.annotations.Nullable;

/**
 * The Pack Leader perk for a player's tame wolves:
 *
 *   - HEALTH: while the leader holds the perk, nearby owned wolves get a
 *     permanent max-health modifier, refreshed each second and removed when
 *     the perk is gone.
 *   - DIMENSION CHANGES: following wolves near the leader's last position are
 *     brought along to the new dimension.
 *   - THE HUNT: with the perk honed, idle following wolves attack the nearest
 *     monster marked as the leader's oath quarry.
 *   - EDGES: following wolves do not walk themselves off an edge into the void.
 */
public final class PackLeader {

    private static final Identifier HEALTH = Identifier.fromNamespaceAndPath(
            "ultimateskyblock", "pack_leader");

    /** The pack's range around the leader. */
    private static final double NEAR = 64.0;
    private static final int HEALTH_TICKS = 20;
    private static final int HUNT_TICKS = 10;
    private static final double HALF_BLOCK = 0.5;

    private static final record Seen(ResourceKey<Level> dimension, Vec3 at) {}
    private static final Map<UUID, Seen> LAST = new HashMap<>();

    private PackLeader() {
    }

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(PackLeader::tick);
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(PackLeader::stepped);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LAST.clear());
    }

    /** The leader if this is a real player holding the perk, otherwise null. */
    private static @Nullable ServerPlayer leads(@Nullable Entity player) {
        return player instanceof ServerPlayer leader && !(leader instanceof FakePlayer)
                && Perk.PACK_LEADER.has(leader) ? leader : null;
    }

    /** A pack member of the leader: alive, tame, owned, not sitting, not leashed, not riding. */
    private static boolean follows(Wolf wolf, ServerPlayer leader) {
        return wolf.isAlive() && wolf.isTame() && wolf.isOwnedBy(leader)
                && !wolf.isOrderedToSit() && !wolf.isLeashed() && !wolf.isPassenger();
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Remember where the leader stood, so a dimension change knows where the pack was.
            boolean leads = leads(player) != null;
            // Non-leaders are removed so a dimension change never moves wolves for a player who
            // has lost the perk.
            if (leads) LAST.put(player.getUUID(), new Seen(player.level().dimension(), player.position()));
            else LAST.remove(player.getUUID());
            // Runs for every player, not only leaders, so the modifier is removed from wolves when
            // the perk is gone.
            if (server.getTickCount() % HEALTH_TICKS == 0) health(player, leads);
            // The hunt runs every half second and only while the perk is honed.
            if (leads && server.getTickCount() % HUNT_TICKS == 0 && Honed.has(player, Perk.PACK_LEADER)) hunt(player);
        }
    }

    /** Adds, updates or removes the pack health modifier on the player's nearby wolves. */
    private static void health(ServerPlayer player, boolean leads) {
        double share = SkyblockConfig.get().packLeaderHealth;
        for (Wolf wolf : player.level().getEntitiesOfClass(Wolf.class, player.getBoundingBox().inflate(NEAR),
                w -> w.isAlive() && w.isTame() && w.isOwnedBy(player))) {
            AttributeInstance max = wolf.getAttribute(Attributes.MAX_HEALTH);
            if (max == null) continue;
            AttributeModifier had = max.getModifier(HEALTH);
            // A share of zero or less counts as no perk and removes the modifier.
            boolean wants = leads && share > 0;
            // A changed config share is applied on the next refresh, because the amount is
            // compared each time.
            if (wants && (had == null || had.amount() != share)) {
                // Scale current health with the changed max so the wolf is not healed by the modifier.
                double before = max.getValue();
                max.removeModifier(HEALTH);
                max.addPermanentModifier(new AttributeModifier(
                        HEALTH, share, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                wolf.setHealth(SlayingRules.scaledHealth(
                        wolf.getHealth(), before, max.getValue()));
            } else if (!wants && had != null) {
                // Only this modifier is removed; other max-health modifiers stay.
                double before = max.getValue();
                max.removeModifier(HEALTH);
                wolf.setHealth(SlayingRules.scaledHealth(
                        wolf.getHealth(), before, max.getValue()));
            }
        }
    }

    /** Does this wolf currently carry the pack health modifier? */
    public static boolean strengthened(Wolf wolf) {
        AttributeInstance max = wolf.getAttribute(Attributes.MAX_HEALTH);
        return max != null && max.hasModifier(HEALTH);
    }

    /** Brings the following wolves near the leader's last position along to the new dimension. */
    private static void stepped(ServerPlayer player, ServerLevel origin, ServerLevel destination) {
        Seen seen = LAST.get(player.getUUID());
        // The position must come from the dimension being left; a stale entry from elsewhere moves
        // nothing.
        if (leads(player) == null || seen == null || !seen.dimension().equals(origin.dimension())) return;
        double range = SkyblockConfig.get().packLeaderPortalRange;
        List<Wolf> pack = origin.getEntitiesOfClass(Wolf.class,
                new AABB(seen.at(), seen.at()).inflate(range),
                w -> follows(w, player) && w.position().distanceToSqr(seen.at()) <= range * range);
        for (Wolf wolf : pack) {
            Entity moved = wolf.teleport(new TeleportTransition(
                    destination, player.position(), Vec3.ZERO,
                    wolf.getYRot(), wolf.getXRot(),
                    TeleportTransition.DO_NOTHING));
            // The cooldown keeps the moved wolf from walking straight back through a portal.
            if (moved != null) moved.setPortalCooldown();
        }
        // Record the new dimension so the next change starts from here.
        LAST.put(player.getUUID(), new Seen(destination.dimension(), player.position()));
    }

    /** Sets each idle following wolf on the nearest monster marked as the leader's oath quarry. */
    private static void hunt(ServerPlayer leader) {
        double range = SkyblockConfig.get().packHuntRange;
        UUID id = leader.getUUID();
        for (Wolf wolf : leader.level()
                .getEntitiesOfClass(Wolf.class, leader.getBoundingBox().inflate(NEAR), w -> follows(w, leader))) {
            LivingEntity target = wolf.getTarget();
            // Wolves already fighting a live target are left alone.
            if (target != null && target.isAlive()) continue;
            Mob quarry = null;
            double best = range * range;
            // Searched from the wolf's own position.
            for (Mob mob : wolf.level().getEntitiesOfClass(
                    Mob.class, wolf.getBoundingBox().inflate(range),
                    m -> m.isAlive() && SlayingPerks.monster(m)
                            && id.equals(Oaths.quarry(m)))) {
                double distance = mob.distanceToSqr(wolf);
                // Using <= means a mob exactly at the range limit can still be picked.
                if (distance <= best) { best = distance; quarry = mob; }
            }
            if (quarry != null) wolf.setTarget(quarry);
        }
    }

    /**
     * Stops a following wolf's own movement from carrying it off an edge into
     * the void. Only SELF movement is changed; knockback and other pushes are
     * left alone.
     */
    public static Vec3 edge(Entity entity, Vec3 movement, MoverType type) {
        // Only SELF movement with a horizontal part is checked; purely vertical movement passes
        // through.
        if (type != MoverType.SELF || (movement.x == 0 && movement.z == 0)) return movement;
        if (!(entity instanceof Wolf wolf) || !wolf.isTame() || !(wolf.level() instanceof ServerLevel)) return movement;
        if (!(wolf.getOwner() instanceof ServerPlayer leader) || leads(leader) == null || !follows(wolf, leader)) return movement;
        // Only when the full step leads into the void from safe footing; then keep whichever single axis stays safe.
        if (!intoVoid(wolf, movement.x, movement.z) || intoVoid(wolf, 0, 0)) return movement;
        if (!intoVoid(wolf, movement.x, 0)) return new Vec3(movement.x, movement.y, 0);
        if (!intoVoid(wolf, 0, movement.z)) return new Vec3(0, movement.y, movement.z);
        return new Vec3(0, movement.y, 0);
    }

    /**
     * Would the wolf, moved by this offset, have nothing below it: no footing
     * within its step height plus half a block, and nothing down to the
     * configured void depth.
     */
    private static boolean intoVoid(Wolf wolf, double dx, double dz) {
        AABB box = wolf.getBoundingBox().move(dx, 0, dz)
                .deflate(1e-7, 0, 1e-7);
        AABB step = new AABB(box.minX,
                box.minY - wolf.maxUpStep() - HALF_BLOCK, box.minZ, box.maxX, box.minY, box.maxZ);
        // Anything within step height plus half a block counts as footing, so the void check stops
        // there.
        if (!wolf.level().noCollision(wolf, step)) return false;
        AABB column = new AABB(box.minX,
                box.minY - SkyblockConfig.get().farmVoidDepth,
                box.minZ, box.maxX, box.minY, box.maxZ);
        return wolf.level().noCollision(wolf, column);
    }
}
