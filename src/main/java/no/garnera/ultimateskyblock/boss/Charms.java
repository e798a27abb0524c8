/*
 * Gives players the effects of the boss charms they carry. It hooks the end of every server tick
 * but acts only every EVERY ticks, and only while bosses are enabled in the config on a Skyblock
 * server, timed under "bosses.tick". For each online player, tick passes every active charm to
 * apply, which switches on the charm id and looks up the riders the stack carries. tick grants a
 * hint the first time a player is seen with an active charm, and it runs MembraneKite for every
 * player. COUNTED lives for one server run and is cleared on stop.
 */
package no.garnera.ultimateskyblock.boss;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.ability.MembraneKite;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Applies the riders of the charms players carry, once a second, as short effects that are renewed
 * while the charm is carried.
 */
public final class Charms {

    /**
     * 20 ticks is one second at the normal tick rate.
     */
    private static final int EVERY = 20;
    /**
     * Twice the interval, so an effect renewed every pass never lapses, and it fades within two
     * seconds once the charm stops being active.
     */
    private static final int EFFECT_TICKS = 40;
    /**
     * Health counts half-hearts, so 8 is four hearts.
     */
    private static final float LOW_HEALTH = 8;
    /** How many blocks below a falling player are searched for lava. */
    private static final int LAVA_LOOK = 24;

    /** Players already credited with carrying a charm. */
    private static final Set<UUID> COUNTED = new HashSet<>();

    private Charms() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(Charms::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> COUNTED.clear());
    }

    private static void tick(MinecraftServer server) {
        // The modulo and config checks come first, so the Skyblock check runs only on every 20th
        // tick.
        if (server.getTickCount() % EVERY != 0 || !SkyblockConfig.get().bossesEnabled) {
            return;
        }
        if (!SkyblockState.isSkyblock(server)) {
            return;
        }
        try (var ignored = Perf.time("bosses.tick")) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                List<ItemStack> active = BossItems.activeCharms(player);
                for (ItemStack charm : active) {
                    apply(player, charm);
                }
                // The && means the set is touched only when a charm is active, and add returns
                // false for a known UUID, so the hint fires once per player per server run.
                if (!active.isEmpty() && COUNTED.add(player.getUUID())) {
                    Hints.deed(player, "charm_counted");
                }
                // Runs for every player, whether or not they carry a charm.
                MembraneKite.apply(player);
            }
        }
    }

    /** Applies one charm's riders to a player. */
    public static void apply(ServerPlayer player, ItemStack charm) {
        // A stack that yields no charm id applies nothing.
        String id = BossItems.charmId(charm);
        if (id == null) {
            return;
        }
        switch (id) {
            case "matrons_ward" -> {
                // Only the rider's presence matters here; its level and extra values are not read.
                BossItems.rider(charm, "fire_resistance_in_nether").ifPresent(rider -> {
                    if (player.level().dimension() == Level.NETHER) {
                        give(player, MobEffects.FIRE_RESISTANCE, 0);
                    }
                });
                BossItems.rider(charm, "slow_falling_toward_lava").ifPresent(rider -> {
                    if (fallingTowardLava(player)) {
                        give(player, MobEffects.SLOW_FALLING, 0);
                    }
                });
            }
            case "gullet_charm" -> {
                Optional<Bosses.Rider> regen = BossItems.rider(charm, "regeneration_low_health");
                if (regen.isPresent() && player.getHealth() <= LOW_HEALTH) {
                    // Rider level 1 becomes amplifier 0 and level 3 becomes amplifier 2; levels of
                    // 0 or less clamp to 0.
                    give(player, MobEffects.REGENERATION, Math.max(0, regen.get().level() - 1));
                }
            }
            // Removed on every pass, so any mining fatigue lasts at most about a second while this
            // charm is active.
            case "elders_scale" -> player.removeEffect(MobEffects.MINING_FATIGUE);
            default -> {}
        }
    }

    private static void give(ServerPlayer player, Holder<MobEffect> effect, int amplifier) {
        // Ambient, with particles hidden and the icon shown.
        player.addEffect(new MobEffectInstance(effect, EFFECT_TICKS, amplifier, true, false, true));
    }

    /** Whether a falling player has lava within LAVA_LOOK blocks below, with nothing in between. */
    static boolean fallingTowardLava(ServerPlayer player) {
        // The player must be moving down faster than 0.1 blocks per tick; a player who is on the
        // ground, already in lava, or rising does not qualify.
        if (player.onGround() || player.isInLava() || player.getDeltaMovement().y > -0.1) {
            return false;
        }
        ServerLevel level = player.level();
        var pos = player.blockPosition().mutable();
        for (int i = 0; i < LAVA_LOOK; i++) {
            // The scan starts at the block below the player's own block and goes down at most 24
            // blocks.
            pos.move(0, -1, 0);
            if (pos.getY() < level.getMinY()) {
                // Past the world's floor there is nothing left to find, as when falling into the
                // void.
                return false;
            }
            FluidState fluid = level.getFluidState(pos);
            // Lava is tested before collision, so the lava block ends the scan with true.
            if (fluid.is(FluidTags.LAVA)) {
                return true;
            }
            // Solid ground or any other fluid ends the search.
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() || !fluid.isEmpty()) {
                return false;
            }
        }
        return false;
    }
}
