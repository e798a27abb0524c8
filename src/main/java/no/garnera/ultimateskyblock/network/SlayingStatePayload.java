/*
 * Packs four slaying values into one custom payload, which the networking layer identifies by TYPE
 * and writes and reads with CODEC. The codec handles the fields in record order, so sender and
 * receiver must share this exact layout. NONE is the default: no cooldown, both flags off, and
 * spoils of 0.8 per level.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Brings the server's slaying state to the client: the shove cooldown, the horn and refund
 * flags, and the spoils per level.
 */
public record SlayingStatePayload(
        int shoveCooldown,
        boolean horn,
        double spoilsPerLevel,
        boolean refund) implements CustomPacketPayload {

    /** the zero state */
    public static final SlayingStatePayload NONE = new SlayingStatePayload(0, false, 0.8, false);

    public static final CustomPacketPayload.Type<SlayingStatePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "slaying_state"));

    /**
     * The cooldown is a VarInt, so small values take one byte, while spoilsPerLevel always goes as
     * a full 8-byte double. Keep the four entries in this order, because composite reads them back
     * in the same sequence.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SlayingStatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SlayingStatePayload::shoveCooldown,
            ByteBufCodecs.BOOL, SlayingStatePayload::horn,
            ByteBufCodecs.DOUBLE, SlayingStatePayload::spoilsPerLevel,
            ByteBufCodecs.BOOL, SlayingStatePayload::refund,
            SlayingStatePayload::new);

    /**
     * Returns the shared TYPE constant, so every instance reports the same channel.
     */
    @Override
    public CustomPacketPayload.Type<SlayingStatePayload> type() {
        return TYPE;
    }
}
