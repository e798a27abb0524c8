/*
 * Opens a SkillsScreen on a fresh client whose config is read from a temporary folder. It then
 * drives the screen with key and mouse events given as GLFW codes, checking which tab is shown and
 * that an options click changes a setting.
 */
package no.garnera.ultimateskyblock.client.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.options.OptionSpec;
import no.garnera.ultimateskyblock.client.options.OptionsView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Guards the skills screen's input as the host gives it: GLFW key codes and left clicks. */
class SkillsScreenTest {

    @TempDir
    Path game;

    private SkillsScreen screen;

    @BeforeEach
    void open() throws IOException {
        Files.createDirectories(game.resolve("config"));
        FabricLoader.getInstance().setGameDir(game);
        ClientConfig.load();
        Minecraft.setInstance(null);
        // Forgetting the remembered tab makes each test start on the Skills tab.
        SkillsScreen.forgetLastTab();
        screen = new SkillsScreen();
        Minecraft.getInstance().gui.setScreen(screen);
    }

    @AfterEach
    void close() {
        Minecraft.setInstance(null);
    }

    /**
     * Clicks 2 pixels in from the cell's corner, inside the cell rather than on its edge.
     */
    private static MouseButtonEvent leftClickOn(SkillsScreen.Cell cell) {
        return new MouseButtonEvent(cell.x() + 2, cell.y() + 2, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    @Test
    void tabMovesTheFocusAndEnterOpensWhatItRestsOn() {
        screen.press(new KeyEvent(GLFW.GLFW_KEY_TAB));             // from the Skills tab to the Perks tab
        screen.press(new KeyEvent(GLFW.GLFW_KEY_ENTER));
        assertEquals("PERKS", screen.tabName());
    }

    @Test
    void aLeftClickOnAnOptionsRowChangesTheSetting() {
        // focusCells is rows of cells; in row 0, index 3 is the Options tab.
        screen.click(leftClickOn(screen.focusCells().getFirst().get(3)));   // the Options tab
        assertEquals("OPTIONS", screen.tabName());
        OptionSpec first = OptionsView.SPECS.getFirst();
        String before = first.current(ClientConfig.get());
        // On the Options tab, the first cell of row 1 is the first option row, so a click there
        // must change that option's value.
        screen.click(leftClickOn(screen.focusCells().get(1).getFirst()));
        assertNotEquals(before, first.current(ClientConfig.get()));
    }
}
