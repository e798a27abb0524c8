package no.garnera.ultimateskyblock.client.fishing;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.skill.ClientSkills;
import no.garnera.ultimateskyblock.fishing.Tug;
import no.garnera.ultimateskyblock.network.TugPayload;
import no.garnera.ultimateskyblock.skill.Knack;

import org.jspecify.annotations.Nullable;

/** The client's view of a bite's tug: for the tug's ticks the bobber is offset in the tug's shape,
 *  and with the Bright Bobber knack a line near the crosshair names the tug while the bobber is in
 *  range but off-screen. Timed against the client level's game time. */
public final class ClientTugs {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("ultimateskyblock", "tug");

    private static final double BRIGHT_RANGE = 48.0;
    private static final int GOLD = 0xFFFFD35A;

    private static final Map<Integer, Active> ACTIVE = new HashMap<>();
    private static @Nullable ClientLevel level;

    private ClientTugs() {
    }

    /** Register the network receiver, the tick, and the HUD line. */
    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(TugPayload.TYPE, (payload, context) -> onTug(payload));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // A changed level, including a switch to null, drops every tug since entity ids belong
            // to the old level.
            if (client.level != level) {
                level = client.level;
                ACTIVE.clear();
            }
            if (level == null || ACTIVE.isEmpty()) {
                return;
            }
            long now = level.getGameTime();
            // A tug is dropped once its ticks have passed or its bobber is gone, so ids are not
            // left mapped to reused entities.
            ACTIVE.entrySet().removeIf(e -> now - e.getValue().start > e.getValue().ticks
                    || level.getEntity(e.getKey()) == null);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ACTIVE.clear());
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, ID, ClientTugs::extract);
    }

    private static void onTug(TugPayload payload) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current == null) {
            return;
        }
        // The drag leans along the line from angler to bobber, falling back to a fixed lean
        // when the owner is unknown or stands right above the bobber.
        Entity entity = current.getEntity(payload.entity());
        Vec3 away = new Vec3(1, 0, 0);
        if (entity instanceof FishingHook hook && hook.getPlayerOwner() != null) {
            Vec3 out = new Vec3(hook.getX() - hook.getPlayerOwner().getX(), 0,
                    hook.getZ() - hook.getPlayerOwner().getZ());
            // Below about 0.01 blocks of horizontal distance normalising is unstable, so the fixed
            // lean along x is kept.
            away = out.lengthSqr() > 1.0e-4 ? out.normalize() : away;
        }
        // A new tug for the same bobber replaces the old one and restarts its clock at the current
        // game time.
        ACTIVE.put(payload.entity(), new Active(Tug.byIndex(payload.tug()), current.getGameTime(), payload.ticks(),
                payload.sight(), payload.star(), away));
    }

    /** The turn this bobber is making right now, or null once it has settled. */
    public static @Nullable Tug tug(Entity bobber) {
        Active active = ACTIVE.get(bobber.getId());
        return active == null ? null : active.tug;
    }

    /** The bobber's offset for its current tug, or zero when it has none. */
    public static Vec3 offset(Entity bobber, float partialTicks) {
        Active active = ACTIVE.get(bobber.getId());
        if (active == null) {
            return Vec3.ZERO;
        }
        // Partial ticks make the motion smooth between ticks; t counts up from zero at the tug's
        // start.
        float t = bobber.level().getGameTime() - active.start + partialTicks;
        return switch (active.tug) {
            // Flick is a single dip lasting six ticks, reaching 0.15 down at t 3 and back to zero.
            case FLICK -> t < 6
                    ? new Vec3(0, -0.15 * Mth.sin((float) Math.PI * t / 6f), 0)
                    : Vec3.ZERO;
            // Plunge sinks to 0.5 down over three ticks and holds there.
            case PLUNGE -> new Vec3(0, -0.5 * Math.min(1f, t / 3f), 0);
            // Run circles at radius 0.3, about one turn every nine ticks.
            case RUN -> new Vec3(0.3 * Mth.cos(t * 0.7f), -0.05, 0.3 * Mth.sin(t * 0.7f));
            // Drag slides out to 0.6 blocks along the angler-to-bobber direction over 20 ticks.
            case DRAG -> active.away.scale(0.6 * Math.min(1f, t / 20f));
            case RISE -> new Vec3(0, 0.2 * Math.min(1f, t / 20f), 0);
            // The differing frequencies keep thrash from settling into a repeating loop.
            case THRASH -> new Vec3(0.25 * Mth.sin(t * 3.1f), -0.1 - 0.15 * Math.abs(Mth.sin(t * 1.7f)),
                    0.25 * Mth.cos(t * 2.7f));
        };
    }

    /** What the angler saw on the tug, for the nameplate, starred when flagged; null when nothing was sent. */
    public static @Nullable Component sight(Entity bobber) {
        Active active = ACTIVE.get(bobber.getId());
        if (active == null || active.sight.isEmpty()) {
            return null;
        }
        Component name = active.sight.get().copy().withStyle(ChatFormatting.WHITE);
        return active.star ? Component.literal("★ ").withStyle(ChatFormatting.GOLD).append(name) : name;
    }

    /** One line below the crosshair while the player's bobber is making a tug within range but out of
     *  view, so the player still knows what it is doing. */
    private static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || !ClientSession.skyblock() || minecraft.gui.hud.isHidden()
                || !ClientSkills.hasKnack(Knack.BRIGHT_BOBBER)) {
            return;
        }
        FishingHook hook = player.fishing;
        Tug tug = hook == null ? null : tug(hook);
        // The line shows only for a tug within 48 blocks whose bobber, widened by half a block,
        // lies outside the camera frustum.
        if (tug == null || hook.distanceToSqr(player) > BRIGHT_RANGE * BRIGHT_RANGE
                || minecraft.gameRenderer.mainCamera().getCullFrustum().isVisible(hook.getBoundingBox().inflate(0.5))) {
            return;
        }

        Font font = minecraft.font;
        Component line = Component.literal(glyph(tug) + " ").append(tug.displayName());
        int x = graphics.guiWidth() / 2 - font.width(line) / 2;
        int y = graphics.guiHeight() / 2 - 20;
        // With reduced motion the backing stays at full strength; otherwise it pulses between 0.2
        // and 1 over 20 ticks.
        float pulse = ClientConfig.get().reduceMotion ? 1f
                : 0.6f + 0.4f * Mth.sin(player.level().getGameTime() % 20 / 20f * (float) Math.PI * 2);
        // Backing alpha follows the pulse, up to 140 of 255.
        graphics.fill(x - 3, y - 2, x + font.width(line) + 3, y + 10, ARGB.color((int) (140 * pulse), 0, 0, 0));
        graphics.text(font, line, x, y, colour(tug), true);
    }

    private static String glyph(Tug tug) {
        return switch (tug) {
            case FLICK -> "~";
            case PLUNGE -> "▼";
            case RUN -> "»";
            case DRAG -> "◆";
            case RISE -> "▲";
            case THRASH -> "‼";
        };
    }

    private static int colour(Tug tug) {
        return switch (tug) {
            case FLICK -> 0xFFE8E8E8;
            case PLUNGE -> 0xFFC8A070;
            case RUN -> 0xFF7FE8F0;
            case DRAG -> 0xFFD090FF;
            case THRASH -> 0xFFFF6A5A;
            // Rise falls to the default gold.
            default -> GOLD;
        };
    }

    private record Active(Tug tug, long start, int ticks, Optional<Component> sight, boolean star, Vec3 away) {
    }
}
