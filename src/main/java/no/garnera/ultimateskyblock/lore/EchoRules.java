package no.garnera.ultimateskyblock.lore;

import java.util.List;

/**
 * The echoes' pure rules: who hears a sound, the ducking bounds, and which letters are voiced.
 * No Minecraft types.
 */
public final class EchoRules {
	/** Ducking bounds: the score yields 4–6 dB under a speaker. */
	public static final double DUCK_MIN_DB = 4;
	public static final double DUCK_MAX_DB = 6;
	public static final double DUCK_DEFAULT_DB = 5;

	/** A requested listen starts at most once per this many ticks per player. */
	private static final int LISTEN_GAP_TICKS = 20;

	public enum Action {
		START,
		STOP
	}

	/** The bed groups. */
	public static final List<String> GROUPS = List.of("present", "found", "memory", "bestiary",
			"legend", "chorus");

	private EchoRules() {
	}

	/** Wick pages are not voiced. */
	public static boolean voiced(String letterId) {
		// Letter ids are expected without the prefix; any id starting with it is silent.
		return !letterId.startsWith("wick_page_");
	}

	/** The echo id of a letter. */
	public static String idOfLetter(String letterId) {
		return "letter/" + letterId;
	}

	/** The sound event an echo plays. */
	public static String eventId(String echoId) {
		// Example: "letter/a_b" becomes "echo.letter.a_b".
		return "echo." + echoId.replace('/', '.');
	}

	/** The bed sound event for a group. */
	public static String bedEventId(String group) {
		return "echo.bed." + group;
	}

	/** Asking for the echo that is already playing stops it; anything else starts. */
	public static Action listen(String playing, String asked) {
		// A null playing id never equals the request, so nothing playing always means START.
		return asked.equals(playing) ? Action.STOP : Action.START;
	}

	/** When viaOpen is set the player's option decides; otherwise the sound always reaches them. */
	public static boolean receives(boolean viaOpen, boolean optionOn) {
		return !viaOpen || optionOn;
	}

	/** In range, alive and not spectating. */
	public static boolean hears(double distSq, int radius, boolean alive, boolean spectator) {
		// The radius is squared as a double so large radii do not overflow int.
		return alive && !spectator && distSq <= (double) radius * radius;
	}

	/** Lore on, the echo collected, and the listen gap passed since the last listen. */
	public static boolean listenAllowed(boolean loreOn, boolean collected, long now, long last) {
		// Example: with last at -100 and now at 0, the gap is 100, so the first listen always
		// passes.
		return loreOn && collected && now - last >= LISTEN_GAP_TICKS;
	}

	/** Whether the group is one of the known bed groups. */
	public static boolean knownGroup(String group) {
		return group != null && GROUPS.contains(group);
	}

	/** A bed plays with the flag on, an echo playing, and a non-empty group. */
	public static boolean bedPlays(boolean flagOn, boolean echoPlaying, String group) {
		return flagOn && echoPlaying && group != null && !group.isEmpty();
	}

	/** Clamped to the 4–6 dB band; NaN falls to the default. */
	public static double clampDuck(double db) {
		// Example: 10 dB clamps to 6, 2 dB to 4, NaN gives 5.
		return Double.isNaN(db) ? DUCK_DEFAULT_DB : Math.max(DUCK_MIN_DB, Math.min(DUCK_MAX_DB, db));
	}

	/** The linear gain the score plays at while a voice speaks. */
	public static double duckFactor(double db) {
		// Example: 6 dB gives 10^(-0.3), about 0.50; 4 dB gives about 0.63.
		return Math.pow(10, -clampDuck(db) / 20);
	}
}
