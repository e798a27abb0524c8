/*
 * Registers a gamemaster-only command that prints the timings Perf has gathered, one translated
 * line per label with its call count and its mean and worst time in microseconds.
 */
package no.garnera.ultimateskyblock.core;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * {@code /skyblock perf} (gamemasters): lists what {@link Perf} recorded, per
 * label the call count, the mean and the worst call.
 */
public final class PerfCommand {

    private PerfCommand() {}

    public static void register() {
        // Brigadier merges this skyblock literal with any other registration of the same name, so
        // perf becomes one more branch under it.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) -> dispatcher.register(
                Commands.literal("skyblock")
                        .then(Commands.literal("perf")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> show(ctx.getSource())))));
    }

    private static int show(CommandSourceStack source) {
        // Perf keeps its stats in a TreeMap, so the lines come out sorted by label.
        final Map<String, Perf.Stat> stats = Perf.all();
        if (stats.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("perf.ultimateskyblock.none"), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("perf.ultimateskyblock.header"), false);

        // The loop walks a copied list of the entries, not the live map view.
        for (Map.Entry<String, Perf.Stat> e : new ArrayList<>(stats.entrySet())) {
            Perf.Stat s = e.getValue();
            // Locale.ROOT keeps the decimal point a dot on any server locale; a mean of 1234 ns
            // prints as 1.2.
            source.sendSuccess(() -> Component.translatable("perf.ultimateskyblock.line",
                    e.getKey(), s.calls,
                    String.format(Locale.ROOT, "%.1f", s.meanMicros()),
                    String.format(Locale.ROOT, "%.1f", s.maxMicros())), false);
        }
        // The command's result is the number of labels listed; the empty case above returns 0.
        return stats.size();
    }
}
