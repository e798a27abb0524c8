// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerBlockEntity: written from the mod's calls only;
// the banner's patterns (its banner_patterns component) are saved under "patterns".
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class BannerBlockEntity extends BlockEntity {
    public BannerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BANNER, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        input.read("patterns", BannerPatternLayers.CODEC).ifPresent(patterns -> applyComponents(
                DataComponentMap.builder().set(DataComponents.BANNER_PATTERNS, patterns).build(), DataComponentPatch.EMPTY));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        BannerPatternLayers patterns = components().get(DataComponents.BANNER_PATTERNS);
        // Only the patterns are kept here, where the game's banner also saves and loads its custom
        // name under "CustomName".
        if (patterns != null && !patterns.layers().isEmpty()) output.store("patterns", BannerPatternLayers.CODEC, patterns);
    }
}
