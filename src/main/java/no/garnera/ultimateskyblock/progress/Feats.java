package no.garnera.ultimateskyblock.progress;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.pact.Pact;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Feat detection. Most feats are granted by hooks in the systems that know when they happen; the
 * advancement-driven ones run in {@link #onCompleted}, plus the login trigger for the root feat.
 */
public final class Feats {
	private static final String NS = "ultimateskyblock";
	/** Active ticks within which the dragon must fall for dragon_by_dusk. */
	public static final long DUSK_TICKS = 864_000L;
	/** Latest dawn at which reaching the End still counts as void_sprinter. */
	public static final long SPRINT_DAYS = 10;
	/**
	 * Ceiling on the crew's summed revives for thrifty_souls; 1 still grants it, 2 does not.
	 */
	public static final int THRIFTY_WAKES = 1;

	/**
	 * Static holder; never instantiated.
	 */
	private Feats() {
	}

	public static void register() {
		// Deferred onto the server thread so the trigger runs after the join completes; only fires
		// while ghosts are active.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> {
			if (Ghosts.active(server)) {
				SkyTriggers.FEAT.trigger(handler.player, "root");
			}
		}));
		// Only arrival in the End matters; leaving it or other dimension changes do nothing.
		ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
			if (destination.dimension() == Level.END) {
				enteredTheEnd(player);
			}
		});
	}

	/// Fires when a player enters the End; grants void_sprinter if the team's last dawn is within the sprint.
	public static void enteredTheEnd(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		// lastDawn is compared inclusively, so a team whose last dawn is 10 still earns
		// void_sprinter.
		if (Ghosts.active(server) && TeamState.get(server).lastDawn() <= SPRINT_DAYS) {
			grant(server, "void_sprinter");
		}
	}

	/**
	 * Heat rung feats reached. White heat needs the solo threshold for a solo crew that kept the
	 * wake, otherwise the pact maximum.
	 */
	static List<String> heatFeats(int heat, boolean solo, boolean keptWake, int kindledHeat, int infernoHeat,
	                              int whiteHeatSoloWhite) {
		List<String> out = new ArrayList<>();
		if (heat >= kindledHeat) {
			out.add("kindled");
		}
		if (heat >= infernoHeat) {
			out.add("inferno");
		}
		// The pact maximum is the bar unless the crew is solo and kept the wake; then the solo
		// threshold applies, so white_heat can be earned below the pact maximum.
		if (heat >= (solo && keptWake ? whiteHeatSoloWhite : Pact.maxHeat())) {
			out.add("white_heat");
		}
		return out;
	}

	/// The dragon's clear grants nobody_fell (no deaths), dragon_by_dusk (within DUSK_TICKS) and the
	/// heat feats; the wither's clear grants unbroken when no ghosts remain.
	static void onCompleted(MinecraftServer server, Identifier advancement) {
		if (!Ghosts.active(server) || !advancement.getNamespace().equals(NS)) {
			return;
		}
		TeamState team = TeamState.get(server);
		switch (advancement.getPath()) {
			case "challenges/t5/dragon_slayer" -> {
				// The deaths counter is team-wide, so one death by any member blocks nobody_fell.
				if (team.counter("ultimateskyblock:deaths") == 0) grant(server, "nobody_fell");
				// Strictly below DUSK_TICKS: a kill at exactly 864000 active ticks does not count.
				if (SkyblockState.get(server).activeTicks() < DUSK_TICKS) grant(server, "dragon_by_dusk");
				// A solo run is a one-member sealed crew with solo mode enabled.
				var cfg = no.garnera.ultimateskyblock.SkyblockConfig.get();
				// Solo needs both the config switch and a sealed crew of exactly one; one player
				// without soloEnabled is judged against the pact maximum.
				boolean solo = cfg.soloEnabled && no.garnera.ultimateskyblock.pact.PactState.get(server).sealedCrew() == 1;
				for (String feat : heatFeats(no.garnera.ultimateskyblock.pact.Pacts.heat(server), solo, no.garnera.ultimateskyblock.hardcore.Dawn.keptWakeOn(), cfg.featKindledHeat, cfg.featInfernoHeat, cfg.whiteHeatSoloThreshold)) grant(server, feat);
			}
			case "challenges/t6/withered" -> {
				if (team.ghosts().isEmpty()) {
					grant(server, "unbroken");
				}
			}
			default -> {
			}
		}
	}

	/// The netherite ingot codex entry grants thrifty_souls when the crew's summed revives stay
	/// within THRIFTY_WAKES.
	static void onCodex(MinecraftServer server, String item) {
		if (Ghosts.active(server) && item.equals("minecraft:netherite_ingot")) {
			no.garnera.ultimateskyblock.team.TeamState team = no.garnera.ultimateskyblock.team.TeamState.get(server);
			// Each member string must parse as a UUID, or fromString throws and no feat is
			// granted. With no members the sum is 0, so the feat is granted.
			int wakes = team.members().stream().mapToInt(m -> team.revives(java.util.UUID.fromString(m))).sum();
			if (wakes <= THRIFTY_WAKES) {
				grant(server, "thrifty_souls");
			}
		}
	}

	/// Feats whose trigger lives elsewhere; each fires only while ghosts are active.
	public static void masterOfACraft(ServerPlayer player) {
		if (Ghosts.active(player.level().getServer())) {
			SkyTriggers.FEAT.trigger(player, "master_of_a_craft");
		}
	}

	public static void fullyHoned(ServerPlayer player) {
		if (Ghosts.active(player.level().getServer())) {
			SkyTriggers.FEAT.trigger(player, "fully_honed");
		}
	}

	public static void fullNet(ServerPlayer player) {
		if (Ghosts.active(player.level().getServer())) {
			SkyTriggers.FEAT.trigger(player, "full_net");
		}
	}

	/// Granted unconditionally; the caller decides when it is earned.
	public static void redMoonSurvivors(MinecraftServer server) {
		grant(server, "red_moon_survivors");
	}

	/// Grants no_second_dawn while the pact is active and gifts the crew the banner pattern once.
	/// Returns whether the pact applied.
	public static boolean noSecondDawn(MinecraftServer server) {
		if (Ghosts.active(server) && no.garnera.ultimateskyblock.pact.Pacts.active(server).has(no.garnera.ultimateskyblock.pact.Pact.NO_SECOND_DAWN)) {
			no.garnera.ultimateskyblock.team.TeamState team = no.garnera.ultimateskyblock.team.TeamState.get(server);
			grant(server, "no_second_dawn");
			// addDistinct gates the gift, so the banner pattern goes out only the first time while
			// the feat grant repeats on every call.
			if (team.addDistinct("keepsakes", "no_second_dawn_pattern")) {
				// Every crew member gets their own pattern stack.
				for (java.util.UUID id : no.garnera.ultimateskyblock.bestiary.HuntBoard.crew(server)) {
					no.garnera.ultimateskyblock.bestiary.HuntBoard.gift(server, id, new net.minecraft.world.item.ItemStack(no.garnera.ultimateskyblock.content.ModItems.NO_SECOND_DAWN_BANNER_PATTERN));
				}
			}
			return true;
		}
		return false;
	}

	public static void heldTheHall(MinecraftServer server) {
		if (Ghosts.active(server)) {
			grant(server, "held_the_hall");
		}
	}

	public static void foreman(MinecraftServer server) {
		if (Ghosts.active(server)) {
			grant(server, "foreman_of_the_void");
		}
	}

	private static void grant(MinecraftServer server, String feat) {
		// The trigger needs an acting player; the first online player stands in for the team.
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			SkyTriggers.FEAT.trigger(player, feat);
			// Returns after the first player so the team feat triggers once, not once per player.
			return;
		}
	}
}
