package no.garnera.ultimateskyblock.client.fishing;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import no.garnera.ultimateskyblock.network.SurgePayload;

import org.jspecify.annotations.Nullable;

/** A ring of green and violet dust around the surge area while it is live. Keyed to the end tick the
 *  server sends; nothing is drawn while the game is paused or the player is out of sight range. */
public final class ClientSurge {
    private static final double SEEN_FROM = 160.0;
    private static final DustParticleOptions GREEN = new DustParticleOptions(0x4CFFA0, 1.6f);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(0xB478FF, 1.6f);

    private static @Nullable Active active;

    private ClientSurge() {
    }

    /** Register the network receiver, the particle tick and the reset on disconnect. */
    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(SurgePayload.TYPE, (payload, context) -> {
            ClientLevel level = context.client().level;
            // A zero or negative tick count, or no level yet, clears the ring; a new payload
            // always replaces the old one.
            active = payload.ticksLeft() > 0 && level != null
                    ? new Active(payload.centre(), payload.radius(), level.getGameTime() + payload.ticksLeft())
                    : null;
        });
        ClientTickEvents.END_CLIENT_TICK.register(ClientSurge::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> active = null);
    }

    public static boolean showing() {
        return active != null;
    }

    private static void tick(Minecraft client) {
        // Read once into a local so a payload arriving mid-tick cannot swap the ring under the
        // loop.
        Active now = active;
        ClientLevel level = client.level;
        if (now == null || level == null || client.player == null) {
            return;
        }
        // Expiry runs before the range and pause checks, so the ring is dropped even while out of
        // sight or paused.
        if (level.getGameTime() > now.until) {
            active = null;
            return;
        }
        // Squared distance against 160 squared, 25600, avoids a square root each tick.
        if (client.player.blockPosition().distSqr(now.centre) > SEEN_FROM * SEEN_FROM) {
            return;
        }
        if (client.isPaused()) {
            return;
        }
        // Six dust motes a tick near the ring's edge, alternating green and violet.
        RandomSource random = level.getRandom();
        for (int i = 0; i < 6; i++) {
            float angle = random.nextFloat() * Mth.TWO_PI;
            // Radius between 85% and 100% of the stored radius, e.g. 20 gives 17 to 20 blocks.
            double r = now.radius * (0.85 + 0.15 * random.nextDouble());
            // The 0.5 centres the ring on the middle of the block rather than its corner.
            double x = now.centre.getX() + 0.5 + Mth.cos(angle) * r;
            double z = now.centre.getZ() + 0.5 + Mth.sin(angle) * r;
            // Height spans 4 below to 12 above the centre block.
            double y = now.centre.getY() - 4 + random.nextDouble() * 16;
            level.addParticle(i % 2 == 0 ? GREEN : VIOLET, x, y, z, 0, 0.03, 0);
        }
    }

    private record Active(BlockPos centre, int radius, long until) {
    }
}
