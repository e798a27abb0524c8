// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a level
// (blocks, entities and time are kept by Level; time runs each client tick and follows the server's each second). It
// holds the client's own player and a copy of each entity the server tracks near it, under the server's id.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;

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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");

    private final RegistryAccess registryAccess;
    private final EnvironmentAttributeSystem environmentAttributes = EnvironmentAttributeSystem.builder(this::getDayTime).build();
    private @Nullable Component disconnectReason;
    /** The copies of the server's entities, by their id. */
    private final Map<Integer, Entity> copies = new HashMap<>();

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

    /** The entities drawn in this level: its own (the player and the copies of the server's entities). */
    public List<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /**
     * What the server sends a player of its entities, each tick: the player is its own entity here, under the server's
     * id; each other entity of the server's level within {@code viewDistance} chunks of it gets a copy, made from its
     * type with the same id and uuid (and the projectile's owner), that follows it (position, rotation, custom name, its
     * synced data and synced attachments); a copy goes when its entity is gone or out of view.
     */
    public void followEntities(Level served, Player player, int viewDistance) {
        Entity self = served.getEntity(player.getUUID());
        if (self != null) {
            player.setId(self.getId());
            addFreshEntity(player);
        }
        Set<Integer> seen = new HashSet<>();
        for (Entity entity : served.getAllEntities()) {
            if (entity == self) continue;
            if (Math.abs((entity.getBlockX() >> 4) - (player.getBlockX() >> 4)) > viewDistance
                    || Math.abs((entity.getBlockZ() >> 4) - (player.getBlockZ() >> 4)) > viewDistance) continue;
            Entity copy = copies.get(entity.getId());
            if (copy == null || copy.isRemoved() || copy.getType() != entity.getType()) {
                copy = entity.getType().create(this, EntitySpawnReason.LOAD);
                if (copy == null) continue;
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                copies.put(entity.getId(), copy);
                addFreshEntity(copy);
            }
            follow(copy, entity);
            seen.add(entity.getId());
        }
        copies.values().removeIf(copy -> {
            if (seen.contains(copy.getId())) return false;
            copy.setRemoved(Entity.RemovalReason.DISCARDED);
            return true;
        });
    }

    private void follow(Entity copy, Entity entity) {
        copy.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
        copy.setDeltaMovement(entity.getDeltaMovement());
        copy.setOnGround(entity.onGround());
        copy.tickCount = entity.tickCount;
        copy.setCustomName(entity.getCustomName());
        copy.setCustomNameVisible(entity.isCustomNameVisible());
        // What the game keeps in an entity's synced data, the stand-in partly keeps in fields.
        copy.getEntityData().assignValues(entity.getEntityData().packAll());
        copy.setGlowingTag(entity.isCurrentlyGlowing());
        copy.setShiftKeyDown(entity.isShiftKeyDown());
        copy.setPose(entity.getPose());
        if (copy instanceof LivingEntity living && entity instanceof LivingEntity served) {
            living.setYHeadRot(served.getYHeadRot());
            living.setYBodyRot(served.getYBodyRot());
            living.setHealth(served.getHealth());
            living.setBaby(served.isBaby());
        }
        if (copy instanceof Projectile projectile && entity instanceof Projectile served) {
            projectile.setOwner(served.getOwner() == null ? null : getEntity(served.getOwner().getId()));
        }
        for (AttachmentType<?> type : AttachmentRegistry.types()) if (type.isSynced()) copyAttached(type, entity, copy);
    }

    private static <A> void copyAttached(AttachmentType<A> type, Entity from, Entity to) {
        to.setAttached(type, from.getAttached(type));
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
        // Only 0 or 1 here, ignoring partialTick; the game blends the previous and current rain
        // level.
        return raining ? 1.0F : 0.0F;
    }

    public float getThunderLevel(float partialTick) {
        // Likewise 0 or 1 here; the game scales the blended thunder level by the rain level.
        return raining && thundering ? 1.0F : 0.0F;
    }

    /** Plays a sound here for this client only. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        // distanceDelay is ignored here; the game delays a far sound by its distance.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.location(), source, volume, pitch,
                RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }

    /** Leaves this level's connection with the reason given. */
    public void disconnect(Component reason) {
        // Only records the reason here; the game's also closes the connection.
        this.disconnectReason = reason;
    }

    /** Why this level was left; null while still connected. */
    public @Nullable Component disconnectReason() {
        return disconnectReason;
    }
}
