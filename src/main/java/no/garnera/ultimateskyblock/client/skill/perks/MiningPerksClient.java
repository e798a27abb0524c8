/*
 * Runs the client side of the Mining perks. A network receiver stores the Skyward Hand range and
 * the Overdrive timer in static fields, and disconnect resets them. Item use plays a place sound
 * at the target cell, a tick hook outlines that cell while the player sneaks, and a HUD element
 * draws the remaining Overdrive as a dotted ring with a seconds label. The timer is kept as an
 * absolute game-time deadline, so the ring and overdriveLeft count down with no further packets.
 */
package no.garnera.ultimateskyblock.client.skill.perks;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.skill.ClientSkills;
import no.garnera.ultimateskyblock.network.MiningPayload;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.perks.MiningBuild;
import no.garnera.ultimateskyblock.skill.perks.delver.Blueprint;

import org.jspecify.annotations.Nullable;

/** Client half of Mining's perks: Skyward Hand's ghost outline plus the
 *  place sound, and Overdrive's remaining time as a HUD ring around the
 *  crosshair. */
public final class MiningPerksClient {
    /**
     * Id under which the ring is attached after the vanilla crosshair.
     */
    public static final Identifier OVERDRIVE_RING = Identifier.fromNamespaceAndPath("ultimateskyblock", "overdrive_ring");

    /** The ghost outline's stroke and fill colors. */
    private static final int GHOST_STROKE = 0xC0_E8_F4_FF;
    /**
     * Same colour as the stroke, but with alpha 0x30 instead of 0xC0, so the fill is much fainter.
     */
    private static final int GHOST_FILL = 0x30_E8_F4_FF;

    /** The overdrive ring's lit and spent dot colors. */
    private static final int STEAM = 0xF0_F4_EE_E0;
    private static final int SPENT = 0x60_40_40_40;

    /**
     * Ring radius in GUI pixels. With 32 dots they sit 11.25 degrees apart.
     */
    private static final int RING_RADIUS = 11;
    private static final int RING_DOTS = 32;
    /**
     * Range used before the first payload arrives and again after disconnect.
     */
    private static final int DEFAULT_RANGE = 3;

    /** Synced by `MiningPayload`s, reset on disconnect. */
    private static int skywardRange = DEFAULT_RANGE;
    /**
     * Game-time tick at which Overdrive ends, or -1 when none is running.
     */
    private static long overdriveUntil = -1;
    /**
     * Full Overdrive length. The ring uses it as the denominator of the lit fraction.
     */
    private static int overdriveTicks = 600;

