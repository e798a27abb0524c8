/*
 * Tracks a crew goal pin and a personal goal pin, builds the tracker payload and the goals page
 * from them, and keeps a per-player "returner ledger" of team progress. Pins are stored as plain
 * strings in BookState: the crew pin under one key shared by every player, and the personal pin
 * under a key that includes the player's UUID. tracked() reads both pins and layers them over
 * Tracker's suggestion, and show() renders that payload together with pin, clear, hand and recap
 * buttons. The ledger stores a JSON array of snapshot entries under "recap/<uuid>". changes()
 * compares the live snapshot against that array, and acknowledge() overwrites it, so the recap
 * only reports what was completed since the last acknowledgement.
 */
package no.garnera.ultimateskyblock.progress;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.fishing.JournalState;
import no.garnera.ultimateskyblock.fishing.Species;
import no.garnera.ultimateskyblock.network.ToastPayload;
import no.garnera.ultimateskyblock.network.TrackerPayload;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.OnboardingTriggers;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Personal and crew goal tracking, the returner ledger, and the goals page. */
public final class Goals {
    private Goals() {
    }

    /**
     * Builds the command tree: bare "goals" opens the page, "crew"/"personal" take a greedy string
     * so the goal text may contain spaces, "hand" pins the held item, "recap" opens the ledger and
     * "dismiss" acknowledges it; each branch returns the int its handler gives as the command
     * result.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("goals")
                .executes(c -> show(c.getSource().getPlayerOrException()))
                .then(Commands.literal("crew").then(Commands.argument("goal", StringArgumentType.greedyString())
                        .executes(c -> pinned(c.getSource().getPlayerOrException(), true,
                                StringArgumentType.getString(c, "goal")))))
                .then(Commands.literal("personal").then(Commands.argument("goal", StringArgumentType.greedyString())
                        .executes(c -> pinned(c.getSource().getPlayerOrException(), false,
                                StringArgumentType.getString(c, "goal")))))
                .then(Commands.literal("hand").executes(c -> hand(c.getSource().getPlayerOrException())))
                .then(Commands.literal("recap").executes(c -> recap(c.getSource().getPlayerOrException(), false)))
                .then(Commands.literal("dismiss").executes(c -> recap(c.getSource().getPlayerOrException(), true)));
    }

    public static void register() {
        // s.execute defers onJoin onto the server thread rather than running it on the connection
        // callback's thread.
        ServerPlayConnectionEvents.JOIN.register((h, sender, s) -> s.execute(() -> onJoin(h.player, s)));
        // Uses the same condition onJoin uses for the first snapshot, so a player who has an
        // existing snapshot or a settled welcome is re-acknowledged here, while a first snapshot
        // is still never taken before the welcome is settled.
        Leaving.register("goals.acknowledge", p -> {
            MinecraftServer s = p.level().getServer();
            if (SkyblockState.isSkyblock(s) && (BookState.get(s).archived("recap/" + p.getUUID()) != null
                    || welcomeSettled(p))) {
                acknowledge(p);
            }
        });
    }

    // --- Returner ledger ------------------------------------------------------------------------

    public static void onJoin(ServerPlayer player, MinecraftServer s) {
        // Non-skyblock servers get neither onboarding nor a ledger.
        if (!SkyblockState.isSkyblock(s)) {
            return;
        }
        String key = "recap/" + player.getUUID();
        if (BookState.get(s).archived(key) == null) {
            // No snapshot yet: show the onboarding dialogue or owed hint, and only take the first
            // snapshot once the welcome has been shown or is not needed.
            boolean shown = OnboardingTriggers.lateJoin(player, s)
                    || Hints.onOwed(player, "joined_first");
            // When neither holds, no snapshot is stored, so the next join takes this branch again
            // and retries the welcome.
            if (shown || welcomeSettled(player)) {
                acknowledge(player);
            }
            return;
        }
        // Returners with unread changes get a short notice; the full recap is opened by command.
        if (!changes(player).isEmpty()) {
            awayToast(player);
        }
    }

    /**
     * Counting disabled hints as settled lets players on servers with hints off still get a first
     * snapshot, which would otherwise never be taken.
     */
    private static boolean welcomeSettled(ServerPlayer p) {
        return Hints.told(p, "welcome")
                || !SkyblockConfig.get().hintsEnabled;
    }

