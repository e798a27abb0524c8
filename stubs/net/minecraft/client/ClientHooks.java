// Stand-in only (no such type in Minecraft): the points where the client stand-in calls out to the Fabric
// stand-in's events (client ticks, screen init/input/drawing, HUD drawing, item decorations, entity renderers and
// their layers), where Fabric's own mixins into the game would.
// The default (FabricClientHooks) fires the Fabric stand-in's events; set() replaces it.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Supplier;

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

public interface ClientHooks {
    ClientHooks NONE = new ClientHooks() {};

    static ClientHooks get() {
        return Holder.hooks;
    }

    /** Replaces the hooks (for a host that wires events itself). */
    static void set(ClientHooks hooks) {
        Holder.hooks = Objects.requireNonNull(hooks);
    }

    default void startClientTick(Minecraft minecraft) {}
    default void endClientTick(Minecraft minecraft) {}

    default void beforeScreenInit(Minecraft minecraft, Screen screen, int width, int height) {}
    default void afterScreenInit(Minecraft minecraft, Screen screen, int width, int height) {}
    default void screenRemoved(Screen screen) {}

    default boolean allowKeyPress(Screen screen, KeyEvent event) { return true; }
    default void afterKeyPress(Screen screen, KeyEvent event) {}
    default boolean allowMouseClick(Screen screen, MouseButtonEvent event) { return true; }
    default void afterMouseClick(Screen screen, MouseButtonEvent event) {}
    default boolean allowMouseScroll(Screen screen, double x, double y, double scrollX, double scrollY) { return true; }

    default void beforeScreenExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}
    default void afterScreenExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}

    /** Draws the HUD elements registered with the Fabric stand-in. */
    default void extractHud(GuiGraphicsExtractor graphics, DeltaTracker delta) {}

    default void disconnected(Minecraft minecraft, ClientPacketListener connection) {}

    /** An item slot's decorations were drawn: the Fabric stand-in's item decoration callback. */
    default void extractItemDecorations(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int x, int y) {}

    /** The entity renderer registered outside the game for the type, or null. */
    default @Nullable EntityRendererProvider<?> entityRenderer(EntityType<?> type) { return null; }

    /** A living entity's renderer was made: extra layers registered outside the game join it. */
    default void livingRendererMade(EntityType<?> type, LivingEntityRenderer<?, ?, ?> renderer, EntityRendererProvider.Context context) {}

    /** A model layer's definition registered outside the game, or null. */
    default @Nullable Supplier<LayerDefinition> layerDefinition(ModelLayerLocation location) { return null; }

    final class Holder {
        static ClientHooks hooks = new FabricClientHooks();

        private Holder() {}
    }
}
