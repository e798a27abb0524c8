// Stand-in for Minecraft's net.minecraft.client.Minecraft: the running client with its player, level, GUI, font and options.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static @Nullable Minecraft instance;

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable HitResult hitResult;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui;
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final DebugEntries debugEntries = new DebugEntries();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final GameNarrator narrator = new GameNarrator();
    private final EntityModelSet entityModels = new EntityModelSet();
    private @Nullable ClientPacketListener connection;
    private @Nullable IntegratedServer singleplayerServer;
    private @Nullable Entity cameraEntity;
    private @Nullable LevelStorageSource levelSource;
    /** Stand-in set-up: the host's making of a new world from the creation form, which starts its server and joins it. */
    public java.util.function.@Nullable Consumer<net.minecraft.client.gui.screens.worldselection.WorldCreationUiState> worldCreator;
    public boolean paused;
    public boolean demo;
    public boolean textFiltering;
    public boolean reducedDebugInfo;

    public Minecraft() {
        this.gui = new Gui(this);
    }

    /** The running client; created on first use. */
    public static Minecraft getInstance() {
        // The game makes its client once at start-up; here it is made on demand and may be
        // replaced.
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Stand-in set-up: replaces the running client (null starts a fresh one on next use). */
    public static void setInstance(@Nullable Minecraft minecraft) {
        instance = minecraft;
    }

    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public GameNarrator getNarrator() { return narrator; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public @Nullable ClientPacketListener getConnection() { return connection; }
    public void setConnection(@Nullable ClientPacketListener connection) { this.connection = connection; }
    public @Nullable IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public void setSingleplayerServer(@Nullable IntegratedServer server) { this.singleplayerServer = server; }
    public LevelStorageSource getLevelSource() { return levelSource; }
    public void setLevelSource(@Nullable LevelStorageSource source) { this.levelSource = source; }

    /** The camera entity: the one set, else the player. */
    public @Nullable Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(@Nullable Entity entity) { this.cameraEntity = entity; }

    /** The music the situation calls for: the open screen's own, else the menu's with no player, else the game's. */
    public Music getSituationalMusic() {
        Music screenMusic = gui.screen() == null ? null : gui.screen().getBackgroundMusic();
        if (screenMusic != null) return screenMusic;
        // The game also picks music by dimension, biome, water and creative mode; this has only
        // menu and game music.
        return player == null ? MENU_MUSIC : GAME_MUSIC;
    }

    private static final Music MENU_MUSIC = new Music(Holder.direct(SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("music.menu"))), 20, 600, true);
    private static final Music GAME_MUSIC = new Music(Holder.direct(SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("music.game"))), 12000, 24000, false);

    /** Whether the entity is drawn with a glow outline. */
    public boolean shouldEntityAppearGlowing(Entity entity) {
        // The game also outlines players for a spectator holding the outline key; this asks only
        // the entity.
        return entity.isCurrentlyGlowing();
    }

    /** Runs the task now (the stand-in has a single thread). */
    public void execute(Runnable task) { task.run(); }

    public boolean isPaused() { return paused; }
    public boolean isDemo() { return demo; }
    public boolean showOnlyReducedInfo() { return reducedDebugInfo; }
    public boolean isTextFilteringEnabled() { return textFiltering; }

    /** Leaves the world: drops the level, player and connection, and closes the screen. */
    public void disconnectFromWorld(Component reason) {
        if (connection != null) ClientHooks.get().disconnected(this, connection);
        // Unlike the game, the integrated server is neither halted nor cleared; only the client
        // side is dropped.
        level = null;
        player = null;
        connection = null;
        gui.setScreen(null);
    }

    public void disconnectWithSavingScreen() {
        disconnectFromWorld(Component.empty());
    }

    /**
     * One client tick: the level follows the player's dimension, its time and entities the server's, the open screen
     * ticks (or, with none, the game's key mappings act), the music and sounds go on, then the tick listeners run.
     */
    private int levelTicks;

    public void tick() {
        // The server's player went to another dimension: the client joins that level afresh, as the game's respawn packet has it.
        net.minecraft.server.level.ServerPlayer own = singleplayerServer == null || player == null ? null
                : singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        if (own != null && level != null && own.level().dimension() != level.dimension()) {
            level = new ClientLevel(own.level().dimension(), level.registryAccess());
            player.setLevel(level);
        }
        if (level != null) {
            // The level's time runs on the client too; the server's update (each second) sets it right.
            level.tickTime();
            net.minecraft.server.level.ServerLevel served = singleplayerServer == null ? null : singleplayerServer.getLevel(level.dimension());
            if (served != null && levelTicks++ % 20 == 0) level.syncFrom(served);
            // The entities the server tracks near the player reach the client each tick.
            if (served != null && player != null) level.followEntities(served, player, singleplayerServer.getPlayerList().getViewDistance());
        }
        ClientHooks.get().startClientTick(this);
        if (gui.screen() != null) gui.screen().tick();
        else handleKeybinds();
        musicManager.tick();
        soundManager.tick();
        ClientHooks.get().endClientTick(this);
    }

    /** The game's own key mappings pressed since the last tick: the inventory key opens the inventory, the swap key swaps hands. */
    private void handleKeybinds() {
        while (options.keyInventory.consumeClick()) {
            if (player != null) gui.setScreen(new InventoryScreen(player));
        }
        while (options.keySwapOffhand.consumeClick()) {
            if (player != null && !player.isSpectator() && connection != null) connection.sendSwapHands();
        }
    }

    /** Whether the debug overlay (F3) is showing. */
    public static final class DebugEntries {
        public boolean overlayVisible;

        public boolean isOverlayVisible() { return overlayVisible; }
    }
}
