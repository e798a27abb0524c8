// Stand-in for the Jade API's snownee.jade.api.IWailaClientRegistration: where a plugin adds its client providers.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

public interface IWailaClientRegistration {
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
