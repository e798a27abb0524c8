/*
 * Tracks a team's island projects as entries in one shared TeamState set, builds the chat pages
 * for the projects menu, and handles the commands those pages' buttons run. A project has three
 * stages: harbour, working and homecoming. The first two finish once two of their three parts are
 * recorded, and refresh detects and records that. A hand-in runs offer, then submit, which takes
 * items, records the part, calls refresh and then redraws the page through show; measured can
 * record working parts from tallied totals instead. Homecoming opens after the dragon advancement
 * and two advancement families, and gathering completes it. The side pages (ness, mira, lantern,
 * inspect) read and write archived text in BookState.
 */
package no.garnera.ultimateskyblock.progress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.fishing.Species;
import no.garnera.ultimateskyblock.hall.Capstone;
import no.garnera.ultimateskyblock.hall.Hall;
import no.garnera.ultimateskyblock.hall.HallPages;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.run.Runs;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.HitchingPost;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

public final class IslandProjects {
    /**
     * Name of the TeamState distinct set that holds every step id used here: bare harbour parts,
     * "working/" parts, stage names, "method/…/measured" markers, "ness/request/…" ids and
     * "stop/…" ids.
     */
    private static final String SET = "island_projects";

    private IslandProjects() {
    }

    /**
     * A step is done when its exact string is in the set, so recording it twice has the same
     * effect as recording it once.
     */
    public static boolean done(MinecraftServer server, String part) {
        return TeamState.get(server).distinct(SET).contains(part);
    }

    /**
     * Telemetry goes out only when addDistinct reports true, so a repeated record of the same part
     * sends no second "project_step" note.
     */
    public static void record(MinecraftServer server, String part) {
        if (TeamState.get(server).addDistinct(SET, part))
            Telemetry.note(server, "project_step", part, null);
    }

    /**
     * Wraps a plain string label with no tooltip, passing a fixed 250 to Pages.button, for the
     * side pages that work with raw strings rather than translations.
     */
    public static PageButton button(String label, String command) {
        return Pages.button(Component.literal(label), null, 250, command);
    }

    /**
     * Turns each raw string into a literal line before handing them to Notes.page. It returns 1 so
     * command handlers can return its result directly.
     */
    public static int page(ServerPlayer player, String kind, String title, List<String> text,
                           List<PageButton> buttons, String back) {
        Notes.page(player, kind, Component.literal(title),
                text.stream().map(t -> Pages.line(Component.literal(t))).toList(), buttons, 1, back);
        return 1;
    }

    /**
     * Prefixes every key with "projects.ultimateskyblock."; for example tr("harbour.now", 2)
     * resolves projects.ultimateskyblock.harbour.now with 2 as its argument.
     */
    private static net.minecraft.network.chat.MutableComponent tr(String key, Object... args) {
        return Component.translatable("projects.ultimateskyblock." + key, args);
    }

    /**
     * Harbour parts are stored under their bare names and working parts under "working/" plus the
     * name, as contribution, workingCount and show all assume. List order sets the order of the
     * offer buttons.
     */
    private static final List<String> HARBOUR = List.of("shelter", "provisions", "rigging");
    private static final List<String> WORKING = List.of("materials", "food", "creature");

