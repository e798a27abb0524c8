package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.forge.IsletCores;
import no.garnera.ultimateskyblock.home.HomeWaymarks;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.run.Telemetry;

import org.jspecify.annotations.Nullable;

/**
 * The Hall's rewards: each effect rides a room and is active once that room is mended.
 */
public final class HallRewards {
	/** The reward set; each effect rides a room. */
	public enum Effect {
		LAMP("landing"),
		WORKS("workroom"),
		STOREHOUSE("pantry"),
		WAYBARREL("tide"),
		BELL("trophy"),
		MAPS("gallery"),
		HOMECOMING("hearth");

		private final String room;
		Effect(String room) { this.room = room; }
	}

	/**
	 * Key of the claimed bundle holding the core pick, the owed flag and the announced effects.
	 */
	private static final String BUNDLE = "_reward";
	private static final String CORE = "core";           // the trophy room's picked core kind
	private static final String OWED = "core_owed";      // "1" while the core could not be granted yet
	private static final String ARRIVED = "arrived";     // announced effects, comma-joined
	/** The per-effect arrival hooks, registered through {@link #listen}. */
	private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

	public interface Listener {
		/** Fired once per effect, when its room is first found mended. */
		void arrived(MinecraftServer server, Effect effect);
	}

	private HallRewards() {}

	/** The room an effect rides. */
	public static String room(Effect effect) { return effect.room; }

	/** Whether the effect's room is in the given set. */
	public static boolean has(Effect effect, Collection<String> restored) { return restored.contains(effect.room); }

	/** Whether every effect's room is in the given set. */
	public static boolean complete(Collection<String> restored) {
		for (Effect e : Effect.values()) if (!has(e, restored)) return false;
		return true;
	}

	/** Whether the effect's room is mended. */
	public static boolean has(MinecraftServer server, Effect effect) { return Hall.mended(server, effect.room); }

	public static boolean complete(MinecraftServer server) { return complete(HallState.peek(server).data().restored()); }

	/** Registers for per-effect arrival. */
	public static void listen(Listener listener) { LISTENERS.add(listener); }

	/** Fires each effect's listeners once, when its room is first restored; the announced set is kept in the reward bundle. No-op on a newer-build world. */
	static void announce(MinecraftServer server) {
		HallStateData d = HallState.peek(server).data();
		if (d.newer()) return;
		// An empty stored value splits into a single empty string; it is filtered out before the
		// list is saved again.
		java.util.List<String> told = new ArrayList<>(java.util.List.of(d.claimedOf(BUNDLE).getOrDefault(ARRIVED, "").split(",")));
		java.util.List<Effect> fresh = new ArrayList<>();
		// Each effect is announced at most once per world, because its name is stored before the
		// listeners run.
		for (Effect e : Effect.values()) if (has(e, d.restored()) && !told.contains(e.name())) { fresh.add(e); told.add(e.name()); }
		if (fresh.isEmpty()) return;
		String joined = String.join(",", told.stream().filter(s -> !s.isEmpty()).toList());
		// The announced set is saved before any listener runs, so a failing listener does not
		// cause a repeat announcement.
		HallState.get(server).update(s -> s.withClaimed(BUNDLE, ARRIVED, joined));
		// A listener's exception is logged and skipped, so the other listeners and effects still
		// fire.
		for (Effect e : fresh) for (Listener l : LISTENERS) try { l.arrived(server, e); }
			catch (RuntimeException ex) { UltimateSkyblock.LOGGER.error("Hall reward listener failed on {}", e, ex); }
	}

	/** Intentionally empty. */
	static void touch() {}

	/** Runs the effect of a freshly mended room. */
	public static void grant(MinecraftServer server, String room) {
		switch (room) {
			case "landing" -> HallLamp.mended(server);
			case "tide" -> { HomeWaymarks.sync(server);
				HallStateData d = HallState.peek(server).data();
				if (d.placed()) { BlockPos at = HallLayout.waymark(d);   // a bell rings at the waymark
					server.overworld().playSound(null, at, SoundEvents.BELL_BLOCK,
						SoundSource.BLOCKS, 1.5f, 0.8f); } }
			case "trophy" -> { grantCore(server); MoonBell.mended(server); }
			case "gallery" -> MapTable.mended(server);
			default -> {}
		}
	}

	/** Registers waypointing and, on player join, tells the player about the mended Lamp, Bell and Maps rooms. */
	static void registerWorld() {
		Waypointing.register();
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			// Deferred to the server thread, since the join callback may fire elsewhere and the
			// Hall state is read here.
			server.execute(() -> {
				if (Hall.mended(server, room(Effect.LAMP))) HallLamp.tell(handler.player);
				if (Hall.mended(server, room(Effect.BELL))) MoonBell.tell(handler.player);
				if (Hall.mended(server, room(Effect.MAPS))) MapTable.tell(handler.player);
			});
		});
	}

	/** Reports an act of an effect to telemetry. */
	static void note(MinecraftServer server, Effect effect, String act, @Nullable ServerPlayer who) {
		Telemetry.note(server, "hall_reward",
			effect.name().toLowerCase(Locale.ROOT) + ":" + act, who);
	}

	// ---- the trophy room's core pick ----

	/** Stores the chosen core kind if it is offered and the trophy room is not yet restored or a core is still owed. */
	public static boolean pickCore(MinecraftServer server, String kind) {
		boolean offered = IsletCores.kinds(server).stream().anyMatch(k -> k.kind().equals(kind));
		if (!offered) return false;
		// Once the trophy room is restored and the core granted, the pick is final; while a core
		// is still owed, it may change.
		if (Hall.restored(server, "trophy") && !owed(server)) return false;
		HallState.get(server).update(d -> d.withClaimed(BUNDLE, CORE, kind));
		return true;
	}

	/** The stored pick, or empty. */
	public static String picked(MinecraftServer server) {
		return HallState.peek(server).data().claimedOf(BUNDLE).getOrDefault(CORE, "");
	}

	private static boolean owed(MinecraftServer server) { return "1".equals(HallState.peek(server).data().claimedOf(BUNDLE).getOrDefault(OWED, "")); }

	/** Queues the picked core (or the first kind when none matches) for delivery; with no kinds available yet the core is marked as owed. */
	private static void grantCore(MinecraftServer server) {
		java.util.List<IsletCores.Kind> kinds = IsletCores.kinds(server);
		// When no core kinds exist yet, the core is marked as owed and granted later by settle.
		if (kinds.isEmpty()) { HallState.get(server).update(d -> d.withClaimed(BUNDLE, OWED, "1")); return; }
		String pick = picked(server);
		// An empty or unknown pick falls back to the first offered kind.
		IsletCores.Kind k = kinds.stream().filter(x -> x.kind().equals(pick)).findFirst().orElse(kinds.get(0));
		Deliveries.queue(server, "hall_core",
			"An Islet Core of " + k.kind().replace('_', ' ') + ", from the Trophy Room",
				java.util.List.of(IsletCores.core(k)));
		// Clearing the flag after queueing lets pickCore lock the pick and stops settle from
		// granting twice.
		HallState.get(server).update(d -> d.withClaimed(BUNDLE, OWED, ""));
	}

	/** Grants an owed core once core kinds are available. */
	public static void settle(MinecraftServer server) {
		if (owed(server) && !IsletCores.kinds(server).isEmpty()) grantCore(server);
	}
}
