// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen: the new-world form.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.gamerules.GameRules;

import org.jspecify.annotations.Nullable;

public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;
    private final @Nullable Runnable onClose;
    /** Set once the form was submitted. */
    public boolean created;

    public CreateWorldScreen(WorldCreationUiState uiState, @Nullable Runnable onClose) {
        super(Component.translatable("selectWorld.create"));
        this.uiState = uiState;
        this.onClose = onClose;
    }

    public static void openFresh(Minecraft minecraft, @Nullable Runnable onClose) {
        // Opens at once; Minecraft's openFresh first loads the data packs.
        minecraft.gui.setScreen(new CreateWorldScreen(new WorldCreationUiState(new GameRules()), onClose));
    }

    public WorldCreationUiState getUiState() { return uiState; }

    /** Create: the world is made from the form, its server started and the player joined, by the host (the game's world open flows). */
    private void onCreate() {
        created = true;
        if (minecraft.worldCreator != null) minecraft.worldCreator.accept(uiState);
    }

    @Override
    public void onClose() {
        if (onClose != null) onClose.run();
        else super.onClose();
    }
}
