/*
 * Sends restart info: a series name, the next run number, a same-seed flag and the seed. The codec
 * writes them in record order.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Restart info: the series, the next run, whether the same seed is used, and the seed. */
public record RestartPayload(String series,
                             int nextRun,
                             boolean sameSeed,
                             long seed) implements CustomPacketPayload {

    public static final Type<RestartPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "restart"));

    /**
     * The series uses the standard UTF-8 string codec with its default length cap. The seed goes
     * as a var-long, so large or negative seeds take up to ten bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RestartPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, RestartPayload::series,
            ByteBufCodecs.VAR_INT, RestartPayload::nextRun,
            ByteBufCodecs.BOOL, RestartPayload::sameSeed,
            ByteBufCodecs.VAR_LONG, RestartPayload::seed,
            RestartPayload::new);

    @Override
    public Type<RestartPayload> type() {
        return TYPE;
    }
}