    /**
     * Returns 0 outside a skyblock world. Otherwise refresh runs first, so any stage that has just
     * reached two parts is already marked done before it is displayed. Once the hall is placed,
     * this page is replaced by HallPages.notes.
     */
    public static int show(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        TeamState team = TeamState.get(server);
        if (!SkyblockState.isSkyblock(server)) return 0;
        refresh(server);
        if (Hall.placed(server)) return HallPages.notes(player);
        // Stage states: harbour is NOW from tier 2 on, working needs tier 3 and a finished
        // harbour, and homecoming needs only the dragon advancement. For example, at tier 3 with
        // harbour unfinished, working stays LOCKED and its text switches to the "working.after"
        // key.
        int tier = team.openTier();
        boolean harbour = done(server, "harbour");
        boolean working = done(server, "working");
        boolean homecoming = done(server, "homecoming");
        boolean dragon = team.distinct("advancements").contains(
                "ultimateskyblock:challenges/t5/dragon_slayer");
        // Capped at 2 because homecomingReady needs only two families; a team with three families
        // still shows 2.
        int ways = Math.min(2, families(team).size());

        Pages.State harbourState = harbour ? Pages.State.DONE
                : tier >= 2 ? Pages.State.NOW : Pages.State.LOCKED;
        Pages.State workingState = working ? Pages.State.DONE
                : tier >= 3 && harbour ? Pages.State.NOW : Pages.State.LOCKED;
        Pages.State homeState = homecoming ? Pages.State.DONE
                : dragon ? Pages.State.NOW : Pages.State.LOCKED;

        // Each step's text key ends in its state name (for example "harbour.locked"). The
        // homecoming step shows "homecoming.ready" when every condition holds but gathering has
        // not yet run.
        List<PageBlock.Text> body = List.of(Pages.path(
                Pages.step(harbourState, 1, tr("harbour"),
                        tr("harbour." + key(harbourState), harbourCount(server))),
                Pages.step(workingState, 2, tr("working"),
                        tr(workingState == Pages.State.LOCKED && tier >= 3 ? "working.after"
                                : "working." + key(workingState), workingCount(server))),
                Pages.step(homeState, 3, tr("homecoming"),
                        tr(homecomingReady(team) && !homecoming ? "homecoming.ready"
                                : "homecoming." + key(homeState), ways))));
        ArrayList<PageButton> buttons = new ArrayList<>();
        // Offer buttons appear only for the active stage and only for parts not yet recorded.
        // Harbour parts are checked by bare name and working parts with the "working/" prefix.
        if (harbourState == Pages.State.NOW)
            for (String part : HARBOUR)
                if (!done(server, part)) buttons.add(offerButton(player, part));
        if (workingState == Pages.State.NOW)
            for (String part : WORKING)
                if (!done(server, "working/" + part)) buttons.add(offerButton(player, part));
        // Exactly one homecoming button is added. It is a green gathering button when homecoming
        // is ready and not done; otherwise it opens the journal after homecoming, or the ways
        // checklist before it.
        if (homecomingReady(team) && !homecoming)
            buttons.add(Pages.half(tr("gathering").withStyle(ChatFormatting.GREEN),
                    tr("gathering.tip"), "skyblock projects gathering"));
        else
            buttons.add(Pages.half(homecoming ? tr("journal") : tr("ways", ways),
                    tr(homecoming ? "journal.tip" : "ways.tip"), "skyblock projects homecoming"));
        // The inspect button appears only after working is done, the same condition inspect itself
        // checks before doing anything.
        if (working) buttons.add(Pages.half(tr("inspect"), tr("inspect.tip"),
                "skyblock projects inspect"));
        buttons.add(Pages.half(tr("notes"), tr("notes.tip"), "skyblock projects notes"));
        buttons.add(Pages.half(tr("goals"), tr("goals.tip"), "skyblock goals"));
        // A back command to the visitors post page is offered only while the player is at the
        // hitching post.
        Notes.page(player, "hall_offer", tr("title"), body, buttons, 2,
                HitchingPost.atPost(player) ? "skyblock visitors post" : null);
        return 1;
    }

    /**
     * Lowercases the enum name in the root locale, so NOW becomes "now" regardless of the server's
     * locale.
     */
    private static String key(Pages.State state) {
        return state.name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * The tooltip shows carried units capped at the requirement; for example, 40 planks against
     * the shelter's 32 shows 32 of 32. The button runs the offer command for this part.
     */
    private static PageButton offerButton(ServerPlayer player, String part) {
        Contribution contribution = contribution(part);
        return Pages.half(tr("part." + part),
                tr("part.tip", tr("part." + part + ".full"),
                        Math.min(contribution.units(), carried(player, contribution)),
                        contribution.units()),
                String.join(" ", "skyblock", "projects", "offer", part));
    }

    /**
     * Sums count times unit value over non-equipment inventory slots, skipping favorites. For
     * rigging, 3 wool and 2 string give 3×4 + 2×1 = 14 units.
     */
    private static int carried(ServerPlayer player, Contribution contribution) {
        return player.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> !Favorites.is(stack))
                .mapToInt(stack -> stack.getCount() * contribution.value().applyAsInt(stack))
                .sum();
    }

    /**
     * Returns 0 outside skyblock. After homecoming it shows the archived journal, or an empty line
     * if none was stored; before that it shows a checklist of the dragon advancement and the four
     * families.
     */
    public static int homecoming(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        TeamState team = TeamState.get(server);
        if (!SkyblockState.isSkyblock(server)) return 0;
        List<String> families = families(team);
        Set<String> advancements = team.distinct("advancements");
        if (done(server, "homecoming")) {
            String journal = BookState.get(server).archived("homecoming/journal");
            Notes.page(player, "hall_notes", tr("journal"),
                    List.of(Pages.line(Component.literal(journal == null ? "" : journal))), List.of(), 1,
                    "skyblock projects");
            return 1;
        }
        // These strings must match the ones families() adds, because the checklist ticks by
        // equality. Each one is also turned into a key suffix: "Far travel" becomes
        // homecoming.way.far_travel.
        List<String> names = List.of("Production", "Transformation", "Far travel", "Living home");
        var component = net.minecraft.network.chat.Component.empty();
        component.append(tick(advancements.contains(
                "ultimateskyblock:challenges/t5/dragon_slayer"), tr("homecoming.dragon")));
        for (String family : names)
            component.append("\n").append(tick(families.contains(family),
                    tr("homecoming.way." + family.toLowerCase(java.util.Locale.ROOT)
                            .replace(' ', '_'))));
        Notes.page(player, "hall_notes", tr("homecoming"),
                List.of(Pages.line(tr("homecoming.body", Math.min(2, families.size()))),
                        Pages.line(component)), List.of(), 1, "skyblock projects");
        return 1;
    }

