package no.garnera.ultimateskyblock.client.jade;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import no.garnera.ultimateskyblock.ui.LookLine;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Adds the look-at lines to Jade's own tooltip.
 *
 * <p>This plugin only answers Jade: {@link ClientJade#linesFor} supplies whatever the server last
 * said about the block under the crosshair, and Jade formats and places it.
 *
 * <p>Jade discovers this class through its {@code @WailaPlugin} annotation.
 */
@WailaPlugin
public class VoidhomeJadePlugin implements IWailaPlugin {

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Registered against Block.class, so Jade asks about every block; linesFor filters by
        // position.
        registration.registerBlockComponent(Provider.INSTANCE, Block.class);
    }

    /** Answers Jade from the client-side look-at answer, and remembers that it did. */
    enum Provider implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            List<LookLine> lines = ClientJade.linesFor(accessor.getPosition());
            // Nothing is added and nothing is stamped when the answer is for another block, so
            // showing() lapses after HOLD_TICKS.
            if (lines.isEmpty()) return;
            for (Component row : ClientJade.rows(lines)) tooltip.add(row);
            // Stamped only after the rows are added, so showing() reflects a row Jade actually
            // printed.
            ClientJade.shown(accessor.getPosition());
        }

        @Override
        public Identifier getUid() {
            // The identifier Jade uses to tell this provider apart, for example in its plugin
            // settings.
            return Identifier.fromNamespaceAndPath("ultimateskyblock", "look_at");
        }
    }
}
