package no.garnera.ultimateskyblock.credit;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.HuntBoard;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.team.TeamState;

import org.jspecify.annotations.Nullable;

/**
 * Stamps mobs with the players who hurt them, so the killer and contributors can be found.
 */
public final class KillCredit {

    /** Damage ledger keyed by attacker UUID, kept per mob as an attachment. */
    private static final AttachmentType<Hits> HITS = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "kill_credit"));

    private KillCredit() {}

    public static void register() {
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            // Only hostile mobs award hunt credit on death.
            if (!(victim instanceof Enemy)) return;
            if (!(victim.level() instanceof ServerLevel level)) return;
            final ServerPlayer killerPlayer = killer(victim);
            // The killer must be online, alive, not spectating and not a ghost; otherwise the kill
            // goes uncredited.
            if (killerPlayer instanceof ServerPlayer by && by.isAlive() && !by.isSpectator()
                    && !TeamState.get(level.getServer()).isGhost(by.getUUID())) {
                HuntBoard.killed(level.getServer(), by);
            }
        });
        // Drop a mob's ledger when it unloads.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            // The ledger is not persistent, so it is dropped on unload rather than kept for a mob
            // that may come back.
            if (entity instanceof LivingEntity mob && mob.hasAttached(HITS)) {
                mob.removeAttached(HITS);
            }
        });
    }

    /** Records a hit on this mob so the killer can be rewarded for the kill. */
    public static void hurt(final LivingEntity mob, final DamageSource source, final float damage) {
        final UUID player = responsible(source);
        if (player != null) add(mob, player, damage);
    }

    /** Credits a player with a zero-damage hit on this mob. */
    public static void tag(final LivingEntity mob, final Player player) {
        add(mob, player.getUUID(), 0f);
    }

    private static void add(final LivingEntity mob, final UUID player, final float damage) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        // Players and removed entities never get a ledger, so player kills never carry hit credit.
        if (mob instanceof Player || mob.isRemoved()) return;
        // Game time of the mob's own level is the hit tick, the same clock diesOfTheVoid and
        // contributors compare against.
        mob.getAttachedOrCreate(HITS, Hits::new).add(player, level.getGameTime(), damage);
    }

    /**
     * Unwraps the player behind this hit: a player directly, or the owner of a tamed wolf.
     * Returns null otherwise.
     */
    private static @Nullable UUID responsible(final DamageSource source) {
        final Entity attacker = source.getEntity();
        if (attacker instanceof Player player) return player.getUUID();
        // Only tamed wolves pass damage to their owner; untamed wolves and other pets give no
        // credit.
        if (attacker instanceof Wolf wolf && wolf.isTame()) {
            final var owner = wolf.getOwnerReference();
            // A tamed wolf with no owner reference credits nobody.
            return owner == null ? null : owner.getUUID();
        }
        return null;
    }

    /**
     * Kills an airborne mob over open void when a player recently hit it, or, if nobody ever hit
     * it, when it fell below a player with the trapper perk. Returns whether the mob was killed.
     */
    public static boolean diesOfTheVoid(final Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        // Grounded or already dying mobs are left alone, as is everything while skills are
        // inactive.
        if (!Skills.active(level.getServer()) || mob.onGround() || mob.isDeadOrDying()) return false;
        final Hits hits = mob.getAttached(HITS);
        final boolean credited = hits != null
                && !hits.within(level.getGameTime(), SkyblockConfig.get().voidKillCreditTicks).isEmpty();
        // A mob with any ledger entry needs a recent hit; the trapper route applies only to mobs
        // nobody has ever hit, even zero-damage tags count as hits.
        if (!credited && (hits != null || !fellFromTrap(level, mob))) return false;
        // The void check runs last because it scans the whole column below the mob.
        if (!overVoid(level, mob)) return false;
        // Float.MAX_VALUE makes the out-of-world damage lethal; the ledger still holds the
        // crediting hits, so AFTER_DEATH can reward the last attacker.
        mob.hurtServer(level, mob.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
        return true;
    }

    /**
     * True when a hostile mob is below an earning player with the trapper perk and within that
     * player's trapper range horizontally.
     */
    private static boolean fellFromTrap(final ServerLevel level, final Mob mob) {
        if (!(mob instanceof Enemy)) return false;
        final var players = level.players();
        for (final ServerPlayer player : players) {
            final double dx = player.getX() - mob.getX();
            final double dz = player.getZ() - mob.getZ();
            final double radius = SlayingPerks.trapperRange(player);
            // Cheap position tests run before the perk and earning lookups.
            if (mob.getY() < player.getY() && dx * dx + dz * dz <= radius * radius
                    && Perk.TRAPPER.has(player)
                    && Skills.earning(player)) return true;
        }
        return false;
    }

    /**
     * True when the world column below is open to its bottom: no collision shape and no fluid
     * anywhere down to the minimum height.
     */
    private static boolean overVoid(final ServerLevel level, final Mob mob) {
        final BlockPos.MutableBlockPos pos = mob.blockPosition().mutable();
        // Starting at the lower of the mob's height and the level top skips rows above the build
        // limit.
        for (int y = Math.min(pos.getY(), level.getMaxY()); y >= level.getMinY(); y--) {
            pos.setY(y);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    || !level.getFluidState(pos).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The last attacker to hurt this mob, or null if none. */
    public static @Nullable UUID killerId(final LivingEntity mob) {
        final Hits hits = mob.getAttached(HITS);
        return hits == null ? null : hits.last();
    }

    /** The online last attacker to hurt this mob, or null if none is online. */
    public static @Nullable ServerPlayer killer(final LivingEntity mob) {
        final UUID id = killerId(mob);
        // An offline last attacker yields null, while killerId still reports the UUID.
        return id == null || !(mob.level() instanceof ServerLevel level) ? null
                : level.getServer().getPlayerList().getPlayer(id);
    }

    /** Every attacker within the window: the shared-credit set for party kills. */
    public static List<UUID> contributors(final LivingEntity mob, final int withinTicks) {
        final Hits hits = mob.getAttached(HITS);
        return hits == null ? List.of() : hits.within(mob.level().getGameTime(), withinTicks);
    }

    /** The raw ledger: who hit, when, and for how much. */
    public static List<Hits.Hit> hits(final LivingEntity mob) {
        final Hits hits = mob.getAttached(HITS);
        return hits == null ? List.of() : hits.all();
    }
}