    /**
     * Wraps the text in the mark_done or mark_todo translation and colours it green or gray to
     * match.
     */
    private static net.minecraft.network.chat.Component tick(boolean done, net.minecraft.network.chat.Component text) {
        return Component.translatable(done ? "page.ultimateskyblock.mark_done"
                : "page.ultimateskyblock.mark_todo", text)
                .withStyle(done ? ChatFormatting.GREEN : ChatFormatting.GRAY);
    }

    /**
     * Menu of five side pages. Three run commands in this class; the cages and alchemy buttons run
     * other skyblock commands.
     */
    public static int notes(ServerPlayer player) {
        if (!SkyblockState.isSkyblock(player.level().getServer())) return 0;
        ArrayList<PageButton> buttons = new ArrayList<>();
        buttons.add(Pages.half(tr("notes.ness"), tr("notes.ness.tip"), "skyblock projects ness"));
        buttons.add(Pages.half(tr("notes.mira"), tr("notes.mira.tip"), "skyblock projects mira"));
        buttons.add(Pages.half(tr("notes.cages"), tr("notes.cages.tip"), "skyblock cages"));
        buttons.add(Pages.half(tr("notes.lantern"), tr("notes.lantern.tip"), "skyblock projects lantern"));
        buttons.add(Pages.half(tr("notes.alchemy"), tr("notes.alchemy.tip"),
                "skyblock alchemy"));
        Notes.page(player, "hall_notes", tr("notes"), List.of(Pages.line(tr("notes.body"))), buttons, 2,
                "skyblock projects");
        return 1;
    }

    /**
     * Counts how many of the three parts of each stage are recorded. These counts feed both the
     * page text and refresh's two-of-three threshold.
     */
    public static int harbourCount(MinecraftServer server) {
        return (int) HARBOUR.stream().filter(part -> done(server, part)).count();
    }

    public static int workingCount(MinecraftServer server) {
        return (int) WORKING.stream().filter(part -> done(server, "working/" + part)).count();
    }

    /**
     * Hall.migrate runs first. Harbour is recorded once two of its three parts are done. Comparing
     * the done flag before and after limits Hall.legacyRestored("landing") to the call that makes
     * harbour newly done.
     */
    public static void refresh(MinecraftServer server) {
        Hall.migrate(server);
        boolean harbourDone = done(server, "harbour");
        if (harbourCount(server) >= 2) record(server, "harbour");
        if (!harbourDone && done(server, "harbour"))
            Hall.legacyRestored(server, "landing");
        // The working flag is captured before any change, so "workroom" is restored only on the
        // call that makes working newly done.
        boolean measurable = done(server, "working");
        // The !done check keeps the reward parcel, a ledger and 2 hoppers, from being queued again
        // on every later refresh. For example, with materials and food done, the first refresh
        // records working and queues the parcel once.
        if (workingCount(server) >= 2 && !done(server, "working")) {
            record(server, "working");
            Deliveries.queue(server, "working_island", FieldText.tr(
                    "notes.ultimateskyblock.projects.working_parcel"),
                    List.of(new ItemStack(ModItems.PELLS_LEDGER), new ItemStack(Items.HOPPER, 2)));
        }
        if (!measurable && done(server, "working"))
            Hall.legacyRestored(server, "workroom");
    }

    /**
     * key is the step id to record; tier is both the openTier needed and the stage (2 is harbour,
     * 3 is working); units is the amount required; icon decorates the offer page. value gives the
     * units one item of a stack is worth, where 0 means the item is not accepted.
     */
    private record Contribution(String key, int tier, int units, Item icon, java.util.function.ToIntFunction<ItemStack> value) {
    }

    /**
     * Maps a part name to its requirement. Working parts get a "working/" key. An unknown name
     * yields null, which offer and submit treat as failure by returning 0.
     */
    private static Contribution contribution(String part) {
        return switch (part) {
            case "shelter" -> new Contribution(part, 2, 32, Items.OAK_PLANKS,
                    stack -> stack.is(ItemTags.PLANKS) ? 1 : 0);
            case "provisions" -> new Contribution(part, 2, 8, Items.BREAD, IslandProjects::food);
            // Wool counts 4 units per block, so 2 wool covers the 8 units rigging asks for.
            case "rigging" -> new Contribution(part, 2, 8, Items.STRING,
                    stack -> stack.is(Items.STRING) ? 1 : stack.is(ItemTags.WOOL) ? 4 : 0);
            case "materials" -> new Contribution("working/" + part, 3, 128, Items.COBBLESTONE,
                    stack -> stack.is(Items.COBBLESTONE) || stack.is(Items.STONE) ? 1 : 0);
            case "food" -> new Contribution("working/" + part, 3, 32, Items.BREAD, IslandProjects::food);
            case "creature" -> new Contribution("working/" + part, 3, 64, Items.BONE,
                    stack -> stack.is(Items.BONE) || stack.is(Items.STRING)
                            || stack.is(Items.ROTTEN_FLESH) ? 1 : 0);
            default -> null;
        };
    }

