/*
 * Picks which data-driven reading applies to the book and explains why. load parses
 * book/readings.json into Row records, each holding a list of JSON conditions, a minimum tier and
 * a reward option, and publishes the whole list at server start and after each data pack reload.
 * read walks the rows in file order and returns the index of the first row whose tier floor is met
 * and whose every condition passes holds; option and why then look up that same index. laggard
 * serves both the skill_lag condition and other callers that need the member furthest behind.
 */
package no.garnera.ultimateskyblock.progress;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.seal.Seals;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.Trader;
import no.garnera.ultimateskyblock.trader.TraderState;

import org.jspecify.annotations.Nullable;

/**
 * The book's readings: data, not code — book/readings.json holds them in order, and the first whose conditions all hold at the book's tier is the one read.
 */
public final class Readings {
    /**
     * One reading: its raw JSON conditions, which stay unparsed and are tested each time by holds,
     * the lowest book tier at which it applies, and the option it offers.
     */
    public record Row(List<JsonObject> when, int minTier, RewardService.Option option) {
    }

    /**
     * load replaces this list as a whole and never mutates it. Readers copy the reference into a
     * local first, so a single call works on one consistent list even if a reload swaps it
     * meanwhile.
     */
    private static volatile List<Row> rows = List.of();

    private Readings() {
    }

    /**
     * Both hooks run load, so the list fills once the server has started and refreshes on every
     * data pack reload. Until then it is empty and read returns -1.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(Readings::load);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((s, m, ok) -> load(s));
    }

    /**
     * The index of the reading a book at this tier stands for, or -1.
     */
    public static int read(MinecraftServer server, int tier) {
        List<Row> list = rows;
        for (int i = 0; i < list.size(); i++) {
            Row r = list.get(i);
            // Order matters, because an earlier matching row hides every later one. A row with an
            // empty when list matches on tier alone, since allMatch over no conditions is true.
            if (tier >= r.minTier() && r.when().stream().allMatch(c -> holds(server, c))) {
                return i;
            }
        }
        return -1;
    }

    public static RewardService.@Nullable Option option(int index) {
        List<Row> list = rows;
        // Returns null for -1 or for any index past the current list, so an index kept from before
        // a reload that shrank the list gives null instead of an exception.
        return index >= 0 && index < list.size() ? list.get(index).option() : null;
    }

    /**
     * Tests one condition against the team's saved state, reading that type's own JSON fields. A
     * missing field throws. An unknown type counts as false, so a row that contains one can never
     * match.
     */
    static boolean holds(MinecraftServer server, JsonObject c) {
        TeamState team = TeamState.get(server);
        return switch (c.get("type").getAsString()) {
            // The member-based checks pass if any single member qualifies, not only when all
            // members do.
            case "kept_wake" -> team.members().stream().anyMatch(m -> team.keptWake(UUID.fromString(m)).isPresent());
            case "hearts_lost" ->
                    team.members().stream().anyMatch(m -> team.heartsLost(UUID.fromString(m)) >= c.get("min").getAsInt());
            case "codex_lacks" -> !team.distinct("codex").contains(c.get("item").getAsString());
            case "codex_has" -> team.distinct("codex").contains(c.get("item").getAsString());
            // True when some sworn member lags by at least the given levels; for example, levels 3
            // with a crew best of 10 and a favoured skill at 7 qualifies.
            case "skill_lag" -> laggard(server, c.get("levels").getAsInt()) != null;
            case "seal_closed" -> Seals.closed(server, c.get("seal").getAsString());
            // Reputation is compared only after at least one trade, so a team that has never
            // traded never matches.
            case "rep_below_cap" ->
                    TraderState.get(server).traded() && TraderState.get(server).reputationTier(server) < Trader.bookCap(server);
            // done and not_done compare the exact challenge string against the team's distinct
            // advancement entries.
            case "done" -> team.distinct("advancements").contains(c.get("challenge").getAsString());
            case "not_done" -> !team.distinct("advancements").contains(c.get("challenge").getAsString());
            default -> false;
        };
    }

    /**
     * Why this reading stands: one clause per condition of the reading, joined into one line; empty for an unknown index.
     */
    public static net.minecraft.network.chat.Component why(MinecraftServer server, int index) {
        List<Row> list = rows;
        if (index < 0 || index >= list.size()) {
            return net.minecraft.network.chat.Component.empty();
        }
        net.minecraft.network.chat.MutableComponent out = net.minecraft.network.chat.Component.empty();
        boolean first = true;
        for (JsonObject c : list.get(index).when()) {
            net.minecraft.network.chat.Component part = reason(server, c);
            // Conditions that reason cannot word are skipped without leaving a stray joiner,
            // because first only clears once a clause has been appended.
            if (part == null) continue;
            if (!first) out.append(net.minecraft.network.chat.Component.translatable("reading.ultimateskyblock.why.and"));
            out.append(part);
            first = false;
        }
        // If no condition was worded, the result is empty instead of the wrapper sentence with
        // nothing inside.
        return first ? net.minecraft.network.chat.Component.empty() : net.minecraft.network.chat.Component.translatable("reading.ultimateskyblock.why", out);
    }

