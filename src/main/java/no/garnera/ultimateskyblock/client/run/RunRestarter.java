package no.garnera.ultimateskyblock.client.run;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.validation.ContentValidationException;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.client.mixin.CreateWorldScreenInvoker;
import no.garnera.ultimateskyblock.network.RestartPayload;
import no.garnera.ultimateskyblock.run.NextRun;
import no.garnera.ultimateskyblock.run.Runs;

import org.jspecify.annotations.Nullable;

/// Client side of starting the next run: leaves the finished world, archives it
/// under a new name, and creates the next run's world with the old world's
/// settings carried over.
public final class RunRestarter {
    /// Settings read off the closing world and carried into the next one.
    private record Settings(String levelId, String base, boolean hardcore, GameType gameType, Difficulty difficulty,
            boolean allowCommands, GameRules rules, boolean lan, int port) {}

    /// LAN settings to re-publish once the new world's server and player exist.
    private record Lan(int port, boolean allowCommands) {}

    /// A restart whose world is being left; the new world is created once the old
    /// server has shut down and the client has left the level.
    private record Leaving(RestartPayload payload, Settings settings, IntegratedServer server) {}

    /**
     * State is static and lasts across screens and worlds. Only one restart can be requested or
     * leaving at a time.
     */
    private static @Nullable RestartPayload requested;
    private static @Nullable Leaving leaving;
    private static @Nullable Lan reopenLan;

    /// When set, [#tick] does not advance restarts; a test harness calls [#step] itself.
    public static boolean deferToTests;

    private RunRestarter() {}

    /// Holds the payload until it is handled; see [#step].
    public static void request(RestartPayload payload) {
        // A newer request replaces one that has not begun yet.
        requested = payload;
    }

    public static void tick(Minecraft minecraft) {
        // The LAN re-open below still runs while tests drive step.
        if (!deferToTests) {
            step(minecraft);
        }
        // Re-open the new world to LAN once it has a server and a player.
        Lan lan = reopenLan;
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (lan != null && server != null && minecraft.player != null) {
            // Cleared before publishing, so a failed publish is reported once and never retried.
            reopenLan = null;
            if (!server.publishServer(MinecraftServer.MultiplayerScope.LAN,
                    lan.allowCommands(), lan.port())) {
                minecraft.gui.hud.getChat().addClientSystemMessage(
                        Component.translatable("message.ultimateskyblock.restart_lan_failed", lan.port()));
            }
        }
    }

    /// Advances a pending restart: first leaves the world, then, on a later call,
    /// creates the next one once the old world is gone. Public so a test harness can
    /// drive it.
    public static void step(Minecraft minecraft) {
        Leaving left = leaving;
        if (left != null) {
            // While a restart is leaving, new requests wait. Creation happens only after the old
            // server is shut down and the level is gone.
            if (readyToCreate(minecraft)) {
                leaving = null;
                create(minecraft, left);
            }
            return;
        }
        RestartPayload payload = requested;
        if (payload != null) {
            requested = null;
            leave(minecraft, payload);
        }
    }

    /// The requested restart that has not begun yet, if any.
    public static @Nullable RestartPayload pending() {
        return requested;
    }

    /// Whether a begun restart's old server has shut down and the client has left
    /// the world, so the next world may be created.
    public static boolean readyToCreate(Minecraft minecraft) {
        Leaving left = leaving;
        return left != null && left.server().isShutdown() && minecraft.level == null;
    }

