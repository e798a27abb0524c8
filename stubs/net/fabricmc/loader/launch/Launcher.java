// Stand-in for the host: the Fabric loader's launch (reads fabric.mod.json, calls the entry points) and the
// game's main loop (a stand-in server with one player, run at 20 ticks a second). Each line of standard input
// runs as that player's command; what reaches the player is printed as text. At the end of input the server
// stops and saves. Mixin accessors and invokers are joined to their targets (AccessorLoader); injections are not applied. Usage: Launcher [--server]
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Launcher {
    private static final String END = "\u0000end";
    private static final int TICK_MILLIS = 50;

    private final boolean dedicated;
    private final JsonObject modJson;
    private MinecraftServer server;
    private ServerPlayer player;
    private int sentShown;
    private AbstractContainerMenu menuShown;
    private Screen screenShown;

    private Launcher(boolean dedicated, JsonObject modJson) {
        this.dedicated = dedicated;
        this.modJson = modJson;
    }

    public static void main(String[] args) throws Exception {
        boolean dedicated = List.of(args).contains("--server");
        JsonObject modJson;
        try (InputStream in = Launcher.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("no fabric.mod.json on the class path");
            modJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // The game and the mod are loaded again through the mixin step, which joins the accessors to their targets.
        if (!(Launcher.class.getClassLoader() instanceof AccessorLoader)) {
            ClassLoader loader = new AccessorLoader(Launcher.class.getClassLoader(), modJson);
            Thread.currentThread().setContextClassLoader(loader);
            Class.forName(Launcher.class.getName(), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        new Launcher(dedicated, modJson).run();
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
        System.out.println("[host] mod initialised (" + (dedicated ? "dedicated server" : "single player") + ")");

        Path world = java.nio.file.Files.createDirectories(loader.getGameDir().resolve("world"));
        server = dedicated ? new MinecraftServer(world) : new IntegratedServer(world);
        // The world is made with the mod's world preset: its overworld generates void with the mod's noise settings.
        server.addLevel(new ServerLevel(server, net.minecraft.world.level.Level.OVERWORLD, 0L,
                new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.NOISE_SETTINGS,
                        net.minecraft.resources.Identifier.fromNamespaceAndPath(modJson.get("id").getAsString(), "skyblock")),
                        new net.minecraft.world.level.levelgen.NoiseGeneratorSettings())));
        registerCommands(server.getCommands().getDispatcher());
        server.startServer();
        join();
        System.out.println("[host] " + player.getName().getString() + " joined; type commands, one a line");
        loop();
        stop();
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
        CommandBuildContext context = CommandBuildContext.simple();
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
                                        .then(Commands.argument("block", IdentifierArgument.id())
                                                .executes(c -> setBlock(c.getSource(), new BlockPos(
                                                        IntegerArgumentType.getInteger(c, "x"),
                                                        IntegerArgumentType.getInteger(c, "y"),
                                                        IntegerArgumentType.getInteger(c, "z")),
                                                        IdentifierArgument.getId(c, "block"))))))));
        dispatcher.register(Commands.literal("summon")
                .then(Commands.argument("entity", IdentifierArgument.id())
                        .executes(c -> summon(c.getSource(), IdentifierArgument.getId(c, "entity")))));
        dispatcher.register(Commands.literal("tick")
                .then(Commands.literal("sprint")
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1))
                                .executes(c -> {
                                    int ticks = IntegerArgumentType.getInteger(c, "ticks");
                                    for (int i = 0; i < ticks; i++) tick();
                                    c.getSource().sendSuccess(() -> Component.literal("Sprinted " + ticks + " ticks"), false);
                                    return ticks;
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

    private static int setBlock(CommandSourceStack source, BlockPos pos, net.minecraft.resources.Identifier id) {
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        if (block == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown block " + id));
            return 0;
        }
        source.getLevel().setBlock(pos, block.defaultBlockState(), 3);
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), false);
        return 1;
    }

    private static int summon(CommandSourceStack source, net.minecraft.resources.Identifier id) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.getValue(id) : null;
        Entity entity = type == null ? null : type.create(source.getLevel(), EntitySpawnReason.COMMAND);
        if (entity == null) {
            source.sendFailure(Component.literal("Unable to summon " + id));
            return 0;
        }
        entity.setPos(source.getPosition());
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
        if (!dedicated) {
            player.setPermissionLevel(4);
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
            String line = lines.poll(Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line == null) {
                tick();
                next += TICK_MILLIS;
                continue;
            }
            if (line.equals(END)) return;
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            String command = line.startsWith("/") ? line.substring(1) : line;
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            server.runAllTasks();
            report();
        }
    }

    private void tick() {
        server.tickServer(() -> true);
        if (!dedicated) Minecraft.getInstance().tick();
        report();
    }

    /** Prints what reached the player since the last report. */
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
        if (player.containerMenu != menuShown) {
            menuShown = player.containerMenu;
            if (menuShown != player.inventoryMenu) System.out.println("[menu] " + menuShown.getClass().getSimpleName());
        }
        if (!dedicated) {
            Minecraft client = Minecraft.getInstance();
            Screen screen = client.gui.screen();
            if (screen != screenShown) {
                screenShown = screen;
                if (screen != null) {
                    System.out.println("[screen] " + screen.getTitle().getString());
                    for (String text : client.gui.extractFrame(0, 0, 0f).texts()) System.out.println("[screen]   " + text);
                }
            }
        }
    }

    private void stop() {
        System.out.println("[host] end of input; stopping the server");
        if (!dedicated) {
            Minecraft client = Minecraft.getInstance();
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
        }
        server.getPlayerList().remove(player);
        server.stopServer();
        report();
        System.out.println("[host] stopped");
    }
}
