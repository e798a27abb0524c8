/*
 * Registers the "alchemy" notes provider, which matches lava sources and amethyst blocks and turns
 * a requested state string into a note page. The default card shows the rule lines from
 * AlchemyRules and one button per process. Each button's command comes back into note() as
 * "process <name>", which renders need, do and get lines filled with config numbers. The "inspect"
 * state scans nearby lava sources against the layout from enclosure(), shows ghost blocks where
 * blocks are absent and records each result in AlchemyJournal. Most pages mark journal entries as
 * read before rendering.
 */
package no.garnera.ultimateskyblock.mechanic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.ui.GhostPreview;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;

public final class AlchemyNotes {

    private AlchemyNotes() {
    }

    public static void register() {
        Notes.register(new Notes.Provider() {
            public String id() {
                return "alchemy";
            }

            // A target without a position never matches. The fluid check runs first, so a lava
            // source matches whatever its block state is, while flowing lava falls through to the
            // amethyst block checks.
            public boolean matches(ServerPlayer p, Notes.Target t) {
                if (t.pos() == null) {
                    return false;
                }
                ServerLevel level = p.level();
                FluidState fluid = level.getFluidState(t.pos());
                if (fluid.is(FluidTags.LAVA) && fluid.isSource()) {
                    return true;
                }
                BlockState state = level.getBlockState(t.pos());
                return state.is(Blocks.BUDDING_AMETHYST)
                        || state.is(Blocks.AMETHYST_BLOCK)
                        || state.is(Blocks.AMETHYST_CLUSTER);
            }

            // Every matching target reports the same key state, so lava and amethyst targets both
            // lead to the inspection page.
            public String keyState(ServerPlayer p, Notes.Target t) {
                return "inspect";
            }

            public Notes.Note note(ServerPlayer p, String state) {
                // "process " is eight characters long, so substring(8) strips exactly that prefix;
                // for example, "process breeze" yields "breeze".
                if (state.startsWith("process ")) {
                    return AlchemyNotes.process(p, state.substring(8).trim());
                }
                return switch (state) {
                    case "inspect" -> AlchemyNotes.inspect(p);
                    case "notebook" -> AlchemyNotes.notebook(p);
                    case "build" -> AlchemyNotes.build(p);
                    // Any state not named here, including an empty one, falls back to the main
                    // card.
                    default -> AlchemyNotes.show(p);
                };
            }
        });
    }

    /**
     * This order sets the button order on the card, and process() rejects any name not in this
     * list.
     */
    private static final List<String> PROCESSES =
            List.of("breeze", "heavy_core", "elder_guardian", "budding_amethyst", "creaking_heart");

    /**
     * Every alchemy key shares this prefix, and the args fill the translation's placeholders.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("alchemy.ultimateskyblock." + key, args);
    }

    /** The page text: the rule lines when the rules are enabled, then the body. */
    public static List<Component> pageText() {
        ArrayList<Component> lines = new ArrayList<>();
        // The rule lines come straight from AlchemyRules, so the list stays empty until a rules
        // table has loaded.
        if (SkyblockConfig.get().alchemyRulesEnabled) {
            for (String key : AlchemyRules.ruleKeys()) {
                lines.add(Component.translatable(key));
            }
        }
        lines.add(tr("body"));
        return lines;
    }

    /**
     * The card: the page text, a button for each process, and buttons for the check and the
     * notebook.
     */
    private static Notes.Note show(ServerPlayer p) {
        AlchemyJournal.read(p, "hint");
        ArrayList<PageButton> buttons = new ArrayList<>();
        for (String process : PROCESSES) {
            // Each button's command is built from the process name, for example "skyblock alchemy
            // process breeze", which note() then routes to process().
            buttons.add(Pages.half(tr(process), tr(process + ".get"),
                    String.join(" ", "skyblock", "alchemy", "process", process)));
        }
        buttons.add(Pages.half(tr("check"), tr("check.tip"), "skyblock alchemy inspect"));
        buttons.add(Pages.half(tr("builds"), tr("builds.tip"), "skyblock alchemy notebook"));
        ArrayList<PageBlock> body = new ArrayList<>();
        for (Component line : pageText()) {
            body.add(Pages.line(line));
        }
        return new Notes.Note("notes", tr("title"), body, buttons, 2, "skyblock projects notes");
    }

