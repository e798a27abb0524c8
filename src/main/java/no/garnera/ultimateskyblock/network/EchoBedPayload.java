/*
 * Carries one bed's echo group name, using a hand-written reader and writer that
 * CustomPacketPayload.codec joins into a stream codec.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Carries an echo group name for a bed (at most 64 characters). */
public record EchoBedPayload(String group) implements CustomPacketPayload {

    public static final Type<EchoBedPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "echo_bed"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EchoBedPayload> CODEC =
            CustomPacketPayload.codec(EchoBedPayload::write, EchoBedPayload::read);

    private static EchoBedPayload read(RegistryFriendlyByteBuf buf) {
        // Reads a string of at most 64 characters; a longer one fails decoding instead of being
        // cut short.
        return new EchoBedPayload(buf.readUtf(64));
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The 64 limit matches read. writeUtf throws when group is longer, so the name has to fit
        // before the payload is sent.
        buf.writeUtf(group, 64);
    }

    @Override
    public Type<EchoBedPayload> type() {
        return TYPE;
    }
}
