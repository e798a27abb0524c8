/*
 * Carries one player's codex as a byte array plus lore lines. A composite codec handles the wire,
 * and hand-written equals, hashCode and toString treat the array by its content.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The codex for one player: its bytes and any lore lines.
 */
public record CodexPayload(byte[] bits, List<String> lore) implements CustomPacketPayload {
    /**
     * An array longer than 1024 bytes fails the byte-array codec, so the whole codex must fit in
     * this size.
     */
    public static final int BITS_MAX = 1024;

    public static final Type<CodexPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "codex"));

    /**
     * Bytes first, then the lore list, which is capped at 256 lines.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CodexPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.byteArray(BITS_MAX), CodexPayload::bits,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(256)), CodexPayload::lore,
            CodexPayload::new);

    /** Codex without lore. */
    public CodexPayload(byte[] bits) {
        // Supplies an immutable empty lore list, so equals, hashCode and toString can use lore
        // without null checks.
        this(bits, List.of());
    }

    @Override
    public Type<CodexPayload> type() {
        return TYPE;
    }

    // Records compare array components by identity; compare the bytes by content instead.
    @Override
    public boolean equals(Object o) {
        return o instanceof CodexPayload p
                && java.util.Arrays.equals(bits, p.bits) && lore.equals(p.lore);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: two payloads with equal bytes and equal lore get the same hash even
        // when their arrays are distinct objects.
        return 31 * java.util.Arrays.hashCode(bits) + lore.hashCode();
    }

    @Override
    public String toString() {
        // Prints sizes rather than contents, for example CodexPayload[1024 bytes, 3 lore].
        return "CodexPayload[" + bits.length + " bytes, " + lore.size() + " lore]";
    }
}
