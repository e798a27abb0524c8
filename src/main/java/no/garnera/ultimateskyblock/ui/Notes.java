package no.garnera.ultimateskyblock.ui;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.network.NotesPayload;
import no.garnera.ultimateskyblock.progress.Goals;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.progress.Routes;
import no.garnera.ultimateskyblock.progress.Waiting;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** Notes: the server side of the Notes key. Depending on what waits, what is held and what is aimed at, it opens a reward, a how-to page, an object's page, the goal recap or the current goal hint. */
public final class Notes {
    /** How far a looked-at block or entity may be. */
    public static final double REACH = 8.0;

    private Notes() {}

    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();
    /**
     * Keyed by UUID and cleared on leave by init(), so it holds only players still online.
     */
    private static final Map<UUID, NotesRoute.Route> LAST = new ConcurrentHashMap<>();

    /** Forgets a player's last route when they leave. */
    public static void init() {
        Leaving.register("notes", p -> LAST.remove(p.getUUID()));
    }

    public static void register(Provider provider) {
        PROVIDERS.add(provider);
    }

    /** The route this player's last Notes open took. */
    public static NotesRoute.@Nullable Route last(UUID player) {
        return LAST.get(player);
    }

    /** Handles a Notes key press: resolves the target on the server, chooses one route and opens it. */
    public static void handle(ServerPlayer player, NotesPayload payload) {
        MinecraftServer server = player.level().getServer();
        // Spectators and non-skyblock servers get no route, no telemetry and no deeds.
        if (!SkyblockState.isSkyblock(server) || player.isSpectator()) return;
        Target target = target(player, payload);
        Provider provider = firstMatch(player, target);
        // Only the main hand counts; an off-hand item does not choose HOW.
        boolean carriesItem = !player.getMainHandItem().isEmpty();
        // exactly one route is taken for this input
        NotesRoute.Route route = NotesRoute.choose(
            Waiting.waits(server),
            carriesItem,
            provider != null,
            Goals.recapPending(player));
        // Recorded before opening, so last() reflects the choice even if the open itself does
        // nothing.
        LAST.put(player.getUUID(), route);

        Telemetry.note(server, "ui_notes",
            route == NotesRoute.Route.RECAP ? "goal" : route.name().toLowerCase(Locale.ROOT), player);
        Hints.deed(player, "notes_used");
        Hints.deed(player, "guide_read");
        switch (route) {
            case REWARD -> Waiting.open(player);
            case HOW -> {
                // a held boss item opens that boss's page instead
                Optional<String> boss = BossNotes.bossOf(player.getMainHandItem());
                // Falls back to the how-to page when the held item names no boss or the boss page
                // has no note.
                if (boss.isPresent() && open(player, "boss", boss.get()) > 0) break;
                Routes.howPage(player, player.getMainHandItem().getItem());
                // The generator preview also runs after the how-to page for whatever was aimed at.
                GeneratorHint.preview(player, target);
            }
            case OBJECT -> {
                // provider cannot be null here: OBJECT is chosen only when firstMatch found one.
                if (provider.id() == null) provider.open(player, target);
                else open(player, provider.id(), provider.keyState(player, target));
            }
            case RECAP -> Goals.recap(player, false);
            case GOAL -> Overlay.sendQueued(player, Goals.hintLine(player));
        }
    }

    /** The earliest-registered matching provider wins. A provider that throws is logged and skipped. */
    private static @Nullable Provider firstMatch(ServerPlayer player, Target target) {
        for (Provider candidate : PROVIDERS) {
            try {
                // A throwing provider is skipped, so later providers still get a chance.
                if (candidate.matches(player, target)) return candidate;
            } catch (RuntimeException e) {
                UltimateSkyblock.LOGGER.warn(
                    "Notes provider {} failed to match", candidate.getClass().getName(), e);
            }
        }
        return null;
    }

    /** Resolves the client's claimed target on the server: the block must be in reach and loaded, the entity is re-found by id and its distance re-measured. Anything else is a miss. */
    private static Target target(ServerPlayer player, NotesPayload payload) {
        // The client's position is re-checked against REACH and chunk loading, so far or unloaded
        // blocks become a miss.
        if (payload.kind() == NotesPayload.Kind.BLOCK
            && player.blockPosition().closerThan(payload.pos(), REACH)
            && player.level().hasChunkAt(payload.pos())) return new Target(payload.pos(), null);
        if (payload.kind() == NotesPayload.Kind.ENTITY) {
            Entity entity = player.level().getEntity(payload.entityId());
            // Distance is re-measured on the server, so a stale or far entity id becomes a miss.
            if (entity != null && entity.distanceTo(player) <= REACH) {
                return new Target(null, entity);
            }
        }
        return new Target(null, null);
    }

    /** What was looked at, in server terms: a block position or an entity, or neither. */
    public record Target(@Nullable BlockPos pos, @Nullable Entity entity) {}

    /** Something that can answer a Notes key press aimed at it. */
    public interface Provider {
        boolean matches(ServerPlayer player, Target target);

        /** Opens this object's notes directly; used when {@link #id} is null. */
        default void open(ServerPlayer player, Target target) {}

        /** The page id this provider answers to, or null if it opens directly. */
        default @Nullable String id() { return null; }

        /** The state segment for this target's page; "" is the base state. */
        default String keyState(ServerPlayer player, Target target) { return ""; }

        /** The page for the given state, or null if there is none. */
        default @Nullable Note note(ServerPlayer player, String state) { return null; }
    }

    /** A server-authored page. */
    public record Note(String kind, Component title, List<? extends PageBlock> body,
            List<PageButton> actions, int columns, @Nullable String back) {}

    public static void page(ServerPlayer player, String kind,
            Component title, List<? extends PageBlock> body, List<PageButton> actions,
            int columns, @Nullable String back) {
        Pages.open(player, kind, title, body, actions, columns, back);
    }

    /** Opens the page of the provider with this id; returns 1 if a page opened, 0 otherwise. */
    public static int open(ServerPlayer player, String id, String state) {
        // Only the first provider with this id is used; later duplicates are never reached.
        for (Provider provider : PROVIDERS) {
            if (id.equals(provider.id())) {
                Note note = provider.note(player, state);
                // A provider whose note is null stops the search and returns 0, so a later
                // provider with the same id is never tried.
                if (note == null) return 0;
                page(player, note.kind(), note.title(), note.body(), note.actions(), note.columns(), note.back());
                return 1;
            }
        }
        return 0;
    }

    /** Every registered page id. */
    public static List<String> ids() {
        return PROVIDERS.stream().map(Provider::id).filter(Objects::nonNull).toList();
    }
}
