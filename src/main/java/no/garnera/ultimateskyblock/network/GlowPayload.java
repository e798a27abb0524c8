/*
 * Carries entity ids to outline, an RGB colour and a duration. Glow.send builds it after taking at
 * most MAX_IDS entities, masking colour to its low 24 bits and clamping ticks to Short.MAX_VALUE.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Entity ids to outline in a colour for a number of ticks.
 */
public record GlowPayload(int[] ids, int colour, short ticks) implements CustomPacketPayload {

    public static final int MAX_IDS = 256;
    /**
     * Writes the array length followed by each id as a VarInt. On read, readVarIntArray rejects a
     * length above MAX_IDS, so 256 ids decode and 257 fail.
     */
    private static final StreamCodec<FriendlyByteBuf, int[]> IDS = StreamCodec.of(
            (buf, ids) -> buf.writeVarIntArray(ids),
            buf -> buf.readVarIntArray(MAX_IDS));

    public static final Type<GlowPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "glow"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GlowPayload> CODEC = StreamCodec.composite(
            IDS, GlowPayload::ids,
            ByteBufCodecs.INT, GlowPayload::colour,
            ByteBufCodecs.SHORT, GlowPayload::ticks,
            GlowPayload::new);

    @Override
    public Type<GlowPayload> type() {
        return TYPE;
    }
}
