/*
 * Starts a server on a temporary world, loads the band and signal lists from the mod's data, and
 * checks three things. The woodland kind maps to the first_crew band, it is a known signal kind,
 * and that band's crate loot table yields items. The loot types must be registered before the
 * server starts so the crate table can use them.
 */
package no.garnera.ultimateskyblock.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the islet lists as the mod loads them: the first islet's kind has its band, its kit and a crate to fill. */
class IsletDataTest {

    @TempDir
    Path world;

    @Test
    void theFirstIsletsKindHasABandAKitAndABandCrate() {
        no.garnera.ultimateskyblock.lore.IsletRingCondition.register();            // the crate's loot types, as mod init
        no.garnera.ultimateskyblock.lore.IsletPaletteChanceCondition.register();   // registers them
        no.garnera.ultimateskyblock.lore.IsletMapFunction.register();
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        // Both lists are read from the started server, so they come after startServer.
        Bands.load(server);
        IsletSignals.load(server);
        String band = Bands.bandOf("woodland");
        assertEquals("first_crew", band);
        assertTrue(IsletSignals.kinds().contains("woodland"));
        var crate = server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "crate/" + band)));
        // A chest context with only an origin is enough for this table to roll; an empty result
        // fails the test.
        assertFalse(crate.getRandomItems(new LootParams.Builder(server.overworld())
                .withParameter(LootContextParams.ORIGIN, Vec3.ZERO).create(LootContextParamSets.CHEST)).isEmpty());
    }
}