    private MiningPerksClient() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(MiningPayload.TYPE, (payload, context) -> {
            skywardRange = payload.skywardRange();
            // Clamped to at least 1 so the ring's division by overdriveTicks never divides by
            // zero.
            overdriveTicks = Math.max(1, payload.overdriveTicks());
            var level = context.client().level;
            // Turns the remaining ticks into a deadline on the current game clock. With no level
            // loaded, or nothing left, the timer is switched off.
            overdriveUntil = payload.overdriveLeft() > 0 && level != null
                    ? level.getGameTime() + payload.overdriveLeft() : -1;
        });
        // Only the range and the timer are reset here. overdriveTicks keeps its last synced value.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            skywardRange = DEFAULT_RANGE;
            overdriveUntil = -1;
        });

        // Hands MiningBuild a check that is true only for the local player, on skyblock, holding
        // the Skyward Hand perk. Blueprint gets the same kind of check for its own perk.
        MiningBuild.clientSide(player -> player == Minecraft.getInstance().player && ClientSession.skyblock()
                && ClientSkills.has(Perk.SKYWARD_HAND));
        Blueprint.clientSide(player -> player == Minecraft.getInstance().player && ClientSession.skyblock()
                && ClientSkills.has(Perk.BLUEPRINT));

        UseItemCallback.EVENT.register(MiningPerksClient::skyward);
        ClientTickEvents.END_CLIENT_TICK.register(MiningPerksClient::ghost);
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, OVERDRIVE_RING, MiningPerksClient::ring);
    }

    /** The cell the local hand would fill right now, or `null` when the perk
     *  cannot act (not on skyblock, perk missing, wrong item, or off the
     *  ground). */
    private static @Nullable BlockPos target(Player player) {
        // Every condition is checked before the target search, so the search never runs while the
        // perk cannot act.
        if (!ClientSession.skyblock() || !ClientSkills.has(Perk.SKYWARD_HAND)
                || !player.onGround()
                || !MiningBuild.fullBlock(player.getMainHandItem())) {
            return null;
        }
        // Uses the range last synced from the server.
        return MiningBuild.skywardTarget(
            player.level(),
            player,
            skywardRange
        );
    }

    /** Plays the block's place sound locally at the Skyward Hand target. */
    private static InteractionResult skyward(Player player, Level level, InteractionHand hand) {
        // Only the local player's main-hand use on the client side is handled. Spectators are
        // passed through, as is any other use.
        if (!level.isClientSide()
                || hand != InteractionHand.MAIN_HAND
                || player != Minecraft.getInstance().player
                || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        var target = target(player);
        // The pattern match supplies the block whose place sound is played.
        if (target != null && player.getMainHandItem().getItem() instanceof BlockItem item) {
            var sound = item.getBlock().defaultBlockState().getSoundType();
            // Volume is pulled toward 1, so 0.5 becomes 0.75 and 1.0 stays 1.0. Pitch is lowered
            // by 20%.
            level.playLocalSound(
                target,
                sound.getPlaceSound(),
                SoundSource.BLOCKS,
                (sound.getVolume() + 1f) / 2f,
                sound.getPitch() * 0.8f,
                false
            );
            // A non-PASS result stops the use from being handed on as an ordinary item use.
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** While sneaking with no screen open, outlines the cell Skyward Hand
     *  would fill. */
    private static void ghost(Minecraft client) {
        var player = client.player;
        // No outline is drawn while a screen is open or when the player is not sneaking.
        if (player == null || client.level == null || client.gui.screen() != null || !player.isShiftKeyDown()) {
            return;
        }
        var target = target(player);
        if (target == null) return;
        // Deflating by 0.02 keeps the outline just inside the cell's faces.
        Gizmos.cuboid(
            new AABB(target).deflate(0.02),
            GizmoStyle.strokeAndFill(GHOST_STROKE, 2.0f, GHOST_FILL)
        );
    }

    private static void ring(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        // A level, a player and a visible HUD are all needed, as well as a running timer.
        if (overdriveUntil < 0 || mc.level == null || mc.player == null || mc.gui.hud.isHidden()) {
            return;
        }
        long left = overdriveUntil - mc.level.getGameTime();
        // An expired deadline is cleared here, so later frames return on the first check.
        if (left <= 0) {
            overdriveUntil = -1;
            return;
        }
        // With 600 ticks in total and 300 left, 16 of 32 dots are lit. Ceil keeps one dot lit for
        // any time left, and min caps the count at 32 if more ticks remain than overdriveTicks.
        int lit = (int) Math.ceil(RING_DOTS * Math.min(1.0, left / (double) overdriveTicks));
        int cx = graphics.guiWidth() / 2;
        int cy = graphics.guiHeight() / 2;
        for (int i = 0; i < RING_DOTS; i++) {
            // Starts at -π/2, the top of the ring. Because screen y grows downward, rising i goes
            // clockwise.
            double angle = -Math.PI / 2 + 2 * Math.PI * i / RING_DOTS;
            int x = cx + (int) Math.round(Math.cos(angle) * RING_RADIUS);
            int y = cy + (int) Math.round(Math.sin(angle) * RING_RADIUS);
            // Each dot is a 2×2 fill centred on its point.
            graphics.fill(x - 1, y - 1, x + 1, y + 1, i < lit ? STEAM : SPENT);
        }
        // Rounds ticks up to whole seconds: 21 ticks shows 2s and 20 shows 1s.
        String seconds = (left + 19) / 20 + "s";
        // The label is centred horizontally, 11 pixels above the ring's top edge.
        graphics.text(
            mc.font,
            seconds,
            cx - mc.font.width(seconds) / 2,
            cy - RING_RADIUS - 11,
            ARGB.color(0xDC, 0xF4, 0xEE, 0xE0),
            true
        );
    }

    /** Ticks left on Overdrive for the local player, 0 when idle. */
    public static long overdriveLeft() {
        // Reads the same deadline as the ring, clamped at 0. Unlike ring, it never clears an
        // expired deadline.
        var level = Minecraft.getInstance().level;
        return overdriveUntil >= 0 && level != null
                ? Math.max(
                    0,
                    overdriveUntil - level.getGameTime()
                )
                : 0;
    }
}