    private static void awayToast(ServerPlayer player) {
        // canSend checks that the client registered the toast payload type, so clients without it
        // are not sent an unknown packet.
        if (ServerPlayNetworking.canSend(player, ToastPayload.TYPE)) {
            ServerPlayNetworking.send(player, new ToastPayload(new ItemStack(Items.WRITABLE_BOOK),
                    Component.translatable("screen.ultimateskyblock.ledger.waiting.toast.away"),
                    Component.translatable("screen.ultimateskyblock.ledger.waiting.toast.read",
                            Component.keybind("key.ultimateskyblock.notes"))));
        } else {
            // Clients that cannot receive the toast get an overlay message instead.
            Overlay.send(player, tr("away_chat"));
        }
    }

    // --- Goal pinning: one crew pin and one personal pin per player ------------------------------

    private static MutableComponent tr(String key, Object... args) {
        // Every message built here lives under "goals.ultimateskyblock."; for example
        // tr("refused") resolves the key "goals.ultimateskyblock.refused".
        return Component.translatable("goals.ultimateskyblock." + key, args);
    }

    private static String key(ServerPlayer p, boolean crew) {
        // The crew key ignores p, so a crew pin set by one player replaces the crew pin for all
        // players on the server; personal pins are separate per UUID.
        return crew ? "goal/crew" : "goal/personal/" + p.getUUID();
    }

    public static String pinned(ServerPlayer p, boolean crew) {
        // Maps a missing entry to "", so callers test isEmpty() instead of null, and a cleared pin
        // (archived as "") reads the same as one never set.
        return Objects.requireNonNullElse(BookState.get(p.level().getServer()).archived(key(p, crew)), "");
    }

    private static String label(ServerPlayer p, String value) {
        // Checks run in a fixed order: empty, project, species, advancement with display, item,
        // and then a fallback. For example, "minecraft:diamond" has no advancement, so it falls
        // through to the item's hover name.
        if (value.isEmpty()) {
            return "None";
        }
        if (PROJECTS.contains(value)) {
            return switch (value) {
                case "harbour" -> "First Harbour";
                case "working" -> "Working Island";
                // Only "homecoming" reaches the default, since PROJECTS has exactly three members.
                default -> "Homecoming";
            };
        }
        // substring(8) strips the eight characters of "species/", leaving the species id.
        if (value.startsWith("species/") && Species.byId(value.substring(8)) != null) {
            return FieldText.text(Species.byId(value.substring(8)).displayName());
        }
        // tryParse yields null for strings that are not valid identifiers, which ends the lookup
        // here.
        Identifier id = Identifier.tryParse(value);
        if (id == null) {
            return "Unavailable goal";
        }
        AdvancementHolder h = p.level().getServer().getAdvancements().get(id);
        if (h != null && h.value().display().isPresent()) {
            return FieldText.text(h.value().display().get().title());
        }
        if (BuiltInRegistries.ITEM.containsKey(id)) {
            return FieldText.text(new ItemStack(BuiltInRegistries.ITEM.getValue(id)).getHoverName());
        }
        return "Unavailable goal";
    }

    /**
     * Command wrapper around pin: it warns only on refusal, reopens the page in both cases and
     * passes pin's 0 or 1 back as the command result.
     */
    private static int pinned(ServerPlayer p, boolean crew, String value) {
        int done = pin(p, crew, value);
        if (done == 0) {
            Overlay.send(p, tr("refused").withStyle(ChatFormatting.YELLOW));
        }
        show(p);
        return done;
    }

