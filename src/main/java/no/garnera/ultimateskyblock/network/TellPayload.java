package no.garnera.ultimateskyblock.network;

import java.util.Locale;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Brings a tell to the client: the entity it belongs to, which kind it is, and how many ticks
 * it lasts.
 */
public record TellPayload(int entity, TellPayload.Kind kind, int ticks) implements CustomPacketPayload {

    /** the kind of tell */
    public enum Kind {
        /**
         * Ordinals go on the wire, so appending is safe but reordering or removing a constant
         * changes what the other side decodes.
         */
        SWELL, SWING, DRAW, CROUCH, BLINK, DRINK, THROW, SWOOP, FLAME, FLARE, BARRAGE, DIVE;

        /** the lower-case name of this kind */
        public String id() {
            // Locale.ROOT keeps the id stable on systems whose locale changes letter casing.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The id the receiving side matches this payload on.
     */
    public static final CustomPacketPayload.Type<TellPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "tell"));

    // out-of-range ordinals wrap around instead of failing
    public static final StreamCodec<RegistryFriendlyByteBuf, TellPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TellPayload::entity,
            ByteBufCodecs.VAR_INT.map(
                    i -> Kind.values()[Math.floorMod(i, Kind.values().length)], Kind::ordinal),
            TellPayload::kind,
            ByteBufCodecs.VAR_INT, TellPayload::ticks,
            TellPayload::new);

    @Override
    public CustomPacketPayload.Type<TellPayload> type() {
        return TYPE;
    }
}
