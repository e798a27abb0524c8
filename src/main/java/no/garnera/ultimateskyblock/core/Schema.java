package no.garnera.ultimateskyblock.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/**
 * The field every saved data type uses to declare its schema.
 */
public final class Schema {

    private Schema() {}

    /** The {@code schema} field of a codec, read as 0 when missing. */
    public static final MapCodec<Integer> FIELD = Codec.INT.optionalFieldOf("schema", 0);

    /** A read-in schema newer than our current one. */
    public static boolean newer(int found, int current) {
        return found > current;
    }
}