    /**
     * Builds the clause for one condition from the same fields holds reads. seal_closed appends
     * the seal name to its key, so each seal needs its own translation.
     */
    private static net.minecraft.network.chat.@Nullable Component reason(MinecraftServer server, JsonObject c) {
        return switch (c.get("type").getAsString()) {
            case "skill_lag" ->
                    net.minecraft.network.chat.Component.translatable("reading.ultimateskyblock.why.skill_lag", c.get("levels").getAsInt());
            case "hearts_lost" ->
                    net.minecraft.network.chat.Component.translatable("reading.ultimateskyblock.why.hearts_lost", c.get("min").getAsInt());
            case "kept_wake" -> net.minecraft.network.chat.Component.translatable("reading.ultimateskyblock.why.kept_wake");
            case "codex_lacks" ->
                    net.minecraft.network.chat.Component.translatable("reading.ultimateskyblock.why.codex_lacks", item(c.get("item").getAsString()));
            case "codex_has" ->
                    net.minecraft.network.chat.Component.translatable("reading.ultimateskyblock.why.codex_has", item(c.get("item").getAsString()));
            case "seal_closed" ->
                    net.minecraft.network.chat.Component.translatable("reading.ultimateskyblock.why.seal_closed." + c.get("seal").getAsString());
            case "rep_below_cap" ->
                    net.minecraft.network.chat.Component.translatable("reading.ultimateskyblock.why.rep_below_cap");
            case "done" ->
                    net.minecraft.network.chat.Component.translatable("reading.ultimateskyblock.why.done", challenge(server, c.get("challenge").getAsString()));
            case "not_done" ->
                    net.minecraft.network.chat.Component.translatable("reading.ultimateskyblock.why.not_done", challenge(server, c.get("challenge").getAsString()));
            default -> null;
        };
    }

    /**
     * Gives the item's translated name when the id parses and names a registered item; otherwise
     * it shows the raw id text.
     */
    private static net.minecraft.network.chat.Component item(String id) {
        net.minecraft.resources.Identifier parsed = net.minecraft.resources.Identifier.tryParse(id);
        return parsed == null ? net.minecraft.network.chat.Component.literal(id)
                : net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(parsed)
                .<net.minecraft.network.chat.Component>map(it -> net.minecraft.network.chat.Component.translatable(it.getDescriptionId()))
                .orElse(net.minecraft.network.chat.Component.literal(id));
    }

    /**
     * Uses the advancement's display title when it has one. Unparsable ids, unknown advancements
     * and advancements without display info fall back to the raw id.
     */
    private static net.minecraft.network.chat.Component challenge(MinecraftServer server, String id) {
        net.minecraft.resources.Identifier parsed = net.minecraft.resources.Identifier.tryParse(id);
        net.minecraft.advancements.AdvancementHolder holder = parsed == null ? null : server.getAdvancements().get(parsed);
        return holder == null ? net.minecraft.network.chat.Component.literal(id)
                : holder.value().display().map(net.minecraft.advancements.DisplayInfo::title)
                .orElse(net.minecraft.network.chat.Component.literal(id));
    }

    /**
     * The sworn member whose favoured skill lags the crew's best by at least the given number of levels, the furthest behind, or null.
     */
    public static @Nullable UUID laggard(MinecraftServer server, int levels) {
        TeamState team = TeamState.get(server);
        // best is the highest level in any skill across every member, including members who have
        // no oath.
        int best = 0;
        for (String m : team.members()) {
            for (Skill s : Skill.values()) {
                best = Math.max(best, Skills.level(server, UUID.fromString(m), s));
            }
        }
        UUID worst = null;
        // Starting gap at levels - 1 makes behind > gap mean behind >= levels. With levels 3, a
        // member 2 behind is ignored and a member 3 behind is picked.
        int gap = levels - 1;
        for (String m : team.members()) {
            UUID id = UUID.fromString(m);
            Oath o = Oaths.of(server, id);
            // A member without an oath has no favoured skill and is never chosen.
            if (o == null) continue;
            int behind = best - Skills.level(server, id, o.favoured());
            // The strict comparison keeps the first member found when two trail by the same
            // amount.
            if (behind > gap) {
                gap = behind;
                worst = id;
            }
        }
        return worst;
    }

    private static void load(MinecraftServer server) {
        // Registry-aware JSON ops let RewardService.option resolve registry entries while it
        // decodes each option.
        var ops = net.minecraft.resources.RegistryOps.create(com.mojang.serialization.JsonOps.INSTANCE, server.registryAccess());
        java.util.function.BiFunction<net.minecraft.resources.RegistryOps<com.google.gson.JsonElement>, JsonObject, RewardService.Option> parse = RewardService::option;
        List<Row> loaded = new ArrayList<>();
        server.getResourceManager()
                .getResource(net.minecraft.resources.Identifier.fromNamespaceAndPath("ultimateskyblock", "book/readings.json"))
                .ifPresent(res -> {
                    try (java.io.Reader r = res.openAsReader()) {
                        for (JsonElement e : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("readings")) {
                            JsonObject o = e.getAsJsonObject();
                            List<JsonObject> when = new ArrayList<>();
                            o.getAsJsonArray("when").forEach(c -> when.add(c.getAsJsonObject()));
                            // List.copyOf keeps each row's conditions fixed after loading.
                            loaded.add(new Row(List.copyOf(when), o.get("min_tier").getAsInt(), parse.apply(ops, o.getAsJsonObject("option"))));
                        }
                    } catch (IOException | RuntimeException e) {
                        // On a read or parse error, the rows parsed before the failure are still
                        // published. If the file is absent, the list ends up empty.
                        UltimateSkyblock.LOGGER.error("Could not load the book's readings", e);
                    }
                });
        rows = List.copyOf(loaded);
    }
}
