/*
 * Sends the player's skill state to the client: xp values as longs, caps, the oath, the last skill
 * with the amount gained and a level-up flag, three string lists, a map of deed counts and a goal.
 * The codec writes the eleven fields in record order.
 */
package no.garnera.ultimateskyblock.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The player's skill state for the client. */
public record SkillsPayload(List<Long> xp,
                            List<Integer> caps,
                            String oath,
                            int lastSkill,
                            int gained,
                            boolean levelUp,
                            List<String> perks,
                            List<String> honed,
                            List<String> freePicks,
                            Map<String, Integer> deeds,
                            String goal) implements CustomPacketPayload {

    public static final Type<SkillsPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "skills"));

    /**
     * xp entries are var-longs and caps are var-ints. These two lists are encoded separately, so
     * their lengths are never checked against each other. None of the lists, nor the map, is given
     * an entry cap. deeds decodes into a fresh HashMap, so its iteration order on the receiving
     * side need not match the sender's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()), SkillsPayload::xp,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), SkillsPayload::caps,
            ByteBufCodecs.STRING_UTF8, SkillsPayload::oath,
            ByteBufCodecs.VAR_INT, SkillsPayload::lastSkill,
            ByteBufCodecs.VAR_INT, SkillsPayload::gained,
            ByteBufCodecs.BOOL, SkillsPayload::levelUp,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), SkillsPayload::perks,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), SkillsPayload::honed,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), SkillsPayload::freePicks,
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT), SkillsPayload::deeds,
            ByteBufCodecs.STRING_UTF8, SkillsPayload::goal,
            SkillsPayload::new);

    @Override
    public Type<SkillsPayload> type() {
        return TYPE;
    }
}
