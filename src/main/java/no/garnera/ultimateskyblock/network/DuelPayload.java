/*
 * Carries a fish duel's ten integer fields, written and read by hand as consecutive var-ints in
 * record-component order.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client: the state of a fish duel, written as ten var-ints.
 */
public record DuelPayload(int bobber, int legend, int state, int strike, int strikes,
                          int needed, int window, int hits, int misses, int locked)
        implements CustomPacketPayload {
    public static final Type<DuelPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "duel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DuelPayload> CODEC =
            CustomPacketPayload.codec(DuelPayload::write, DuelPayload::read);

    private static DuelPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the first var-int read goes to
        // bobber and the tenth to locked, matching write.
        return new DuelPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // bobber goes first, then the other nine from an array in component order. The total must
        // stay ten, in the same order read uses.
        ByteBufCodecs.VAR_INT.encode(buf, bobber);
        for (int i : new int[]{legend, state, strike, strikes, needed, window, hits, misses, locked}) {
            ByteBufCodecs.VAR_INT.encode(buf, i);
        }
    }

    @Override
    public Type<DuelPayload> type() {
        return TYPE;
    }
}
