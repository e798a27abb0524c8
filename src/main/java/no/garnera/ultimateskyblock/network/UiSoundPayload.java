package no.garnera.ultimateskyblock.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * A UI sound played for one player (see {@link #send}).
 */
public record UiSoundPayload(UiSoundPayload.Sound sound) implements CustomPacketPayload {

    /** The UI sounds that can be sent. */
    public enum Sound {
        /**
         * The ordinal is sent, so keep this order matching on both sides.
         */
        REWARD_CLAIM,
        PARCEL_UNWRAP,
        PAY,
        FILE
    }

    public static final CustomPacketPayload.Type<UiSoundPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "ui_sound"));

    /**
     * An out-of-range index wraps by floorMod; for example 6 with four sounds reads as
     * PARCEL_UNWRAP.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UiSoundPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(i -> Sound.values()[Math.floorMod(i, Sound.values().length)],
                    UiSoundPayload.Sound::ordinal),
            UiSoundPayload::sound,
            UiSoundPayload::new);

    /**
     * Sends the sound only to a player whose client can receive this payload.
     */
    public static void send(ServerPlayer player, Sound sound) {
        // Skipping players whose client has not registered this channel avoids sending a payload
        // they cannot decode.
        if (ServerPlayNetworking.canSend(player, TYPE)) {
            ServerPlayNetworking.send(player, new UiSoundPayload(sound));
        }
    }

    @Override
    public CustomPacketPayload.Type<UiSoundPayload> type() {
        return TYPE;
    }
}
