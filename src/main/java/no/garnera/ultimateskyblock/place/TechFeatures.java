package no.garnera.ultimateskyblock.place;

import java.util.List;

import no.garnera.ultimateskyblock.core.Feature;

/** The tech features, and the foundations they rely on. */
public final class TechFeatures {
	public static final List<Feature> ALL = List.<Feature>of(
			new RoomsFeature()
	);

	private TechFeatures() {}

	/** Registers the waypoints. */
	public static void registerFoundations() {
		// Registers the waypoints.
		Waypoints.register();
	}
}