    /**
     * Bread, cooked cod and cooked salmon are worth 1 unit each. Provisions and food share this
     * rule but ask for 8 and 32 units.
     */
    private static int food(ItemStack stack) {
        return stack.is(Items.BREAD) || stack.is(Items.COOKED_COD) || stack.is(Items.COOKED_SALMON) ? 1 : 0;
    }

    /**
     * Builds the request page for one part: the icon, the carried count capped at the requirement,
     * a note on measured totals for working parts, and a warning when the player is away from the
     * post. Its single button runs submit.
     */
    public static int offer(ServerPlayer player, String part) {
        Contribution contribution = contribution(part);
        if (contribution == null) return 0;
        var body = new ArrayList<PageBlock>(List.of(
                Pages.icon(contribution.icon(), tr("offer.asks",
                        tr("part." + part + ".full"))),
                Pages.line(tr("offer.carried", Math.min(contribution.units(), carried(player, contribution)),
                        contribution.units()).withStyle(ChatFormatting.GRAY))));
        if (contribution.tier() == 3)
            body.add(Pages.line(tr("offer.measured").withStyle(ChatFormatting.GRAY)));
        if (!HitchingPost.atPost(player))
            body.add(Pages.line(tr("offer.at_post").withStyle(ChatFormatting.YELLOW)));
        Pages.open(player, "hall_offer", tr(contribution.tier() == 2 ? "offer.title_harbour"
                : "offer.title_working", tr("part." + part + ".name")),
                body, List.of(Pages.row(
                tr("offer.hand_in").withStyle(ChatFormatting.GREEN),
                tr("offer.hand_in.tip"),
                String.join(" ", "skyblock", "projects", "submit", part))), 1, "skyblock projects");
        return 1;
    }

    /**
     * Every guard must pass, or the method returns 0 with the inventory untouched. The player must
     * be alive, not a spectator and standing at the post; the team tier must reach the part's
     * tier; and the part must not already be recorded.
     */
    public static int submit(ServerPlayer player, String part) {
        MinecraftServer server = player.level().getServer();
        Contribution contribution = contribution(part);
        if (contribution == null || !SkyblockState.isSkyblock(server) || !player.isAlive()
                || player.isSpectator() || !HitchingPost.stands(player)
                || TeamState.get(server).openTier() < contribution.tier()
                || done(server, contribution.key())) return 0;
        int left = contribution.units();
        NonNullList<ItemStack> slots = player.getInventory().getNonEquipmentItems();
        // Uses the same sum as carried. The whole requirement must be covered before anything is
        // removed, so a short hand-in only shows the shortfall message and takes nothing.
        int available = slots.stream()
                .filter(stack -> !Favorites.is(stack))
                .mapToInt(stack -> stack.getCount() * contribution.value().applyAsInt(stack)).sum();
        if (available < left) {
            Overlay.send(player, tr("submit.short", tr("part." + part + ".full"),
                    available, left).withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        // Highest-value stacks are taken first.
        for (ItemStack stack : slots.stream()
                .sorted(Comparator.comparingInt(contribution.value()).reversed()).toList()) {
            // Favorites count as worth 0 here too, so they are sorted in but never shrunk. Whole
            // items are taken as left divided by each. For example, rigging with 1 wool and 10
            // string: the wool goes first (take 1, left 4), then the string (take 4, left 0).
            int each = Favorites.is(stack) ? 0 : contribution.value().applyAsInt(stack);
            if (each <= 0 || left <= 0) continue;
            int take = Math.min(stack.getCount(), left / each);
            stack.shrink(take);
            left -= take * each;
        }
        // Recording the part and then refreshing lets this hand-in complete the stage before show
        // redraws the page.
        record(server, contribution.key());
        refresh(server);
        player.sendSystemMessage(tr(contribution.tier() == 2 ? "submit.done_harbour"
                : "submit.done_working", tr("part." + part + ".full")).withStyle(ChatFormatting.GREEN));
        return show(player);
    }

    /**
     * Skipped below tier 3. For each working branch it sums unit value times count over totals
     * keyed by item id, records the part and a "method/…/measured" marker once the requirement is
     * met, and then refreshes. For example, cobblestone 100 plus stone 40 gives 140, which reaches
     * materials' 128.
     */
    public static void measured(MinecraftServer server, Map<String, Integer> totals) {
        if (TeamState.get(server).openTier() < 3) return;
        for (String branch : List.of("materials", "food", "creature")) {
            Contribution contribution = contribution(branch);
            int units = 0;
            for (var entry : totals.entrySet()) {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.getKey()));
                units += contribution.value().applyAsInt(new ItemStack(item)) * entry.getValue();
            }
            if (units >= contribution.units()) {
                record(server, contribution.key());
                record(server, "method/" + branch + "/measured");
            }
        }
        refresh(server);
    }

