package no.garnera.ultimateskyblock.client.trader;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** The four known visitors, each with their own skin texture. */
public final class VisitorSkins {
    /**
     * Only translatable names under this prefix are treated as personas; literal names never
     * match.
     */
    private static final String KEY = "persona.ultimateskyblock.";

    private static final Set<String> PERSONAS = Set.of("tamsin", "ness", "mira", "pell");

    private VisitorSkins() {}

    /** {@code null} for any name that is not one of the four personas. */
    public static @Nullable Identifier of(@Nullable Component name) {
        // Anything that is not a TranslatableContents, including a plain literal name, yields
        // null.
        if (name == null || !(name.getContents() instanceof TranslatableContents parts)
                || !parts.getKey().startsWith(KEY)) return null;
        // The key minus the prefix, e.g. persona.ultimateskyblock.ness gives ness, which also
        // names the texture file.
        String persona = parts.getKey().substring(KEY.length());
        // Keys with the prefix but an unknown suffix also give null, so no texture path is built
        // for them.
        return PERSONAS.contains(persona)
                ? Identifier.fromNamespaceAndPath("ultimateskyblock", "textures/entity/visitor/" + persona + ".png") : null;
    }
}
