/*
 * Carries two accessibility settings, a flag and a double, as a custom packet payload. Its codec
 * is built from the private write and read methods.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The accessibility preferences that change what the client renders: "Reduce Flashes" and
 * "Timing Assist".
 */
public record AccessibilityPayload(boolean reduceFlashes, double timingAssist)
        implements CustomPacketPayload {
    /**
     * The id ultimateskyblock:accessibility is the key both ends use to match incoming bytes to
     * this record's codec.
     */
    public static final Type<AccessibilityPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "accessibility"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AccessibilityPayload> CODEC =
            CustomPacketPayload.codec(AccessibilityPayload::write, AccessibilityPayload::read);

    private static AccessibilityPayload read(RegistryFriendlyByteBuf buf) {
        // Reads the boolean before the double, the order write uses. The buffer carries no field
        // tags, so changing one side alone misreads every later byte.
        return new AccessibilityPayload(buf.readBoolean(), buf.readDouble());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(reduceFlashes);
        buf.writeDouble(timingAssist);
    }

    @Override
    public Type<AccessibilityPayload> type() {
        return TYPE;
    }
}
