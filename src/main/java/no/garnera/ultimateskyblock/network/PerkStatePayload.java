/*
 * Sends perk state to the client: charge and unit counts, a wide flag and the names of inactive
 * perks. The fields go on the wire in record order.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Perk state for the client: charges, units, the wide flag and the inactive perks. */
public record PerkStatePayload(List<Integer> charges,
                               List<Integer> units,
                               boolean wide,
                               List<String> off) implements CustomPacketPayload {

    public static final Type<PerkStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "perk_state"));

    /**
     * Charges and units are each capped at eight var-int entries, and the inactive list at 64
     * strings. A longer list fails instead of being cut short. The two int lists are checked
     * separately, so nothing makes their lengths match.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PerkStatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8)), PerkStatePayload::charges,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8)), PerkStatePayload::units,
            ByteBufCodecs.BOOL, PerkStatePayload::wide,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(64)), PerkStatePayload::off,
            PerkStatePayload::new);

    @Override
    public Type<PerkStatePayload> type() {
        return TYPE;
    }
}