    /** Validates and stores a pin; "clear" or an empty value removes it. Returns 1 on success. */
    public static int pin(ServerPlayer p, boolean crew, String value) {
        // Returning 0 makes pinned() show the refusal message.
        MinecraftServer s = p.level().getServer();
        if (!SkyblockState.isSkyblock(s)) {
            return 0;
        }
        // The literal "clear" is the sentinel the page's clear buttons send; it becomes the empty
        // string that removes the pin.
        if (value.equals("clear")) {
            value = "";
        }
        if (!value.isEmpty()) {
            // Reject values that do not name a known project, open advancement, species or item.
            if (crew) {
                Identifier id = Identifier.tryParse(value);
                AdvancementHolder h = id == null ? null : s.getAdvancements().get(id);
                // A crew pin must be a project id or an existing advancement that
                // Tracker.candidate accepts for the open tier and the team's completed set.
                // Personal pins accept only species and items, so a project or advancement id is
                // refused there unless it also happens to name an item.
                if (!PROJECTS.contains(value) && (h == null || !Tracker.candidate(h,
                        TeamState.get(s).openTier(), TeamState.get(s).distinct("advancements")))) {
                    return 0;
                }
            } else if (value.startsWith("species/")) {
                if (Species.byId(value.substring(8)) == null) {
                    return 0;
                }
            } else {
                Identifier id = Identifier.tryParse(value);
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                    return 0;
                }
            }
        }
        // Overwrites whatever was stored, which keeps at most one pin of each kind.
        BookState.get(s).archive(key(p, crew), value);
        Overlay.send(p, value.isEmpty() ? tr("cleared")
                : tr(crew ? "set_crew" : "set_own", label(p, value)).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /** The crew pin replaces the suggested goal; the personal pin is appended as an extra line. */
    public static TrackerPayload tracked(ServerPlayer p, TrackerPayload suggested) {
        MinecraftServer s = p.level().getServer();
        String pin = pinned(p, true);
        TeamState t = TeamState.get(s);
        TrackerPayload result = suggested;
        // A project pin always reports progress out of 2, and the pin is dropped as soon as the
        // project is done.
        if (PROJECTS.contains(pin)) {
            if (IslandProjects.done(s, pin)) {
                // A finished project drops its pin so the suggestion takes over.
                BookState.get(s).archive(key(p, true), "");
            } else {
                // Homecoming caps the family count at the shown maximum; for example, three
                // families give have = 2 against need = 2.
                long have = switch (pin) {
                    case "harbour" -> IslandProjects.harbourCount(s);
                    case "working" -> IslandProjects.workingCount(s);
                    default -> Math.min(2, IslandProjects.families(t).size());
                };
                result = new TrackerPayload("project/" + pin, Component.translatable("projects.ultimateskyblock." + pin),
                        tr("project_" + pin), have, 2);
            }
        } else if (!pin.isEmpty()) {
            // Any other crew pin is treated as an advancement id. If it is unparsable, unknown or
            // has no display, the suggestion is left unchanged and the pin stays stored.
            Identifier id = Identifier.tryParse(pin);
            AdvancementHolder holder = id == null ? null : s.getAdvancements().get(id);
            if (holder != null && holder.value().display().isPresent()) {
                // Completion is judged by the team's distinct advancement set, not by this
                // player's own progress.
                boolean done = t.distinct("advancements").contains(pin);
                long[] n = Tracker.progress(s, t, holder);
                if (done) {
                    BookState.get(s).archive(key(p, true), ""); // already reached: unpin
                } else {
                    result = new TrackerPayload(pin, holder.value().display().get().title(),
                            Tracker.hud(holder), n[0], n[1]);
                }
            }
        }
        // Runs on whichever advancement the result ends up with, so missing fight needs are
        // appended to a suggestion as well as to a pinned goal.
        Readiness.Fight fight = Readiness.fightOf(result.advancement());
        if (fight != null) {
            List<Readiness.Need> lacking = Readiness.missing(s, fight);
            if (!lacking.isEmpty()) {
                result = new TrackerPayload(result.advancement(), result.title(), result.objective()
                        .copy().append("\n").append(Readiness.text(lacking).copy()
                                .withStyle(ChatFormatting.GRAY)), result.have(), result.need());
            }
        }
        String personal = pinned(p, false);
        if (!personal.isEmpty()) {
            boolean species = personal.startsWith("species/");
            Component name = species && Species.byId(personal.substring(8)) != null
                    ? Species.byId(personal.substring(8)).displayName()
                    : Component.translatable("item.minecraft." + personal.substring(personal.indexOf(':') + 1));
            // Item pins replace the name chosen above with the item's hover name, or the "goal
            // unavailable" text when the id is not a registered item.
            if (!species) {
                Identifier itemId = Identifier.tryParse(personal);
                name = itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId)
                        ? Component.translatable("notes.ultimateskyblock.msg.goal_unavailable")
                        : new ItemStack(BuiltInRegistries.ITEM.getValue(itemId)).getHoverName();
            }
            MutableComponent note = tr("own_line", name);
            // Adds the "caught" suffix once this player's journal holds at least one of the pinned
            // species.
            if (species && JournalState.get(s).of(p.getUUID()).count(personal.substring(8)) > 0) {
                note = note.copy().append(tr("caught"));
            }
            if (result.advancement().isEmpty()) {
                // No crew goal to show, so the personal goal gets the tracker to itself.
                result = new TrackerPayload("personal", tr("own_title"), note, 0, 0);
            } else {
                result = new TrackerPayload(result.advancement(), result.title(),
                        result.objective().copy().append("\n").append(note), result.have(), result.need());
            }
        }
        return result;
    }

    private static MutableComponent titled(MinecraftServer s, TeamState team, AdvancementHolder h) {
        // Callers must pass an advancement with a display, because get() is called without
        // checking; progress appears as counted text only when the need n[1] is positive.
        long[] n = Tracker.progress(s, team, h);
        Component title = h.value().display().get().title();
        return n[1] > 0 ? tr("counted", title, n[0], n[1]) : title.copy();
    }

