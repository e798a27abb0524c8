package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Carries a toast to the client: its kind, its sound, an icon, a title and a line beneath.
 */
public record ToastPayload(
        Kind kind,
        Sound sound,
        ItemStack icon,
        Component title,
        Component line) implements CustomPacketPayload {

    /** the toast's kind */
    public enum Kind {
        /**
         * The codec sends the ordinal, so this order is part of the wire format.
         */
        DISCOVERY,
        LEVEL,
        WARNING
    }

    /** which sound the toast carries */
    public enum Sound {
        /** the class cue passed in */
        CLASS,
        /** the shared challenge cue */
        CHALLENGE,
        /**
         * Ordinals are sent, so keep this order on both sides.
         */
        NONE;

        /** The cue to play: the given class cue, the challenge cue, or null for none. */
        public String cue(String classCue) {
            return switch (this) {
                case CLASS -> classCue;
                // A fixed cue shared by every class, ignoring the one passed in.
                case CHALLENGE -> "toast.challenge";
                // Callers must handle null as play nothing.
                case NONE -> null;
            };
        }
    }

    public static final CustomPacketPayload.Type<ToastPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "toast"));

    /**
     * Kind and sound decode by floorMod of the ordinal, so an unknown index wraps to an existing
     * constant instead of throwing; for example 5 with three kinds reads as WARNING.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToastPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(i -> Kind.values()[Math.floorMod(i, Kind.values().length)], Kind::ordinal), ToastPayload::kind,
            ByteBufCodecs.idMapper(i -> Sound.values()[Math.floorMod(i, Sound.values().length)], Sound::ordinal), ToastPayload::sound,
            ItemStack.OPTIONAL_STREAM_CODEC, ToastPayload::icon,
            ComponentSerialization.STREAM_CODEC, ToastPayload::title,
            ComponentSerialization.STREAM_CODEC, ToastPayload::line,
            ToastPayload::new);

    /** A discovery toast with the class sound. */
    public ToastPayload(ItemStack icon, Component title, Component line) {
        // Shorthand for the most common toast: discovery kind with the class sound.
        this(Kind.DISCOVERY, Sound.CLASS, icon, title, line);
    }

    /** A toast of the given kind with the class sound. */
    public ToastPayload(Kind kind, ItemStack icon, Component title, Component line) {
        this(kind, Sound.CLASS, icon, title, line);
    }

    @Override
    public CustomPacketPayload.Type<ToastPayload> type() {
        return TYPE;
    }
}
