package no.garnera.ultimateskyblock.bestiary;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The rising-elite chat lines as server-translated components. The message
 * keys carry every word.
 */
final class EliteLines {
    private EliteLines() {}

    /** Line announcing a rising elite. */
    static MutableComponent rises(Component type, Component direction, long blocks, String anchor) {
        // Argument order must match the placeholders of the message key: type, direction, blocks,
        // anchor.
        return Component.translatable("message.ultimateskyblock.elite_rises",
                type, direction, blocks, anchor);
    }

    /** Where the elite is: direction, distance and a trailing component. */
    static MutableComponent where(Component direction, long blocks, Component tail) {
        // The tail component fills the last placeholder, after direction and distance.
        return Component.translatable("message.ultimateskyblock.elite_where", direction, blocks, tail);
    }

    /** Chat line — herald or plain elite wording. */
    static MutableComponent chat(boolean herald, Component type, String name, Component where) {
        // Both keys get the same three arguments in the same order, so their placeholders must
        // line up.
        return Component.translatable(
                herald ? "message.ultimateskyblock.herald_rises" : "message.ultimateskyblock.elite_chat",
                type, name, where);
    }
}
