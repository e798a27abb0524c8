/*
 * Sends session state to the client as five booleans: whether skyblock is on, plus four per-game
 * switches. Each boolean is one byte, written and read in record order, so the body is five bytes.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Session state for the client: whether skyblock is on, and the per-game switches. */
public record SessionPayload(boolean skyblock,
                             boolean oathVowsEnabled,
                             boolean crewMarksEnabled,
                             boolean hauntsOptedOut,
                             boolean loreEnabled) implements CustomPacketPayload {

    public static final Type<SessionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "session"));

    /**
     * composite hands the decoded values to SessionPayload::new by position, so this order must
     * match the record's parameters. Swapping two lines would quietly swap two switches, because
     * every field here has the same type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SessionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SessionPayload::skyblock,
            ByteBufCodecs.BOOL, SessionPayload::oathVowsEnabled,
            ByteBufCodecs.BOOL, SessionPayload::crewMarksEnabled,
            ByteBufCodecs.BOOL, SessionPayload::hauntsOptedOut,
            ByteBufCodecs.BOOL, SessionPayload::loreEnabled,
            SessionPayload::new);

    @Override
    public Type<SessionPayload> type() {
        return TYPE;
    }
}
