/*
 * Tests two loot conditions on a started server. The first test builds a loot context over the
 * overworld with the empty parameter set. It checks the skyblock-world condition before and after
 * SkyblockState marks an island placed, then checks the skill chance condition on that same bare
 * context. The second test decodes the skill chance condition from JSON through its map codec. It
 * expects the lower-case ids to map to enum constants and an unknown skill to give an error
 * result.
 */
package no.garnera.ultimateskyblock.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the two loot conditions: the skyblock-world gate, and the skill chance's data format and no-roll outside a harvest. */
class LootConditionsTest {

    /**
     * JUnit makes a fresh directory for each test, so the server's saved state starts empty every
     * run.
     */
    @TempDir
    Path world;

    @Test
    void theWorldConditionPassesOnlyOnceTheIslandIsPlacedAndTheSkillChanceNeedsAHarvest() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        // The context holds no parameters at all, so it carries no player, tool or block; the
        // skill chance check below depends on that.
        LootContext context = new LootContext.Builder(
                new LootParams.Builder(server.overworld()).create(LootContextParamSets.EMPTY)).create(Optional.empty());
        // No island has been marked yet, so the world condition fails even though the level is the
        // overworld.
        assertFalse(SkyblockWorldCondition.INSTANCE.test(context));
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        assertTrue(SkyblockWorldCondition.INSTANCE.test(context));

        // Even with the DOUBLE bonus, the condition is false when the context carries nothing
        // harvested: no roll is made.
        assertFalse(new SkillChanceCondition(Skill.MINING, SkillChanceCondition.Bonus.DOUBLE).test(context));
    }

    @Test
    void theSkillChanceReadsItsIdsAndRefusesAnUnknownSkill() {
        // codec() turns the map codec into a full codec, so a plain JSON object can be parsed;
        // getOrThrow fails the test on any parse error.
        var read = SkillChanceCondition.MAP_CODEC.codec().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"skill\": \"woodcutting\", \"bonus\": \"sapling\"}")).getOrThrow();
        assertEquals(new SkillChanceCondition(Skill.WOODCUTTING, SkillChanceCondition.Bonus.SAPLING), read);
        // An unknown skill name makes parse return an error result rather than throw, which
        // isError checks.
        assertTrue(SkillChanceCondition.MAP_CODEC.codec().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"skill\": \"sailing\", \"bonus\": \"rare\"}")).isError());
    }
}