    public static void habitat(ServerPlayer player, String species) {
        MinecraftServer server = player.level().getServer();
        TeamState team = TeamState.get(server);
        // Uses the fishing hook's position while one exists, else the player's. The biome falls
        // back to "unknown" when it has no registry key.
        BlockPos pos = player.fishing == null ? player.blockPosition() : player.fishing.blockPosition();
        String biome = player.level().getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("unknown");
        String summary = FieldText.tr("notes.ultimateskyblock.projects.habitat_line", species,
                biome, pos.toShortString(), player.level().dimension().identifier());
        // Only the first catch of each species archives a habitat line, so later catches never
        // overwrite where it was first found.
        if (team.addDistinct("habitat_species", species))
            BookState.get(server).archive("habitat/" + species, summary);
    }

    /**
     * Lists up to 12 archived habitat lines in sorted species order. The archived request is
     * marked found once that species is caught. A new request, the lowest-order uncaught species,
     * replaces it only when there is none or it is already caught, so an open request persists
     * across visits.
     */
    public static int ness(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Set<String> entries = TeamState.get(server).distinct("habitat_species");
        var lines = new ArrayList<String>();
        lines.add(entries.isEmpty() ? FieldText.tr(
                "notes.ultimateskyblock.projects.ness_ask")
                : FieldText.tr("notes.ultimateskyblock.projects.ness_story"));
        entries.stream().sorted().limit(12).forEach(id -> lines.add(
                BookState.get(server).archived("habitat/" + id)));
        BookState book = BookState.get(server);
        var buttons = new ArrayList<PageButton>();
        String request = book.archived("ness/request");
        if (request != null && entries.contains(request)) {
            lines.add(FieldText.tr("notes.ultimateskyblock.projects.ness_found",
                    book.archived("habitat/" + request)));
            record(server, "ness/request/" + request);
        }
        Species pending = Species.all().stream().filter(fish -> !entries.contains(fish.id()))
                .sorted(Comparator.comparingInt(Species::order)).findFirst().orElse(null);
        if (pending != null) {
            if (request == null || entries.contains(request)) {
                request = pending.id();
                book.archive("ness/request", request);
            }
            Species wanted = Species.byId(request);
            if (wanted != null) {
                lines.add(FieldText.tr("notes.ultimateskyblock.projects.ness_try",
                        wanted.displayName(), speciesHint(wanted)));
                buttons.add(button(FieldText.tr("notes.ultimateskyblock.projects.pin",
                        wanted.displayName()), String.join(" ", "skyblock", "goals", "personal",
                        "species/" + wanted.id())));
            }
        } else lines.add(FieldText.tr("notes.ultimateskyblock.projects.ness_done"));
        // ness_record is recorded on any visit after at least one species is logged.
        if (!entries.isEmpty()) record(server, "ness_record");
        return page(player, "hall_notes", FieldText.tr(
                "notes.ultimateskyblock.projects.ness_title"), lines, buttons, "skyblock projects notes");
    }

    /**
     * If the resolved hint still starts with the key prefix, it is treated as untranslated, and
     * the hint is built from the species condition instead. The condition kind is lowercased with
     * underscores turned into spaces, and the habitat and dimension parts become empty strings
     * when absent.
     */
    private static String speciesHint(Species species) {
        var condition = species.condition();
        String hint = FieldText.text(Component.translatable("species.ultimateskyblock."
                + species.id() + ".hint"));
        if (!hint.startsWith("species.ultimateskyblock.")) return hint;
        return FieldText.tr("notes.ultimateskyblock.projects.condition",
                condition.kind().name().toLowerCase(java.util.Locale.ROOT).replace('_', ' '),
                condition.biomes().isEmpty() ? "" : FieldText.tr(
                        "notes.ultimateskyblock.projects.condition_habitat",
                        String.join(", ", condition.biomes())),
                condition.dimension().isEmpty() ? "" : FieldText.tr(
                        "notes.ultimateskyblock.projects.condition_dimension",
                        condition.dimension().get().identifier()));
    }

