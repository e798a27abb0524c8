/*
 * Gathers what waits for the team on a skyblock island (pending rewards, archived parcels not yet
 * claimed, and sealed reward keys) and shows it as a rail of tabs beside an entry page. entries
 * rebuilds the list from RewardService, TeamState and RewardArchive, and ranks live keys by a
 * stored order that arrived appends to and done removes from. Both of those end in sync, which
 * pushes the count of non-key entries to clients; shown holds the last broadcast value, so a tick
 * hook resends only on change. The waiting commands open the front or a named entry, and leave
 * files a letters-only parcel, then next reopens the rail or returns to the hub.
 */
package no.garnera.ultimateskyblock.progress;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

import no.garnera.ultimateskyblock.lore.Echoes;
import no.garnera.ultimateskyblock.lore.Letters;
import no.garnera.ultimateskyblock.network.UiSoundPayload;
import no.garnera.ultimateskyblock.network.WaitingPayload;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.PostRoute;
import no.garnera.ultimateskyblock.ui.page.PageActionTable;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.ui.page.PageModel;

import org.jspecify.annotations.Nullable;

/**
 * Things that came to the island — sealed rewards, parcels and letters.
 * Keys: {@code reward:<id>}, {@code parcel:<id>} or {@code key:<id>}.
 */
public final class Waiting {

    /**
     * REWARD and KEY entries open through RewardService.reopen, and LETTER and PARCEL through the
     * parcel page; KEY entries are listed but never counted as waiting.
     */
    public enum Kind {REWARD, KEY, LETTER, PARCEL}

    /** One pending thing, in waiting order. */
    public record Entry(String key, Kind kind, String id) {
    }

    /**
     * Name of the TeamState distinct list that keeps entry keys in arrival order; arrived moves a
     * key to its end and done removes it.
     */
    private static final String ORDER = "waiting_order";
    /**
     * Most tabs the rail shows at once; page slides a window of this size over longer lists.
     */
    private static final int RAIL_MAX = 5;

    /**
     * Only static members, so the class is never instantiated.
     */
    private Waiting() {
    }

    // -- What waits -----------------------------------------------------------

    /** Every pending thing in waiting order; sealed keys trail. */
    public static List<Entry> entries(MinecraftServer server) {
        TeamState state = TeamState.get(server);
        // Live sources: pending rewards and unclaimed parcels; the stored order ranks them.
        Set<String> live = new LinkedHashSet<>();
        // Rewards go in first, oldest first; the LinkedHashSet drops duplicate keys and keeps this
        // insertion order for PostRoute.order.
        for (String path : RewardService.pendingOldestFirst(server)) live.add("reward:" + path);
        // Parcels wait while unclaimed and still archived.
        for (String parcel : state.distinct("parcels")) {
            // A claimed parcel is skipped even though it may still be in the archive.
            if (state.distinct("parcels_claimed").contains(parcel)) continue;
            // A parcel listed in "parcels" whose archive record is gone is silently left out.
            if (RewardArchive.read(server, "parcel/" + parcel) != null) live.add("parcel:" + parcel);
        }
        List<Entry> entries = new ArrayList<>();
        // Only live keys are ranked; a key left in the stored order with nothing live behind it
        // does not produce an entry here.
        for (String key : PostRoute.order(live, state.distinct(ORDER))) {
            entries.add(entry(server, key));
        }
        // Sealed keys are appended after the ranked entries and are never reordered, so they
        // always come last.
        for (String path : RewardService.sealedKeys(server)) {
            entries.add(new Entry("key:" + path, Kind.KEY, path));
        }
        return entries;
    }

    /** Classifies a key: rewards by prefix, parcels as letters when every item is a letter. */
    private static Entry entry(MinecraftServer server, String key) {
        // The id is everything after the first colon, so "reward:minecraft:story/root" gives
        // "minecraft:story/root"; with no colon, indexOf is -1 and the whole key is kept.
        String id = key.substring(key.indexOf(':') + 1);
        if (key.startsWith("reward:")) return new Entry(key, Kind.REWARD, id);
        RewardService.Option parcel = RewardArchive.read(server, "parcel/" + id);
        // The emptiness check matters because allMatch is true on an empty list; an empty or
        // missing parcel is therefore a PARCEL, not a LETTER.
        boolean letters = parcel != null && !parcel.items().isEmpty()
                && parcel.items().stream().allMatch(s -> Letters.id(s) != null);
        return new Entry(key, letters ? Kind.LETTER : Kind.PARCEL, id);
    }

