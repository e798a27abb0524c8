/*
 * Defines four trader personas, each with an item id string it holds and a lowercase id taken from
 * its name; TAMSIN is the only persona that is not special. byId matches ids exactly and
 * case-sensitively, and returns null for null or unknown ids.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

public enum Persona {
    TAMSIN("minecraft:bundle"),
    NESS("minecraft:cod"),
    MIRA("minecraft:bone"),
    PELL("minecraft:iron_pickaxe");

    private final String id = name().toLowerCase(Locale.ROOT);
    private final String held;

    Persona(final String held) {
        this.held = held;
    }

    public String id() {
        return id;
    }

    public String held() {
        return held;
    }

    public boolean special() {
        return this != TAMSIN;
    }

    public static @Nullable Persona byId(@Nullable String id) {
        for (Persona persona : values()) {
            if (persona.id.equals(id)) {
                return persona;
            }
        }
        return null;
    }
}
