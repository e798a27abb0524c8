// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's connection;
// keeps the tab list and every command sent, and runs the commands, the hands' swap and a menu's close on the
// in-process server; handles the boss bars, sounds and book openings the server sends.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final List<String> sentCommands = new ArrayList<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public @Nullable PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    /** Stand-in set-up: adds or replaces a tab-list entry. */
    public void addPlayerInfo(PlayerInfo info) {
        players.put(info.getProfile().id(), info);
    }

    public void removePlayerInfo(UUID id) {
        players.remove(id);
    }

    /**
     * Sends a command (without its slash): it is kept, and, when the client is in game in this process
     * (the Fabric stand-in's ClientPlayNetworking.connectedAs), run on the server as that player.
     */
    public void sendCommand(String command) {
        sentCommands.add(command);
        ServerPlayer player = ClientPlayNetworking.connectedAs;
        if (player != null) {
            // Run directly on the in-process server here; the game sends a command packet instead.
            player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        }
    }

    public void sendUnattendedCommand(String command, @Nullable Screen screenAfter) {
        // screenAfter is ignored and the command always sent, unlike the game, which may ask for
        // confirmation first.
        sendCommand(command);
    }

    /**
     * Asks the server to swap the player's hands (the game's swap-with-off-hand action): in this process the server's
     * player (connectedAs) takes the off hand's stack into its main hand and the main hand's into its off hand.
     */
    public void sendSwapHands() {
        ServerPlayer player = ClientPlayNetworking.connectedAs;
        if (player == null || player.isSpectator()) return;
        ItemStack offhand = player.getItemInHand(InteractionHand.OFF_HAND);
        player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
        player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
        player.stopUsingItem();
    }

    /**
     * Tells the server the menu with this id was closed: in this process the server's player (connectedAs) closes it
     * if it is the one open, and the menu gives back what it holds (its grid, the carried stack).
     */
    public void sendContainerClose(int containerId) {
        ServerPlayer player = ClientPlayNetworking.connectedAs;
        if (player == null || player.containerMenu.containerId != containerId) return;
        if (player.containerMenu == player.inventoryMenu) player.inventoryMenu.removed(player);
        else player.closeContainer();
    }

    /** Every command sent, oldest first. */
    public List<String> sentCommands() {
        return sentCommands;
    }

    /**
     * A packet the server sent, handled as the game's client does: a boss bar shows, changes or goes; a sound plays or
     * stops; the written book in the player's hand opens in the book screen.
     */
    public void handle(Packet<?> packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (packet instanceof ClientboundBossEventPacket boss) {
            minecraft.gui.hud.getBossOverlay().update(boss);
        } else if (packet instanceof ClientboundSoundPacket sound) {
            minecraft.getSoundManager().play(new SimpleSoundInstance(sound.sound().value().location(), sound.source(), sound.volume(),
                    sound.pitch(), RandomSource.create(sound.seed()), false, 0, SoundInstance.Attenuation.LINEAR, sound.x(), sound.y(), sound.z(), false));
        } else if (packet instanceof ClientboundSoundEntityPacket sound) {
            // Plays at the listener without following the entity, unlike the game's entity-bound
            // sound instance.
            minecraft.getSoundManager().play(new SimpleSoundInstance(sound.sound().value().location(), sound.source(), sound.volume(),
                    sound.pitch(), RandomSource.create(sound.seed()), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        } else if (packet instanceof ClientboundStopSoundPacket stop) {
            minecraft.getSoundManager().stop(stop.name(), stop.source());
        } else if (packet instanceof ClientboundOpenBookPacket open) {
            BookViewScreen.BookAccess book = BookViewScreen.BookAccess.fromItem(minecraft.player.getItemInHand(open.hand()));
            if (book != null) minecraft.gui.setScreen(new BookViewScreen(book));
        }
    }
}
