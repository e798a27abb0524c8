/*
 * Sends the end of a run: its stats, a list of best lines and a token string, in record order.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.run.RunStats;

/** A run ended: its stats, the best lines and a token. */
public record RunOverPayload(RunStats stats,
                             List<String> bests,
                             String token) implements CustomPacketPayload {

    public static final Type<RunOverPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "run_over"));

    /**
     * RunStats goes through its general codec by way of fromCodec, which encodes it as NBT inside
     * the buffer rather than field by field. The bests list is given no entry cap, and each string
     * keeps the default length cap.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RunOverPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.fromCodec(RunStats.CODEC), RunOverPayload::stats,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), RunOverPayload::bests,
            ByteBufCodecs.STRING_UTF8, RunOverPayload::token,
            RunOverPayload::new);

    @Override
    public Type<RunOverPayload> type() {
        return TYPE;
    }
}
