package no.garnera.ultimateskyblock.trader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.progress.Chronicle;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Plays a persona's queued scenes when it arrives and players are near to witness them: marks the
 * scene seen, grants reputation, records it, schedules its beats and hands out its keepsake. */
public final class Scenes {

	private Scenes() {}

	/** The Chronicle titles of each persona's three scenes, indexed [name][part - 1]. */
	private static final Map<String, String[]> TITLES = Map.of(
			"tamsin", new String[]{"Tamsin: the lamp", "Tamsin: the edges", "Tamsin: the book"},
			"ness", new String[]{"Ness: the net", "Ness: the smoke", "Ness: the shell"},
			"mira", new String[]{"Mira: the bones", "Mira: the list", "Mira: the mount"},
			"pell", new String[]{"Pell: the hinge", "Pell: the anvil", "Pell: the bell"});

	/** Registers the scene entries with the Chronicle and plays scenes on arrival. */
	public static void register() {
		for (Persona who : Persona.values()) {
			for (int part = 1; part <= 3; part++) {
				String name = who.id();
				Chronicle.register("scene_" + name + "_" + part, 1, "tierscene.ultimateskyblock.",
						Component.literal(TITLES.get(name)[part - 1]));
			}
		}
		Arrival.listen((server, who) -> {
			if (SkyblockConfig.get().regardEnabled && SkyblockState.isSkyblock(server)) play(server, who);
		});
	}

	/** Whether all three of this persona's scenes have been seen. */
	public static boolean allSeen(MinecraftServer server, Persona who) {
		VisitorsState state = VisitorsState.peek(server);
		int seen = state.data().scenesSeen().getOrDefault(who.id(), 0);
		// Any bit above the third makes this false even when parts 1 to 3 are all seen.
		return seen == 7; // 0b111: all three parts
	}

	/**
	 * Plays the persona's next queued scene where it stands, provided some non-spectating player is
	 * within the scene radius; otherwise nothing happens and the scene stays queued.
	 */
	public static void play(MinecraftServer server, Persona who) {
		if (!SkyblockConfig.get().regardEnabled) return;
		VisitorsData state = VisitorsState.peek(server).data();
		int seen = state.scenesSeen().getOrDefault(who.id(), 0);
		int part = SceneRules.next(state.scenesQueued(), seen, who.id());
		if (part == 0) return; // nothing of the story is waiting
		Present where = Present.find(server, who);
		Entity visitor = where == null ? null : where.entity();
		BlockPos at = visitor == null ? null : visitor.blockPosition();
		// The scene needs the visitor present in a server level; otherwise it stays queued for a
		// later arrival.
		if (at == null || !(visitor.level() instanceof ServerLevel world)) return;
		SkyblockConfig cfg = SkyblockConfig.get();
		// Squared so the distance check needs no square root. A radius of 8 gives a reach of 64.
		double reach = (double) cfg.sceneRadius * cfg.sceneRadius;
		List<ServerPlayer> witnesses = world.players().stream()
				.filter(p -> !p.isSpectator() && p.blockPosition().distSqr(at) <= reach)
				.toList();
		if (witnesses.isEmpty()) return; // nobody to witness it
		// Mark the scene seen and take it off the queue before granting anything.
		String ask = who.id() + ":" + part;
		Map<String, Integer> items = new HashMap<>(state.scenesSeen());
		items.put(who.id(), SceneRules.mark(seen, part));
		// Saving before the rewards are granted means a failure below cannot replay the scene and
		// grant them twice.
		VisitorsState.get(server).update(d -> d.withScenes(items,
				d.scenesQueued().stream().filter(s -> !s.equals(ask)).toList()));
		Reputation.earn(server, cfg.reputationPerScene, Reputation.Source.SCENE, null);
		Timeline.note(server, "regard_scene", ask, null);
		Chronicle.post(server, "scene_" + who.id() + "_" + part);
		BeatQueue.schedule(server, witnesses, who, part, cfg.sceneBeatTicks);
		no.garnera.ultimateskyblock.lore.Cues.emit(world, at, "MAJOR", "tier.scene");
		VisitorSounds.motif(world, visitor, who);
		SceneActs.perform(world, at, who, part);
		// The keepsake goes to the nearest witness; a full inventory drops it instead.
		ServerPlayer recipient = witnesses.stream()
				.min(java.util.Comparator.comparingDouble(p -> p.blockPosition().distSqr(at)))
				.orElse(null);
		ItemStack keepsake = SceneKeepsakes.of(who, part);
		// A scene without a keepsake skips this step but still gets every other effect.
		if (recipient != null && !keepsake.isEmpty() && !recipient.getInventory().add(keepsake)) {
			recipient.drop(keepsake, false, Prediction.SERVER_ONLY);
		}
	}
}
