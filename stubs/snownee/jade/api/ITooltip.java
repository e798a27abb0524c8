// Stand-in for the Jade API's snownee.jade.api.ITooltip: the lines of a Jade tooltip.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    void add(Component line);
}