    /**
     * The method is "farm" once creature totals were measured, "hunt" once any creature study
     * exists, and otherwise "unstarted". Comparing with the archived method adds a line when hunt
     * turns into farm, or a repeat line when it is unchanged. An unstarted visit archives nothing
     * and lists no studies.
     */
    public static int mira(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        boolean farm = done(server, "method/creature/measured");
        Set<String> studies = TeamState.get(server).distinct("creature_studies");
        var lines = new ArrayList<String>();
        lines.add(FieldText.tr("notes.ultimateskyblock.projects.mira_open"));
        lines.add(farm ? FieldText.tr("notes.ultimateskyblock.projects.mira_farm")
                : studies.isEmpty() ? FieldText.tr("notes.ultimateskyblock.projects.mira_none")
                : FieldText.tr("notes.ultimateskyblock.projects.mira_hunt", studies.size()));
        if (farm || !studies.isEmpty()) record(server, "mira_record");
        BookState book = BookState.get(server);
        String old = book.archived("mira/method"), current = farm ? "farm"
                : studies.isEmpty() ? "unstarted" : "hunt";
        if (!current.equals("unstarted")) {
            if ("hunt".equals(old) && farm) lines.add(FieldText.tr("notes.ultimateskyblock.projects.mira_line"));
            else if (old != null && old.equals(current)) lines.add(farm
                    ? FieldText.tr("notes.ultimateskyblock.projects.mira_time")
                    : FieldText.tr("notes.ultimateskyblock.projects.mira_remember"));
            book.archive("mira/method", current);
            studies.stream().sorted().limit(12).forEach(kind -> lines.add(
                    FieldText.tr("notes.ultimateskyblock.projects.study", kind.replace('/', ' ')
                            .replace('_', ' '))));
        }
        lines.add(FieldText.tr("notes.ultimateskyblock.projects.mira_request"));
        return page(player, "hall_notes", FieldText.tr(
                "notes.ultimateskyblock.projects.mira_title"), lines, List.of(
                button(FieldText.tr("notes.ultimateskyblock.projects.pin_string"),
                        String.join(" ", "skyblock", "goals", "personal", "minecraft:string")),
                button(FieldText.tr("notes.ultimateskyblock.projects.crew_rewards"),
                        "skyblock rewards")), "skyblock projects notes");
    }

    /**
     * Shows the player's position, the trader post or a no-post line, and up to 8 sorted stop
     * records. substring(5) strips the "stop/" prefix for display. Its three buttons run mark with
     * each stop kind.
     */
    public static int lantern(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        GlobalPos post = TraderState.get(server).post();
        String position = player.level().dimension().identifier() + " "
                + player.blockPosition().toShortString();
        var lines = new ArrayList<String>(List.of(
                FieldText.tr("notes.ultimateskyblock.projects.lantern_open"),
                FieldText.tr("notes.ultimateskyblock.projects.lantern_here", position),
                post == null ? FieldText.tr("notes.ultimateskyblock.projects.lantern_no_post")
                        : FieldText.tr("notes.ultimateskyblock.projects.lantern_post",
                        post.dimension().identifier(), post.pos().toShortString()),
                FieldText.tr("notes.ultimateskyblock.projects.lantern_check")));
        TeamState.get(server).distinct(SET).stream().filter(id -> id.startsWith("stop/"))
                .sorted().limit(8).forEach(id -> lines.add(FieldText.tr(
                        "notes.ultimateskyblock.projects.lantern_stop", id.substring(5),
                        BookState.get(server).archived(id))));
        return page(player, "hall_notes", FieldText.tr(
                "notes.ultimateskyblock.projects.lantern_title"), lines, List.of(
                button(FieldText.tr("notes.ultimateskyblock.projects.mark_fishing"),
                        String.join(" ", "skyblock", "projects", "mark", "fishing")),
                button(FieldText.tr("notes.ultimateskyblock.projects.mark_farm"),
                        String.join(" ", "skyblock", "projects", "mark", "farm")),
                button(FieldText.tr("notes.ultimateskyblock.projects.mark_exploration"),
                        String.join(" ", "skyblock", "projects", "mark", "exploration"))),
                "skyblock projects notes");
    }

