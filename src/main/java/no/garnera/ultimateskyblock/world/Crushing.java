/*
 * Turns the block under a landed anvil into the next step of a fixed table, then may damage the
 * anvil. onAnvilLand looks the block up in CHAINS, rolls that step's percent chance, and takes ore
 * from Catalyst where the step needs it. It then swaps the block and tells each registered
 * Listener. Only a crush that succeeds reaches the anvil chip roll.
 */
package no.garnera.ultimateskyblock.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;

import org.jspecify.annotations.Nullable;

/** Anvils landing on stone crush it down a step. */
public final class Crushing {

    /**
     * chance is a percent from 0 to 100. A non-null ore names what Catalyst.takeOre must succeed
     * in taking before the crush goes ahead.
     */
    private record Result(Block block, double chance, @Nullable String ore) {}

    /** Fired after a crush. */
    public interface Listener {
        void onCrush(ServerLevel level, BlockPos pos, Block from, Block to);
    }

    /**
     * Each landing does one lookup, so cobblestone becomes gravel on one landing and only becomes
     * sand on a later one.
     */
    private static final Map<Block, Result> CHAINS = new HashMap<>();

    /**
     * Plain steps use chance 100 and no ore, so they always succeed.
     */
    private static void add(Block from, Block to) {
        CHAINS.put(from, new Result(to, 100.0, null));
    }

    static {
        add(Blocks.COBBLESTONE, Blocks.GRAVEL);
        add(Blocks.COBBLED_DEEPSLATE, Blocks.GRAVEL);
        add(Blocks.GRAVEL, Blocks.SAND);
        add(Blocks.STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS);
        add(Blocks.DEEPSLATE_BRICKS, Blocks.CRACKED_DEEPSLATE_BRICKS);
        add(Blocks.DEEPSLATE_TILES, Blocks.CRACKED_DEEPSLATE_TILES);
        add(Blocks.NETHER_BRICKS, Blocks.CRACKED_NETHER_BRICKS);
        add(Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS);
        add(Blocks.TERRACOTTA, Blocks.RED_SAND);
        add(Blocks.NETHERRACK, Blocks.SOUL_SOIL);
        add(Blocks.SOUL_SOIL, Blocks.SOUL_SAND);
        add(Blocks.DRIPSTONE_BLOCK, Blocks.POINTED_DRIPSTONE);
        add(Blocks.SANDSTONE, Blocks.SAND);
        add(Blocks.RED_SANDSTONE, Blocks.RED_SAND);
        add(Blocks.MOSSY_COBBLESTONE, Blocks.GRAVEL);
        for (Block dead : new Block[]{Blocks.DEAD_TUBE_CORAL_BLOCK,
            Blocks.DEAD_BRAIN_CORAL_BLOCK, Blocks.DEAD_BUBBLE_CORAL_BLOCK,
            Blocks.DEAD_FIRE_CORAL_BLOCK, Blocks.DEAD_HORN_CORAL_BLOCK})
            add(dead, Blocks.SAND);

        // The only step bound by chance: blackstone becomes gilded only on a roll under 5, about
        // one landing in twenty, and only if gold can be taken.
        CHAINS.put(Blocks.BLACKSTONE, new Result(Blocks.GILDED_BLACKSTONE, 5.0, "gold"));
    }

    private static final List<Listener> LISTENERS = new ArrayList<>();

    private Crushing() {
    }

    /**
     * Listeners are only appended. Adding the same one twice makes it fire twice per crush.
     */
    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    // crushes the block under the landed anvil, then may chip the anvil itself
    public static void onAnvilLand(ServerLevel level, BlockPos anvilPos, BlockState anvil) {
        // Does nothing unless SkyblockState.isSkyblock reports true for this server.
        if (!SkyblockState.isSkyblock(level.getServer())) return;
        BlockPos target = anvilPos.below();
        BlockState before = level.getBlockState(target);
        Result result = CHAINS.get(before.getBlock());
        if (result == null) return;
        // nextDouble lies in [0, 1), so the product stays under 100 and plain steps always pass.
        // For blackstone a roll of 4.9 passes and 5.0 stops. Ore is taken only after this roll
        // succeeds.
        if (level.getRandom().nextDouble() * 100 >= result.chance()) return;
        if (result.ore() != null && !Catalyst.takeOre(level, target, result.ore())) return;

        // The effect uses the state id captured before the swap, so it shows the block being
        // crushed.
        level.levelEvent(2001, target, Block.getId(before)); // crack / break particles
        level.setBlockAndUpdate(target, result.block().defaultBlockState());
        for (Listener listener : LISTENERS)
            listener.onCrush(level, target, before.getBlock(), result.block());
        // An independent roll against anvilChipChance as a percent. AnvilBlock.damage returns null
        // when the anvil has no further damage stage, and the anvil is then removed with the break
        // event.
        if (level.getRandom().nextDouble() * 100 < SkyblockConfig
                .get().anvilChipChance) {
            BlockState damaged = AnvilBlock.damage(anvil);
            if (damaged == null) {
                level.removeBlock(anvilPos, false);
                level.levelEvent(1029, anvilPos, 0); // anvil break sound
            } else {
                level.setBlockAndUpdate(anvilPos, damaged);
            }
        }
    }
}
