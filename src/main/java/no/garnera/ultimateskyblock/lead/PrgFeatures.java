package no.garnera.ultimateskyblock.lead;

import java.util.List;

import no.garnera.ultimateskyblock.ambition.AmbitionsFeature;
import no.garnera.ultimateskyblock.bestiary.CrewscaleFeature;
import no.garnera.ultimateskyblock.bestiary.ThreatFeature;
import no.garnera.ultimateskyblock.boss.BossesFeature;
import no.garnera.ultimateskyblock.core.Feature;
import no.garnera.ultimateskyblock.fishing.SalvageState;
import no.garnera.ultimateskyblock.grave.GravesFeature;
import no.garnera.ultimateskyblock.hardcore.WakesFeature;
import no.garnera.ultimateskyblock.oath.OathPathsFeature;
import no.garnera.ultimateskyblock.oath.QuarryState;
import no.garnera.ultimateskyblock.pact.PactState;
import no.garnera.ultimateskyblock.raid.RaidsFeature;
import no.garnera.ultimateskyblock.run.PrgUpgrades41;
import no.garnera.ultimateskyblock.seal.SealsFeature;
import no.garnera.ultimateskyblock.skill.MasteryFeature;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.turn.TurnFeature;
import no.garnera.ultimateskyblock.world.SoloFeature;

/**
 * The list of every feature in one place.
 * <p>
 * This class wires: it names every feature and owns none of its state.
 */
public final class PrgFeatures {
	/** The fishing upgrades, guarded by the salvage state. */
	static final Feature ANGLING = new PrgFlagFeature("angling", PrgUpgrades41::register, PrgFlagFeature.noState("angling", SalvageState.TYPE));

	/** The perks; no registration of their own, guarded by the skill state. */
	static final Feature PERKS = new PrgFlagFeature("perks", () -> {
	}, PrgFlagFeature.noState("perks", SkillState.TYPE));

	/** The quarry; no registration of its own, guarded by the quarry state. */
	static final Feature QUARRY = new PrgFlagFeature("quarry", () -> {
	}, PrgFlagFeature.noState("quarry", QuarryState.TYPE));

	/** The dawn pact; no registration of its own, guarded by the pact state. */
	static final Feature DAWN = new PrgFlagFeature("dawn", () -> {
	}, PrgFlagFeature.noState("dawn", PactState.TYPE));

	/**
	 * Every feature must appear here to be registered and checked. The order is the order in which
	 * they are iterated.
	 */
	public static final List<Feature> ALL = List.of(
			new LeadsFeature(),
			new MasteryFeature(),
			new ThreatFeature(),
			new CrewscaleFeature(),
			new WakesFeature(),
			new GravesFeature(),
			new SealsFeature(),
			new RaidsFeature(),
			new AmbitionsFeature(),
			new OathPathsFeature(),
			new SoloFeature(),
			new TurnFeature(),
			new BossesFeature(),
			PrgFeatures.ANGLING,
			PrgFeatures.PERKS,
			PrgFeatures.QUARRY,
			PrgFeatures.DAWN);

	private PrgFeatures() {
	}
}