    // --- The goals page --------------------------------------------------------------------------

    public static int show(ServerPlayer p) {
        MinecraftServer s = p.level().getServer();
        if (!SkyblockState.isSkyblock(s)) {
            return 0;
        }
        TeamState team = TeamState.get(s);
        int open = team.openTier();
        // Uses the same tracked() result the tracker shows, so the page and the tracker agree on
        // the current crew goal.
        TrackerPayload now = tracked(p, Tracker.current(s));

        List<PageBlock> body = new ArrayList<>();
        // An empty advancement id means neither a pin nor a suggestion remains, so the page shows
        // the all-done line.
        body.add(Pages.line(now.advancement().isEmpty() ? tr("all_done")
                : tr("crew_goal", now.need() > 0
                        ? tr("counted", now.title(), now.have(), now.need()) : now.title())
                        .withStyle(ChatFormatting.GOLD)));
        // Goals still needed in the open tier before the next tier unlocks.
        int more = Progress.tierSize(open) - 2 - Progress.completedIn(team, open);
        // Example for the tier count above: a tierSize of 8 with 3 completed gives 8 - 2 - 3 = 3.
        MutableComponent second = Component.empty().append(tr("own_goal",
                pinned(p, false).isEmpty() ? tr("none") : Component.literal(label(p, pinned(p, false))))
                .withStyle(ChatFormatting.GRAY));
        // No tier line is shown from tier 6 on, or when the count is zero or negative.
        if (open < 6 && more > 0) {
            second.append("\n").append(tr("tier_line", Pages.roman(open), more, Pages.roman(open + 1))
                    .withStyle(ChatFormatting.AQUA));
        }
        body.add(Pages.line(second));

        List<PageButton> buttons = new ArrayList<>();
        // Each suggestion becomes a button that sends the crew pin command with its advancement
        // id, so it passes through the same validation as typed input.
        for (AdvancementHolder h : Tracker.suggestions(s, 3)) {
            buttons.add(Pages.half(titled(s, team, h), Tracker.objective(h),
                    "skyblock goals crew " + h.id()));
        }
        // The projects button only appears once the open tier reaches 2.
        if (open >= 2) {
            buttons.add(Pages.half(net.minecraft.network.chat.Component
                            .translatable("projects.ultimateskyblock.title"),
                    net.minecraft.network.chat.Component.translatable("post.ultimateskyblock.hub.projects.tip"),
                    "skyblock projects"));
        }
        // The hand button is offered only while something is held, matching hand()'s own empty
        // check.
        if (!p.getMainHandItem().isEmpty()) {
            buttons.add(Pages.half(tr("hand"), tr("hand.tip", p.getMainHandItem().getHoverName()),
                    "skyblock goals hand"));
        }
        if (!pinned(p, true).isEmpty()) {
            buttons.add(Pages.half(tr("clear_crew"), tr("clear_crew.tip"), "skyblock goals crew clear"));
        }
        if (!pinned(p, false).isEmpty()) {
            buttons.add(Pages.half(tr("clear_own"), null, "skyblock goals personal clear"));
        }
        // Computes the full diff just to count it; the recap button appears only when at least one
        // entry is new.
        int away = changes(p).size();
        if (away > 0) {
            buttons.add(Pages.half(tr("away", away), null, "skyblock goals recap"));
        }
        Pages.open(p, "goals", tr("title"), body, buttons, 2, null);
        return 1;
    }

