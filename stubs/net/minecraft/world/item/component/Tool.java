// Stand-in for Minecraft's net.minecraft.world.item.component.Tool: mining rules of a tool.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock, boolean canDestroyBlocksInCreative) {
    /** Blocks of the tag mine at the speed, and drop (or not) as said; the first matching rule with a value wins. */
    public record Rule(TagKey<Block> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
        public static Rule minesAndDrops(TagKey<Block> blocks, float speed) {
            return new Rule(blocks, Optional.of(speed), Optional.of(true));
        }
    }

    public float getMiningSpeed(BlockState state) {
        for (Rule rule : rules) {
            if (rule.speed().isPresent() && state.is(rule.blocks())) return rule.speed().get();
        }
        return defaultMiningSpeed;
    }

    public boolean isCorrectForDrops(BlockState state) {
        for (Rule rule : rules) {
            if (rule.correctForDrops().isPresent() && state.is(rule.blocks())) return rule.correctForDrops().get();
        }
        return false;
    }
}
