// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: holds its levels (by dimension key), player list,
// tick count, data folder and the server-wide managers. Tasks handed to execute() are queued and run at the end of the
// next tickServer() (or by runAllTasks()). Console feedback is kept as a list of messages. The world's seed and its one
// set of game rules (every level reads them) are saved in its level.dat, as the game keeps its world settings there.
package net.minecraft.server;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

public class MinecraftServer implements CommandSource, Executor {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final net.minecraft.server.packs.resources.MultiPackResourceManager resourceManager = new net.minecraft.server.packs.resources.MultiPackResourceManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder(this);
    private final Services services = new Services(new net.minecraft.server.players.UserNameToIdResolver());
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final net.minecraft.world.level.gamerules.GameRules gameRules = new net.minecraft.world.level.gamerules.GameRules();
    private final List<Component> consoleMessages = new ArrayList<>();
    private RegistryAccess.Frozen registryAccess = RegistryAccess.DEFAULT;
    private net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
    private net.minecraft.world.level.storage.WorldData worldData;
    private net.minecraft.world.level.levelgen.WorldGenSettings worldGenSettings;
    private net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplateManager =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager(resourceManager);
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean hardcore;
    private boolean autoSave = true;
    private boolean published;
    private boolean running = true;
    private boolean vanillaLevelsMade;
    private boolean registriesLoaded;

    /** A server whose world (save) folder is the given one. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.worldData = new net.minecraft.world.level.storage.PrimaryLevelData("world", net.minecraft.world.Difficulty.NORMAL, true, false);
    }

    // --- levels ---

    /** Adds (or replaces) a level under its dimension key. */
    public void addLevel(ServerLevel level) {
        synchronized (levels) {
            levels.put(level.dimension(), level);
        }
    }

    /** Like a game server, this one has the overworld, the nether and the end; they are made the first time asked for. */
    private void ensureVanillaLevels() {
        synchronized (levels) {
            if (vanillaLevelsMade) return;
            vanillaLevelsMade = true;
            for (ResourceKey<Level> dim : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
                if (!levels.containsKey(dim)) levels.put(dim, new ServerLevel(this, dim));
            }
        }
    }

    public ServerLevel overworld() {
        return getLevel(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        ensureVanillaLevels();
        synchronized (levels) {
            return levels.get(dimension);
        }
    }

    public Iterable<ServerLevel> getAllLevels() {
        ensureVanillaLevels();
        synchronized (levels) {
            return List.copyOf(levels.values());
        }
    }

    public java.util.Set<ResourceKey<Level>> levelKeys() {
        ensureVanillaLevels();
        synchronized (levels) {
            return java.util.Set.copyOf(levels.keySet());
        }
    }

    // --- players and commands ---

    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public Commands getCommands() { return commands; }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        // The source is placed at the origin here. The game places the server's source at the
        // overworld's spawn.
        return new CommandSourceStack(this, net.minecraft.world.phys.Vec3.ZERO, level, PermissionSet.ALL_PERMISSIONS,
                "Server", Component.literal("Server"), this, null);
    }

    @Override public void sendSystemMessage(Component message) {
        synchronized (consoleMessages) {
            consoleMessages.add(message);
        }
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return false; }

    /** The messages the console (this server as a command source) received, in order. */
    public List<Component> consoleMessages() {
        synchronized (consoleMessages) {
            return List.copyOf(consoleMessages);
        }
    }

    // --- ticking and tasks ---

    public int getTickCount() { return tickCount; }

    private static final int AUTOSAVE_INTERVAL = 6000;

    /**
     * One server tick, in the game's order: Fabric's START_SERVER_TICK, the count goes up, every level ticks,
     * END_SERVER_TICK, then the tasks handed to execute() run.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // hasTimeLeft is ignored here and the levels tick with no time limit. The game passes it
        // on to each level's tick.
        Thread before = serverThread;
        serverThread = Thread.currentThread();
        try {
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
            tickCount++;
            for (ServerLevel level : getAllLevels()) level.tick();
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            // The game's autosave: every 6000 ticks (five minutes), unless autosave is turned off.
            if (autoSave && tickCount % AUTOSAVE_INTERVAL == 0) saveEverything(true, false, false);
        } finally {
            serverThread = before;
        }
        runAllTasks();
    }

    /** Runs ticks one after another. */
    public void tickServer(int ticks) {
        for (int i = 0; i < ticks; i++) tickServer(() -> true);
    }

