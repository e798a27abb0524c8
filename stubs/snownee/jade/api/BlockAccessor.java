// Stand-in for the Jade API's snownee.jade.api.BlockAccessor: the block Jade is describing.
package snownee.jade.api;

import net.minecraft.core.BlockPos;

public interface BlockAccessor {
    BlockPos getPosition();
}
