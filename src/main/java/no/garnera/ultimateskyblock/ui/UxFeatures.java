package no.garnera.ultimateskyblock.ui;

import java.util.List;

import no.garnera.ultimateskyblock.core.Feature;

/**
 * Every quality-of-life feature, collected in one place.
 */
public final class UxFeatures {
    private UxFeatures() {
    }

    /** The full set, in a stable order. */
    public static final List<Feature> ALL = List.of(
            new HintsFeature(),
            new CrewMarksFeature());
}