    /**
     * Starting the server: its data packs load (unless read already) and the world's dimensions are checked for
     * stability, then Fabric's SERVER_STARTING, then SERVER_STARTED.
     */
    public void startServer() {
        ensureVanillaLevels();
        loadRegistries();
        loadReloadableResources();
        checkStability();
        // A saved world keeps its name (a renamed one takes its new name).
        savedSettings().getString("LevelName").filter(name -> !name.equals(worldData.getLevelName())).ifPresent(name -> worldData =
                new net.minecraft.world.level.storage.PrimaryLevelData(name, worldData.getDifficulty(), worldData.isAllowCommands(), worldData.isHardcore()));
        gameRules.load(savedSettings().getCompoundOrEmpty("game_rules"));
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        // The levels' saved contents are read between the two, as the game loads its worlds there; a new world (its
        // overworld never saved) gets its initial spawn.
        boolean newWorld = !overworld().hasSavedLevel();
        for (ServerLevel level : getAllLevels()) level.loadLevel();
        if (newWorld) {
            net.minecraft.world.level.storage.ServerLevelData data = worldData.overworldData();
            setInitialSpawn(overworld(), data, worldGenSettings != null && worldGenSettings.options().generateBonusChest(),
                    false, LOAD_LISTENER);
            overworld().setRespawnData(data.getRespawnData());
        }
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** World loading's progress is not shown. */
    private static final net.minecraft.server.level.progress.LevelLoadListener LOAD_LISTENER =
            new net.minecraft.server.level.progress.LevelLoadListener() {
                @Override public void start(Stage stage, int total) {}
                @Override public void finish(Stage stage) {}
            };

    /**
     * A new world's spawn: the top of the generated surface at the origin (the generator's surface, at least one above
     * sea level), written to the level data. The bonus chest is not made.
     */
    private static void setInitialSpawn(ServerLevel level, net.minecraft.world.level.storage.ServerLevelData levelData,
            boolean spawnBonusChest, boolean isDebug, net.minecraft.server.level.progress.LevelLoadListener listener) {
        listener.start(net.minecraft.server.level.progress.LevelLoadListener.Stage.PREPARE_GLOBAL_SPAWN, 0);
        net.minecraft.server.level.ServerChunkCache chunks = level.getChunkSource();
        int y = Math.max(level.getSeaLevel() + 1, chunks.getGenerator().getFirstFreeHeight(0, 0,
                net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG, level, chunks.randomState()));
        levelData.setSpawn(net.minecraft.world.level.storage.LevelData.RespawnData.of(Level.OVERWORLD,
                new net.minecraft.core.BlockPos(0, y, 0), 0.0F, 0.0F));
        listener.finish(net.minecraft.server.level.progress.LevelLoadListener.Stage.PREPARE_GLOBAL_SPAWN);
    }

    /**
     * The world's settings: this server's, or (when none were given) the seed and each level's dimension and generator.
     * Dimensions that are not stable make the world experimental, which is reported.
     */
    private void checkStability() {
        if (worldGenSettings == null) {
            Map<ResourceKey<net.minecraft.world.level.dimension.LevelStem>, net.minecraft.world.level.dimension.LevelStem> stems =
                    new LinkedHashMap<>();
            for (ServerLevel level : getAllLevels()) {
                stems.put(ResourceKey.create(net.minecraft.core.registries.Registries.LEVEL_STEM, level.dimension().identifier()),
                        new net.minecraft.world.level.dimension.LevelStem(net.minecraft.core.Holder.direct(level.dimensionType()),
                                level.getChunkSource().getGenerator()));
            }
            worldGenSettings = new net.minecraft.world.level.levelgen.WorldGenSettings(
                    new net.minecraft.world.level.levelgen.WorldOptions(overworld().getSeed(), true, false),
                    new net.minecraft.world.level.levelgen.WorldDimensions(stems));
        }
        com.mojang.serialization.Lifecycle lifecycle = worldGenSettings.dimensions().lifecycle();
        if (lifecycle != com.mojang.serialization.Lifecycle.stable()) {
            System.err.println("[stand-in] this world uses experimental settings (" + lifecycle + ")");
        }
    }

    /**
     * The data pack's registries and tags, read once, as the game reads them before it makes a world's levels (from its
     * world preset).
     */
    public void loadRegistries() {
        if (registriesLoaded || !(registryAccess instanceof RegistryAccess.ImmutableRegistryAccess access)) return;
        registriesLoaded = true;
        net.minecraft.resources.RegistryDataLoader.load(resourceManager, access);
    }

    /** A data pack reload (the game's /reload): the tags, loot tables, advancements, recipes and structure templates, then Fabric's END_DATA_PACK_RELOAD. */
    public void reloadResources() {
        net.minecraft.resources.RegistryDataLoader.reloadTags(resourceManager, registryAccess);
        loadReloadableResources();
        playerList.reloadResources();
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker()
                .endDataPackReload(this, resourceManager, true);
    }

    private void loadReloadableResources() {
        reloadableRegistries.reload();
        advancements.reload(resourceManager, registryAccess);
        recipeManager.reload(resourceManager);
        structureTemplateManager.onResourceManagerReload(resourceManager);
    }

    /** Stopping the server: Fabric's SERVER_STOPPING, then everything is saved, then SERVER_STOPPED. */
    public void stopServer() {
        running = false;
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        saveEverything(false, true, true);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public void runAllTasks() {
        Thread before = serverThread;
        serverThread = Thread.currentThread();
        try {
            Runnable r;
            while ((r = tasks.poll()) != null) r.run();
        } finally {
            serverThread = before;
        }
    }

    /**
     * Tasks are always queued here. The game runs a task at once when it is called on the server
     * thread while the server runs, and queues it only otherwise.
     */
    @Override public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * The server thread is the one that built the server, or the one running tickServer or
     * runAllTasks while they run. The game keeps one fixed server thread.
     */
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public boolean isRunning() { return running; }
    /**
     * wait is ignored here. In the game, true makes the call join the server thread until it ends.
     */
    public void halt(boolean wait) { running = false; }

    // --- world data ---

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    /**
     * This is the world folder here. In the game it is the directory the server runs in, which
     * holds the world folder.
     */
    public Path getServerDirectory() { return worldFolder; }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public void setRegistryAccess(RegistryAccess.Frozen access) { this.registryAccess = access; }

    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() { return overworld().getDataStorage(); }

    public net.minecraft.world.level.gamerules.GameRules getGameRules() { return gameRules; }

    public ServerAdvancementManager getAdvancements() { return advancements; }
    public net.minecraft.server.packs.resources.MultiPackResourceManager getResourceManager() { return resourceManager; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public Services services() { return services; }

    public net.minecraft.world.scores.Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(net.minecraft.world.scores.Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    public net.minecraft.world.level.storage.WorldData getWorldData() { return worldData; }
    public void setWorldData(net.minecraft.world.level.storage.WorldData worldData) { this.worldData = worldData; }
    public net.minecraft.world.level.levelgen.WorldGenSettings getWorldGenSettings() { return worldGenSettings; }
    public void setWorldGenSettings(net.minecraft.world.level.levelgen.WorldGenSettings settings) { this.worldGenSettings = settings; }
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
    public void setRecipeManager(net.minecraft.world.item.crafting.RecipeManager recipeManager) { this.recipeManager = recipeManager; }
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureTemplateManager() { return structureTemplateManager; }
    public void setStructureTemplateManager(net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m) { this.structureTemplateManager = m; }

    public boolean isHardcore() { return hardcore; }
    public void setHardcore(boolean hardcore) { this.hardcore = hardcore; }
    public boolean isAutoSave() { return autoSave; }
    public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }
    public boolean isPublished() { return published; }
    /** The launcher starts this class itself for a dedicated server; IntegratedServer (single player) says no. */
    public boolean isDedicatedServer() { return true; }
    public String getServerVersion() { return "stand-in"; }

    public enum MultiplayerScope { LOCAL, LAN }

    private net.minecraft.server.players.NameAndId singleplayerOwner;

    public boolean isSingleplayerOwner(net.minecraft.server.players.NameAndId player) {
        return singleplayerOwner != null && singleplayerOwner.equals(player);
    }

    public void setSingleplayerOwner(net.minecraft.server.players.NameAndId owner) { this.singleplayerOwner = owner; }

    /** The seed the saved world was made with, from its level.dat; empty for a world never saved. */
    public java.util.OptionalLong savedSeed() {
        return savedSettings().getCompoundOrEmpty("WorldGenSettings").getLong("seed").map(java.util.OptionalLong::of)
                .orElse(java.util.OptionalLong.empty());
    }

    /** The world's level.dat; empty for a world never saved. */
    private net.minecraft.nbt.CompoundTag savedSettings() {
        Path file = getWorldPath(LevelResource.ROOT).resolve("level.dat");
        if (!java.nio.file.Files.isRegularFile(file)) return new net.minecraft.nbt.CompoundTag();
        try {
            return net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
        } catch (java.io.IOException e) {
            System.err.println("[stand-in] could not read the world's level.dat: " + e);
            return new net.minecraft.nbt.CompoundTag();
        }
    }

    /** Writes the world's settings (its seed, name and game rules) to its level.dat. */
    private void saveWorldSettings() {
        net.minecraft.nbt.CompoundTag settings = new net.minecraft.nbt.CompoundTag();
        settings.putLong("seed", worldGenSettings != null ? worldGenSettings.options().seed() : overworld().getSeed());
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.put("WorldGenSettings", settings);
        tag.putString("LevelName", worldData.getLevelName());
        tag.put("game_rules", gameRules.save());
        try {
            java.nio.file.Files.createDirectories(getWorldPath(LevelResource.ROOT));
            net.minecraft.nbt.NbtIo.writeCompressed(tag, getWorldPath(LevelResource.ROOT).resolve("level.dat"));
        } catch (java.io.IOException e) {
            System.err.println("[stand-in] could not save the world's level.dat: " + e);
        }
    }

    /** Saves the world's settings, the players and every level's saved data. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        saveWorldSettings();
        playerList.saveAll();
        saveAllChunks(suppressLog, flush, force);
        for (ServerLevel level : getAllLevels()) level.getDataStorage().saveAndJoin();
        return true;
    }

    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
        for (ServerLevel level : getAllLevels()) level.saveLevel();
        return true;
    }
}
