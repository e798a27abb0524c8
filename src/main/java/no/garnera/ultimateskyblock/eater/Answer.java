package no.garnera.ultimateskyblock.eater;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.hardcore.Ghosts;

/**
 * Counts dragon deaths and, while an answer is owed, hushes each eligible
 * overworld player at night and answers them once the hush window has passed.
 */
public final class Answer {
	/**
	 * Night stamp keys. DUE marks an owed answer, DONE the day of the first
	 * answer, and HEARD is the prefix of each player's own stamp.
	 */
	static final String DUE = "answer_due";
	static final String DONE = "answer";
	static final String HEARD = "answer:";
	/** Ticks between offers. */
	private static final int EVERY = 20;

	/**
	 * fireAt is in overworld game time, the same clock offer and fireDue read as now.
	 */
	private record Pending(long fireAt) {}

	private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
	/**
	 * Each array holds two counters: slot 0 counts hushes armed, slot 1 counts answers heard.
	 */
	private static final java.util.Map<UUID, int[]> COUNTS = new ConcurrentHashMap<>();

	private Answer() {}

	public static void register() {
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (entity.getType() != EntityTypes.ENDER_DRAGON) return;
			Level world = entity.level();
			if (world instanceof ServerLevel level)
				Features.guard("eater", () -> died(level.getServer()));
		});
		ServerTickEvents.END_SERVER_TICK.register(server -> Features.guard("eater", () -> tick(server)));
		// A player leaving drops their pending call.
		Leaving.register("eater.answer", p -> PENDING.remove(p.getUUID()));
		// The maps are static; never carry them into the next server.
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
	}

	/** Drop pending calls and counts. */
	static void clear() {
		PENDING.clear();
		COUNTS.clear();
	}

	/** Hushes armed for this player (0 if none). */
	static int hushes(UUID player) {
		int[] c = COUNTS.get(player);
		return c == null ? 0 : c[0];
	}

	static int answers(UUID player) {
		int[] c = COUNTS.get(player);
		return c == null ? 0 : c[1];
	}

	private static void count(UUID player, int slot) {
		COUNTS.computeIfAbsent(player, k -> new int[2])[slot]++;
	}

	static void died(MinecraftServer server) {
		if (!Eater.active(server)) return;
		no.garnera.ultimateskyblock.eater.EaterData d = no.garnera.ultimateskyblock.eater.EaterState.peek(server).data();
		// The dragon count and owed answer are left alone when the stored data is newer.
		if (d.newer()) return;
		Eater.Stage before = Eater.stage(server);
		// The count is read before the update, so Egg.newEgg receives the count from before this
		// death.
		int dragons = d.dragons();
		// An answer is owed only while the eater is unheard or heard.
		boolean waiting = (before == Eater.Stage.UNHEARD || before == Eater.Stage.HEARD);
		long today = no.garnera.ultimateskyblock.eater.EaterClock.day(
				server.overworld().getOverworldClockTime());
		no.garnera.ultimateskyblock.eater.EaterState.get(server).update(b -> {
			b.dragons(dragons + 1);
			// Egg.with is applied to the nights as they stand now, so DUE is stamped with today's
			// day.
			if (waiting) b.nights(no.garnera.ultimateskyblock.eater.Egg.with(no.garnera.ultimateskyblock.eater.EaterState.peek(server).data().nights(), DUE, today));
		});
		Eater.event(server, Eater.Event.DRAGON_DIED);
		no.garnera.ultimateskyblock.eater.Egg.newEgg(server, dragons, before);
	}

	// ---- the night pass ----------------------------------------------

	private static void tick(MinecraftServer server) {
		// Offers run once every EVERY ticks, but due calls are checked every tick while any are
		// pending.
		boolean second = server.getTickCount() % EVERY == 0;
		if (!second && PENDING.isEmpty()) return;
		// With the eater inactive no call can fire, so the pending calls are discarded and not
		// kept for later.
		if (!Eater.active(server)) {
			PENDING.clear();
			return;
		}
		try (Perf.Timer timer = Perf.time("eater.signs")) {
			fireDue(server);
			if (second) {
				offer(server);
				no.garnera.ultimateskyblock.eater.Egg.pass(server);
			}
		}
	}

	private static boolean eligible(ServerPlayer p) {
		return p.isAlive() && !p.isSpectator()
				&& p.level().dimension().equals(Level.OVERWORLD)
				&& !Ghosts.isGhost(p);
	}

	private static void offer(MinecraftServer server) {
		java.util.Map<String, Long> n = no.garnera.ultimateskyblock.eater.EaterState.peek(server).data().nights();
		if (!n.containsKey(DUE)) return;
		Eater.Stage s = Eater.stage(server);
		// Once the fight starts or the eater is gone, the owed answer is dropped.
		if (s != Eater.Stage.ANSWERED) {
			if (s == Eater.Stage.FIGHT || s == Eater.Stage.GONE) {
				// The stored nights are copied before DUE is removed, so only the new map holds
				// the change.
				java.util.Map<String, Long> rest = new LinkedHashMap<>(n);
				rest.remove(DUE);
				no.garnera.ultimateskyblock.eater.EaterState.get(server).update(b -> b.nights(rest));
			}
			return;
		}
		if (!no.garnera.ultimateskyblock.fishing.Horrors.night(server)) return;
		long now = server.overworld().getGameTime();
		int hushTicks = no.garnera.ultimateskyblock.SkyblockConfig.get().eaterHushTicks;
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			java.util.UUID id = p.getUUID();
			// A player is hushed at most once per stamp: not while a call is pending, and never
			// again after their HEARD stamp is written.
			if (!eligible(p) || PENDING.containsKey(id) || n.containsKey(HEARD + id)) continue;
			// Hush now; the answer fires once the hush window has passed.
			Eater.hush(p, p.blockPosition());
			// With a hush window of, say, 60 ticks and now at 1000, the answer fires on the first
			// tick where game time is at least 1060.
			PENDING.put(id, new Pending(now + hushTicks));
			count(id, 0);
		}
	}

	private static void fireDue(MinecraftServer server) {
		long now = server.overworld().getGameTime();
		java.util.List<java.util.UUID> heard = new java.util.ArrayList<>();
		net.minecraft.server.level.ServerLevel level = server.overworld();
		// Every call whose hush has run out is removed; only players still
		// eligible while the eater is answered hear it.
		for (java.util.Iterator<java.util.Map.Entry<java.util.UUID, Pending>> it =
				PENDING.entrySet().iterator(); it.hasNext(); ) {
			java.util.Map.Entry<java.util.UUID, Pending> entry = it.next();
			if (now < entry.getValue().fireAt()) continue;
			// A due call is removed even when nobody hears it, so an ineligible player is hushed
			// again at a later offer.
			it.remove();
			ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
			if (p != null && eligible(p)
					&& Eater.stage(server) == Eater.Stage.ANSWERED) {
				no.garnera.ultimateskyblock.place.Signals.emitTo(p, p.blockPosition(),
						no.garnera.ultimateskyblock.place.Signals.Tier.MILESTONE,
						no.garnera.ultimateskyblock.place.Signals.cue("eater.answer"));
				count(p.getUUID(), 1);
				heard.add(p.getUUID());
			}
		}
		// Record everyone who heard it in one write.
		if (heard.isEmpty()) return;
		long nday = no.garnera.ultimateskyblock.eater.EaterClock.day(
				level.getOverworldClockTime());
		// The sign occurs only on the first answer.
		boolean first = !no.garnera.ultimateskyblock.eater.EaterState.peek(server).data().nights().containsKey(DONE);
		java.util.Map<String, Long> n = new java.util.LinkedHashMap<>(no.garnera.ultimateskyblock.eater.EaterState.peek(server).data().nights());
		// Stamp the day each player heard it.
		for (java.util.UUID id : heard) n.put(HEARD + id, nday);
		// putIfAbsent keeps the day of the first answer; later listeners only add their own HEARD
		// stamps.
		n.putIfAbsent(DONE, nday);
		no.garnera.ultimateskyblock.eater.EaterState.get(server).update(b -> b.nights(n));
		if (first) {
			BlockPos home =
					no.garnera.ultimateskyblock.world.SkyblockState.get(server).island();
			no.garnera.ultimateskyblock.eater.EaterSigns.occur(level,
					no.garnera.ultimateskyblock.eater.EaterSigns.Sign.ANSWER, null,
					home != null ? home : level.getRespawnData().pos());
		}
	}
}
