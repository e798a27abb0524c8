// Stand-in for the Jade API's snownee.jade.api.config.IPluginConfig: Jade's plugin settings.
package snownee.jade.api.config;

import net.minecraft.resources.Identifier;

public interface IPluginConfig {
    boolean get(Identifier key);
}
