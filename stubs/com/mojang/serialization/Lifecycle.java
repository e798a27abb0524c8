// Stand-in for DataFixerUpper's com.mojang.serialization.Lifecycle: the stability mark of loaded data.
package com.mojang.serialization;

/**
 * Unlike DataFixerUpper's Lifecycle, this has no deprecated mark and no add.
 */
public class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable");
    private static final Lifecycle EXPERIMENTAL = new Lifecycle("Experimental");

    private final String name;

    private Lifecycle(final String name) {
        this.name = name;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    public static Lifecycle experimental() {
        return EXPERIMENTAL;
    }

    @Override
    public String toString() {
        return name;
    }
}
