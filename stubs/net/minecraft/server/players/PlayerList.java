// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players on the server, each saved to playerdata/<uuid>.dat
// and its stats to stats/<uuid>.json.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final java.util.Map<UUID, net.minecraft.server.PlayerAdvancements> advancements = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<UUID, net.minecraft.stats.ServerStatsCounter> stats = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Fixed at 20 in this stub; the game's list takes it from the server's settings.
     */
    private int maxPlayers = 20;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** Puts a player on the list (what logging in does) and notes its name in the server's name cache. */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        server.services().nameToIdCache().add(new NameAndId(player.getUUID(), player.getName().getString()));
    }

    /**
     * Logging a player in: gives it a connection if it has none, puts it on the list and into its level, then fires
     * Fabric's ServerPlayConnectionEvents INIT and JOIN.
     */
    public void placeNewPlayer(ServerPlayer player) {
        // Unlike the game's list, no login packets and no join message go out here.
        if (player.connection == null) new ServerGamePacketListenerImpl(server, player);
        load(player);
        addPlayer(player);
        player.level().addFreshEntity(player);
        ServerPlayConnectionEvents.INIT.invoker().onPlayInit(player.connection, server);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, ServerPlayNetworking.getSender(player), server);
    }

    /** Logging a player out: fires Fabric's DISCONNECT and LEAVE, then takes it off the list and out of its level. */
    public void remove(ServerPlayer player) {
        if (player.connection != null) ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        ServerPlayerEvents.LEAVE.invoker().onLeave(player);
        save(player);
        stats.remove(player.getUUID());
        players.remove(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        net.minecraft.server.PlayerAdvancements progress = advancements.remove(player.getUUID());
        if (progress != null) progress.stopListening();
    }

    /** The player's advancement progress, kept by profile (a respawned player goes on with it) while it is logged in. */
    public net.minecraft.server.PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        net.minecraft.server.PlayerAdvancements progress = advancements.computeIfAbsent(player.getUUID(),
                id -> new net.minecraft.server.PlayerAdvancements(server.getAdvancements(), player));
        progress.setPlayer(player);
        return progress;
    }

    /** The player's stats, kept by profile, read from the world's stats/<uuid>.json the first time they are asked for. */
    public net.minecraft.stats.ServerStatsCounter getPlayerStats(net.minecraft.world.entity.player.Player player) {
        return stats.computeIfAbsent(player.getUUID(), id -> new net.minecraft.stats.ServerStatsCounter(server,
                server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("stats").resolve(id + ".json")));
    }

    /** After a data pack reload: each player's progress listens on the reloaded advancements. */
    public void reloadResources() {
        for (net.minecraft.server.PlayerAdvancements progress : advancements.values()) progress.reload(server.getAdvancements());
    }

    /**
     * Respawning (after death, or alive on leaving the End): the old player leaves the list and its level, and a new
     * ServerPlayer of the same profile takes over its connection and what it keeps (ServerPlayer.restoreFrom) at the
     * respawn point; Fabric's AFTER_RESPAWN fires.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(player);
        player.remove(reason);
        // Always the world spawn in this stub; the game first tries the player's own respawn
        // point, a bed or anchor.
        LevelData.RespawnData spawn = server.overworld().getRespawnData();
        ServerLevel level = server.getLevel(spawn.dimension());
        if (level == null) level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        fresh.restoreFrom(player, keepAllPlayerData);
        BlockPos pos = spawn.pos();
        fresh.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, spawn.yaw(), spawn.pitch());
        fresh.connection = player.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        players.add(fresh);
        level.addFreshEntity(fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, fresh, keepAllPlayerData);
        return fresh;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getName().getString().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Always empty in this stub; the game's list returns the players connected from that address.
     */
    public List<ServerPlayer> getPlayersWithAddress(String address) { return List.of(); }

    public int getPlayerCount() { return players.size(); }

    public int getMaxPlayers() { return maxPlayers; }

    /** How many chunks around a player are loaded, each way (the dedicated server's default). */
    public int getViewDistance() { return 10; }

    public String[] getPlayerNamesArray() {
        return players.stream().map(p -> p.getName().getString()).toArray(String[]::new);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) {
            if (overlay) p.displayClientMessage(message, true);
            else p.sendSystemMessage(message);
        }
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : players) if (p.connection != null) p.connection.send(packet);
    }

    /** Saves every player on the list to the world's playerdata folder, as the game does on each save. */
    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    private java.nio.file.Path playerFile(ServerPlayer player) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("playerdata").resolve(player.getUUID() + ".dat");
    }

    /** Writes the player's data (Entity.saveWithoutId: place, attachments, inventory, game mode) to its file, and its stats. */
    protected void save(ServerPlayer player) {
        net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput
                .createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, server.registryAccess());
        player.saveWithoutId(out);
        try {
            java.nio.file.Path file = playerFile(player);
            java.nio.file.Files.createDirectories(file.getParent());
            net.minecraft.nbt.NbtIo.writeCompressed(out.buildResult(), file);
        } catch (java.io.IOException e) {
            System.err.println("[stand-in] could not save player " + player.getUUID() + ": " + e);
        }
        net.minecraft.stats.ServerStatsCounter playerStats = stats.get(player.getUUID());
        if (playerStats != null) playerStats.save();
    }

    /** Reads the player's saved data, if the world has any for it, before it is put into its level. */
    private void load(ServerPlayer player) {
        java.nio.file.Path file = playerFile(player);
        if (!java.nio.file.Files.isRegularFile(file)) return;
        try {
            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            // The player comes back in the level it was saved in, when that level is there.
            net.minecraft.resources.Identifier dimension = net.minecraft.resources.Identifier.tryParse(tag.getStringOr("Dimension", ""));
            ServerLevel saved = dimension == null ? null : server.getLevel(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION, dimension));
            if (saved != null && saved != player.level()) player.setLevel(saved);
            player.load(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING,
                    server.registryAccess(), tag));
        } catch (java.io.IOException e) {
            System.err.println("[stand-in] could not load player " + player.getUUID() + ": " + e);
        }
    }
}
