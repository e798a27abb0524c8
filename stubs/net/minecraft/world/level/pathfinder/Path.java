// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: the block positions a mob walks through to a target.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = new ArrayList<>(nodes);
        this.target = target;
        this.reached = reached;
    }

    /** Whether the last node is the target (the target can be reached). */
    public boolean canReach() {
        return reached;
    }

    public BlockPos getTarget() {
        return target;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public BlockPos getNodePos(int index) {
        return nodes.get(index);
    }

    public BlockPos getEndNode() {
        return nodes.isEmpty() ? null : nodes.getLast();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public Path copy() {
        Path copy = new Path(nodes, target, reached);
        copy.nextNodeIndex = nextNodeIndex;
        return copy;
    }
}
