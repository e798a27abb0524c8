package no.garnera.ultimateskyblock.client.hud;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import no.garnera.ultimateskyblock.bestiary.Plinths;
import no.garnera.ultimateskyblock.client.skill.PlinthRenderer;
import no.garnera.ultimateskyblock.network.PlinthInfoPayload;

import org.jspecify.annotations.Nullable;

/**
 * The plinth a player looks at, as the server reported it. Registers the plinth renderer. The label under it belongs to LookAtHud, which owns the screen's read-out.
 */
public final class PlinthHud {
	/**
	 * Holds the last reported plinth until the next payload or a disconnect clears it.
	 */
	private static PlinthInfoPayload info = PlinthInfoPayload.NONE;

	private PlinthHud() {}

	public static void register() {
		// Block entities of the plinth type draw through PlinthRenderer.
		BlockEntityRendererRegistry.register(Plinths.TYPE, PlinthRenderer::new);
		ClientPlayNetworking.registerGlobalReceiver(PlinthInfoPayload.TYPE, (payload, context) -> info = payload);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> info = PlinthInfoPayload.NONE);
	}

	public static PlinthInfoPayload info() {
		return info;
	}

	/** The plinth's line when the crosshair is on the reported block; null for every other block. */
	public static @Nullable Component line() {
		Minecraft minecraft = Minecraft.getInstance();
		// Read into a local so both checks and the returned line use one payload even if the
		// receiver replaces it.
		PlinthInfoPayload i = info;
		if (i.empty() || minecraft.player == null) return null;
		// A miss, an entity hit or any other block position gives null, so the label shows only on
		// the reported block.
		if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(i.pos())) return null;
		return i.line();
	}
}
