package no.garnera.ultimateskyblock.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import no.garnera.ultimateskyblock.network.SessionPayload;
import no.garnera.ultimateskyblock.network.TrackerPayload;

/**
 * The client's copy of what this world runs, as the server reports it in a session
 * payload. Every flag is cleared on disconnect.
 */
public final class ClientSession {
    private ClientSession() {
    }

    private static boolean skyblock;
    private static boolean oathVowsEnabled;
    private static boolean crewMarksEnabled;
    private static boolean hauntsOptedOut;
    private static boolean loreEnabled;

    /** Wire it once, from the client mod's init. */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(SessionPayload.TYPE, (payload, context) -> {
            // Each payload overwrites every flag at once; a flag it leaves false turns that
            // feature off.
            skyblock = payload.skyblock();
            oathVowsEnabled = payload.oathVowsEnabled();
            crewMarksEnabled = payload.crewMarksEnabled();
            hauntsOptedOut = payload.hauntsOptedOut();
            loreEnabled = payload.loreEnabled();
        });
        ClientPlayNetworking.registerGlobalReceiver(TrackerPayload.TYPE, (payload, context) ->
                no.garnera.ultimateskyblock.client.hud.SkyblockHud.onTracker(payload));
        // Back to no session on disconnect: the next server will say what it runs.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            skyblock = false;
            oathVowsEnabled = false;
            crewMarksEnabled = false;
            hauntsOptedOut = false;
            loreEnabled = false;
            no.garnera.ultimateskyblock.client.hud.SkyblockHud.reset();
        });
    }

    /** True only on a world that answered it is running Skyblock. */
    public static boolean skyblock() {
        return skyblock;
    }

    /** Whether lore is on in a Skyblock world. */
    public static boolean loreOn() {
        // Every feature getter except hauntsOn also needs skyblock, so a stale flag has no effect
        // on other servers.
        return skyblock && loreEnabled;
    }

    /** Whether haunts show; on unless the player opted out. */
    public static boolean hauntsOn() {
        // Does not check skyblock, so haunts count as on even with no session.
        return !hauntsOptedOut;
    }

    /** Whether this world runs Oath gear at all, so its notice is worth drawing. */
    public static boolean oathVowsEnabled() {
        return skyblock && oathVowsEnabled;
    }

    /** Whether this world marks its crews, so its colours are worth wearing. */
    public static boolean crewMarksEnabled() {
        return skyblock && crewMarksEnabled;
    }
}
