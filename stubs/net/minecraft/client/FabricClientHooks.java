// Stand-in only (no such type in Minecraft): the default ClientHooks, which fires the Fabric stand-in's client
// events where Fabric's mixins would (screen init/input/drawing, client ticks, HUD elements, item decorations, entity
// renderers and their layers, disconnect, model layers).
package net.minecraft.client;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ExtractItemDecorationsCallback;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Unlike Fabric, which fires START_CLIENT_TICK, BEFORE_INIT, screen removal, after-mouse-click,
 * mouse-scroll and after-draw events, those hooks keep the interface's empty defaults here, so
 * their listeners never run and scrolling is always allowed. Fabric's before-press, before-click
 * and release screen events have no hook at all.
 */
final class FabricClientHooks implements ClientHooks {
    @Override
    public void endClientTick(Minecraft minecraft) {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
    }

    @Override
    public void afterScreenInit(Minecraft minecraft, Screen screen, int width, int height) {
        // Fabric's Screens.getWidgets is the screen's own list, so widgets added by listeners are on the screen.
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, width, height);
    }

    @Override
    public boolean allowKeyPress(Screen screen, KeyEvent event) {
        return ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event);
    }

    @Override
    public void afterKeyPress(Screen screen, KeyEvent event) {
        ScreenKeyboardEvents.afterKeyPress(screen).invoker().afterKeyPress(screen, event);
    }

    @Override
    public boolean allowMouseClick(Screen screen, MouseButtonEvent event) {
        return ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event);
    }

    @Override
    public void beforeScreenExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        ScreenEvents.beforeExtract(screen).invoker().beforeExtract(screen, graphics, mouseX, mouseY, delta);
    }

    @Override
    public void extractHud(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        // The game's own elements draw at their places; of them the stand-in draws only the boss bars.
        for (HudElementRegistry.Entry entry : HudElementRegistry.elements()) {
            if (entry.element() != null) entry.element().extractRenderState(graphics, delta);
            else if (entry.id().equals(VanillaHudElements.BOSS_BAR)) Minecraft.getInstance().gui.hud.getBossOverlay().extractRenderState(graphics);
        }
    }

    @Override
    public void extractItemDecorations(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int x, int y) {
        ExtractItemDecorationsCallback.EVENT.invoker().extractItemDecorations(graphics, font, stack, x, y);
    }

    @Override
    public @Nullable EntityRendererProvider<?> entityRenderer(EntityType<?> type) {
        return EntityRendererRegistry.PROVIDERS.get(type);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void livingRendererMade(EntityType<?> type, LivingEntityRenderer<?, ?, ?> renderer, EntityRendererProvider.Context context) {
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers((EntityType) type, renderer,
                layer -> ((LivingEntityRenderer) renderer).addLayer(layer), context);
    }

    @Override
    public void disconnected(Minecraft minecraft, ClientPacketListener connection) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, minecraft);
    }

    @Override
    public @Nullable Supplier<LayerDefinition> layerDefinition(ModelLayerLocation location) {
        ModelLayerRegistry.TexturedLayerDefinitionProvider provider = ModelLayerRegistry.PROVIDERS.get(location);
        return provider == null ? null : provider::createLayerDefinition;
    }
}
