/*
 * Builds the look-at lines for a tally block. The first line shows the item count summed over
 * every window bucket and the rounded hourly rate, with a counting state only while the block is
 * active. Once the farm ledger is unlocked, a second line gives the ledger's hour and today
 * totals. A third line appears only when the tally reports a stop reason.
 */
package no.garnera.ultimateskyblock.tally;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.auto.Unlocks;
import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

/** Look-at lines for a tally: count and rate, plus ledger lines once unlocked. */
public final class TallyLook implements LookAt.Provider {

    @Override
    public List<LookLine> lines(final ServerPlayer player, final ServerLevel level, final Notes.Target target) {
        // No lines at all when the target has no position or the block entity there is not a
        // tally.
        if (target.pos() == null || !(level.getBlockEntity(target.pos()) instanceof TallyBlockEntity tally)) return List.of();

        final TallyWindow window = tally.window();
        // Sums every bucket, including the one still being filled, as longs.
        final long counted = window.totals().values().stream().mapToLong(Integer::longValue).sum();
        final long perHour = Math.round(window.totalPerHour());
        final Component state = level.getBlockState(target.pos()).getValue(TallyBlock.ACTIVE)
                ? Component.translatable("look.ultimateskyblock.state.counting")
                : Component.empty();
        final ItemStack icon = new ItemStack(level.getBlockState(target.pos()).getBlock());
        final LookLine rate = new LookLine(
                icon,
                Component.translatable("look.ultimateskyblock.tally", counted, perHour),
                state);
        // Ledger lines only once the farm ledger is unlocked.
        if (!Unlocks.open(level.getServer(), Unlocks.Piece.FARM_LEDGER)) return List.of(rate);

        final LedgerRules.Book book = tally.book();
        // Today's total adds the "other" entry to each listed kind; e.g. other 3 with kinds at 10
        // and 5 gives 18.
        long today = book.today("other");
        for (final String kind : book.kinds()) today += book.today(kind);
        final List<LookLine> lines = new ArrayList<>(List.of(rate,
                LookLine.of(Component.translatable("auto.ultimateskyblock.ledger.look.hour",
                        FarmLedgerBook.grouped(book.hour()), FarmLedgerBook.grouped(today)))));
        // Say why the tally is stopped, if it is.
        final LedgerRules.Stop stop = tally.standing();
        if (stop != null) {
            // The key suffix is the stop's name lower-cased with the root locale, so BLOCKED
            // becomes "...look.blocked" whatever the server's default locale is.
            lines.add(new LookLine(icon,
                    Component.translatable("auto.ultimateskyblock.ledger.look." + stop.name().toLowerCase(Locale.ROOT)),
                    Component.empty()));
        }
        return lines;
    }
}