    /**
     * Returns 0 unless the world is skyblock, the kind is one of the three listed, and the player
     * is on the ground, alive and not a spectator.
     */
    public static int mark(ServerPlayer player, String kind) {
        if (!SkyblockState.isSkyblock(player.level().getServer())
                || !List.of("fishing", "farm", "exploration").contains(kind)
                || !player.onGround() || player.isSpectator() || !player.isAlive()) return 0;
        MinecraftServer server = player.level().getServer();
        // Because && binds tighter than ||, the refusal fires when there is no post, or when the
        // post is in this dimension within 128 blocks. A post in another dimension never blocks a
        // mark.
        GlobalPos post = TraderState.get(server).post();
        // A stop is only recorded when a post exists and the player is well away from it.
        if (post == null || post.dimension() == player.level().dimension()
                && post.pos().closerThan(player.blockPosition(), 128)) {
            // The refusal overlay is sent only when Hints.on returns false for "far_stop_refused".
            if (!Hints.on(player, "far_stop_refused"))
                Overlay.send(player, Component.translatable("message.ultimateskyblock.far_stop"));
            return 0;
        }
        // The id is the dimension plus the chunk position, so marks within one chunk share an
        // entry; a later mark there keeps the same step but overwrites the archived text.
        String id = player.level().dimension().identifier() + ":" + player.chunkPosition();
        record(server, "stop/" + id);
        Hints.deed(player, "stop_marked");
        String biome = player.level().getBiome(player.blockPosition()).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("unknown");
        // "exploration" has no case of its own and uses the default stop_other text.
        String stopText = switch (kind) {
            case "fishing" -> FieldText.tr("notes.ultimateskyblock.projects.stop_fishing");
            case "farm" -> FieldText.tr("notes.ultimateskyblock.projects.stop_farm");
            default -> FieldText.tr("notes.ultimateskyblock.projects.stop_other");
        };
        BookState.get(server).archive("stop/" + id, FieldText.tr(
                "notes.ultimateskyblock.projects.stop_record", kind,
                player.blockPosition().toShortString(), biome, stopText));
        player.sendSystemMessage(Component.translatable(
                "notes.ultimateskyblock.projects.stop_recorded", kind));
        return 1;
    }

    /**
     * Adds each of the four families at most once, in fixed order. Production needs any works
     * advancement that is not a root; each other family needs either of two named challenges.
     */
    public static List<String> families(TeamState team) {
        Set<String> done = team.distinct("advancements");
        var result = new ArrayList<String>();
        if (done.stream().anyMatch(id -> id.startsWith("ultimateskyblock:works/")
                && !id.endsWith("/root"))) result.add("Production");
        if (done.contains("ultimateskyblock:challenges/t4/deep_freeze")
                || done.contains("ultimateskyblock:challenges/t4/stormcaller"))
            result.add("Transformation");
        if (done.contains("ultimateskyblock:challenges/t5/wings_of_the_void")
                || done.contains("ultimateskyblock:challenges/t6/globetrotter"))
            result.add("Far travel");
        if (done.contains("ultimateskyblock:challenges/t2/barnyard")
                || done.contains("ultimateskyblock:challenges/t3/doctor"))
            result.add("Living home");
        return result;
    }

    /**
     * Broadcasts only once. The archived "homecoming/announced" marker blocks repeats, and nothing
     * is sent before the capstone is ready or after homecoming is done.
     */
    public static void announceHomecoming(MinecraftServer server) {
        TeamState.get(server);
        if (!Hall.capstoneReady(server) || done(server, "homecoming")
                || BookState.get(server).archived("homecoming/announced") != null) return;
        BookState.get(server).archive("homecoming/announced", "yes");
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "message.ultimateskyblock.homecoming_ready").withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Needs both the dragon advancement and at least two families from families().
     */
    public static boolean homecomingReady(TeamState team) {
        return team.distinct("advancements").contains(
                "ultimateskyblock:challenges/t5/dragon_slayer") && families(team).size() >= 2;
    }

    /**
     * Builds the journal text. It collects display titles of non-root works advancements and of
     * advancements ending in one of the six named challenges, takes the first stop record by
     * sorted id, and names living non-spectator players. The day is clock time / 24000 + 1; for
     * example, 50000 gives day 3.
     */
    public static String homecomingMemory(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        TeamState team = TeamState.get(server);
        var advancements = team.distinct("advancements");
        var records = new ArrayList<String>();
        for (String id : advancements.stream().sorted().toList()) {
            // A non-works or root id is kept only if it ends in one of the family challenge names;
            // every other id is skipped.
            if (!id.startsWith("ultimateskyblock:works/") || id.endsWith("/root")) {
                if (!List.of("deep_freeze", "stormcaller", "wings_of_the_void",
                        "globetrotter", "barnyard", "doctor").stream()
                        .anyMatch(name -> id.endsWith("/" + name))) continue;
            }
            var advancement = server.getAdvancements().get(Identifier.parse(id));
            if (advancement != null) advancement.value().display().ifPresent(display ->
                    records.add(FieldText.text(display.title())));
        }
        String stop = team.distinct(SET).stream().filter(id -> id.startsWith("stop/")).sorted()
                .map(id -> BookState.get(server).archived(id)).filter(Objects::nonNull)
                .findFirst().orElse(null);
        // Keeps the text before the first ". ", removes "minecraft:" and turns underscores into
        // spaces.
        if (stop != null) stop = stop.split("\\. ", 2)[0].replace("minecraft:", "").replace('_', ' ');
        String people = server.getPlayerList().getPlayers().stream()
                .filter(other -> other.isAlive() && !other.isSpectator())
                .map(other -> other.getName().getString()).sorted()
                .collect(java.util.stream.Collectors.joining(", "));
        // Up to 6 advancement titles are remembered, falling back to the family names when no
        // titles were found.
        String remembered = records.isEmpty() ? String.join(", ", families(team))
                : String.join(", ", records.stream().limit(6).toList());
        return FieldText.tr("notes.ultimateskyblock.projects.memory",
                server.overworld().getOverworldClockTime() / 24000L + 1, people,
                remembered, stop == null ? "" : FieldText.tr(
                        "notes.ultimateskyblock.projects.memory_stop", stop));
    }

