/*
 * Reports a perk key press as a single boolean. write stores true for HOLD and false for TAP, and
 * read maps the boolean back, so both press kinds round-trip through one flag.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The perk key was pressed on the client, as a tap or a hold. */
public record PerkKeyPayload(Press press) implements CustomPacketPayload {

    public enum Press { TAP, HOLD }

    public static final Type<PerkKeyPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "perk_key"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PerkKeyPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf),
            PerkKeyPayload::read);

    private static PerkKeyPayload read(RegistryFriendlyByteBuf buf) {
        // A boolean holds only two states, so this mapping covers exactly the two Press values.
        // Adding a value to Press needs a wider encoding here and in write.
        return new PerkKeyPayload(buf.readBoolean() ? Press.HOLD : Press.TAP);
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(press == Press.HOLD);
    }

    @Override
    public Type<PerkKeyPayload> type() {
        return TYPE;
    }
}