    private static void leave(Minecraft minecraft, RestartPayload payload) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            // Without an integrated server the request is dropped, since it was already cleared in
            // step.
            return; // only a singleplayer world can be restarted from here
        }
        // Settings are read now because the server is gone by the time create runs.
        leaving = new Leaving(payload, capture(server), server);
        if (minecraft.level != null) {
            minecraft.level.disconnect(ClientLevel.DEFAULT_QUIT_MESSAGE);
        }
        minecraft.disconnectWithSavingScreen();
    }

    private static void create(Minecraft minecraft, Leaving left) {
        RestartPayload payload = left.payload();
        Settings settings = left.settings();
        // Archive the finished world under a name that says which run it held.
        // Best-effort: the new world is made regardless.
        try (LevelStorageSource.LevelStorageAccess access =
                minecraft.getLevelSource().validateAndCreateAccess(settings.levelId())) {
            // The archive is named for the run that just ended. With base "Isle" and nextRun 3 it
            // becomes "Isle (Run 2, archived)".
            access.renameLevel(settings.base() + " (Run " + (payload.nextRun() - 1) + ", archived)");
        } catch (IOException | ContentValidationException e) {
            UltimateSkyblock.LOGGER.error("Could not rename the finished run's world; it is kept under its old name", e);
        }
        try {
            // The next run's number is written before the new world is created.
            NextRun.write(Runs.dir(), payload.series(), payload.nextRun(), System.currentTimeMillis());
        } catch (IOException e) {
            UltimateSkyblock.LOGGER.error("Could not leave the next run's number for the new world", e);
        }
        // Open the regular world creation screen and fill in the carried settings.
        CreateWorldScreen.openFresh(minecraft, () -> minecraft.gui.setScreen(new TitleScreen()));
        // If the creation screen did not open, nothing is created and the archive rename stays.
        if (!(minecraft.gui.screen() instanceof CreateWorldScreen screen)) {
            UltimateSkyblock.LOGGER.error("The world creation screen did not open; create run {} by hand", payload.nextRun());
            return;
        }
        WorldCreationUiState ui = screen.getUiState();
        ui.setName(settings.base() + " (Run " + payload.nextRun() + ")");
        ui.setGameMode(settings.hardcore() ? WorldCreationUiState.SelectedGameMode.HARDCORE
                : settings.gameType() == GameType.CREATIVE ? WorldCreationUiState.SelectedGameMode.CREATIVE
                : WorldCreationUiState.SelectedGameMode.SURVIVAL);
        // Difficulty and commands are set only outside hardcore.
        if (!settings.hardcore()) { // hardcore fixes these itself
            ui.setDifficulty(settings.difficulty());
            ui.setAllowCommands(settings.allowCommands());
        }
        // Select the skyblock preset and carry over the old world's game rules.
        ui.getNormalPresetList().stream()
                .filter(entry -> entry.preset() != null && entry.preset().is(
                        Identifier.fromNamespaceAndPath("ultimateskyblock", "skyblock")))
                .findFirst().ifPresent(ui::setWorldType);
        ui.setGenerateStructures(true);
        // An empty seed field makes world creation pick a random seed.
        ui.setSeed(payload.sameSeed() ? Long.toString(payload.seed()) : "");
        ui.getGameRules().setAll(settings.rules(), null);
        if (settings.lan()) {
            // Re-published on the same port once the new world exists (see tick).
            reopenLan = new Lan(settings.port(), settings.allowCommands());
        }
        ((CreateWorldScreenInvoker) screen).ultimateskyblock$onCreate();
    }

    /// Reads the closing world's settings; the base name drops any earlier run suffix.
    private static Settings capture(IntegratedServer server) {
        // levelId is the save folder's name, which can differ from the display name used for base.
        String levelId = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                .getFileName().toString();
        String name = server.getWorldData().getLevelName();
        // Both "Isle (Run 2)" and "Isle (Run 2, archived)" become "Isle", so suffixes never stack.
        // A blank result falls back to "Skyblock".
        String base = name.replaceFirst(" \\(Run \\d+(, archived)?\\)$", "");
        return new Settings(levelId, base.isBlank() ? "Skyblock" : base,
                server.isHardcore(), server.getDefaultGameType(), server.getWorldData().getDifficulty(),
                server.getWorldData().isAllowCommands(),
                server.getGameRules().copy(server.getWorldData().enabledFeatures()),
                server.isPublished(), server.getPort());
    }
}