    /** One process: what it needs, what to do, and what it gives, in order. */
    private static Notes.Note process(ServerPlayer p, String process) {
        // Process commands can carry any text, so unknown names show the main card instead of a
        // page with missing translations.
        if (!PROCESSES.contains(process)) {
            return show(p);
        }
        AlchemyJournal.read(p, "hint");
        AlchemyJournal.read(p, "conditions");
        no.garnera.ultimateskyblock.SkyblockConfig c = no.garnera.ultimateskyblock.SkyblockConfig.get();
        // The same array is passed to all three lines, so each translation picks the placeholders
        // it needs. "elder_guardian" takes no numbers and gets an empty array.
        Object[] numbers = switch (process) {
            case "breeze" -> new Object[] {seconds(c.blazeFreezeTicks), seconds(c.blazeConversionTicks)};
            case "heavy_core" -> new Object[] {percent(c.heavyCoreChance)};
            case "budding_amethyst" -> new Object[] {percent(c.buddingAmethystChance)};
            case "creaking_heart" -> new Object[] {percent(c.creakingHeartChance)};
            default -> new Object[] {};
        };
        ArrayList<PageBlock> body = new ArrayList<>();
        for (String part : List.of("need", "do", "get")) {
            body.add(Pages.line(Component.empty()
                    .append(tr("head." + part).withStyle(ChatFormatting.GOLD))
                    .append(" ").append(tr(process + "." + part, numbers))));
        }
        return new Notes.Note("notes", tr(process), body,
                List.of(Pages.row(tr("check"), tr("check.tip"), "skyblock alchemy inspect")),
                1, "skyblock alchemy");
    }

    /**
     * Ticks convert to seconds at 20 per second, and whole values print without a decimal; for
     * example, 40 gives "2" and 30 gives "1.5".
     */
    private static String seconds(int ticks) {
        return ticks % 20 == 0 ? String.valueOf(ticks / 20) : String.valueOf(ticks / 20.0);
    }

    private static String percent(double chance) {
        // The chance is printed as stored, without scaling, and whole values drop the ".0"; for
        // example, 25.0 gives "25" and 12.5 gives "12.5".
        return chance == Math.rint(chance) ? String.valueOf((long) chance) : String.valueOf(chance);
    }

    private static Notes.Note inspect(ServerPlayer p) {
        // Outside a skyblock world, the inspect state returns no note at all.
        if (!no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(p.level().getServer())) {
            return null;
        }
        ArrayList<String> lines = new ArrayList<>();
        // The scan covers a 9 by 7 by 9 box centred on the player's block, which is 567 positions.
        for (BlockPos pos : BlockPos.betweenClosed(p.blockPosition().offset(-4, -3, -4),
                p.blockPosition().offset(4, 3, 4))) {
            // Positions in unloaded chunks are skipped, so the scan only reads chunks already in
            // memory.
            if (!p.level().hasChunkAt(pos)) {
                continue;
            }
            FluidState fluid = p.level().getFluidState(pos);
            if (!fluid.is(FluidTags.LAVA) || !fluid.isSource()) {
                continue;
            }
            java.util.List<String> missing = missing(p.level(), pos);
            // The status string is resolved once, then used both for the page line and for the
            // journal record.
            String state = (missing.isEmpty()
                    ? tr("msg.valid")
                    : tr("msg.incomplete", missing.size())).getString();
            lines.add(pos.toShortString() + ": " + state);
            // At most six missing entries are listed per source, keeping one source from filling
            // the page.
            missing.stream().limit(6).forEach(lines::add);
            // Mark only the blocks that are missing.
            ArrayList<GhostPreview.Cell> ghosts = new ArrayList<>();
            enclosure(pos).forEach((cell, block) -> {
                if (p.level().hasChunkAt(cell) && !p.level().getBlockState(cell).is(block)) {
                    ghosts.add(new GhostPreview.Cell(cell, block));
                }
            });
            GhostPreview.show(java.util.List.of(p), ghosts, 0);
            AlchemyJournal.record(p.level(), pos, "budding_amethyst", state);
            // The check runs only after a whole source has been added, so the page can overshoot.
            // If two sources each list six missing blocks, the first brings the page to 7 lines
            // and the second to 14, and only then does the scan stop.
            if (lines.size() >= 8) { // stop once the page is full
                break;
            }
        }
        // Journal lines come after the scan lines, so the fallback line appears only when both are
        // empty.
        lines.addAll(AlchemyJournal.inspect(p));
        if (lines.isEmpty()) {
            lines.add(no.garnera.ultimateskyblock.progress.FieldText.tr(
                    "notes.ultimateskyblock.alchemy.nothing"));
        }
        return plain(no.garnera.ultimateskyblock.progress.FieldText.tr(
                "notes.ultimateskyblock.alchemy.check_title"), lines);
    }

