package no.garnera.ultimateskyblock.core;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Which version created this world, as recorded in
 * {@link no.garnera.ultimateskyblock.world.SkyblockState#born()}.
 */
public final class WorldAge {
    /** The first 4.1 version. */
    public static final String FIRST_41 = "4.1.0";

    private WorldAge() {
    }

    /** The version that created this world. */
    public static String born(MinecraftServer server) {
        return SkyblockState.peek(server).born();
    }

    /**
     * True when the world was born from a version before {@code version}.
     */
    public static boolean bornBefore(MinecraftServer server, String version) {
        // The comparison rules live in UpgradeRules.before; an empty birth version is compared as
        // it stands.
        return UpgradeRules.before(born(server), version);
    }

    /** The running mod version, never earlier than {@link #FIRST_41}. */
    public static String currentVersion() {
        String mod = FabricLoader.getInstance().getModContainer("ultimateskyblock")
                .map(m -> m.getMetadata().getVersion().getFriendlyString())
                .orElse(FIRST_41);
        // a missing mod container or an earlier version counts as FIRST_41
        return UpgradeRules.before(mod, FIRST_41) ? FIRST_41 : mod;
    }
}
