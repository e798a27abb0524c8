package no.garnera.ultimateskyblock.world;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;

/**
 * The tuned compass: the {@link #TUNE} component holds what the compass is tuned to. Older compasses
 * carried it as the {@code ultimateskyblock:tune} custom data key, which
 * {@link no.garnera.ultimateskyblock.content.OwnItems} moves into this component.
 */
public final class TunedCompass {

    /** Persistent and synced to clients; absent means an untuned compass. */
    public static final DataComponentType<String> TUNE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "tune"),
            DataComponentType.<String>builder().persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build());

    /**
     * Never instantiated. The class exists for TUNE and its register hook.
     */
    private TunedCompass() {
    }

    /**
     * Empty on purpose: calling it forces class initialisation, which runs the static TUNE
     * registration, so the component type exists before any stack is converted or read.
     */
    public static void register() {
    }
}
