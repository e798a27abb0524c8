/*
 * Carries one on/off flag for automatic echo playback, written as a single boolean byte.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Turns automatic echo playback on or off. */
public record EchoSettingPayload(boolean autoPlay) implements CustomPacketPayload {

    public static final Type<EchoSettingPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "echo_setting"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EchoSettingPayload> CODEC =
            CustomPacketPayload.codec(EchoSettingPayload::write, EchoSettingPayload::read);

    private static EchoSettingPayload read(RegistryFriendlyByteBuf buf) {
        // Reads exactly the one boolean that write puts out, so the body is one byte long.
        return new EchoSettingPayload(buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // Nothing else describes the layout, so any change to the fields must change read and
        // write together.
        buf.writeBoolean(autoPlay);
    }

    @Override
    public Type<EchoSettingPayload> type() {
        return TYPE;
    }
}
