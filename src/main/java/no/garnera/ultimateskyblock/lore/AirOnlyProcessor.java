/*
 * A stateless structure processor that filters template blocks: each one is placed only if the
 * world position it lands on is currently air, so existing blocks stay. Only one instance exists;
 * its unit codec always yields that instance, and it is registered as ultimateskyblock:air_only.
 */
package no.garnera.ultimateskyblock.lore;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/** Places a template block only where the world holds air, so existing blocks are never replaced. */
public final class AirOnlyProcessor implements StructureProcessor {
    public static final AirOnlyProcessor INSTANCE = new AirOnlyProcessor();
    public static final MapCodec<AirOnlyProcessor> CODEC = MapCodec.unit(INSTANCE);

    private AirOnlyProcessor() {}

    public static void register() {
        Registry.register(BuiltInRegistries.STRUCTURE_PROCESSOR,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "air_only"), CODEC);
    }

    @Override
    public StructureTemplate.@Nullable StructureBlockInfo processBlock(final LevelReader level, final BlockPos offset,
            final BlockPos pos, final BlockPos pivot,
            final StructureTemplate.StructureBlockInfo current, final StructurePlaceSettings settings) {
        // Returning null drops the block from placement. The check reads the world before this
        // block is placed, at current.pos(), the block's already-transformed world position.
        return level.getBlockState(current.pos()).isAir() ? current : null;
    }

    @Override
    public MapCodec<? extends StructureProcessor> codec() {
        return CODEC;
    }
}
