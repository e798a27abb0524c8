package no.garnera.ultimateskyblock.bestiary;

import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * Marks a mob can carry. Each mark lists the kinds it is never put on.
 */
public enum Affix {
    /**
     * The set holds entity registry ids as strings, matching the kind ids the Bestiary uses, so a
     * typo here silently allows the mark.
     */
    SWIFT(Set.of("minecraft:creeper")),
    ARMOURED(Set.of()),
    BLINK(Set.of("minecraft:creeper")),
    FROSTBITE(Set.of()),
    WARDED(Set.of()),
    MENDING(Set.of()),
    SPLITTER(Set.of("minecraft:enderman", "minecraft:blaze", "minecraft:wither_skeleton", "minecraft:evoker")),
    WISP(Set.of("minecraft:phantom", "minecraft:ghast", "minecraft:blaze", "minecraft:vex",
        "minecraft:breeze", "minecraft:shulker")),
    TOLL(Set.of("minecraft:phantom", "minecraft:ghast", "minecraft:blaze", "minecraft:vex",
        "minecraft:breeze", "minecraft:shulker"));

    private final Set<String> notOn;

    Affix(Set<String> notOn) {
        this.notOn = notOn;
    }

    /** Whether this mark can be worn by monsters of this kind. */
    public boolean allows(String kind) {
        // An empty set allows every kind; the check is an exact string match, so ids must carry
        // their namespace.
        return !notOn.contains(kind);
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable("affix.ultimateskyblock." + id());
    }

    public static Affix byId(String id) {
        // Throws IllegalArgumentException for an unknown id and NullPointerException for null, so
        // callers must handle bad stored ids.
        return valueOf(id.toUpperCase(Locale.ROOT));
    }
}
