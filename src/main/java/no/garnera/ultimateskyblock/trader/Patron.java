package no.garnera.ultimateskyblock.trader;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The current patron and the only place it can change. A change needs at least
 * rank 1 with the persona; it uses up a free change while any are left and
 * otherwise costs reputation.
 */
public final class Patron {
	public enum Result { SET, SAME, NEEDS_FRIEND, SHORT, OFF }

	private Patron() {}

	/** The current patron, or null when none or the feature is off. */
	public static @Nullable Persona current(MinecraftServer server) {
		return SkyblockConfig.get().regardEnabled
				? Persona.byId(VisitorsState.peek(server).data().patron())
				: null;
	}

	public static Result set(MinecraftServer server, @Nullable Persona persona, ServerPlayer who) {
		SkyblockConfig cfg = SkyblockConfig.get();
		if (!cfg.regardEnabled || !SkyblockState.isSkyblock(server)) return Result.OFF;
		VisitorsData data = VisitorsState.peek(server).data();
		String wanted = persona == null ? "" : persona.id();
		int rank = persona == null ? 0 : Regard.rank(server, persona);
		// A rank of 0 for clearing makes no difference, since classify checks an empty wanted
		// before rank.
		PatronRules.Change how = PatronRules.classify(data.patron(), wanted, rank, data.visit().patronFree());
		switch (how) {
			case SAME -> { return Result.SAME; }
			case NEEDS_FRIEND -> { return Result.NEEDS_FRIEND; }
			case PAID -> {
				// PAID falls through into FREE when reputation is spent, using up a free change
				// too; the count is clamped at 0.
				if (!Reputation.spend(server, cfg.patronSwapReputation, "patron:" + wanted, who)) return Result.SHORT;
			}
			case FREE -> VisitorsState.get(server).update(d -> d.withVisit(
					d.visit().withPatronFree(Math.max(0, d.visit().patronFree() - 1))));
			// FIRST and CLEAR cost nothing and leave the free count unchanged.
			default -> { }
		}
		VisitorsState.get(server).update(d -> d.withPatron(PatronRules.saved(wanted)));
		Telemetry.note(server, "patron_set", wanted.isEmpty() ? "none" : wanted, who);
		VisTelemetry.patron(server, wanted.isEmpty() ? "none" : wanted, who);
		Cues.emit(who.level(), who.blockPosition(), "NOTABLE", "patron.set");
		Overlay.send(who, Component.translatable(
				"regard.ultimateskyblock.patron.set",
				persona == null ? Component.translatable("regard.ultimateskyblock.patron.none") : Visitors.name(persona)));
		return Result.SET;
	}
}
