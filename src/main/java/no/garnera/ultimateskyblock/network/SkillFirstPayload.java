/*
 * Sends a first-time skill event: a skill number, a title and a description as chat components,
 * the xp gained and an icon item, in record order.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** A first-time skill event: the skill, its title and description, the xp gained and an icon. */
public record SkillFirstPayload(int skill,
                                Component title,
                                Component what,
                                int xp,
                                ItemStack icon) implements CustomPacketPayload {

    public static final Type<SkillFirstPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "skill_first"));

    /**
     * Components use the registry-aware serialization, which needs the RegistryFriendlyByteBuf
     * this codec takes. The icon uses the optional item codec, so an empty stack is allowed and
     * goes out as a zero count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillFirstPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SkillFirstPayload::skill,
            ComponentSerialization.STREAM_CODEC, SkillFirstPayload::title,
            ComponentSerialization.STREAM_CODEC, SkillFirstPayload::what,
            ByteBufCodecs.VAR_INT, SkillFirstPayload::xp,
            ItemStack.OPTIONAL_STREAM_CODEC, SkillFirstPayload::icon,
            SkillFirstPayload::new);

    @Override
    public Type<SkillFirstPayload> type() {
        return TYPE;
    }
}
