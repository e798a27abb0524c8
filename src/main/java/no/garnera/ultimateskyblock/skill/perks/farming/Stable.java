package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skills;

import org.jspecify.annotations.Nullable;

/**
 * <b>Stable</b> - the Drover perk's leash handling.
 *
 * <p>Using a fence ties the villagers a Drover leads to a knot on that post; using the knot with
 * nothing on a lead takes them back. Every 10 ticks the server remembers which mobs each Drover
 * is leading; when that player changes level, the remembered mobs still leashed to them are
 * teleported along and re-leashed.
 */
public final class Stable {

    /**
     * Mobs led by each Drover, keyed by player, so a level change can bring them along.
     * Rebuilt every 10 ticks and cleared when the server stops.
     */
    private static final Map<UUID, List<UUID>> LED = new HashMap<>();

    private Stable() {
    }

    public static void register() {
        UseBlockCallback.EVENT.register(Stable::useFence);
        UseEntityCallback.EVENT.register(Stable::useKnot);
        ServerTickEvents.END_SERVER_TICK.register(Stable::tick);
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(Stable::changedLevel);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LED.clear());
    }

    private static boolean stabling(Player who) {
        return who instanceof ServerPlayer player
               && !(player instanceof FakePlayer)
               && !player.isSpectator()
               && Skills.active(player.level().getServer())
               && Honed.has(player, Perk.DROVER);
    }

    /**
     * Using a fence pens the villagers the player leads: each one within leash range of the post
     * is tied to a knot on it.
     */
    private static InteractionResult useFence(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        // Only the server acts; the client sees PASS and the vanilla fence use still runs
        // afterwards.
        if (world instanceof ServerLevel level
            && level.getBlockState(hit.getBlockPos()).is(BlockTags.FENCES)
            && stabling(who)) {
            pen((ServerPlayer) who, level, hit.getBlockPos());
        }
        // Always PASS, even after penning, so other handlers and the vanilla lead-on-fence logic
        // still get their turn.
        return InteractionResult.PASS;
    }

    /** Returns how many villagers were tied to the post. */
    public static int pen(ServerPlayer player, ServerLevel level, BlockPos post) {
        // only villagers close enough to the post that the lead would not snap; other leashed mobs stay with the player
        List<Villager> villagers = new ArrayList<>();
        // Only villagers are penned. Other mobs on the player's lead are left alone and keep
        // following.
        for (Leashable leashable : Leashable.leashableLeashedTo(player)) {
            if (leashable instanceof Villager villager
                && villager.position().distanceTo(Vec3.atCenterOf(post)) <= villager.leashSnapDistance()) {
                villagers.add(villager);
            }
        }
        // Nothing within reach means no knot is created, so an empty use leaves no stray knot on
        // the post.
        if (villagers.isEmpty()) {
            return 0;
        }

        // Reuses a knot already on the post, so penning twice at one fence adds to the same pen.
        LeashFenceKnotEntity knot = LeashFenceKnotEntity.getOrCreateKnot(level, post);
        for (Villager villager : villagers) {
            villager.setLeashedTo(knot, true);
        }
        knot.playPlacementSound();
        return villagers.size();
    }

    /**
     * Using a knot with the main hand while leading nothing takes the pen back: the penned
     * villagers are leashed to the player instead.
     */
    private static InteractionResult useKnot(Player who, Level world, InteractionHand hand, Entity target, @Nullable EntityHitResult hit) {
        // Main hand only, because the callback fires once per hand and the off-hand call would
        // repeat the unpen.
        if (target instanceof LeashFenceKnotEntity knot
            && world instanceof ServerLevel
            && hand == InteractionHand.MAIN_HAND
            && stabling(who)
            && Leashable.leashableLeashedTo(who).isEmpty()) {
            unpen((ServerPlayer) who, knot);
        }
        return InteractionResult.PASS;
    }

    /** Returns how many of the pen's villagers were leashed to the player. */
    public static int unpen(ServerPlayer player, LeashFenceKnotEntity knot) {
        // villagers already led by the player count against the lead limit
        int room = SkyblockConfig.get().droverMaxLeads;
        for (Leashable leashable : Leashable.leashableLeashedTo(player)) {
            // Non-villager mobs on the lead do not use up room.
            room -= leashable instanceof Villager ? 1 : 0;
        }

        int taken = 0;
        for (Leashable leashable : Leashable.leashableLeashedTo(knot)) {
            // Once the room is filled, the remaining villagers stay tied to the knot.
            if (taken >= room) {
                break;
            }
            if (leashable instanceof Villager villager) {
                villager.setLeashedTo(player, true);
                // Tags the villager with its Drover, which the Herding perk reads.
                villager.setAttached(Herding.DROVER_LED, player.getUUID());
                taken++;
            }
        }
        return taken;
    }

    /** Every 10 ticks: mobs leashed to each Drover are remembered by UUID. */
    private static void tick(MinecraftServer server) {
        // Runs on every tenth server tick to keep the per-tick scan cheap. Between samples the map
        // can be up to 9 ticks stale.
        if (server.getTickCount() % 10 != 0) {
            return;
        }
        // Cleared before the activity check, so turning skills off also drops every stored entry.
        LED.clear();
        if (!Skills.active(server)) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (stabling(player)) {
                List<UUID> led = new ArrayList<>();
                for (Leashable leashable : Leashable.leashableLeashedTo(player)) {
                    // Only Mob UUIDs are stored, because follow looks them up with getEntity and
                    // needs a Mob.
                    if (leashable instanceof Mob mob) {
                        led.add(mob.getUUID());
                    }
                }
                // Players leading nothing get no entry, so changedLevel returns early for them.
                if (!led.isEmpty()) {
                    LED.put(player.getUUID(), led);
                }
            }
        }
    }

    /** After a level change: brings the player's remembered mobs over from the origin level. */
    private static void changedLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination) {
        // The entry is removed before any checks, so one snapshot can move mobs at most once. A
        // second level change within the same 10 ticks brings nothing.
        List<UUID> led = LED.remove(player.getUUID());
        if (led == null || !stabling(player)) {
            return;
        }
        follow(player, origin, destination, led);
    }

    /** Returns how many mobs came along. */
    public static int follow(ServerPlayer player, ServerLevel origin, ServerLevel destination, List<UUID> led) {
        int came = 0;
        for (UUID id : led) {
            // Re-checks that the mob is still leashed to this player in the origin level, so mobs
            // let go since the last sample stay behind.
            if (origin.getEntity(id) instanceof Mob mob && mob.isAlive() && mob.getLeashHolder() == player) {
                // Lands at the player's new position with zero velocity, keeping the mob's own
                // rotation.
                Entity moved = mob.teleport(new TeleportTransition(destination, player.position(), Vec3.ZERO, mob.getYRot(), mob.getXRot(), TeleportTransition.DO_NOTHING));
                // teleport() swaps a cross-dimension trip for a fresh copy - re-leash that copy
                if (moved instanceof Leashable leashable) {
                    leashable.setLeashedTo(player, true);
                    // Only mobs that arrive as a Leashable are counted.
                    came++;
                }
            }
        }
        return came;
    }
}
