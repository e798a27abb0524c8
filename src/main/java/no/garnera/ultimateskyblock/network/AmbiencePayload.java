package no.garnera.ultimateskyblock.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The per-player ambience state: which place, layer and hum the client should play, and where
 * the hum sits.
 */
public record AmbiencePayload(String place, String layer, String hum, BlockPos humPos,
                              boolean groanless) implements CustomPacketPayload {

    /** The quiet state: no place, layer or hum. */
    public static final AmbiencePayload NONE = new AmbiencePayload("", "", "", BlockPos.ZERO);

    public static final Type<AmbiencePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "ambience"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AmbiencePayload> CODEC =
            CustomPacketPayload.codec(AmbiencePayload::write, AmbiencePayload::read);

    /** Four-argument form; {@code groanless} defaults to false. */
    public AmbiencePayload(String place, String layer, String hum, BlockPos humPos) {
        // Callers that predate the flag get a payload that plays with groans.
        this(place, layer, hum, humPos, false);
    }

    /**
     * Each string is capped at 64 characters on read, matching the cap write enforces, so a longer
     * place, layer or hum fails to encode rather than being cut.
     */
    private static AmbiencePayload read(RegistryFriendlyByteBuf buf) {
        return new AmbiencePayload(buf.readUtf(64), buf.readUtf(64), buf.readUtf(64),
                buf.readBlockPos(), buf.readBoolean());
    }

    /**
     * Field order here must match read exactly; groanless goes last.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(place, 64);
        buf.writeUtf(layer, 64);
        buf.writeUtf(hum, 64);
        buf.writeBlockPos(humPos);
        buf.writeBoolean(groanless);
    }

    @Override
    public Type<AmbiencePayload> type() {
        return TYPE;
    }
}
