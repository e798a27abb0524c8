package no.garnera.ultimateskyblock.home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.place.RoomCheck;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.VisitorsData;
import no.garnera.ultimateskyblock.trader.VisitorsState;
import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

import org.jspecify.annotations.Nullable;

/** Lookover lines about trader homes: who lives in a bed, or whether a room would fit a persona. */
public final class HomeLines implements LookAt.Provider {

    /**
     * Prefix shared by this class's translation keys; the keys below spell it out in full rather
     * than building on it.
     */
    private static final String KEY = "home.ultimateskyblock.";
    /** Horizontal search radius around the pointed-at block. */
    private static final int REACH = 6;
    /** Ticks a cached scan stays valid for the same bed and persona. */
    static final int TTL = 40;
    /** Cache size at which all cached scans are dropped. */
    private static final int CACHE_MAX = 32;

    /** One line: a {@link Component}, and the state word shown beside it. */
    public record Line(Component text, String state) {
    }

    /**
     * Cache key: the bed as a packed long from BlockPos.asLong and the persona by ordinal, so
     * reordering Persona values changes keys.
     */
    private record Key(long bed, int persona) {
    }

    /**
     * The server tick the scan ran on, kept to age the result against TTL.
     */
    private record Cached(long tick, RoomCheck.Result result) {
    }

    /**
     * Shared across all levels and players; it is a plain HashMap, so it is only safe when used
     * from the server thread.
     */
    private static final Map<Key, Cached> CACHE = new HashMap<>();
    /**
     * Counts real scans only, never cache hits, so it rises by one per miss in verdict.
     */
    static int scans;

    @Override
    public List<LookLine> lines(ServerPlayer player, ServerLevel level, Notes.Target target) {
        // Adapts home lines to look lines with no icon; the state word becomes the second
        // component.
        return wrap(about(player, level, target));
    }

    /**
     * Lines about the targeted entity or block, or none when homes are inactive or nothing there
     * concerns a home.
     */
    public static List<Line> about(ServerPlayer player, ServerLevel level, Notes.Target target) {
        // An entity target takes priority, and a block position is not considered even when both
        // are set.
        if (target.entity() != null) {
            return Homes.active(level.getServer()) ? visitor(level, target.entity(), player) : List.of();
        }
        // The block check comes after the active check so the block state is read only when homes
        // are active.
        if (target.pos() != null && Homes.active(level.getServer())
                && matches(level.getBlockState(target.pos()))) {
            return provide(level, target.pos(), player);
        }
        return List.of();
    }

    /** A line for the page, with its state word appended in gray. */
    public static Component pageLine(Line line) {
        return Component.translatable("home.ultimateskyblock.page.line", line.text(),
                Component.translatable("home.ultimateskyblock.state." + line.state())
                        .withStyle(ChatFormatting.GRAY));
    }

    private static List<LookLine> wrap(List<Line> lines) {
        return lines.stream()
                .map(l -> new LookLine(ItemStack.EMPTY, l.text(),
                        Component.translatable("home.ultimateskyblock.state." + l.state())))
                .toList();
    }

    /** The lines about a pointed-at wandering trader: its home, or its request for one. */
    public static List<Line> visitor(ServerLevel level, Entity entity, ServerPlayer viewer) {
        List<Line> out = new ArrayList<>();
        MinecraftServer server = level.getServer();
        // Only wandering traders can carry a persona; any other entity yields no lines.
        no.garnera.ultimateskyblock.trader.Persona persona = entity instanceof WanderingTrader trader
                ? no.garnera.ultimateskyblock.trader.Trader.visitor(server, trader) : null;
        if (persona == null) {
            return out;
        }
        no.garnera.ultimateskyblock.trader.VisitorsData data =
                no.garnera.ultimateskyblock.trader.VisitorsState.peek(server).data();
        no.garnera.ultimateskyblock.trader.VisitorsData.Home home = data.homes().get(persona.id());
        // A home entry exists but is unclaimed when the persona was given a room that is not yet
        // taken.
        if (home != null && home.claimed()) {
            out.add(new Line(Component.translatable("home.ultimateskyblock.line.lives", name(persona)), "home"));
            out.add(new Line(Component.translatable("home.ultimateskyblock.line.discount",
                    HomeBenefits.discountPercent(server, persona),
                    biomeWord(home.biome())), "info"));
            comfortLine(out, persona, home);
        } else if (home != null) {
            out.add(new Line(Component.translatable("home.ultimateskyblock.line.vacant", name(persona)),
                    "vacant"));
            // Reasons are shown only for a held result that is a real verdict and failed; an
            // unchecked or passing result adds nothing.
            RoomCheck.Result held = Homes.verdict(persona);
            if (held != null && held.isVerdict() && !held.valid()) {
                addReasons(out, held, persona);
            }
        } else if (data.asked().contains(persona.id())) {
            out.add(new Line(Component.translatable("home.ultimateskyblock.line.asks", name(persona)),
                    "info"));
            if (!holdsCard(viewer, persona)) {
                out.add(new Line(Component.translatable("home.ultimateskyblock.line.card_waits"), "info"));
            }
        }
        return out;
    }

