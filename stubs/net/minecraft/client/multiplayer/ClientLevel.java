// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a level
// (blocks, entities and time are kept by Level; time runs each client tick and follows the server's each second).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");

    private final RegistryAccess registryAccess;
    private final EnvironmentAttributeSystem environmentAttributes = EnvironmentAttributeSystem.builder(this::getDayTime).build();
    private @Nullable Component disconnectReason;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true, -64, 384, RandomSource.create());
        this.registryAccess = registryAccess;
    }

    public ClientLevel(ResourceKey<Level> dimension) {
        this(dimension, RegistryAccess.DEFAULT);
    }

    /** The client has no server of its own. */
    @Override
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public List<Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof Player player) out.add(player);
        return out;
    }

    /**
     * The entities drawn in this level. In single player they are the integrated server's own in the same dimension
     * (the stand-in's client keeps no copies of its own); else this level's.
     */
    public List<Entity> entitiesForRendering() {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        Level served = server == null ? null : server.getLevel(dimension());
        return served != null ? served.getAllEntities() : getAllEntities();
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    /** The client's own time step each tick, between the server's time updates. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    /** What the server's time and weather updates set (sent each second to the players in the level). */
    public void syncFrom(Level server) {
        gameTime = server.getGameTime();
        dayTime = server.getDayTime();
        raining = server.isRaining();
        thundering = server.isThundering();
    }

    /** The overworld's day time, which the server sends to every client level. */
    public long getOverworldClockTime() {
        return getDayTime();
    }

    public float getRainLevel(float partialTick) {
        return raining ? 1.0F : 0.0F;
    }

    public float getThunderLevel(float partialTick) {
        return raining && thundering ? 1.0F : 0.0F;
    }

    /** Plays a sound here for this client only. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.location(), source, volume, pitch,
                RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }

    /** Leaves this level's connection with the reason given. */
    public void disconnect(Component reason) {
        this.disconnectReason = reason;
    }

    /** Why this level was left; null while still connected. */
    public @Nullable Component disconnectReason() {
        return disconnectReason;
    }
}