    public static int hand(ServerPlayer p) {
        // Pins the held item's registry id, such as "minecraft:oak_sapling", as the personal goal.
        // The result of pin is ignored, and the page is shown either way.
        ItemStack held = p.getMainHandItem();
        if (held.isEmpty()) {
            return 0;
        }
        pin(p, false, BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
        return show(p);
    }

    // --- Update ledger: differences since the last acknowledged snapshot -------------------------

    /** Completed challenge advancements, projects, alchemy processes and stops of the team. */
    private static Set<String> snapshot(MinecraftServer s) {
        TeamState t = TeamState.get(s);
        // The sorted TreeSet keeps the stored JSON array and the order of changes() stable between
        // calls.
        TreeSet<String> set = new TreeSet<>();
        // Only challenge advancements count, without the tab roots.
        t.distinct("advancements").stream()
                .filter(k -> k.startsWith("ultimateskyblock:challenges/") && !k.endsWith("/root"))
                .forEach(set::add);
        for (String k : List.of("harbour", "working", "homecoming")) {
            if (IslandProjects.done(s, k)) {
                set.add("project/" + k);
            }
        }
        // Prefixes alchemy processes so recap() can tell them apart from advancement ids.
        t.distinct("alchemy_processes").forEach(k -> set.add("alchemy/" + k));
        // Stop entries already carry their "stop/" prefix and are kept as they are.
        t.distinct("island_projects").stream().filter(k -> k.startsWith("stop/")).forEach(set::add);
        return set;
    }

    /** Entries of the current snapshot missing from the stored one; empty if none is stored. */
    public static List<String> changes(ServerPlayer p) {
        // The diff is one-way: entries that disappear from the team state after the snapshot are
        // never reported.
        String old = BookState.get(p.level().getServer()).archived("recap/" + p.getUUID());
        if (old == null) {
            return List.of();
        }
        Set<String> seen = new HashSet<>();
        try {
            // Any parse failure, including stored text that is not an array or holds non-string
            // elements, is caught below and yields no changes.
            JsonParser.parseString(old).getAsJsonArray().forEach(v -> seen.add(v.getAsString()));
        } catch (RuntimeException e) {
            return List.of();
        }
        return snapshot(p.level().getServer()).stream().filter(k -> !seen.contains(k)).toList();
    }

    public static void acknowledge(ServerPlayer p) {
        // Replaces the whole stored array with the current snapshot, so every pending change
        // counts as read at once.
        JsonArray a = new JsonArray();
        snapshot(p.level().getServer()).forEach(a::add);
        BookState.get(p.level().getServer()).archive("recap/" + p.getUUID(), a.toString());
    }

    /** Whether there is anything new since the player last acknowledged the recap. */
    public static boolean recapPending(ServerPlayer p) {
        // Off skyblock there is never a pending recap, even if a stale ledger entry exists.
        return SkyblockState.isSkyblock(p.level().getServer()) && !changes(p).isEmpty();
    }

    /** The tracked goal's objective as a single line. */
    public static Component hintLine(ServerPlayer p) {
        // Reuses tracked(), so pins and readiness lines appear in the hint exactly as they do in
        // the tracker.
        TrackerPayload payload = tracked(p, Tracker.current(p.level().getServer()));
        if (payload.advancement().isEmpty()) {
            return tr("all_done");
        }
        // The hint channel carries one line; join the objective's lines with a separator.
        return Component.literal(payload.objective().getString().replace("\n", " - "));
    }

    public static int recap(ServerPlayer p, boolean dismiss) {
        if (!SkyblockState.isSkyblock(p.level().getServer())) {
            return 0;
        }
        if (dismiss) {
            // Dismissing stores the snapshot without opening a page; the returned 1 is the command
            // result.
            acknowledge(p);
            return 1;
        }
        ArrayList<String> lines = new ArrayList<>();
        // An advancement with a display is checked first; other keys are matched by prefix, and
        // keys matching none of these produce no line.
        for (String k : changes(p)) {
            Identifier id = Identifier.tryParse(k);
            AdvancementHolder h = id == null ? null : p.level().getServer().getAdvancements().get(id);
            if (h != null && h.value().display().isPresent()) {
                lines.add(FieldText.text(h.value().display().get().title()));
            } else if (k.startsWith("project/")) {
                // substring(8) drops "project/", and label() turns the project id into its display
                // name.
                lines.add("Project done: " + label(p, k.substring(8)));
            } else if (k.startsWith("alchemy/")) {
                // Drops the eight-character "alchemy/" prefix and turns underscores into spaces;
                // for example, "a_b" becomes "a b".
                lines.add("Void alchemy: " + k.substring(8).replace('_', ' '));
            } else if (k.startsWith("stop/")) {
                // A stop's route text is looked up in BookState under the stop key itself, with
                // fixed advice when none is archived.
                lines.add("Far stop: " + Objects.requireNonNullElse(
                        BookState.get(p.level().getServer()).archived(k), "ask the crew for its route."));
            }
        }
        // The placeholder line means the page is never empty.
        if (lines.isEmpty()) {
            lines.add("Nothing new since you were last here.");
        }
        // Offer "Mark as read" only when there is something to acknowledge.
        return IslandProjects.page(p, "goals", "While you were away", lines,
                lines.size() > 1 || !changes(p).isEmpty()
                        ? List.of(IslandProjects.button("Mark as read", "skyblock goals dismiss"))
                        : List.of(),
                "skyblock goals");
    }

    /**
     * The only three ids treated as island projects by pin validation, label() and tracked().
     */
    private static final Set<String> PROJECTS = Set.of("harbour", "working", "homecoming");
}
