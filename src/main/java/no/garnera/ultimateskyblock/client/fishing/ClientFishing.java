package no.garnera.ultimateskyblock.client.fishing;

/**
 * Everything the fishing layer needs on the client, registered in one call.
 */
public final class ClientFishing {
    private ClientFishing() {}

    /**
     * Order of these calls matters only if one depends on another's receivers being in place
     * first.
     */
    public static void register() {
        ClientTugs.register();
        ClientSurge.register();
        ClientJournal.register();
        ClientLegends.register();
    }
}
