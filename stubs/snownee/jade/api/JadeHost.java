// Stand-in only (no such type in Jade): what Jade keeps of its plugins' registrations, and the tooltip it builds for
// the block under the crosshair by running the block providers registered for that block's class, in order.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class JadeHost implements IWailaCommonRegistration, IWailaClientRegistration {
    private record Entry(IBlockComponentProvider provider, Class<? extends Block> blockClass) {}

    private final List<Entry> blocks = new ArrayList<>();

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        blocks.add(new Entry(provider, blockClass));
    }

    /** The tooltip's rows for the block (every plugin setting on). */
    public List<Component> tooltip(BlockState state, BlockPos pos) {
        List<Component> rows = new ArrayList<>();
        BlockAccessor accessor = () -> pos;
        for (Entry e : blocks) {
            if (e.blockClass().isInstance(state.getBlock())) e.provider().appendTooltip(rows::add, accessor, key -> true);
        }
        return rows;
    }
}
