/*
 * Plugs the leads into the feature list: id "leads", registration handed to Leads.register, a
 * "longarm.tick" perf label, and an isolation check over online players.
 */
package no.garnera.ultimateskyblock.lead;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.core.Feature;
import no.garnera.ultimateskyblock.skill.perks.LongArm;

/** The registration seam for the leads. */
public final class LeadsFeature implements Feature {
	@Override
	public String id() {
		return "leads";
	}

	@Override
	public void register() {
		Leads.register();
	}

	/** Reports the first player still carrying a Long Arm reach bonus. */
	@Override
	public List<String> isolationProblems(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Any nonzero bonus counts, and the loop returns at the first match, so at most one
			// problem is reported.
			if (LongArm.bonus(player) != 0.0) {
				return List.of("Long Arm's reach modifier is on " + player.getName().getString() + " outside a Skyblock world");
			}
		}
		return List.of();
	}

	@Override
	public List<String> perfLabels() {
		return List.of("longarm.tick");
	}
}
