package no.garnera.ultimateskyblock.network;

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
     * Thirteen fields in this order. Each double is sent as eight bytes and each int as a var-int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillRulesPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SkillRulesPayload::active,
            ByteBufCodecs.DOUBLE, SkillRulesPayload::doublePerLevel,
            ByteBufCodecs.DOUBLE, SkillRulesPayload::applePerLevel,
            ByteBufCodecs.DOUBLE, SkillRulesPayload::saplingPerLevel,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), SkillRulesPayload::perkLevels,
            ByteBufCodecs.VAR_INT, SkillRulesPayload::oathPerkLevel,
            ByteBufCodecs.VAR_INT, SkillRulesPayload::capstoneLevel,
            ByteBufCodecs.VAR_INT, SkillRulesPayload::knackLevel,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), SkillRulesPayload::capstoneCharge,
            ByteBufCodecs.VAR_INT, SkillRulesPayload::maxCharges,
            ByteBufCodecs.VAR_INT, SkillRulesPayload::rechooseLevels,
            ByteBufCodecs.VAR_INT, SkillRulesPayload::steepXpPerLevel,
            ByteBufCodecs.VAR_INT, SkillRulesPayload::masonFarmLevel,
            SkillRulesPayload::new);

    @Override
    public Type<SkillRulesPayload> type() {
        return TYPE;
    }
}