    /**
     * Returns 0 unless the player is alive, not a spectator, at the hearth or the post, in
     * skyblock, with the capstone ready and homecoming not yet done. Homecoming is recorded before
     * the journal is built, and the journal is archived so the homecoming page can show it later.
     */
    public static int gathering(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!SkyblockState.isSkyblock(server) || !(Hall.atHearth(player) || HitchingPost.stands(player))
                || !player.isAlive() || player.isSpectator() || done(server, "homecoming")
                || !Hall.capstoneReady(server)) return 0;
        Hall.migrate(server);
        record(server, "homecoming");
        Hall.legacyRestored(server, "hearth");
        String journal = homecomingMemory(player);
        BookState.get(server).archive("homecoming/journal", journal);
        // The lantern is queued as a delivery, then the run is marked a victory and the journal is
        // broadcast to all players before the page is redrawn.
        var reward = new ItemStack(ModBlocks.HOMECOMING_LANTERN);
        Deliveries.queue(server, "homecoming", FieldText.tr("notes.ultimateskyblock.projects.light"),
                List.of(reward));
        Runs.victory(server, "home");
        Capstone.night(server);
        server.getPlayerList().broadcastSystemMessage(Component.literal(journal), false);
        return show(player);
    }

    /**
     * Returns 0 until working is done. It scans a 13×7×13 box around the player, skipping unloaded
     * chunks, and reports each furnace the player can open by its input, fuel and output slots (0,
     * 1 and 2).
     */
    public static int inspect(ServerPlayer player) {
        if (!done(player.level().getServer(), "working")) return 0;
        var lines = new ArrayList<String>();
        lines.add(FieldText.tr("notes.ultimateskyblock.projects.pell_open"));
        for (BlockPos pos : BlockPos.betweenClosed(player.blockPosition().offset(-6, -3, -6),
                player.blockPosition().offset(6, 3, 6))) {
            if (!player.level().hasChunkAt(pos)) continue;
            BlockEntity block = player.level().getBlockEntity(pos);
            if (block instanceof AbstractFurnaceBlockEntity furnace && furnace.canOpen(player)) {
                lines.add(FieldText.tr("notes.ultimateskyblock.projects.furnace",
                        pos.toShortString(), furnace.getItem(0).isEmpty()
                                ? FieldText.tr("notes.ultimateskyblock.projects.input_empty")
                                : FieldText.tr("notes.ultimateskyblock.projects.input_present"),
                        furnace.getItem(1).isEmpty()
                                ? FieldText.tr("notes.ultimateskyblock.projects.fuel_empty")
                                : FieldText.tr("notes.ultimateskyblock.projects.fuel_present"),
                        furnace.getItem(2).isEmpty()
                                ? FieldText.tr("notes.ultimateskyblock.projects.output_empty")
                                : FieldText.tr("notes.ultimateskyblock.projects.output_waiting")));
                var book = BookState.get(player.level().getServer());
                // The per-furnace key uses the dimension and the packed block position, so the
                // fuel state persists between inspections.
                String key = "pell/" + player.level().dimension().identifier()
                        + "/" + pos.asLong();
                String state = furnace.getItem(1).isEmpty() ? "empty_fuel" : "supplied_fuel";
                // The supplied line is added only when the archived state was empty fuel and fuel
                // is present now; the new state is archived either way.
                if ("empty_fuel".equals(book.archived(key)) && state.equals("supplied_fuel"))
                    lines.add(FieldText.tr("notes.ultimateskyblock.projects.pell_supplied"));
                book.archive(key, state);
                // Stops scanning once the list holds 9 lines, opening line and supplied notices
                // included.
                if (lines.size() >= 9) break;
            }
        }
        // A single line means only the opening line was added, so no furnace was found.
        if (lines.size() == 1)
            lines.add(FieldText.tr("notes.ultimateskyblock.projects.pell_none"));
        lines.add(FieldText.tr("notes.ultimateskyblock.projects.pell_close"));
        return page(player, "hall_notes", FieldText.tr(
                "notes.ultimateskyblock.projects.pell_title"), lines, List.of(),
                "skyblock projects");
    }
}
