package no.garnera.ultimateskyblock.turn;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Limits sculk spread once the Turn has begun and counts converted blocks per islet. */
public final class TurnSculk {
    /** Radius used to key a position to its islet centre. */
    private static final int ISLET_KEY_RADIUS = 40;

    private TurnSculk() {}

    static void register() {}

    /** Blocks spread everywhere when only affixes are on; otherwise near home, at a full islet, or near a lit copper lantern. */
    public static boolean blocked(ServerLevel level, BlockPos pos) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // The Turn rules apply only with the Turn enabled on a skyblock world; anywhere else
        // spread is never blocked here.
        if (!cfg.turnEnabled || !SkyblockState.isSkyblock(level.getServer())) return false;
        TurnState state = TurnState.get(level.getServer());
        if (!state.begun()) return false;
        // Affixes-only mode stops all sculk spread once the Turn has begun, before any distance or
        // count check.
        if (cfg.turnAffixesOnly) return true;
        BlockPos island = SkyblockState.get(level.getServer()).island();
        double dx = pos.getX() - island.getX(), dz = pos.getZ() - island.getZ();
        // Squared distances are compared in double so a large radius cannot overflow int; a radius
        // of 10 blocks at dx 6, dz 8 gives 100 <= 100, which blocks.
        if (dx * dx + dz * dz <= (double) cfg.turnSculkHomeRadiusBlocks * cfg.turnSculkHomeRadiusBlocks) return true;
        // The islet key must be derived exactly as in converted, or the cap would read a different
        // counter than the one being filled.
        if (state.sculk(TurnRules.keyFor(pos, state.centres(), ISLET_KEY_RADIUS)) >= cfg.turnSculkMaxBlocks) return true;
        return wardNear(level, pos, cfg.turnWardRadiusBlocks);
    }

    /**
     * Counts one converted block toward the islet of pos, so blocked can stop further spread there
     * once the cap is reached.
     */
    public static void converted(ServerLevel level, BlockPos pos) {
        if (!SkyblockConfig.get().turnEnabled || !SkyblockState.isSkyblock(level.getServer())) return;
        TurnState state = TurnState.get(level.getServer());
        String key = TurnRules.keyFor(pos, state.centres(), ISLET_KEY_RADIUS);
        int before = state.sculk(key);
        state.addSculk(key, 1);
        // Equality fires the telemetry note once, on the block that reaches the cap; with a cap of
        // 5, only the fifth conversion notes it.
        if (before + 1 == SkyblockConfig.get().turnSculkMaxBlocks)
            Telemetry.note(level.getServer(), "turn_sculk", key, null);
    }

    /** True when a copper lantern that is lit, or has no LIT property, lies within the radius. */
    static boolean wardNear(ServerLevel level, BlockPos pos, int radius) {
        // Scans a cube of side 2 * radius + 1, so the cost grows with the cube of the radius; a
        // radius of 8 checks 4913 positions.
        for (BlockPos check : BlockPos.betweenClosed(
                pos.offset(-radius, -radius, -radius), pos.offset(radius, radius, radius))) {
            BlockState state = level.getBlockState(check);
            if (state.isAir()) continue;
            String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            // Matches by registry path suffix so that every block whose id ends in copper_lantern
            // counts as a ward.
            if (!path.endsWith("copper_lantern")) continue;
            if (!state.hasProperty((Property) BlockStateProperties.LIT) || (Boolean) state.getValue((Property) BlockStateProperties.LIT)) return true;
        }
        return false;
    }
}
