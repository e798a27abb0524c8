// Stand-in for the host: the Fabric loader's launch (reads fabric.mod.json, calls the entry points) and the
// game's main loop (a stand-in server with one player, run at 20 ticks a second). Each line of standard input
// runs as that player's command, or with a leading @ as the player's hands and keys (see input); what reaches the
// player is printed as text. At the end of input the server stops and saves. The game and the mod load through
// GameClassLoader, which applies the mod's mixins with Mixin (MixinLoaderService). Usage: Launcher [--server] [--hardcore] [--op]
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeHost;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Launcher {
    private static final String END = "\u0000end";
    private static final int TICK_MILLIS = 50;
    /** The ticks after a host input line before the next line runs. */
    private static final int INPUT_TICKS = 5;

    /** The named keys a key line takes besides key mappings and single letters or digits, by their GLFW codes. */
    private static final Map<String, Integer> KEYS = Map.of("enter", 257, "escape", 256, "tab", 258, "backspace", 259,
            "delete", 261, "right", 262, "left", 263, "down", 264, "up", 265, "space", 32);

    private final boolean dedicated;
    private final boolean hardcore;
    private final boolean op;
    private final JsonObject modJson;
    private final JadeHost jade = new JadeHost();
    private MinecraftServer server;
    private ServerPlayer player;
    private int sentShown;
    private AbstractContainerMenu menuShown;
    private Screen screenShown;
    private List<String> screenText = List.of();
    private int chatShown;
    private Component overlayShown;
    private final Set<Toast> toastsShown = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private List<String> hudShown = List.of();
    private int soundsShown;
    private int packetsShown;
    private int particlesShown;
    private final Map<Entity, String> entitiesShown = new java.util.WeakHashMap<>();
    private GameRenderer.Sky skyShown;
    private List<String> jadeShown = List.of();
    private List<String> inventoryShown = List.of();
    private InputConstants.Key keyHeld;
    private KeyMapping mappingHeld;
    /** The ticks the held key stays down. */
    private int keyTicks;
    /** The ticks before the next input line runs. */
    private int pause;

    private Launcher(List<String> args, JsonObject modJson) {
        this.dedicated = args.contains("--server");
        this.hardcore = args.contains("--hardcore");
        this.op = args.contains("--op");
        this.modJson = modJson;
    }

    public static void main(String[] args) throws Exception {
        JsonObject modJson;
        try (InputStream in = Launcher.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("no fabric.mod.json on the class path");
            modJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // The game and the mod are loaded again through the loader's class loader, which applies the mixins.
        if (!(Launcher.class.getClassLoader() instanceof GameClassLoader)) {
            GameClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader());
            MixinLoaderService.start(loader, modJson, !List.of(args).contains("--server"));
            Thread.currentThread().setContextClassLoader(loader);
            Class.forName(Launcher.class.getName(), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        new Launcher(List.of(args), modJson).run();
    }

    private void run() throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(Path.of("run"));
        for (String id : List.of("minecraft", "fabricloader", "fabric-api")) loader.addMod(id, "stand-in");
        loader.addMod(modJson.get("id").getAsString(), modJson.get("version").getAsString());
        bootstrap();
        loadLanguage(modJson.get("id").getAsString());

        for (ModInitializer init : entryPoints("main", ModInitializer.class)) init.onInitialize();
        if (dedicated) {
            for (DedicatedServerModInitializer init : entryPoints("server", DedicatedServerModInitializer.class)) init.onInitializeServer();
        } else {
            for (ClientModInitializer init : entryPoints("client", ClientModInitializer.class)) init.onInitializeClient();
        }
        // Jade calls its plugins' registrations, the client ones on the client only.
        for (IWailaPlugin plugin : entryPoints("jade", IWailaPlugin.class)) {
            plugin.register(jade);
            if (!dedicated) plugin.registerClient(jade);
        }
        System.out.println("[host] mod initialised (" + (dedicated ? "dedicated server" : "single player") + ")");

        // Single player plays the world played last (its level.dat the newest of the saves under run), "world" at first;
        // the client's level storage is the folder of saves, and a world made on its creation screen is made by create.
        Path world = java.nio.file.Files.createDirectories(loader.getGameDir().resolve(dedicated ? "world" : lastPlayed(loader.getGameDir())));
        if (!dedicated) {
            Minecraft.getInstance().setLevelSource(new net.minecraft.world.level.storage.LevelStorageSource(loader.getGameDir()));
            Minecraft.getInstance().worldCreator = this::create;
        }
        server = dedicated ? new MinecraftServer(world) : new IntegratedServer(world);
        // The world is made from the mod's world preset, read from the data pack. A saved world keeps its seed; a new one
        // takes the dedicated server's level-seed, else a random one.
        server.loadRegistries();
        long seed = server.savedSeed().orElseGet(() -> dedicated ? levelSeed(loader.getGameDir().resolve("server.properties")) : seed(""));
        addLevels(ResourceKey.create(Registries.WORLD_PRESET, Identifier.fromNamespaceAndPath(modJson.get("id").getAsString(), "skyblock")), seed);
        server.setHardcore(hardcore); // a world already saved keeps its own flag (read as the server starts)
        // A new hardcore world is hard, with no commands, as the creation screen makes one.
        if (hardcore && !server.overworld().hasSavedLevel()) server.setWorldData(new net.minecraft.world.level.storage.PrimaryLevelData(
                world.getFileName().toString(), net.minecraft.world.Difficulty.HARD, false, true));
        server.startServer();
        join();
        loop();
        stop();
    }

    /** Each of the world preset's dimensions is a level whose generator has the preset's noise settings (the mod's generates void). */
    private void addLevels(ResourceKey<net.minecraft.world.level.levelgen.presets.WorldPreset> preset, long seed) {
        server.registryAccess().getOrThrow(preset).value().dimensions()
                .forEach((dimension, stem) -> server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, dimension),
                        seed, stem.generator().settings().orElse(null))));
        registerCommands(server.getCommands().getDispatcher());
    }

    /** The save folder under the game folder whose level.dat was written last; "world" when there is none. */
    private static String lastPlayed(Path gameDir) throws java.io.IOException {
        try (var saves = java.nio.file.Files.list(gameDir)) {
            return saves.filter(dir -> java.nio.file.Files.isRegularFile(dir.resolve("level.dat")))
                    .max(java.util.Comparator.comparing(dir -> dir.resolve("level.dat").toFile().lastModified()))
                    .map(dir -> dir.getFileName().toString()).orElse("world");
        }
    }

    /**
     * The game's world creation, as the creation screen's Create asks it: a new save folder named from the world's name
     * (its characters not allowed in a file name made "_", and " (2)" and on added while the name is taken), its levels made
     * from the chosen preset with the seed (a number, else the text's hash; empty, a random one), hardcore (hard, no
     * commands) or the game mode with the difficulty and commands, and the game rules; its server starts and the player joins.
     */
    private void create(net.minecraft.client.gui.screens.worldselection.WorldCreationUiState ui) {
        Path saves = Minecraft.getInstance().getLevelSource().getBaseDir();
        String folder = ui.getName().replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        Path world = saves.resolve(folder);
        for (int i = 2; java.nio.file.Files.exists(world); i++) world = saves.resolve(folder + " (" + i + ")");
        boolean hardcoreMode = ui.getGameMode() == net.minecraft.client.gui.screens.worldselection.WorldCreationUiState.SelectedGameMode.HARDCORE;
        world.toFile().mkdirs();
        IntegratedServer made = new IntegratedServer(world);
        server = made;
        server.loadRegistries();
        addLevels(ResourceKey.create(Registries.WORLD_PRESET, ui.getWorldType().preset().unwrapKey().orElseThrow().identifier()), seed(ui.getSeed()));
        server.setHardcore(hardcoreMode);
        server.setWorldData(new net.minecraft.world.level.storage.PrimaryLevelData(ui.getName(),
                hardcoreMode ? net.minecraft.world.Difficulty.HARD : ui.getDifficulty(), !hardcoreMode && ui.isAllowCommands(), hardcoreMode));
        made.setDefaultGameType(ui.getGameMode() == net.minecraft.client.gui.screens.worldselection.WorldCreationUiState.SelectedGameMode.CREATIVE
                ? net.minecraft.world.level.GameType.CREATIVE : net.minecraft.world.level.GameType.SURVIVAL);
        server.getGameRules().setAll(ui.getGameRules(), server);
        Minecraft.getInstance().gui.setScreen(null); // the form gives way to the world
        System.out.println("[host] a new world, \"" + ui.getName() + "\", is made in its folder \"" + world.getFileName() + "\"");
        server.startServer();
        join();
    }

    /**
     * The dedicated server's level-seed in its server.properties, as the game reads it: a number, else the text's hash;
     * blank or missing, a random seed.
     */
    private static long levelSeed(Path properties) {
        java.util.Properties read = new java.util.Properties();
        if (java.nio.file.Files.isRegularFile(properties)) {
            try (java.io.Reader in = java.nio.file.Files.newBufferedReader(properties, StandardCharsets.UTF_8)) {
                read.load(in);
            } catch (java.io.IOException e) {
                System.err.println("[host] could not read " + properties + ": " + e);
            }
        }
        return seed(read.getProperty("level-seed", ""));
    }

    /** A seed as the game reads one typed in: a number, else the text's hash; blank, a random seed. */
    private static long seed(String text) {
        String seed = text.trim();
        if (seed.isEmpty()) return new java.util.Random().nextLong();
        try {
            return Long.parseLong(seed);
        } catch (NumberFormatException e) {
            return seed.hashCode();
        }
    }

    /** The game's bootstrap: the vanilla registries are filled before any mod code runs. */
    private static void bootstrap() {
        for (String name : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.level.material.Fluids",
                "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.entity.EntityTypes", "net.minecraft.stats.Stats",
                "net.minecraft.advancements.CriteriaTriggers")) {
            try {
                Class.forName(name, true, Launcher.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The game's language manager: the mod's en_us strings, from its assets on the class path. */
    private static void loadLanguage(String namespace) throws java.io.IOException {
        try (InputStream in = Launcher.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return;
            java.util.Map<String, String> strings = new java.util.HashMap<>();
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(e -> strings.put(e.getKey(), e.getValue().getAsString()));
            net.minecraft.locale.Language.inject(net.minecraft.locale.Language.fromMap(strings));
        }
    }

    private <T> List<T> entryPoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> out = new ArrayList<>();
        JsonObject points = modJson.getAsJsonObject("entrypoints");
        if (points == null || !points.has(key)) return out;
        for (JsonElement e : points.getAsJsonArray(key)) {
            String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
            out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
        }
        return out;
    }

    /** The vanilla commands a player needs to try the mod by hand, then the mods' own. */
    private void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        CommandBuildContext context = CommandBuildContext.simple(server.registryAccess());
        dispatcher.register(Commands.literal("give")
                .then(Commands.argument("item", ItemArgument.item(context))
                        .executes(c -> give(c.getSource(), ItemArgument.getItem(c, "item").createItemStack(1)))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                .executes(c -> give(c.getSource(), ItemArgument.getItem(c, "item")
                                        .createItemStack(IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(Commands.literal("setblock")
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .then(Commands.argument("block", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                                .executes(c -> setBlock(c.getSource(), new BlockPos(
                                                        IntegerArgumentType.getInteger(c, "x"),
                                                        IntegerArgumentType.getInteger(c, "y"),
                                                        IntegerArgumentType.getInteger(c, "z")),
                                                        com.mojang.brigadier.arguments.StringArgumentType.getString(c, "block"))))))));
        dispatcher.register(Commands.literal("fill")
                .then(Commands.argument("x1", IntegerArgumentType.integer()).then(Commands.argument("y1", IntegerArgumentType.integer())
                        .then(Commands.argument("z1", IntegerArgumentType.integer()).then(Commands.argument("x2", IntegerArgumentType.integer())
                                .then(Commands.argument("y2", IntegerArgumentType.integer()).then(Commands.argument("z2", IntegerArgumentType.integer())
                                        .then(Commands.argument("block", IdentifierArgument.id())
                                                .executes(c -> fill(c.getSource(), new BlockPos(IntegerArgumentType.getInteger(c, "x1"),
                                                        IntegerArgumentType.getInteger(c, "y1"), IntegerArgumentType.getInteger(c, "z1")),
                                                        new BlockPos(IntegerArgumentType.getInteger(c, "x2"), IntegerArgumentType.getInteger(c, "y2"),
                                                                IntegerArgumentType.getInteger(c, "z2")), IdentifierArgument.getId(c, "block")))))))))));
        dispatcher.register(Commands.literal("gamerule")
                .then(Commands.argument("rule", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .then(Commands.argument("value", com.mojang.brigadier.arguments.StringArgumentType.word())
                                .executes(c -> gameRule(c.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(c, "rule"),
                                        com.mojang.brigadier.arguments.StringArgumentType.getString(c, "value"))))));
        dispatcher.register(Commands.literal("summon")
                .then(Commands.argument("entity", IdentifierArgument.id())
                        .executes(c -> summon(c.getSource(), IdentifierArgument.getId(c, "entity"), c.getSource().getPosition()))
                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("y", IntegerArgumentType.integer())
                                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                                .executes(c -> summon(c.getSource(), IdentifierArgument.getId(c, "entity"),
                                                        new Vec3(IntegerArgumentType.getInteger(c, "x") + 0.5, IntegerArgumentType.getInteger(c, "y"),
                                                                IntegerArgumentType.getInteger(c, "z") + 0.5))))))));
        dispatcher.register(Commands.literal("tp")
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .executes(c -> {
                                            ServerPlayer target = c.getSource().getPlayerOrException();
                                            int x = IntegerArgumentType.getInteger(c, "x"), y = IntegerArgumentType.getInteger(c, "y"),
                                                    z = IntegerArgumentType.getInteger(c, "z");
                                            target.teleportTo(target.level(), x + 0.5, y, z + 0.5, Set.of(), target.getYRot(), target.getXRot(), true);
                                            c.getSource().sendSuccess(() -> Component.literal("Teleported to " + x + ", " + y + ", " + z), false);
                                            return 1;
                                        })))));
        dispatcher.register(Commands.literal("kill").executes(c -> {
            ServerPlayer target = c.getSource().getPlayerOrException();
            target.kill(c.getSource().getLevel());
            c.getSource().sendSuccess(() -> Component.literal("Killed " + target.getName().getString()), false);
            return 1;
        }));
        dispatcher.register(Commands.literal("seed").executes(c -> {
            long seed = c.getSource().getLevel().getSeed();
            c.getSource().sendSuccess(() -> Component.literal("Seed: [" + seed + "]"), false);
            return (int) seed;
        }));
        dispatcher.register(Commands.literal("reload").executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Reloading!"), false);
            c.getSource().getServer().reloadResources();
            return 1;
        }));
        dispatcher.register(Commands.literal("tick")
                .then(Commands.literal("sprint")
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1))
                                .executes(c -> {
                                    int ticks = IntegerArgumentType.getInteger(c, "ticks");
                                    for (int i = 0; i < ticks; i++) tick();
                                    c.getSource().sendSuccess(() -> Component.literal("Sprinted " + ticks + " ticks"), false);
                                    return ticks;
                                }))));
        dispatcher.register(Commands.literal("time").then(Commands.literal("set")
                .then(Commands.argument("time", IntegerArgumentType.integer(0)).executes(c -> {
                    int time = IntegerArgumentType.getInteger(c, "time");
                    for (ServerLevel level : c.getSource().getServer().getAllLevels()) level.setDayTime(time);
                    c.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), false);
                    return time;
                }))));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context,
                dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
    }

    private static int give(CommandSourceStack source, ItemStack stack) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer target = source.getPlayerOrException();
        Component name = stack.getHoverName();
        int count = stack.getCount();
        if (!target.getInventory().add(stack)) target.drop(stack, false);
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + name.getString() + "]"), false);
        return count;
    }

    /** The game's /setblock: the block in its state ({@code id[prop=value]}), its block entity given the data in braces ({@code id{Key:value}}). */
    private static int setBlock(CommandSourceStack source, BlockPos pos, String block) {
        net.minecraft.commands.arguments.blocks.BlockStateParser.BlockResult parsed;
        try {
            parsed = net.minecraft.commands.arguments.blocks.BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, block, true);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
        source.getLevel().setBlock(pos, parsed.blockState(), 3);
        net.minecraft.world.level.block.entity.BlockEntity be = source.getLevel().getBlockEntity(pos);
        if (parsed.nbt() != null && be != null) {
            be.loadWithComponents(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING,
                    source.getLevel().registryAccess(), parsed.nbt()));
            be.setChanged();
        }
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), false);
        return 1;
    }

    /** The game's /fill: every block in the box, corners included, is set to the block. */
    private static int fill(CommandSourceStack source, BlockPos from, BlockPos to, net.minecraft.resources.Identifier id) {
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown block " + id));
            return 0;
        }
        int count = 0;
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            if (source.getLevel().setBlock(pos.immutable(), BuiltInRegistries.BLOCK.getValue(id).defaultBlockState(), 3)) count++;
        }
        int filled = count;
        source.sendSuccess(() -> Component.literal("Successfully filled " + filled + " block(s)"), false);
        return count;
    }

    /** The game's /gamerule: sets a rule by its id (a whole number or true/false, as the rule holds). */
    private static int gameRule(CommandSourceStack source, String id, String value) {
        if (!net.minecraft.world.level.gamerules.GameRules.setByText(source.getServer(), id, value)) {
            source.sendFailure(Component.literal("Unknown game rule or value: " + id + " " + value));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Game rule " + id + " is now set to: " + value), false);
        return 1;
    }

    /** The game's /summon: the entity at the position (a block's centre for whole coordinates, else where the source is). */
    private static int summon(CommandSourceStack source, net.minecraft.resources.Identifier id, Vec3 pos) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.getValue(id) : null;
        Entity entity = type == null ? null : type.create(source.getLevel(), EntitySpawnReason.COMMAND);
        if (entity == null) {
            source.sendFailure(Component.literal("Unable to summon " + id));
            return 0;
        }
        entity.setPos(pos);
        source.getLevel().addFreshEntity(entity);
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), false);
        return 1;
    }

    /** One player logs in; in single player the client joins too, as that player. */
    private void join() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        ServerLevel overworld = server.overworld();
        player = new ServerPlayer(server, overworld, profile);
        BlockPos spawn = overworld.getRespawnData().pos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        player.setOnGround(true);
        if (dedicated && op) player.setPermissionLevel(4);
        if (!dedicated) {
            player.setPermissionLevel(4);
            player.setGameMode(((IntegratedServer) server).getDefaultGameType()); // a saved player keeps its own
            server.setSingleplayerOwner(new net.minecraft.server.players.NameAndId(profile.id(), profile.name()));
            Minecraft client = Minecraft.getInstance();
            client.setSingleplayerServer((IntegratedServer) server);
            ClientPacketListener connection = new ClientPacketListener();
            client.setConnection(connection);
            client.level = new ClientLevel(overworld.dimension());
            client.player = new LocalPlayer(client.level, profile, connection);
            ClientPlayNetworking.connectedAs = player;
        }
        server.getPlayerList().placeNewPlayer(player);
        if (!dedicated) {
            Minecraft client = Minecraft.getInstance();
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.getConnection(), ClientPlayNetworking.getSender(), client);
        }
        report();
        System.out.println("[host] " + player.getName().getString() + " joined" + (server.isHardcore() ? " a hardcore world" : "")
                + "; type commands or @ input, one a line");
    }

    /** 20 ticks a second; lines of standard input run between ticks, on this (the server) thread. */
    private void loop() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (java.io.IOException e) {
                System.err.println("[host] input: " + e);
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.currentTimeMillis();
        while (true) {
            // A restart ends the game here when the dedicated server halts; the single-player client that leaves the world
            // goes on in the world it makes next, if it makes one.
            boolean left = !dedicated && Minecraft.getInstance().level == null;
            if (!server.isRunning() || left) {
                System.out.println("[host] the game left the world");
                if (!left || !rejoined()) return;
                next = System.currentTimeMillis();
                continue;
            }
            // After a host input line the next line waits some ticks, as a player's hands take time between actions.
            String line = pause > 0 ? null : lines.poll(Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line == null) {
                // A key held keeps real time, as the player's hand does: its ticks do not catch up.
                if (keyHeld != null || mappingHeld != null) next = Math.max(next, System.currentTimeMillis());
                if (pause > 0) Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                tick();
                pause = Math.max(0, pause - 1);
                next += TICK_MILLIS;
                continue;
            }
            if (line.equals(END)) {
                System.out.println("[host] end of input");
                return;
            }
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            try {
                if (line.startsWith("@")) {
                    pause = INPUT_TICKS;
                    input(line.substring(1).trim());
                }
                else server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.startsWith("/") ? line.substring(1) : line);
            } catch (IndexOutOfBoundsException e) {
                System.out.println("[host] missing arguments");
            } catch (IllegalArgumentException e) {
                System.out.println("[host] " + e.getMessage());
            }
            server.runAllTasks();
            respawnIfDead();
            report();
        }
    }

    /**
     * The single-player client has left its world: the world's server stops, as the game's does when its client leaves,
     * and the client goes on ticking for up to a second. Whether it joined a world it made then (a run restart makes the
     * next run's), where play goes on.
     */
    private boolean rejoined() throws InterruptedException {
        MinecraftServer left = server;
        stop();
        for (int i = 0; i < 20 && server == left; i++) {
            Thread.sleep(TICK_MILLIS);
            Minecraft.getInstance().tick();
        }
        return server != left;
    }

    private void tick() {
        // The player's client moves it as the game's does: it falls while nothing holds it up (unless flying).
        if (!player.isSpectator() && !player.getAbilities().flying) player.aiStep();
        server.tickServer(() -> true);
        respawnIfDead();
        if (!dedicated) {
            Minecraft.getInstance().tick();
            // The held key (or the mapping pressed by name) is let go once its ticks are up.
            if ((keyHeld != null || mappingHeld != null) && --keyTicks <= 0) {
                if (keyHeld != null) {
                    KeyMapping.set(keyHeld, false);
                    InputConstants.setKeyDown(keyHeld.getValue(), false);
                    keyHeld = null;
                }
                if (mappingHeld != null) mappingHeld.setDown(false);
                mappingHeld = null;
            }
        }
        report();
    }

    /**
     * One host input line (after the @): the player's hands, keys and mouse. slot N, sneak on|off, use [x y z [face [across up]]],
     * use type (the nearest entity of the type), break x y z, attack type [kill], look x y z, drop [all],
     * menu N [left|right|middle|shift|throw|throw-all] (a click on slot N of the open menu, -999 outside it), menu button N,
     * menu trade N (a merchant's offer N picked), release (the use key let go: a trident thrown, a shield lowered),
     * recipe id [all] (the recipe book fills the crafting grid); with a client: click label, type text, key name,
     * hold name ticks (the key held down that many ticks, then let go), scroll notches (the wheel over the screen's middle, a notch at a time).
     */
    private void input(String line) {
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "slot" -> player.getInventory().setSelectedSlot(Integer.parseInt(w[1]));
            case "sneak" -> player.setShiftKeyDown(w[1].equals("on"));
            case "use" -> {
                if (w.length == 2) useEntity(nearest(Identifier.parse(w[1])));
                else use(w.length < 4 ? null : hit(pos(w), w.length > 4 ? Direction.byName(w[4]) : Direction.UP,
                        w.length > 6 ? Double.parseDouble(w[5]) : 0.5, w.length > 6 ? Double.parseDouble(w[6]) : 0.5));
            }
            case "drop" -> player.drop(w.length > 1 && w[1].equals("all"));
            case "release" -> {
                if (!player.isUsingItem()) throw new IllegalArgumentException("nothing is in use");
                String held = player.getUseItem().getHoverName().getString();
                player.releaseUsingItem();
                System.out.println("[host] let go of " + held);
            }
            case "menu" -> {
                if (w[1].equals("button")) System.out.println(player.containerMenu.clickMenuButton(player, Integer.parseInt(w[2]))
                        ? "[host] pressed button " + w[2] : "[host] button " + w[2] + " did nothing");
                else if (w[1].equals("trade")) pickOffer(Integer.parseInt(w[2]));
                else menuClick(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "left");
            }
            case "recipe" -> placeRecipe(Identifier.parse(w[1]), w.length > 2 && w[2].equals("all"));
            case "break" -> {
                BlockPos pos = pos(w);
                Block block = player.level().getBlockState(pos).getBlock();
                System.out.println(player.gameMode.destroyBlock(pos) ? "[host] broke " + BuiltInRegistries.BLOCK.getKey(block) + " at " + pos.toShortString()
                        : "[host] nothing broken at " + pos.toShortString());
            }
            case "attack" -> attack(Identifier.parse(w[1]), w.length > 2 && w[2].equals("kill"));
            case "look" -> look(pos(w));
            case "click", "type", "key", "hold", "scroll" -> {
                if (dedicated) throw new IllegalArgumentException("no client on a dedicated server");
                Minecraft client = Minecraft.getInstance();
                Screen screen = client.gui.screen();
                if (w[0].equals("key")) key(client, rest, 1);
                else if (w[0].equals("hold")) {
                    int ticks = w.length < 3 ? 0 : Integer.parseInt(w[w.length - 1]);
                    if (ticks < 1) throw new IllegalArgumentException("@hold <key> <ticks>, one tick or more");
                    key(client, rest.substring(0, rest.lastIndexOf(' ')).trim(), ticks);
                    pause += ticks;
                }
                else if (screen == null) throw new IllegalArgumentException("no screen is open");
                else if (w[0].equals("type")) screen.type(rest);
                else if (w[0].equals("scroll")) {
                    int notches = Integer.parseInt(w[1]);
                    for (int i = 0; i < Math.abs(notches); i++) screen.scroll(screen.width / 2.0, screen.height / 2.0, 0, Math.signum(notches));
                }
                else click(screen, rest);
            }
            default -> throw new IllegalArgumentException("unknown input @" + w[0]
                    + " (slot, sneak, use, release, break, attack, look, drop, menu, recipe, click, type, key, hold, scroll)");
        }
    }

    private static BlockPos pos(String[] w) {
        return new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
    }

    /** A hit on the block's face at (across, up) on it as seen from in front of it (0 to 1; the top and bottom: x, z). */
    private static BlockHitResult hit(BlockPos pos, Direction face, double across, double up) {
        if (face == null) throw new IllegalArgumentException("a face is down, up, north, south, west or east");
        Vec3 at = switch (face) {
            case SOUTH -> new Vec3(across, up, 1.0);
            case NORTH -> new Vec3(1.0 - across, up, 0.0);
            case WEST -> new Vec3(0.0, up, across);
            case EAST -> new Vec3(1.0, up, 1.0 - across);
            case UP -> new Vec3(across, 1.0, up);
            case DOWN -> new Vec3(across, 0.0, up);
        };
        return new BlockHitResult(Vec3.atLowerCornerOf(pos).add(at), face, pos, false);
    }

    /**
     * The client's use key: each hand in turn uses its item on the block (if any), else in the air, until one acts. A use
     * that no hand acts on and that sends the player nothing (a text, a packet, a payload, a sound its client starts) did nothing.
     */
    private void use(BlockHitResult hit) {
        List<Object> before = reached();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (hit != null && used(hand, hit, () -> player.gameMode.useItemOn(player, player.level(), stack, hand, hit))) return;
            if (!stack.isEmpty() && used(hand, null, () -> player.gameMode.useItem(player, player.level(), stack, hand))) return;
        }
        if (reached().equals(before)) System.out.println("[host] nothing happened");
    }

    /** How much has reached the player: its texts and packets, the last payload sent, and the sounds its client started. */
    private List<Object> reached() {
        Object payload;
        synchronized (ServerPlayNetworking.SENT) {
            payload = ServerPlayNetworking.SENT.isEmpty() ? null : ServerPlayNetworking.SENT.getLast();
        }
        return List.of(player.messages().size(), player.connection.sentPackets().size(), System.identityHashCode(payload),
                dedicated ? 0 : Minecraft.getInstance().getSoundManager().engine().started().size());
    }

    /**
     * One use, on the block or in the air. In single player the client runs it first (Fabric's callbacks, with the
     * client's player and level): a FAIL there ends it unsent; else the server runs it. Whether it ends the key press.
     */
    private boolean used(InteractionHand hand, BlockHitResult hit, java.util.function.Supplier<InteractionResult> server) {
        Minecraft client = dedicated ? null : Minecraft.getInstance();
        InteractionResult first = client == null ? InteractionResult.PASS : hit != null
                ? UseBlockCallback.EVENT.invoker().interact(client.player, client.level, hand, hit)
                : UseItemCallback.EVENT.invoker().interact(client.player, client.level, hand);
        if (first instanceof InteractionResult.Fail) return true;
        InteractionResult result = server.get();
        return first.consumesAction() || result.consumesAction() || hit != null && result instanceof InteractionResult.Fail;
    }

    /** The nearest living entity of the type, other than the player. */
    private Entity nearest(Identifier type) {
        Entity target = null;
        for (Entity e : player.level().getAllEntities()) {
            if (e != player && e.isAlive() && type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()))
                    && (target == null || player.distanceToSqr(e) < player.distanceToSqr(target))) target = e;
        }
        if (target == null) throw new IllegalArgumentException("no " + type + " here");
        return target;
    }

    /** The use key on an entity: each hand in turn until one acts on it (the entity's own use, as the server runs it). */
    private void useEntity(Entity target) {
        String which = target.getName().getString() + " at " + target.blockPosition().toShortString();
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.interactOn(target, hand).consumesAction()) {
                System.out.println("[host] used " + which);
                return;
            }
        }
        System.out.println("[host] nothing happened with " + which);
    }

    /**
     * A click on a slot of the open menu (-999: outside it): left or right button, middle (pick), shift-click, or the
     * drop key over it (throw one, throw-all the stack). In single player an open container screen sees the click first
     * (Fabric's allowMouseClick may take it, as the mod's favourite click does); then the server's menu is clicked.
     */
    private void menuClick(int slot, String how) {
        AbstractContainerMenu menu = player.containerMenu;
        int button = switch (how) {
            case "left", "shift", "throw" -> 0;
            case "right", "throw-all" -> 1;
            case "middle" -> 2;
            default -> throw new IllegalArgumentException("a click is left, right, middle, shift, throw or throw-all");
        };
        ContainerInput input = how.equals("shift") ? ContainerInput.QUICK_MOVE : how.equals("middle") ? ContainerInput.CLONE
                : how.startsWith("throw") ? ContainerInput.THROW : ContainerInput.PICKUP;
        if (slot != -999 && (slot < 0 || slot >= menu.slots.size())) throw new IllegalArgumentException("the menu has slots 0 to " + (menu.slots.size() - 1));
        if (!dedicated && slot >= 0 && Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> screen
                && slot < screen.getMenu().slots.size()) {
            MouseButtonEvent event = screen.clickOn(screen.getMenu().slots.get(slot), button);
            // The frame drawn with the mouse over the slot is what makes it the hovered one.
            screen.extractRenderStateWithTooltipAndSubtitles(new GuiGraphicsExtractor(screen.width, screen.height), (int) event.x(), (int) event.y(), 0f);
            if (!net.minecraft.client.ClientHooks.get().allowMouseClick(screen, event)) {
                System.out.println("[host] the screen took the click");
                return;
            }
            net.minecraft.client.ClientHooks.get().afterMouseClick(screen, event);
        }
        menu.clicked(slot, button, input, player);
        menu.broadcastChanges();
        ItemStack carried = menu.getCarried();
        System.out.println("[menu] carried: " + (carried.isEmpty() ? "nothing" : carried.getCount() + " " + carried.getHoverName().getString()));
    }

    /**
     * The merchant screen's offer button: the server's menu takes the pick as the hint and moves the offer's costs from
     * the player's slots into the payment, so the result slot (2) holds the offer's result when they pay for it.
     */
    private void pickOffer(int index) {
        if (!(player.containerMenu instanceof net.minecraft.world.inventory.MerchantMenu merchant)) throw new IllegalArgumentException("no merchant is open");
        if (index < 0 || index >= merchant.getOffers().size()) throw new IllegalArgumentException("the merchant has offers 0 to " + (merchant.getOffers().size() - 1));
        merchant.setSelectionHint(index);
        merchant.tryMoveItems(index);
        merchant.broadcastChanges();
        ItemStack result = merchant.slots.get(2).getItem();
        System.out.println("[menu] offer " + index + " picked; result: " + (result.isEmpty() ? "nothing" : result.getCount() + " " + result.getHoverName().getString()));
    }

    /** The recipe book: a known recipe clicked fills the open crafting grid from the inventory (all: as much as there is). */
    private void placeRecipe(Identifier id, boolean all) {
        var recipe = server.getRecipeManager().byKey(ResourceKey.create(Registries.RECIPE, id))
                .orElseThrow(() -> new IllegalArgumentException("no recipe " + id));
        if (!(player.containerMenu instanceof net.minecraft.world.inventory.CraftingMenu crafting)) throw new IllegalArgumentException("no crafting grid is open");
        boolean placed = player.getRecipeBook().contains(recipe.id()) && crafting.handlePlacement(all, recipe, player.getInventory());
        System.out.println(placed ? "[host] placed " + id : "[host] " + id + " was not placed");
    }

    /** Hits the nearest living entity of the type once, or until it dies. */
    private void attack(Identifier type, boolean untilDead) {
        Entity target = nearest(type);
        int hits = 0;
        do {
            player.attack(target);
            hits++;
        } while (untilDead && target.isAlive() && hits < 1000);
        System.out.println("[host] hit " + target.getName().getString() + " " + hits + " time(s): " + (!target.isAlive() ? "it died"
                : target instanceof net.minecraft.world.entity.LivingEntity l ? l.getHealth() + " health left" : "it is still there"));
    }

    /** Turns the player to face the block's centre; the client's crosshair is then on the block's near face. */
    private void look(BlockPos pos) {
        Vec3 eye = player.getEyePosition(), to = Vec3.atCenterOf(pos).subtract(eye);
        player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        player.setXRot((float) Math.toDegrees(-Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))));
        if (!dedicated) Minecraft.getInstance().hitResult = hit(pos, Direction.getApproximateNearest(to.scale(-1.0)), 0.5, 0.5);
    }

    /** Clicks the middle of the screen's widget with the label (else one whose label holds it), else of the text drawn so. */
    private static void click(Screen screen, String label) {
        for (boolean whole : new boolean[] {true, false}) {
            for (var child : List.copyOf(screen.children())) {
                String text = child instanceof AbstractWidget w && w.isActive() ? w.getMessage().getString().trim().toLowerCase() : "";
                if (!text.isEmpty() && (whole ? text.equals(label.toLowerCase()) : text.contains(label.toLowerCase()))) {
                    AbstractWidget w = (AbstractWidget) child;
                    screen.click(new MouseButtonEvent(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0));
                    return;
                }
            }
        }
        for (GuiGraphicsExtractor.Drawn d : frame(screen).drawn()) {
            if (d.text().trim().equalsIgnoreCase(label)) {
                screen.click(new MouseButtonEvent(d.x() + 1, d.y() + 1, 0));
                return;
            }
        }
        List<String> labels = new ArrayList<>();
        for (var child : screen.children()) if (child instanceof AbstractWidget w && w.isActive()) labels.add(w.getMessage().getString());
        throw new IllegalArgumentException("no \"" + label + "\" on the screen; its buttons: " + String.join(" | ", labels));
    }

    /**
     * Presses a key: a key mapping by its name (its bound key), a named key (enter, escape, tab, ...) or a letter or
     * digit. An open screen takes the press; without one the key is held for the ticks, as the game's key mappings see it.
     */
    private void key(Minecraft client, String name, int ticks) {
        KeyMapping named = null;
        for (KeyMapping mapping : KeyMapping.all()) if (mapping.getName().equals(name)) named = mapping;
        if (named != null && named.isUnbound()) {
            // A mapping bound to no key: named, it is pressed on its own, as one the player bound in the controls is.
            if (client.gui.screen() != null) throw new IllegalArgumentException(name + " is bound to no key");
            named.setDown(true);
            mappingHeld = named;
            keyTicks = ticks;
            return;
        }
        InputConstants.Key key = named == null ? null : named.getKey();
        if (key == null && KEYS.containsKey(name.toLowerCase())) key = InputConstants.Type.KEYSYM.getOrCreate(KEYS.get(name.toLowerCase()));
        if (key == null && name.length() == 1) key = InputConstants.Type.KEYSYM.getOrCreate(Character.toUpperCase(name.charAt(0)));
        if (key == null) throw new IllegalArgumentException("unknown key " + name);
        if (client.gui.screen() != null) {
            client.gui.screen().press(new KeyEvent(key.getValue()));
        } else {
            KeyMapping.set(key, true);
            InputConstants.setKeyDown(key.getValue(), true);
            keyHeld = key;
            keyTicks = ticks;
        }
    }

    /** A dead player respawns at once, as the client's respawn button asks, at the spawn point (a spectator in hardcore). */
    private void respawnIfDead() {
        if (!player.isDeadOrDying()) return;
        report(); // what was sent to the player while it died
        if (server.isHardcore()) player.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
        player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        if (!dedicated) ClientPlayNetworking.connectedAs = player;
        System.out.println("[host] " + player.getName().getString() + " died; respawned at " + player.blockPosition().toShortString());
    }

    /** Prints what reached the player since the last report, and in single player what its client shows. */
    private void report() {
        for (String message : player.drainMessages()) System.out.println(message);
        List<ServerPlayNetworking.Sent> sent = ServerPlayNetworking.SENT;
        synchronized (sent) {
            if (sentShown > sent.size()) sentShown = 0;
            for (; sentShown < sent.size(); sentShown++) {
                ServerPlayNetworking.Sent s = sent.get(sentShown);
                if (s.player() == player) System.out.println("[payload] " + s.payload().type().id() + " " + s.payload());
            }
        }
        List<String> inventory = new ArrayList<>();
        for (ItemStack stack : player.getInventory()) inventory.add(stack.isEmpty() ? "empty" : stack.getCount() + " " + stack.getHoverName().getString());
        for (int i = 0; i < inventory.size(); i++) {
            if (i < inventoryShown.size() && !inventory.get(i).equals(inventoryShown.get(i))) System.out.println("[inventory] slot " + i + ": " + inventory.get(i));
        }
        inventoryShown = inventory;
        if (player.containerMenu != menuShown) {
            menuShown = player.containerMenu;
            if (menuShown != player.inventoryMenu) {
                System.out.println("[menu] " + menuShown.getClass().getSimpleName() + " " + player.menuTitle.getString());
                // A merchant's offers, as its screen lists them: the costs, the result and the uses left.
                if (menuShown instanceof net.minecraft.world.inventory.MerchantMenu merchant) {
                    for (int i = 0; i < merchant.getOffers().size(); i++) {
                        var o = merchant.getOffers().get(i);
                        System.out.println("[menu] offer " + i + ": " + o.getCostA().getCount() + " " + o.getCostA().getHoverName().getString()
                                + (o.getCostB().isEmpty() ? "" : " + " + o.getCostB().getCount() + " " + o.getCostB().getHoverName().getString())
                                + " -> " + o.getResult().getCount() + " " + o.getResult().getHoverName().getString()
                                + " (" + (o.getMaxUses() - o.getUses()) + " left)");
                    }
                }
                // The client opens the screen registered for the menu's type, as the game's open-screen packet asks.
                if (!dedicated && menuType(menuShown) != null) MenuScreens.create(menuType(menuShown), Minecraft.getInstance(), menuShown.containerId, player.menuTitle);
            }
        }
        if (!dedicated) reportClient(Minecraft.getInstance());
    }

    private static net.minecraft.world.inventory.MenuType<?> menuType(AbstractContainerMenu menu) {
        try {
            return menu.getType();
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * The single-player client: its player and open menu mirror the server's, a frame is drawn as the game draws it,
     * and what it shows or plays is printed: a screen when it opens or changes, chat and action-bar lines, the HUD's
     * text lines that are new, each toast from the frame, each sound started, an entity drawn when its look changes,
     * the sky when it changes, and Jade's rows for the block under the crosshair. The packets the server sent the player
     * (boss bars, sounds) reach the client's connection first.
     */
    private void reportClient(Minecraft client) {
        LocalPlayer local = client.player;
        if (local == null) return; // the client has left the world
        local.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        local.setShiftKeyDown(player.isShiftKeyDown());
        local.setHealth(player.getHealth());
        local.getInventory().setSelectedSlot(player.getInventory().getSelectedSlot());
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) local.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        // The open menu's slots follow the server's, as the game's container content packets carry them.
        AbstractContainerMenu open = local.containerMenu;
        if (open != null && open.containerId == player.containerMenu.containerId && open.slots.size() == player.containerMenu.slots.size()) {
            for (int i = 0; i < open.slots.size(); i++) {
                ItemStack served = player.containerMenu.slots.get(i).getItem();
                if (!ItemStack.matches(open.slots.get(i).getItem(), served)) open.slots.get(i).set(served.copy());
            }
        }
        for (String message : local.drainMessages()) System.out.println(message);
        // The packets the server sent the player reach its client's connection, as the game's network carries them.
        List<net.minecraft.network.protocol.Packet<?>> packets = player.connection.sentPackets();
        for (; packetsShown < packets.size(); packetsShown++) client.getConnection().handle(packets.get(packetsShown));

        client.gameRenderer.extractFrame(0f);
        List<Identifier> particles = client.particleEngine.made();
        for (; particlesShown < particles.size(); particlesShown++) System.out.println("[particle] " + particles.get(particlesShown));
        Screen screen = client.gui.screen();
        List<String> text = new ArrayList<>(screen == null ? List.of() : client.gui.screenText());
        if (screen != null) text.addAll(client.gui.screenMarks());
        if (screen != screenShown || !text.equals(screenText)) {
            // The server's menu closes with its screen, as the client tells the server.
            if (screenShown instanceof MenuAccess<?> && screen != screenShown && player.containerMenu != player.inventoryMenu) {
                player.closeContainer();
                menuShown = player.containerMenu;
            }
            if (screen != null) System.out.println("[screen] " + screen.getTitle().getString());
            else if (screenShown != null) System.out.println("[screen] closed");
            for (String line : text) System.out.println("[screen]   " + line);
            screenShown = screen;
            screenText = text;
        }
        List<String> hud = client.gui.hudText();
        for (String line : hud) if (!hudShown.contains(line)) System.out.println("[hud] " + line);
        hudShown = hud;
        List<Component> chat = client.gui.hud.getChat().messages();
        for (; chatShown < chat.size(); chatShown++) {
            Component line = chat.get(chatShown);
            System.out.println("[chat] " + line.getString() + net.minecraft.network.chat.ComponentUtils.clickCommands(line));
        }
        if (client.gui.hud.overlayMessage != overlayShown) {
            overlayShown = client.gui.hud.overlayMessage;
            if (overlayShown != null) System.out.println("[actionbar] " + overlayShown.getString());
        }
        Map<Toast, List<String>> toasts = client.gui.toastManager().drawn();
        toastsShown.retainAll(toasts.keySet());
        for (Map.Entry<Toast, List<String>> toast : toasts.entrySet()) {
            if (toastsShown.add(toast.getKey())) System.out.println("[toast] " + String.join(" | ", toast.getValue()));
        }
        List<SoundEngine.Started> sounds = client.getSoundManager().engine().started();
        for (; soundsShown < sounds.size(); soundsShown++) {
            SoundEngine.Started started = sounds.get(soundsShown);
            System.out.printf(java.util.Locale.ROOT, "[sound] %s (%s, volume %.2f)%n", started.sound().getIdentifier(),
                    started.sound().getSource().getName(), started.volume());
        }
        for (GameRenderer.DrawnEntity drawn : client.gameRenderer.entities()) {
            String look = look(drawn);
            String before = entitiesShown.put(drawn.entity(), look);
            if (look.equals(before) || look.isEmpty() && before == null) continue;
            System.out.println("[entity] " + drawn.entity().getName().getString() + " at " + drawn.entity().blockPosition().toShortString() + ": " + (look.isEmpty() ? "plain" : look));
        }
        // The sky is told when the moon's phase changes or a colour has moved visibly since it was last told.
        GameRenderer.Sky sky = client.gameRenderer.sky();
        if (sky != null && (skyShown == null || sky.moonPhase() != skyShown.moonPhase() || apart(sky.skyColor(), skyShown.skyColor())
                || apart(sky.fogColor(), skyShown.fogColor()))) {
            System.out.printf("[sky] sky #%06x, fog #%06x, moon %s%n", rgb(sky.skyColor()), rgb(sky.fogColor()),
                    sky.moonPhase().name().toLowerCase(java.util.Locale.ROOT));
            skyShown = sky;
        }
        // Jade builds its tooltip each frame for the block under the crosshair.
        List<String> rows = new ArrayList<>();
        if (client.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            for (Component row : jade.tooltip(player.level().getBlockState(hit.getBlockPos()), hit.getBlockPos())) rows.add(row.getString());
        }
        if (!rows.equals(jadeShown)) for (String row : rows) System.out.println("[jade] " + row);
        jadeShown = rows;
    }

    /** What an entity was drawn in: each texture submitted, its glow outline and its name tag; empty when nothing shows. */
    private static String look(GameRenderer.DrawnEntity drawn) {
        List<String> parts = new ArrayList<>();
        for (RenderType type : drawn.submitted()) if (type.texture() != null) parts.add(type.name() + " " + type.texture());
        if (drawn.state().outlineColor != 0) parts.add(String.format("outline #%06x", drawn.state().outlineColor & 0xFFFFFF));
        if (drawn.state().nameTag != null) parts.add("name tag \"" + drawn.state().nameTag.getString() + "\"");
        return String.join(", ", parts);
    }

    private static boolean apart(org.joml.Vector3fc a, org.joml.Vector3fc b) {
        return Math.abs(a.x() - b.x()) >= 0.0625F || Math.abs(a.y() - b.y()) >= 0.0625F || Math.abs(a.z() - b.z()) >= 0.0625F;
    }

    private static int rgb(org.joml.Vector3fc colour) {
        return Math.round(colour.x() * 255) << 16 | Math.round(colour.y() * 255) << 8 | Math.round(colour.z() * 255);
    }

    /** What the screen draws, alone (no HUD), with the mouse off the screen. */
    private static GuiGraphicsExtractor frame(Screen screen) {
        Minecraft client = Minecraft.getInstance();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(client.gui.guiWidth, client.gui.guiHeight);
        screen.extractRenderStateWithTooltipAndSubtitles(graphics, -1, -1, 0f);
        return graphics;
    }

    /** The server stopped last, so that it stops once. */
    private MinecraftServer stopped;

    private void stop() {
        if (stopped == server) return;
        stopped = server;
        System.out.println("[host] stopping the server");
        if (!dedicated && Minecraft.getInstance().level != null) {
            Minecraft client = Minecraft.getInstance();
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
        }
        server.getPlayerList().remove(player);
        server.stopServer();
        report();
        System.out.println("[host] stopped");
    }
}
