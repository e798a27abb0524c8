/*
 * Supplies look-at lines for a catalyst vein. It reads the targeted position through
 * CatalystReadout.at and turns the resulting Info into translatable text. lines() assembles the
 * list, and text() picks the headline wording from cap, left and resting.
 */
package no.garnera.ultimateskyblock.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

/** Look-at lines for a catalyst vein: its state, its seal, the next rung and the solo bonus. */
public final class CatalystLook implements LookAt.Provider {

    /**
     * Builds up to four lines: state, seal if any, next rung if any, solo bonus if active.
     */
    @Override
    public List<LookLine> lines(ServerPlayer player, ServerLevel level, Notes.Target target) {
        // No lines for a target without a position, nor for a position that is not a vein face,
        // since Info.NONE has an empty kind.
        if (target.pos() == null) return List.of();
        CatalystReadout.Info info = CatalystReadout.at(level, target.pos());
        if (info.kind().isEmpty()) return List.of();
        Block next = Catalyst.nextRung(info.kind());
        List<LookLine> lines = new ArrayList<>(3);
        // A negative cap marks a wearing vein. For those, resting is ignored and the state line
        // always reads ready.
        boolean wear = info.cap() < 0;
        boolean resting = !wear && info.resting();
        Component state = Component.translatable(resting ? "look.ultimateskyblock.state.resting"
                : "look.ultimateskyblock.state.ready");
        lines.add(new LookLine(ItemStack.EMPTY, text(info), state));
        // When sealedNetheriteChanceFactor is above zero, every seal shows the same half key.
        // Otherwise the key ends with the seal name, so sealed "x" gives
        // seal.ultimateskyblock.sealed.x.
        if (!info.sealed().isEmpty())
            lines.add(new LookLine(ItemStack.EMPTY, Component.translatable(
                    SkyblockConfig.get().sealedNetheriteChanceFactor > 0
                            ? "seal.ultimateskyblock.half"
                            : "seal.ultimateskyblock.sealed." + info.sealed()),
                    Component.empty()));
        // Added only when nextRung returns a block, and that block doubles as the line's item
        // icon.
        if (next != null)
            lines.add(new LookLine(new ItemStack(next),
                    Component.translatable("look.ultimateskyblock.next_rung", next.getName()),
                    Component.empty()));
        // The solo bonus line goes under the vein's own, since the first answer ends the search.
        lines.addAll(LoneHand.lines(level.getServer(), level, info.face()));
        return lines;
    }

    static Component text(CatalystReadout.Info i) {
        Component vein = Component.translatable("vein.ultimateskyblock." + i.kind());
        // In the wear case, a left of zero or more shows what remains and the cap's magnitude:
        // left 3 with cap -8 gives the arguments (vein, 3, 8). A negative left shows the unlimited
        // text. With a cap of zero or more, resting picks between two keys, both given left.
        if (i.cap() < 0) return i.left() >= 0
                ? Component.translatable("hud.ultimateskyblock.vein_wear", vein, i.left(), -i.cap())
                : Component.translatable("hud.ultimateskyblock.vein_unlimited", vein);
        return Component.translatable(i.resting() ? "hud.ultimateskyblock.vein_resting"
                : "hud.ultimateskyblock.vein", vein, i.left());
    }
}
