/*
 * Loads notice definitions from data-pack JSON under notice/ at server start and after each
 * data-pack reload, and drives the board from the saved NoticeState. draw walks a seed-derived
 * order through NoticeRules.next, accepting a candidate only when it passes the facts check and
 * has a site within the configured radius of an overworld crewmate, then opens it in the DRAWN
 * phase at that site. pinned and buttons render whatever notice is open, known advances it and
 * records the real mob as sighted, and pass drops it. Reading paths go through peek, while paths
 * that change the state go through get and update.
 */
package no.garnera.ultimateskyblock.contract;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.bestiary.BestiarySync;
import no.garnera.ultimateskyblock.bestiary.HuntBoard;
import no.garnera.ultimateskyblock.bestiary.HuntBoardState;
import no.garnera.ultimateskyblock.bestiary.Sightings;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.lore.Cues;
import no.garnera.ultimateskyblock.lore.LoreState;
import no.garnera.ultimateskyblock.lore.Remains;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The notice board: loads notices from data packs, draws the next eligible one
 * for the crew, and provides its pinned line and board buttons.
 */
public final class Notices {

    /**
     * Replaced as a whole by load rather than changed in place, and volatile so threads reading it
     * see the new map; it stays empty until the first load.
     */
    private static volatile Map<String, Notice> notices = Map.of();

    private Notices() {}

    public static void register() {
        // Loading again after each data-pack reload keeps the map in step with the current packs;
        // the reload's success flag is ignored.
        ServerLifecycleEvents.SERVER_STARTED.register(Notices::load);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register(
                (server, resources, success) -> load(server));
    }

    public static Map<String, Notice> all() { return notices; }

    /** Whether a notice is currently open. */
    public static boolean open(MinecraftServer server) {
        // Goes through peek, so a world with no stored notice data simply reports nothing open.
        return NoticeState.peek(server).data().open().isPresent();
    }

    static void load(MinecraftServer server) {
        // Sorted by name, so the key set that draw passes to NoticeRules.order comes out in the
        // same order for the same set of notices.
        Map<String, Notice> loaded = new java.util.TreeMap<>();
        server.getResourceManager()
                .listResources("notice", id -> id.getPath().endsWith(".json"))
                .forEach((id, resource) -> {
                    // Drops the notice/ prefix and the .json suffix, so notice/foo.json becomes
                    // foo and notice/a/b.json becomes a/b; the namespace is dropped too, so equal
                    // paths in two namespaces overwrite each other in the map.
                    String name = id.getPath().substring("notice/".length(),
                            id.getPath().length() - ".json".length());
                    // A read or parse failure, such as a missing field, a wrong JSON type or a
                    // wrong evidence count, skips only that notice; the others still load.
                    try (Reader reader = resource.openAsReader()) {
                        loaded.put(name, parse(name, JsonParser.parseReader(reader)
                                .getAsJsonObject()));
                    } catch (IOException | RuntimeException e) {
                        UltimateSkyblock.LOGGER.error("Skipping notice {}: {}", id, e.toString());
                    }
                });
        // Assigned only after every resource has been read, so readers see either the old map or
        // the complete new one.
        notices = loaded;
        UltimateSkyblock.LOGGER.info("Loaded {} notices", loaded.size());
    }