    /** The home's comfort, plus the comfort kinds still missing when last measured. */
    private static void comfortLine(List<Line> out, no.garnera.ultimateskyblock.trader.Persona persona,
            no.garnera.ultimateskyblock.trader.VisitorsData.Home home) {
        // Null means comfort was never measured for this persona, so only the stored number is
        // shown.
        java.util.Set<String> kinds = Comfort.last(persona);
        if (kinds == null) {
            out.add(new Line(Component.translatable("home.ultimateskyblock.line.comfort",
                    home.comfort()), "info"));
            return;
        }
        java.util.List<String> missing = ComfortRules.missing(kinds);
        // Missing kinds are resolved to translated text on the server and joined with commas, so
        // they follow the server's language.
        out.add(new Line(missing.isEmpty()
                ? Component.translatable("home.ultimateskyblock.line.comfort", home.comfort())
                : Component.translatable("home.ultimateskyblock.line.comfort.missing",
                        home.comfort(), String.join(", ", missing.stream()
                                .map(k -> Component.translatable("home.ultimateskyblock.comfort." + k)
                                        .getString()).toList())), "info"));
    }

    private static boolean holdsCard(ServerPlayer player, no.garnera.ultimateskyblock.trader.Persona persona) {
        // Scans every inventory slot, armour and offhand included as far as getContainerSize
        // covers them, for a card naming this persona.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(i);
            if (persona.id().equals(stack.get(Homes.LODGING))) {
                return true;
            }
        }
        return false;
    }

    /** Drops all cached scans. */
    static void forget() {
        CACHE.clear();
    }

    /** How many scans were built rather than answered from the cache. */
    public static int scanCount() {
        return scans;
    }

    /** The translation key of a {@code RoomCheck.Reason}, given by its name. */
    public static String reasonKey(String reasonName) {
        // Locale.ROOT keeps the lowering stable under locales such as Turkish, where "I" would
        // otherwise lower to a dotless i.
        return "room.ultimateskyblock.reason." + reasonName.toLowerCase(Locale.ROOT);
    }

    private static boolean matches(BlockState state) {
        // Beds, doors and any persona's job site all open a lookup; the bed is found afterwards by
        // bedNear.
        if (state.is(BlockTags.BEDS) || state.is(RoomCheck.DOORS)) {
            return true;
        }
        for (Persona persona : Persona.values()) {
            if (state.is(Rooms.jobs(persona))) {
                return true;
            }
        }
        return false;
    }

    /** The lines about a pointed-at bed, door or job site: the home near it, or whether its room
     *  would fit a persona that asked for one. */
    public static List<Line> provide(ServerLevel level, BlockPos target, ServerPlayer viewer) {
        List<Line> out = new ArrayList<>();
        MinecraftServer server = level.getServer();
        // homes only exist in the overworld
        if (level.dimension() != Level.OVERWORLD) {
            return out;
        }
        VisitorsData data = VisitorsState.peek(server).data();
        // Early exit that skips the block scan in bedNear when no home or request could match.
        if (data.homes().isEmpty() && data.asked().isEmpty()) {
            return out; // no home exists and none was asked for
        }
        BlockPos bed = bedNear(level, target);
        if (bed == null) {
            return out;
        }
        // a known home at this bed: say who lives there, then what it grants
        for (Persona persona : Persona.values()) {
            VisitorsData.Home home = data.homes().get(persona.id());
            // A squared distance of 4 or less is at most 2 blocks away, so either half of a bed,
            // or a nearby one, matches the stored bed.
            if (home != null && Homes.pos(home.bed()).distSqr(bed) <= 4.0) {
                if (home.claimed()) {
                    out.add(new Line(Component.translatable("home.ultimateskyblock.line.lives", name(persona)), "home"));
                    out.add(new Line(Component.translatable("home.ultimateskyblock.line.discount",
                            HomeBenefits.discountPercent(server, persona),
                            biomeWord(home.biome())), "info"));
                    comfortLine(out, persona, home);
                } else {
                    out.add(new Line(Component.translatable("home.ultimateskyblock.line.vacant", name(persona)),
                            "vacant"));
                    RoomCheck.Result held = Homes.verdict(persona);
                    if (held != null && held.isVerdict() && !held.valid()) {
                        addReasons(out, held, persona);
                    }
                }
                // The first persona whose home is at this bed wins; the request loop below is then
                // skipped.
                return out;
            }
        }
        // no home here: a persona that asked and whose job site stands near this bed
        for (Persona persona : Persona.values()) {
            // Only personas that asked and have no home yet are offered the room, and only when
            // their job site is within reach.
            if (data.asked().contains(persona.id()) && !data.homes().containsKey(persona.id())
                    && roomHolds(level, bed, persona)) {
                // Cached for TTL ticks, so looking around a room repeatedly does not rescan it
                // every time.
                RoomCheck.Result room = verdict(level, bed, persona);
                if (!room.isVerdict()) {
                    out.add(new Line(Component.translatable("home.ultimateskyblock.unchecked"), "info"));
                } else if (room.valid()) {
                    out.add(new Line(Component.translatable("home.ultimateskyblock.line.ok", name(persona)), "fits"));
                } else {
                    out.add(new Line(Component.translatable("home.ultimateskyblock.line.cannot", name(persona)),
                            "unfit"));
                    addReasons(out, room, persona);
                    if (!holdsCard(viewer, persona)) {
                        out.add(new Line(Component.translatable("home.ultimateskyblock.use_on_bed", name(persona)),
                                "info"));
                    }
                }
                return out;
            }
        }
        return out;
    }

    /** The first reason the room fails, plus a count of the others. */
    private static void addReasons(List<Line> out, RoomCheck.Result room,
            no.garnera.ultimateskyblock.trader.Persona persona) {
        List<Component> all = new ArrayList<>(RoomCheck.explain(room, Rooms.spec(persona)));
        // a missing job site is named by the persona's job rather than by its tag
        int at = room.reasons().indexOf(RoomCheck.Reason.MISSING_BLOCK);
        // Replaced only when the first missing tag is this persona's job tag; other missing blocks
        // keep their generic text.
        if (at >= 0 && at < all.size() && !room.missing().isEmpty()
                && room.missing().getFirst().equals(Rooms.jobs(persona))) {
            all.set(at, Component.translatable(reasonKey("MISSING_BLOCK"),
                    Component.translatable("home.ultimateskyblock.job." + persona.id())));
        }
        if (all.isEmpty()) {
            return;
        }
        out.add(new Line(all.getFirst(), "info"));
        if (all.size() > 1) {
            // For example, four reasons show the first and then "more" with a count of 3.
            out.add(new Line(Component.translatable("home.ultimateskyblock.more", all.size() - 1)
                    .withStyle(ChatFormatting.GRAY), "info"));
        }
    }

    /** Scans the room, reusing a recent result for the same bed and persona. */
    private static RoomCheck.Result verdict(ServerLevel level, BlockPos bed,
            no.garnera.ultimateskyblock.trader.Persona persona) {
        long now = level.getServer().getTickCount();
        Key key = new Key(bed.asLong(), persona.ordinal());
        Cached cached = CACHE.get(key);
        // The now >= tick check treats a cached tick from the future as stale, for example after
        // the tick count resets.
        if (cached != null && now >= cached.tick() && now - cached.tick() < TTL) {
            return cached.result();
        }
        // Clearing the whole cache, rather than evicting one entry, keeps it at no more than
        // CACHE_MAX entries, 32.
        if (CACHE.size() >= CACHE_MAX) {
            CACHE.clear(); // drop everything once full
        }
        scans++;
        RoomCheck.Result result = Rooms.scan(level, bed, persona);
        CACHE.put(key, new Cached(now, result));
        return result;
    }

    private static Component name(no.garnera.ultimateskyblock.trader.Persona persona) {
        return Component.translatable("persona.ultimateskyblock." + persona.id());
    }

    /** The biome group's name, or a placeholder when there is none. */
    private static Component biomeWord(String group) {
        // An empty group means the home has no biome group, so the placeholder is used rather than
        // an empty key.
        return group.isEmpty() ? Component.translatable("home.ultimateskyblock.biome.none")
                : Component.translatable("chart.ultimateskyblock.islet." + group);
    }

    /** The targeted bed, or the nearest bed within reach of the target. */
    private static @Nullable BlockPos bedNear(ServerLevel level, BlockPos target) {
        // A directly targeted bed is returned at once without the box scan.
        if (level.getBlockState(target).is(BlockTags.BEDS)) {
            return target;
        }
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Searches a box 13 blocks square and 5 tall, REACH each way horizontally and 2
        // vertically.
        for (BlockPos pos : BlockPos.betweenClosed(target.offset(-REACH, -2, -REACH),
                target.offset(REACH, 2, REACH))) {
            // A strict less-than keeps the first bed found on a tie; distSqr is compared before
            // reading the block state, which avoids most state lookups.
            if (pos.distSqr(target) < bestDistance && level.getBlockState(pos).is(BlockTags.BEDS)) {
                // betweenClosed reuses one mutable position, so it must be copied before it is
                // kept.
                best = pos.immutable();
                bestDistance = pos.distSqr(target);
            }
        }
        return best;
    }

    /** Whether the persona's job site stands within reach of the bed. */
    private static boolean roomHolds(ServerLevel level, BlockPos bed, Persona persona) {
        // Uses the same box as bedNear, but centred on the bed instead of the target.
        for (BlockPos pos : BlockPos.betweenClosed(bed.offset(-REACH, -2, -REACH), bed.offset(REACH, 2, REACH))) {
            if (level.getBlockState(pos).is(Rooms.jobs(persona))) {
                return true;
            }
        }
        return false;
    }
}
