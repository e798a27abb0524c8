package no.garnera.ultimateskyblock.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** Guards the skill rules payload the client's skill screens read: every field survives the wire in its own place. */
class SkillRulesPayloadTest {

    @Test
    void rulesRoundTripFieldForField() {
        SkillRulesPayload rules = new SkillRulesPayload(true, 2.5, 1.25, 0.75, List.of(3, 6, 9), 12, 15, 5,
                List.of(1, 2, 300), 3, 4, 500, 20);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        SkillRulesPayload.CODEC.encode(buf, rules);
        assertEquals(rules, SkillRulesPayload.CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());
    }
}