    /** Calcite on every side of the source, each calcite flanked and backed by smooth basalt. */
    public static java.util.Map<BlockPos, net.minecraft.world.level.block.Block> enclosure(
            BlockPos center) {
        // Insertion order is kept, so each calcite cell is followed by its basalt cells. A basalt
        // cell can never land on a calcite cell or on the center. Basalt cells shared by two
        // calcite cells are written twice, so the map ends with 6 calcite and 18 basalt entries,
        // 24 in all.
        java.util.LinkedHashMap<BlockPos, net.minecraft.world.level.block.Block> result =
                new java.util.LinkedHashMap<>();
        for (net.minecraft.core.Direction inner : net.minecraft.core.Direction.values()) {
            BlockPos at = center.relative(inner);
            result.put(at, net.minecraft.world.level.block.Blocks.CALCITE);
            for (net.minecraft.core.Direction outer : net.minecraft.core.Direction.values()) {
                // Skipping the opposite direction leaves out the cell that leads back to the
                // source itself.
                if (outer != inner.getOpposite()) {
                    result.put(at.relative(outer),
                            net.minecraft.world.level.block.Blocks.SMOOTH_BASALT);
                }
            }
        }
        return result;
    }

    /** Every block of the enclosure around one source that is unloaded or not yet placed. */
    public static java.util.List<String> missing(net.minecraft.server.level.ServerLevel level,
            BlockPos center) {
        java.util.ArrayList<String> result = new java.util.ArrayList<>();
        // Unloaded cells are reported as unloaded, because their block cannot be read to tell
        // whether it is missing.
        enclosure(center).forEach((pos, block) -> {
            if (!level.hasChunkAt(pos)) {
                result.add(no.garnera.ultimateskyblock.progress.FieldText.tr(
                        "notes.ultimateskyblock.alchemy.unloaded", pos.toShortString()));
            } else if (!level.getBlockState(pos).is(block)) {
                result.add(block == net.minecraft.world.level.block.Blocks.CALCITE
                        ? no.garnera.ultimateskyblock.progress.FieldText.tr(
                                "notes.ultimateskyblock.alchemy.needs_calcite", pos.toShortString())
                        : no.garnera.ultimateskyblock.progress.FieldText.tr(
                                "notes.ultimateskyblock.alchemy.needs_basalt",
                                pos.toShortString()));
            }
        });
        return result;
    }

    private static Notes.Note build(ServerPlayer p) {
        // The build state only marks the conditions entry as read, then shows the main card.
        AlchemyJournal.read(p, "conditions");
        return show(p);
    }

    private static Notes.Note notebook(ServerPlayer p) {
        net.minecraft.server.MinecraftServer s = p.level().getServer();
        no.garnera.ultimateskyblock.team.TeamState team =
                no.garnera.ultimateskyblock.team.TeamState.get(s);
        ArrayList<String> lines = new ArrayList<>();
        lines.add(no.garnera.ultimateskyblock.progress.FieldText.tr(
                "notes.ultimateskyblock.alchemy.notebook"));
        // The team's installation keys are sorted and capped at 32. Keys with no archived text are
        // dropped, so fewer lines than keys may appear.
        team.distinct("alchemy_installations").stream().sorted().limit(32)
                .map(k -> no.garnera.ultimateskyblock.progress.BookState.get(s)
                        .archived("installation/" + k))
                .filter(java.util.Objects::nonNull)
                .forEach(lines::add);
        // Progress toward each build comes from the player's own journal, not the team.
        lines.addAll(AlchemyJournal.stages(p));
        return plain(no.garnera.ultimateskyblock.progress.FieldText.tr(
                "notes.ultimateskyblock.alchemy.builds_title"), lines);
    }

    /**
     * Plain pages use literal text that is already translated, carry no buttons and lead back to
     * "skyblock alchemy".
     */
    private static Notes.Note plain(String title, java.util.List<String> lines) {
        return new Notes.Note("notes", net.minecraft.network.chat.Component.literal(title),
                lines.stream().map(s -> Pages.line(
                        net.minecraft.network.chat.Component.literal(s))).toList(),
                java.util.List.of(), 1, "skyblock alchemy");
    }

}