    /**
     * type, poster, claimed, real, marrow, evidence, needs and the site and culprit objects, with
     * culprit name and affixes, must all be present, or an exception reaches load's catch; the
     * islet and ghost site fields are optional and default to empty.
     */
    static Notice parse(String id, JsonObject json) {
        JsonObject site = json.getAsJsonObject("site");
        JsonObject culprit = json.getAsJsonObject("culprit");
        List<Notice.Evidence> evidence = new java.util.ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("evidence")) {
            evidence.add(new Notice.Evidence(e.getAsJsonObject().get("block").getAsString(),
                    e.getAsJsonObject().get("line").getAsString()));
        }
        // Exactly three evidence entries are required; any other count rejects the whole notice.
        if (evidence.size() != 3) {
            throw new IllegalArgumentException("a notice has three pieces of evidence");
        }
        return new Notice(id, json.get("type").getAsString(), json.get("poster").getAsString(),
                site.has("islet") ? site.get("islet").getAsString() : "",
                site.has("ghost") ? site.get("ghost").getAsString() : "",
                json.get("claimed").getAsString(), json.get("real").getAsString(),
                culprit.get("name").getAsString(), strings(culprit.getAsJsonArray("affixes")),
                List.copyOf(evidence), json.get("marrow").getAsString(),
                strings(json.getAsJsonArray("needs")));
    }

    /**
     * Collects the array's elements as strings into an unmodifiable list.
     */
    private static List<String> strings(JsonArray array) {
        List<String> out = new java.util.ArrayList<>();
        for (JsonElement e : array) {
            out.add(e.getAsString());
        }
        return List.copyOf(out);
    }

    /** Draws the next eligible notice with a site in range, when none is open. */
    public static void draw(MinecraftServer server) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Returns early when contracts are off, the world is not a skyblock, or a notice is
        // already open, so only one notice is ever held open.
        if (!cfg.contractsEnabled || !SkyblockState.isSkyblock(server) || open(server)) {
            return;
        }
        Features.guard("contracts", () -> {
            ServerPlayer crew = crewmate(server);
            // Site distances are measured from this crewmate, so nothing is drawn without an
            // eligible overworld player.
            if (crew == null) {
                return;
            }
            NoticeState state = NoticeState.get(server);
            // The order depends on the overworld seed and the sorted notice ids.
            List<String> order = NoticeRules.order(server.overworld().getSeed(),
                    List.copyOf(notices.keySet()));
            String[] at = new String[1];
            // One-element array so the lambda below can hand the accepted candidate's site back
            // out.
            BlockPos[] where = new BlockPos[1];
            // findNearestMapStructure is the expensive call: memoized per site and only run
            // for notices that pass the facts check.
            java.util.Map<String, java.util.Optional<BlockPos>> searched = new java.util.HashMap<>();
            String id = NoticeRules.next(order, state.data().solved().keySet(), state.data().passed(),
                    candidate -> {
                        Notice notice = notices.get(candidate);
                        // Facts are built with siteInRange set to true, so eligibility judges only
                        // the other conditions; the real range check is the site search below.
                        if (!NoticeRules.eligible(facts(server, notice, true),
                                cfg.noticeMinContractsDone, cfg.noticeMinSighted)) {
                            return false;
                        }
                        // Ghost notices share one search per ghost structure and islet notices one
                        // per islet kind, so two notices of the same kind run site once; an empty
                        // result is cached as well, so a kind with no site in range is not
                        // searched again during this draw.
                        java.util.Optional<BlockPos> cached = searched.computeIfAbsent(
                                notice.ghost().isEmpty() ? "islet:" + notice.isletKind() : notice.ghost(),
                                k -> { try (no.garnera.ultimateskyblock.core.Perf.Timer t = no.garnera.ultimateskyblock.core.Perf.time("contract.tick")) { return java.util.Optional.ofNullable(site(server, notice, crew, cfg.noticeRadius)); } });
                        if (cached.isEmpty()) {
                            return false;
                        }
                        where[0] = cached.get();
                        return true;
                    });
            // Nothing is drawn when no candidate was accepted.
            if (id == null || where[0] == null) {
                return;
            }
            BlockPos site = where[0];
            // Clearing the passed mark and opening happen in one update; the open record starts in
            // DRAWN with the crewmate's dimension and the site's coordinates.
            state.update(b -> b.unpass(id).open(new NoticeData.Open(id, "DRAWN",
                    crew.level().dimension().identifier().toString(), site.getX(), site.getY(),
                    site.getZ(), List.of(), 0, java.util.Optional.empty(), 0L)));
            Telemetry.note(server, "notice", id + ":drawn", crew);
            Telemetry.beat(server, "hunt", 2, crew);
        });
    }

    private static NoticeRules.Facts facts(MinecraftServer server, Notice notice,
            boolean siteInRange) {
        // Gathers what NoticeRules.eligible judges: whether the hunt board is opened and done, the
        // sighted count, whether no notice is open, whether difficulty is peaceful, whether the
        // poster has joined and whether the notice's needs are met.
        HuntBoardState board = HuntBoardState.get(server);
        boolean peaceful = server.getWorldData().getDifficulty()
                == net.minecraft.world.Difficulty.PEACEFUL;
        return new NoticeRules.Facts(true, board.opened(), board.done(),
                Sightings.sighted(server).size(), !open(server), peaceful,
                joined(server, notice.poster()), needsMet(server, notice), siteInRange);
    }

    private static boolean joined(MinecraftServer server, String poster) {
        // The poster tamsin always counts as joined; any other poster is upper-cased and looked up
        // as a Persona constant, so a poster foo looks up FOO, and a name with no constant makes
        // valueOf throw IllegalArgumentException.
        return poster.equals("tamsin")
                || no.garnera.ultimateskyblock.trader.Visitors.unlocked(server).contains(
                no.garnera.ultimateskyblock.trader.Persona.valueOf(poster.toUpperCase(java.util.Locale.ROOT)));
    }

    private static boolean settled(MinecraftServer server, String keeper) {
        String how = LoreState.peek(server).data().keepers().get(keeper);
        // Only spared or killed counts as settled; a keeper with no entry is unsettled.
        return "spared".equals(how) || "killed".equals(how);
    }

    private static boolean needsMet(MinecraftServer server, Notice notice) {
        // A keeper notice needs keepers enabled and its keeper not yet spared or killed.
        if (notice.keeper()
                && (!SkyblockConfig.get().keepersEnabled || settled(server, notice.id()))) {
            return false;
        }
        // Every need must hold: the first failing one returns false, and an empty needs list
        // passes.
        for (String need : notice.needs()) {
            boolean ok;
            // remains is met by any placed Remain whose structure equals this notice's ghost.
            if (need.equals("remains")) {
                ok = Remains.placed(server).stream()
                        .anyMatch(p -> p.entry().structure().equals(notice.ghost()));
            } else if (need.startsWith("persona:")) {
                ok = joined(server, need.substring("persona:".length()));
            } else {
                ok = no.garnera.ultimateskyblock.team.TeamState.get(server).distinct("alchemy_processes")
                        .contains(need.substring("alchemy:".length()));
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static @org.jspecify.annotations.Nullable ServerPlayer crewmate(MinecraftServer server) {
        no.garnera.ultimateskyblock.team.TeamState team =
                no.garnera.ultimateskyblock.team.TeamState.get(server);
        // Takes the first player in player-list order who is not spectating, is alive, is not a
        // team ghost and stands in the overworld; null when there is no such player.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.isSpectator() && player.isAlive()
                    && !team.isGhost(player.getUUID())
                    && player.level() == server.overworld()) {
                return player;
            }
        }
        return null;
    }

    /*
     * The site of a notice: a ghost notice takes the closest placed Remain of its
     * structure, an islet notice asks the generator for the nearest islet of its
     * kind. Null when nothing is found within the radius.
     */
    static @org.jspecify.annotations.Nullable BlockPos site(MinecraftServer server, Notice notice,
            ServerPlayer from, int radius) {
        ServerLevel level = server.overworld();
        BlockPos found = null;
        // Ghost notices scan every placed Remain and keep the matching one nearest the player by
        // squared distance, which counts height as well.
        if (!notice.ghost().isEmpty()) {
            double best = Double.MAX_VALUE;
            for (Remains.Placed placed : Remains.placed(server)) {
                double d = placed.origin().distSqr(from.blockPosition());
                if (placed.entry().structure().equals(notice.ghost()) && d < best) {
                    best = d;
                    found = placed.origin();
                }
            }
        } else {
            // An islet kind missing from the structure registry leaves no site.
            java.util.Optional<Holder.Reference<Structure>> holder = level.registryAccess()
                    .lookupOrThrow(Registries.STRUCTURE)
                    .get(ResourceKey.create(Registries.STRUCTURE,
                            Identifier.fromNamespaceAndPath("ultimateskyblock",
                                    "islet/" + notice.isletKind())));
            if (holder.isPresent()) {
                // The search radius is given in chunks, so the block radius is divided by 16 plus
                // one, e.g. 500 blocks searches 32 chunks; the false argument includes structures
                // that have already been found.
                var at = level.getChunkSource().getGenerator().findNearestMapStructure(
                        level, HolderSet.direct(holder.get()), from.blockPosition(),
                        radius / 16 + 1, false);
                found = at == null ? null : at.getFirst();
            }
        }
        if (found == null) {
            return null;
        }
        // The closing check is horizontal and inclusive, e.g. radius 100 accepts a site 60 blocks
        // along x and 80 along z, since 3600 + 6400 = 10000; it also bounds the ghost branch,
        // which has no radius of its own.
        double dx = found.getX() - from.getX();
        double dz = found.getZ() - from.getZ();
        return dx * dx + dz * dz <= (double) radius * radius ? found : null;
    }

    /** The pinned board line, or null without an open, known notice. */
    public static @org.jspecify.annotations.Nullable Component pinned(MinecraftServer server) {
        java.util.Optional<NoticeData.Open> open = NoticeState.peek(server).data().open();
        // An open id missing from the loaded map, such as one removed by a reload, gives no pinned
        // line.
        Notice notice = open.map(o -> notices.get(o.id())).orElse(null);
        if (notice == null) {
            return null;
        }
        ServerPlayer crew = crewmate(server);
        // Without a crewmate the location part stays empty, but the line is still returned.
        Component where = Component.empty();
        if (crew != null) {
            NoticeData.Open o = open.get();
            double dx = o.x() - crew.getX();
            double dz = o.z() - crew.getZ();
            // Islet notices show their kind with underscores as spaces plus islet; ghost notices
            // drop everything up to the first colon, so x:old_tower shows old tower.
            String place = notice.ghost().isEmpty()
                    ? notice.isletKind().replace('_', ' ') + " islet"
                    : notice.ghost().substring(notice.ghost().indexOf(':') + 1)
                            .replace('_', ' ');
            where = Component.translatable("notice.ultimateskyblock.ui.where", place,
                    Math.round(Math.sqrt(dx * dx + dz * dz)), NoticeRules.bearing(dx, dz));
        }
        // Keeper notices, and any notice still in DRAWN or EVIDENCE, show the poster's notice text
        // in red; every other phase falls through to the line naming both mobs.
        if (notice.keeper() || open.get().phase().equals("DRAWN")
                || open.get().phase().equals("EVIDENCE")) {
            // Capitalises only the first letter of the poster, so tamsin becomes Tamsin.
            String poster = notice.poster().substring(0, 1).toUpperCase(java.util.Locale.ROOT)
                    + notice.poster().substring(1);
            return Component.translatable("notice.ultimateskyblock.ui.row", poster,
                    Component.translatable(notice.key("text")), where)
                    .withStyle(ChatFormatting.RED);
        }
        // Past the evidence phase the line names both the claimed and the real mob.
        return Component.translatable("notice.ultimateskyblock.ui.known", mobName(notice.claimed()),
                mobName(notice.real())).withStyle(ChatFormatting.DARK_RED);
    }

    private static Component mobName(String id) {
        // Identifier.parse throws on a malformed id, so claimed and real must be valid
        // identifiers.
        return BuiltInRegistries.ENTITY_TYPE
                .getValue(net.minecraft.resources.Identifier.parse(id)).getDescription();
    }

    /** Marks the open notice's truth known and records the real mob as sighted. */
    static void known(MinecraftServer server, Notice notice) {
        // Advances the open record's phase to KEEPER for keeper notices and to CULPRIT otherwise.
        NoticeState.get(server).update(
                b -> b.open(b.currentOpen().with(notice.keeper() ? "KEEPER" : "CULPRIT")));
        // The bestiary is resynced to every player only when addDistinct reports the real mob as
        // newly added.
        if (no.garnera.ultimateskyblock.team.TeamState.get(server)
                .addDistinct("bestiary_sighted", notice.real())) {
            BestiarySync.changedAll(server);
        }
        // Every online player gets the marrow line queued on their overlay and a NOTABLE cue at
        // their own position.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Overlay.sendQueued(player,
                    Component.translatable(notice.marrowKey()).withStyle(ChatFormatting.GOLD));
            Cues.emit(player.level(), player.blockPosition(), "NOTABLE", "hunt.clue");
        }
        Telemetry.note(server, "notice", notice.id() + ":known", null);
    }

    /** The board buttons for the open notice: truth or lie while pending, otherwise pass. */
    public static java.util.List<no.garnera.ultimateskyblock.ui.page.PageButton>
            buttons(MinecraftServer server) {
        java.util.List<no.garnera.ultimateskyblock.ui.page.PageButton> out =
                new java.util.ArrayList<>();
        java.util.Optional<NoticeData.Open> open = NoticeState.peek(server).data().open();
        Notice notice = open.map(o -> notices.get(o.id())).orElse(null);
        // Nothing open gives no buttons; an open notice missing from the loaded map still falls
        // through to the pass button.
        if (open.isEmpty()) {
            return out;
        }
        // Truth and lie buttons appear only for a non-keeper notice in PENDING, and each runs its
        // hunt notice command; every other open case gets pass alone.
        if (notice != null && !notice.keeper() && open.get().phase().equals("PENDING")) {
            String poster = notice.poster().substring(0, 1).toUpperCase(java.util.Locale.ROOT)
                    + notice.poster().substring(1);
            out.add(HuntBoard.button(Component.translatable("notice.ultimateskyblock.ui.tell_real",
                    poster, mobName(notice.real())), null, "skyblock hunt notice truth"));
            out.add(HuntBoard.button(Component.translatable("notice.ultimateskyblock.ui.tell_claimed",
                    poster, mobName(notice.claimed())), null, "skyblock hunt notice lie"));
        } else {
            out.add(HuntBoard.button(Component.translatable("notice.ultimateskyblock.ui.pass"), null,
                    "skyblock hunt notice pass"));
        }
        return out;
    }

    /** The stored afterword for a persona, taken so it is given only once. */
    public static java.util.Optional<Component> afterword(MinecraftServer server,
            no.garnera.ultimateskyblock.trader.Persona persona) {
        // Persona names are lower-cased to match the stored keys, so persona FOO reads the entry
        // foo.
        String name = persona.name().toLowerCase(java.util.Locale.ROOT);
        String key = NoticeState.peek(server).data().afterwords().get(name);
        if (key == null) {
            return java.util.Optional.empty();
        }
        // The key is read through peek first, so get and the update run only when there is
        // something to take, and a later call finds the entry gone.
        NoticeState.get(server).update(b -> b.takeAfterword(name));
        return java.util.Optional.of(Component.translatable(key));
    }

    /** The stored closing lines for the given kind. */
    public static java.util.List<String> closings(MinecraftServer server, String kind) {
        // A kind with no stored closings gives an empty list.
        return NoticeState.peek(server).data().closings().getOrDefault(kind, java.util.List.of());
    }

    /**
     * Passes on the open notice when the player is at the board and it is not
     * pending; 1 when passed, otherwise 0.
     */
    public static int pass(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        NoticeState state = NoticeState.get(server);
        java.util.Optional<NoticeData.Open> open = state.data().open();
        // Returns 0 when nothing is open, the player is away from the board, or the notice is
        // PENDING, the one phase where buttons offers truth and lie instead of pass.
        if (open.isEmpty() || !HuntBoard.atBoard(player)
                || open.get().phase().equals("PENDING")) {
            return 0;
        }
        String id = open.get().id();
        // Marking the id passed and clearing the open record happen in a single update.
        state.update(b -> b.pass(id).clearOpen());
        Telemetry.note(server, "notice", id + ":passed", player);
        return 1;
    }
}