    /** Number of waiting entries. */
    public static int count(MinecraftServer server) {
        // Sealed keys don't count as waiting.
        return (int) entries(server).stream().filter(e -> e.kind() != Kind.KEY).count();
    }

    /** Whether anything waits. */
    public static boolean waits(MinecraftServer server) {
        // Each call rebuilds the whole entry list, archive reads included.
        return count(server) > 0;
    }

    // -- Arrival --------------------------------------------------------------

    /** Something new just came for the team: record it, stamp its day and tell the players. */
    static void arrived(MinecraftServer server, String key, ItemStack icon, net.minecraft.network.chat.Component title, net.minecraft.network.chat.Component line, @Nullable Component chat) {
        // Re-appending moves the arrival to the end of the waiting order.
        TeamState state = TeamState.get(server);
        // Removing first turns the add into a move, so an order of [a, b] becomes [b, a] after a
        // arrives again; the day stamped next is the overworld clock time divided by 24000 plus
        // one, so time 50000 gives day 3.
        state.removeDistinct(ORDER, key);
        state.addDistinct(ORDER, key);
        // The in-game arrival day.
        BookState.get(server).archive("waiting/day/" + key,
                String.valueOf(server.overworld().getOverworldClockTime() / 24000L + 1));
        // The telemetry name comes from what, so a reward logs its advancement path and a parcel
        // logs "parcel/<id>".
        no.garnera.ultimateskyblock.run.Telemetry.note(server, "reward_ready", what(key), null);
        // An empty title skips both toasts and hints; the chat broadcast and the sync still
        // happen.
        if (!title.getString().isEmpty()) {
            no.garnera.ultimateskyblock.network.ToastPayload toast = new no.garnera.ultimateskyblock.network.ToastPayload(
                    no.garnera.ultimateskyblock.network.ToastPayload.Kind.DISCOVERY,
                    no.garnera.ultimateskyblock.network.ToastPayload.Sound.NONE, icon, title, line);
            for (net.minecraft.server.level.ServerPlayer player : server.getPlayerList().getPlayers()) {
                // The toast goes only to non-spectators whose client can receive it, but the hint
                // is raised for every online player, spectators included.
                if (!player.isSpectator() && net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
                        .canSend(player, no.garnera.ultimateskyblock.network.ToastPayload.TYPE)) {
                    net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, toast);
                }
                no.garnera.ultimateskyblock.ui.Hints.on(player, "reward_ready");
            }
        }
        // The chat line is broadcast as a common moment to the whole server.
        if (chat != null) {
            no.garnera.ultimateskyblock.network.MomentPayload.broadcast(server,
                    no.garnera.ultimateskyblock.network.MomentPayload.Rarity.COMMON, chat);
        }
        // Syncing here updates shown, so the next tick check does not send the same count again.
        sync(server);
    }

    /** The telemetry name behind a key: a reward's path or the parcel's archive name. */
    static String what(String key) {
        // Splits the key at its first colon, the same way entry does.
        String id = key.substring(key.indexOf(':') + 1);
        // For "reward:minecraft:story/root" this parses the id and returns "story/root".
        return key.startsWith("reward:") ? net.minecraft.resources.Identifier.parse(id).getPath()
                : "parcel/" + id;
    }

    /** Something left the rail: drop it from the order and forget its arrival day. */
    static void done(MinecraftServer server, String key) {
        // Only the order and the stored day are cleared; marking a parcel claimed is up to the
        // caller, as leave does before calling this.
        TeamState.get(server).removeDistinct(ORDER, key);
        BookState.get(server).forgetArchive("waiting/day/" + key);
        sync(server);
    }

    public static void sync(MinecraftServer server) {
        // Outside a skyblock world the count sent is zero; shown keeps that sent value for the
        // tick comparison.
        WaitingPayload payload = new WaitingPayload(no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server) ? count(server) : 0);
        shown = payload.count();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(player, WaitingPayload.TYPE)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * The per-player send on join does not touch shown, because the other players already hold the
     * current count.
     */
    private static void sync(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (ServerPlayNetworking.canSend(player, WaitingPayload.TYPE)) {
            ServerPlayNetworking.send(player, new WaitingPayload(no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server) ? count(server) : 0));
        }
    }

    /**
     * Starts at -1, which no count can equal, so the first tick check after start or stop always
     * resends.
     */
    private static volatile int shown = -1;

    /** Sends the count on join, and again whenever it changes. */
    public static void register() {
        // A joining player gets the count at once instead of waiting for the next change.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sync(handler.player));
        // A new server starts fresh and must send its own count.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED.register(s -> shown = -1);
        // Because count is recomputed here, any change to the waiting entries reaches clients
        // within 40 ticks, even one that never passed through arrived or done.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Every 40 ticks on a skyblock server with players, resend only when the count changed.
            if (server.getTickCount() % 40 != 0 || server.getPlayerList().getPlayers().isEmpty()
                    || !no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server)) return;
            if (count(server) != shown) sync(server);
        });
    }

    // -- Open -----------------------------------------------------------------

    /** Opens the front of the rail, or says that nothing waits. */
    public static int open(ServerPlayer player) {
        // The list includes sealed keys, so a team with only keys still opens the first key even
        // though count reports zero.
        List<Entry> entries = entries(player.level().getServer());
        if (entries.isEmpty()) {
            Overlay.send(player, Component.translatable("notes.ultimateskyblock.reward_none_waiting"));
            return 0;
        }
        // The front is the first ranked live entry, or the first sealed key when nothing live
        // remains.
        show(player, entries.getFirst());
        return 1;
    }

    /**
     * An unknown or already gone key falls back to the front entry, and the result is whatever
     * that open returns.
     */
    public static int open(ServerPlayer player, String key) {
        for (Entry entry : entries(player.level().getServer())) {
            if (entry.key().equals(key)) {
                show(player, entry);
                return 1;
            }
        }
        return open(player);
    }

    private static void show(ServerPlayer player, Entry entry) {
        switch (entry.kind()) {
            // Both kinds carry an advancement id, so both reopen through RewardService with the
            // parsed identifier.
            case REWARD, KEY -> RewardService.reopen(player,
                    net.minecraft.resources.Identifier.parse(entry.id()));
            case PARCEL, LETTER -> parcel(player, entry);
        }
    }

    // -- Pages ----------------------------------------------------------------

    /** One shown thing: letter and reward option alike. */
    record Shown(String key, Component title, Component status, Identifier crest,
                 List<PageBlock> body, List<PageButton> actions, List<PageButton> footer) {}

    /** The entry view with the waiting rail beside it. */
    static void page(ServerPlayer player, Shown shown) {
        // The rail is built from a fresh entry list, so it reflects any claim made just before
        // this page opens.
        MinecraftServer server = player.level().getServer();
        List<Entry> entries = entries(server);
        // The rail holds RAIL_MAX entries; a longer line windows toward the shown one.
        List<PageActionTable.Tab> tabs = new ArrayList<>();
        // Holds the index of the shown entry; it stays 0 when that key is not in the list.
        int at = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).key().equals(shown.key())) at = i;
        }
        // With 8 entries and the shown one at index 6, min(2, 3) gives 2 and tabs 2 to 6 are
        // shown, ending on it; at index 1 the start clamps to 0; with 5 or fewer entries it is
        // always 0.
        int from = Math.max(0, Math.min(at - RAIL_MAX + 1, entries.size() - RAIL_MAX));
        from = Math.min(from, at);
        // The upper bound also stops at the list end, so a short list yields fewer than RAIL_MAX
        // tabs.
        for (int i = Math.max(0, from); i < Math.min(entries.size(), Math.max(0, from) + RAIL_MAX); i++) {
            Entry entry = entries.get(i);
            // Each tab takes its kind label from the lowercased enum name (for example
            // "kind.letter"), runs "skyblock waiting open <key>" when clicked, and is marked
            // selected when its key is the shown one.
            tabs.add(new PageActionTable.Tab(
                    Component.translatable("screen.ultimateskyblock.ledger.waiting.kind." + entry.kind().name().toLowerCase(Locale.ROOT)),
                    name(server, entry), icon(server, entry),
                    Optional.of("skyblock waiting open " + entry.key()), entry.key().equals(shown.key())));
        }
        // The note counts the entries that didn't fit on the rail.
        int count = count(server);
        // The note counts every entry not on the rail, sealed keys included; 8 entries with 5 tabs
        // gives note_more with 3, otherwise note with 0.
        Component note = Component.translatable(entries.size() > tabs.size()
                        ? "screen.ultimateskyblock.ledger.waiting.note_more" : "screen.ultimateskyblock.ledger.waiting.note",
                entries.size() - tabs.size());
        Pages.place(player, "reward_choice", shown.title(), shown.crest(), shown.status(),
                shown.body(), shown.actions(), shown.footer(), tabs,
                new PageModel.Rail(Component.translatable("screen.ultimateskyblock.ledger.waiting.title"), count, note));
    }

    /**
     * An advancement missing from the server falls back to its raw id as the name.
     */
    static Component name(MinecraftServer server, Entry entry) {
        if (entry.kind() == Kind.REWARD || entry.kind() == Kind.KEY) {
            AdvancementHolder advancement = server.getAdvancements()
                    .get(net.minecraft.resources.Identifier.parse(entry.id()));
            return advancement == null ? Component.literal(entry.id()) : RewardService.title(advancement);
        }
        RewardService.Option parcel = RewardArchive.read(server, "parcel/" + entry.id());
        return parcel != null && !parcel.label().getString().isEmpty() ? parcel.label()
                // A parcel without a label gets a generic name.
                : Component.translatable("screen.ultimateskyblock.ledger.waiting.parcel.unnamed");
    }

    /** The item model a tab shows for an entry. */
    static Identifier icon(MinecraftServer server, Entry entry) {
        // A reward or key uses the item of its advancement's display icon, or an emerald when the
        // advancement is missing or has no display.
        if (entry.kind() == Kind.REWARD || entry.kind() == Kind.KEY) {
            AdvancementHolder advancement = server.getAdvancements()
                    .get(net.minecraft.resources.Identifier.parse(entry.id()));
            if (advancement != null && advancement.value().display().isPresent()) {
                return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(
                        advancement.value().display().get().icon().item().value());
            }
            return Identifier.withDefaultNamespace("emerald");
        }
        if (entry.kind() == Kind.LETTER) {
            // A letter shows the model of its first book.
            RewardService.Option parcel = RewardArchive.read(server, "parcel/" + entry.id());
            String letter = parcel != null && !parcel.items().isEmpty() ? Letters.id(parcel.items().getFirst()) : null;
            // Chronicle.model gives the letter's own book model, and a written book stands in when
            // no letter id is found.
            return letter == null ? Identifier.withDefaultNamespace("written_book") : Chronicle.model(letter);
        }
        return Identifier.withDefaultNamespace("bundle");
    }

    /** The arrival day line, empty when no day was stamped. */
    private static Component came(MinecraftServer server, String key) {
        // Reads the day that arrived stored; after done forgets it, this returns an empty line.
        String day = BookState.get(server).archived("waiting/day/" + key);
        return day == null ? Component.empty()
                : Component.translatable("screen.ultimateskyblock.ledger.waiting.came", day);
    }

    private static void parcel(ServerPlayer player, Entry entry) {
        MinecraftServer server = player.level().getServer();
        RewardService.Option parcel = RewardArchive.read(server, "parcel/" + entry.id());
        // A parcel whose archive record is gone opens nothing and sends no message.
        if (parcel == null) return;
        List<PageBlock> body = new ArrayList<>();
        boolean filed = false;
        boolean letters = entry.kind() == Kind.LETTER;
        // Opening the page files every known letter into the echoes, so simply viewing a parcel
        // has that effect.
        for (ItemStack item : parcel.items()) {
            WrittenBookContent book = item.get(DataComponents.WRITTEN_BOOK_CONTENT);
            String letter = Letters.id(item);
            if (book != null) body.add(letter(book));
            // Using |= instead of a short-circuit means every letter is filed, even after an
            // earlier one has already succeeded.
            if (letter != null) filed |= file(server, player, letter);
        }
        // The second pass lists the contents as item stacks below the letter texts.
        body.add(new PageBlock.Section(Component.translatable("screen.ultimateskyblock.ledger.waiting.parcel.in")));
        for (ItemStack item : parcel.items()) {
            String letter = Letters.id(item);
            // Letters show their book model and a generic label instead of the item's own.
            Identifier model = letter != null ? Chronicle.model(letter)
                    : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item.getItem());
            net.minecraft.network.chat.Component margin = letter != null
                    ? Component.translatable("screen.ultimateskyblock.ledger.waiting.parcel.book")
                    : net.minecraft.network.chat.Component.empty();
            body.add(new PageBlock.Stack(model, item.getCount(),
                    letter != null ? Component.translatable("screen.ultimateskyblock.ledger.waiting.parcel.letter") : item.getHoverName(), margin));
        }
        // Only letter parcels get this hint: read_here when something was filed, keep otherwise.
        if (letters) body.add(Pages.line(Component.translatable(filed
                ? "screen.ultimateskyblock.ledger.waiting.parcel.read_here"
                : "screen.ultimateskyblock.ledger.waiting.parcel.keep")));
        if (filed) body.add(new PageBlock.Status(true,
                Component.translatable("screen.ultimateskyblock.ledger.waiting.parcel.filed")));

        // When the items do not fit, the take button is disabled and both the status and its
        // tooltip say no_room, with the number of stacks.
        boolean room = RewardArchive.fits(player, parcel.items());
        net.minecraft.network.chat.Component noRoom = Component.translatable(
                "screen.ultimateskyblock.ledger.waiting.parcel.no_room", parcel.items().size());
        body.add(new PageBlock.Status(room, room
                ? Component.translatable("screen.ultimateskyblock.ledger.waiting.parcel.room") : noRoom));

        List<PageButton> footer = new ArrayList<>();
        net.minecraft.network.chat.Component takeLabel = Component.translatable(letters
                ? "screen.ultimateskyblock.ledger.waiting.parcel.take_book" : "screen.ultimateskyblock.ledger.waiting.parcel.take");
        // Taking runs "skyblock parcel <id>"; the button is always the primary look, enabled or
        // not.
        footer.add((room ? Pages.button(takeLabel, null, 150, "skyblock parcel " + entry.id())
                : Pages.disabled(takeLabel, noRoom, 150)).withLook(PageButton.Look.PRIMARY));
        // A letters-only parcel can be filed without taking it.
        if (letters) footer.add(Pages.button(
                Component.translatable("screen.ultimateskyblock.ledger.waiting.parcel.leave"),
                Component.translatable("screen.ultimateskyblock.ledger.waiting.parcel.leave.tip"),
                150, "skyblock waiting leave " + entry.id()));
        // Every parcel page ends with the later button, after take and, for letters, leave.
        footer.add(later(player));
        Identifier crest = icon(server, entry);
        // Parcel pages have no action row; the status line is the arrival day from came.
        page(player, new Shown(entry.key(), name(server, entry), came(server, entry.key()), crest, body, List.of(), footer));
    }

    /** A written book as a letter block: bold title, pages joined by line breaks, author below. */
    private static PageBlock.Letter letter(WrittenBookContent book) {
        net.minecraft.network.chat.MutableComponent text = Component.empty();
        for (net.minecraft.server.network.Filterable<Component> page : book.pages()) {
            // Before the first page the text has no siblings, so an empty part is added in place
            // of a separator; after that every page is preceded by a line break, so pages [A, B]
            // read "A\nB". Raw page text is used.
            text.append(text.getSiblings().isEmpty() ? Component.empty() : Component.literal("\n")).append(page.raw());
        }
        return new PageBlock.Letter(
                Component.literal(book.title().raw()).withStyle(net.minecraft.ChatFormatting.BOLD),
                text, Component.literal("— " + book.author()));
    }

    // -- Letter remembrance ----------------------------------------------------

    /** Files a known letter into the echoes; false for an id the lore index doesn't know. */
    static boolean file(MinecraftServer server, ServerPlayer player, String letter) {
        // A letter id counts as known when the lore index knows it either as given or with the
        // "letter_" prefix.
        boolean known = no.garnera.ultimateskyblock.ui.LoreIndex.shared().kind(letter) != null
                || no.garnera.ultimateskyblock.ui.LoreIndex.shared().kind("letter_" + letter) != null;
        if (!known) return false;
        Echoes.collect(server, "letter/" + letter, player);
        // Letters listed in LetterRules.FOUND also notify LetterWatch, on top of being collected.
        if (no.garnera.ultimateskyblock.lore.LetterRules.FOUND.contains(letter)) {
            no.garnera.ultimateskyblock.lore.LetterWatch.found(server, player, letter);
        }
        // The result comes from the echoes after collecting, so a letter collected earlier also
        // returns true.
        return Echoes.collected(server).contains("letter/" + letter);
    }

    // -- Leave ------------------------------------------------------------------

    /**
     * Files a letters-only parcel without taking it and marks the parcel claimed. Only a
     * delivered, unclaimed parcel made purely of letters qualifies.
     */
    public static int leave(ServerPlayer player, String id) {
        // Dead players and spectators are refused with 0 and no message.
        if (!player.isAlive() || player.isSpectator()) return 0;
        MinecraftServer server = player.level().getServer();
        TeamState state = TeamState.get(server);
        RewardService.Option parcel = RewardArchive.read(server, "parcel/" + id);
        // Every condition must pass: the parcel is archived, delivered and unclaimed, not empty,
        // and made only of letters (the same test entry uses for LETTER).
        if (parcel == null || !state.distinct("parcels").contains(id)
                || state.distinct("parcels_claimed").contains(id)
                || parcel.items().isEmpty()
                || !parcel.items().stream().allMatch(item -> Letters.id(item) != null)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.reward_unavailable"));
            return 0;
        }
        // The filing results are not checked, so the parcel is marked claimed even when some
        // letter ids are unknown to the lore index.
        for (ItemStack item : parcel.items()) file(server, player, Letters.id(item));
        state.addDistinct("parcels_claimed", id);
        // Save the claim right away.
        server.getDataStorage().saveAndJoin();
        // done removes the parcel from the order and syncs the lowered count to every client.
        done(server, "parcel:" + id);
        Overlay.sendQueued(player, Component.translatable("screen.ultimateskyblock.ledger.waiting.parcel.left").withStyle(net.minecraft.ChatFormatting.GREEN));
        UiSoundPayload.send(player, UiSoundPayload.Sound.FILE);
        // Returning 1 lets next go on to the following entry or the hub.
        return 1;
    }

    /**
     * Away from the post, the later button is built with no command.
     */
    static PageButton later(ServerPlayer player) {
        return Pages.button(Component.translatable("screen.ultimateskyblock.ledger.waiting.later"),
                Component.translatable("screen.ultimateskyblock.ledger.waiting.later.tip"), 150,
                // At the post, the button leads back to the visitors post.
                no.garnera.ultimateskyblock.trader.HitchingPost.atPost(player) ? "skyblock visitors post" : null);
    }

    /** After an acted command: if more waits, open the rail again; otherwise back to the hub at the post. */
    public static int next(ServerPlayer player, int result) {
        // A refused action (zero or less) is passed back unchanged and nothing opens.
        if (result <= 0) return result;
        MinecraftServer server = player.level().getServer();
        // count leaves out sealed keys, so when only keys remain the player goes to the hub at the
        // post, or stays put elsewhere, instead of being shown a key.
        if (count(server) > 0) {
            open(player);
        } else if (no.garnera.ultimateskyblock.trader.HitchingPost.atPost(player)) {
            no.garnera.ultimateskyblock.trader.HitchingPost.showHub(player);
        }
        return result;
    }

    // -- Commands -----------------------------------------------------------------

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Both arguments are greedy strings, so keys containing colons or spaces are taken whole;
        // a source that is not a player fails in getPlayerOrException before any method runs.
        return Commands.literal("waiting")
                .executes(ctx -> open(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("open")
                        .then(Commands.argument("key", StringArgumentType.greedyString())
                                .executes(ctx -> open(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "key")))))
                .then(Commands.literal("leave")
                        .then(Commands.argument("id", StringArgumentType.greedyString())
                                .executes(ctx -> next(ctx.getSource().getPlayerOrException(),
                                        leave(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id"))))));
    }
}
