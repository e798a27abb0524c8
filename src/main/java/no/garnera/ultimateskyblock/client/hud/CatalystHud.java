/*
 * Keeps the last catalyst vein payload from the server in a static field and draws a one-line
 * readout under the crosshair from it. register() wires three hooks: the network receiver
 * overwrites the field, disconnect resets it to NONE, and the HUD element calls extract each
 * frame. extract asks line() for the text, which is null unless the payload has a kind, the
 * readout setting is on, a player exists and the crosshair hits a block in the face's column.
 */
package no.garnera.ultimateskyblock.client.hud;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.network.CatalystInfoPayload;

import org.jspecify.annotations.Nullable;

/**
 * The readout below the crosshair: the vein state of the catalyst the player is looking at,
 * as last sent by the server.
 */
public final class CatalystHud {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("ultimateskyblock", "catalyst_readout");

    /**
     * Written by the receiver and disconnect hooks, read by line() and extract(); starting as NONE
     * means nothing shows before the first payload.
     */
    private static CatalystInfoPayload info = CatalystInfoPayload.NONE;

    private CatalystHud() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(CatalystInfoPayload.TYPE, (payload, context) -> info = payload);
        // Resetting here keeps a readout left over from one server from showing after joining
        // another.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> info = CatalystInfoPayload.NONE);
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, ID, CatalystHud::extract);
    }

    /** Latest vein state received from the server. */
    public static CatalystInfoPayload info() {
        return info;
    }

    /** The readout line to draw, or null when there is nothing to show. */
    public static @Nullable Component line() {
        Minecraft minecraft = Minecraft.getInstance();
        CatalystInfoPayload i = info;
        if (i.kind().isEmpty() || !ClientConfig.get().catalystReadout || minecraft.player == null) {
            return null;
        }
        // Only while looking at the catalyst's column: its face block or up to two blocks below.
        if (!(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK
                || !column(hit.getBlockPos(), i.face())) {
            return null;
        }
        Component vein = Component.translatable("vein.ultimateskyblock." + i.kind());
        // A negative cap selects the wear form, shown with the cap negated; if left is also
        // negative the vein is unlimited. E.g. cap -5, left 3 gives vein_wear with 3 and 5.
        if (i.cap() < 0) {
            return i.left() >= 0
                    ? Component.translatable("hud.ultimateskyblock.vein_wear", vein, i.left(), -i.cap())
                    : Component.translatable("hud.ultimateskyblock.vein_unlimited", vein);
        }
        return Component.translatable(
                i.resting() ? "hud.ultimateskyblock.vein_resting" : "hud.ultimateskyblock.vein",
                vein, i.left());
    }

    /**
     * True for the face block and up to two blocks below it at the same X and Z: a face at y 64
     * accepts y 62, 63 and 64.
     */
    private static boolean column(BlockPos looked, BlockPos face) {
        return looked.getX() == face.getX() && looked.getZ() == face.getZ()
                && looked.getY() <= face.getY() && looked.getY() >= face.getY() - 2;
    }

    private static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.hud.isHidden()) {
            return;
        }
        Component line = line();
        if (line == null) {
            return;
        }
        Font font = minecraft.font;
        // Dim warm colour when nothing is left or the vein rests, light grey otherwise; both use
        // alpha 220.
        boolean empty = info.left() == 0 || info.resting();
        int colour = empty ? ARGB.color(220, 200, 144, 128) : ARGB.color(220, 216, 216, 208);
        // Centred horizontally and 12 pixels below the screen centre, drawn with a shadow.
        graphics.text(font, line, graphics.guiWidth() / 2 - font.width(line) / 2,
                graphics.guiHeight() / 2 + 12, colour, true);
    }
}
