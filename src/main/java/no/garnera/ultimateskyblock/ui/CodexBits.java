package no.garnera.ultimateskyblock.ui;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Coverage snapshot as a bitset over a sorted item list. Bit i, low bit first: bit (i & 7) of byte (i >> 3). Stale bits past the catalogue are ignored.
 */
public final class CodexBits {
    private CodexBits() {}

    public static byte[] encode(Set<String> have, List<String> sorted) {
        // Rounds up to whole bytes, so 9 items take 2 bytes.
        byte[] out = new byte[(sorted.size() + 7) / 8];
        for (int i = 0; i < sorted.size(); i++)
            if (have.contains(sorted.get(i))) out[i >> 3] |= (byte) (1 << (i & 7));
        return out;
    }

    public static Set<String> decode(byte[] bits, List<String> sorted) {
        Set<String> out = new HashSet<>();
        // A short array from an older, smaller catalogue simply leaves the later items absent
        // rather than failing.
        for (int i = 0; i < sorted.size() && (i >> 3) < bits.length; i++)
            if ((bits[i >> 3] & (1 << (i & 7))) != 0) out.add(sorted.get(i));
        return out;
    }
}
