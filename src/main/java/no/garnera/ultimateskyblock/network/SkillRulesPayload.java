/*
 * Sends the skill rules to the client: an active flag, three per-level rates, perk levels, several
 * level thresholds, capstone charges and a few counts. The encoder writes each field explicitly.
 * The decoder reads them back inside one constructor call, which works because Java evaluates
 * arguments left to right, so the read order matches the parameter order.
 */
package no.garnera.ultimateskyblock.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SkillRulesPayload(boolean active,
                                double doublePerLevel,
                                double applePerLevel,
                                double saplingPerLevel,
                                List<Integer> perkLevels,
                                int oathPerkLevel,
                                int capstoneLevel,
                                int knackLevel,
                                List<Integer> capstoneCharge,
                                int maxCharges,
                                int rechooseLevels,
                                int steepXpPerLevel,
                                int masonFarmLevel) implements CustomPacketPayload {

    public static final Type<SkillRulesPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "skill_rules"));

    /**
     * Shared by perkLevels and capstoneCharge. It writes a var-int count and then one var-int per
     * entry, with no entry cap.
     */
    private static final StreamCodec<ByteBuf, List<Integer>> INT_LIST = ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list());

    /**
     * Thirteen fields, written and read in this order. Each double is sent as eight bytes and each int as a var-int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillRulesPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // Encode order must stay in step with the decoder below, since any reordered line
                // shifts every later field. For example, writing maxCharges before capstoneCharge
                // would make the decoder read maxCharges as the capstoneCharge list count.
                ByteBufCodecs.BOOL.encode(buf, p.active);
                ByteBufCodecs.DOUBLE.encode(buf, p.doublePerLevel);
                ByteBufCodecs.DOUBLE.encode(buf, p.applePerLevel);
                ByteBufCodecs.DOUBLE.encode(buf, p.saplingPerLevel);
                INT_LIST.encode(buf, p.perkLevels);
                ByteBufCodecs.VAR_INT.encode(buf, p.oathPerkLevel);
                ByteBufCodecs.VAR_INT.encode(buf, p.capstoneLevel);
                ByteBufCodecs.VAR_INT.encode(buf, p.knackLevel);
                // capstoneCharge is the second list and stands apart from maxCharges: nothing here
                // limits its length to that count.
                INT_LIST.encode(buf, p.capstoneCharge);
                ByteBufCodecs.VAR_INT.encode(buf, p.maxCharges);
                ByteBufCodecs.VAR_INT.encode(buf, p.rechooseLevels);
                ByteBufCodecs.VAR_INT.encode(buf, p.steepXpPerLevel);
                // masonFarmLevel comes last on both sides, so the decoder consumes the whole
                // payload with nothing left unread.
                ByteBufCodecs.VAR_INT.encode(buf, p.masonFarmLevel);
            },
            buf -> new SkillRulesPayload(ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf),
                    INT_LIST.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    INT_LIST.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)));

    @Override
    public Type<SkillRulesPayload> type() {
        return TYPE;
    }
}
