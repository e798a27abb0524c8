/*
 * Runs lodestone waymarks on the server: a sneaking, empty-handed main-hand use on a lodestone
 * either sets a new chord mark or opens a page of reachable marks, and each button runs `/skyblock
 * waymark go <index>`. open stores, per player, the mark they used and the order of all mark
 * positions at that moment; go removes both before anything else, so each opened map allows one
 * travel attempt. go then checks the route, the target block, the landing space and the level cost
 * again before taking levels and teleporting. Breaking a marked block drops its mark, and the
 * per-player maps are emptied when the server stops.
 */
package no.garnera.ultimateskyblock.skill;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.home.HomeWaymarks;
import no.garnera.ultimateskyblock.home.WaymarkRules;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.progress.ServerNames;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;
import no.garnera.ultimateskyblock.world.gen.IsletStructure;

/**
 * Lodestone waymarks: sneak-using a lodestone with an empty hand sets a mark
 * or opens the map of other marks, and travel between them costs levels.
 */
public final class Waymarks {
    private Waymarks() {}

    /** Radius around the island that counts as home. */
    private static final int HOME_REACH = 32;
    /** The mark each player opened the map from. */
    private static final Map<UUID, GlobalPos> FROM = new HashMap<>();
    /** The mark positions, in list order, when each player opened the map. */
    private static final Map<UUID, List<GlobalPos>> SHOWN = new HashMap<>();

    public static void register() {
        UseBlockCallback.EVENT.register(Waymarks::use);
        // Breaking a marked block removes its mark.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            // Site marks can sit on a wayfinder lantern, so breaking either block kind clears any
            // mark at that spot.
            if ((state.is(Blocks.LODESTONE) || state.is(ModBlocks.WAYFINDER_LANTERN))
                    && world instanceof ServerLevel level) {
                WaymarkState.get(level.getServer()).remove(GlobalPos.of(level.dimension(), pos));
            }
        });
        // The mark argument is an index into the list stored when the map opened, not a lasting
        // id, so go refuses it unless that player opened a map first.
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) ->
                dispatcher.register(Commands.literal("skyblock")
                        .then(Commands.literal("waymark")
                                .then(Commands.literal("go")
                                        .then(Commands.argument("mark", IntegerArgumentType.integer(0))
                                                .executes(ctx -> Waymarks.go(ctx.getSource().getPlayerOrException(),
                                                        IntegerArgumentType.getInteger(ctx, "mark")))))))
        );
        // Emptying these maps on stop keeps stored positions from one server run out of the next
        // one in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { FROM.clear(); SHOWN.clear(); });
    }

    /**
     * Anything other than a sneaking real player using an empty main hand on a lodestone while
     * skills are active gets PASS, so ordinary block use goes on. Every handled case, refusals
     * included, returns SUCCESS so the lodestone's own use does not run as well.
     */
    private static InteractionResult use(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        if (!(who instanceof ServerPlayer player) || player instanceof FakePlayer
                || hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
                || !player.getMainHandItem().isEmpty() || !(world instanceof ServerLevel level)
                || !Skills.active(level.getServer())) {
            return InteractionResult.PASS;
        }
        BlockPos pos = hit.getBlockPos();
        if (!level.getBlockState(pos).is(Blocks.LODESTONE)) {
            return InteractionResult.PASS;
        }
        MinecraftServer server = level.getServer();
        WaymarkState state = WaymarkState.get(server);
        GlobalPos here = GlobalPos.of(level.dimension(), pos.immutable());
        // These are checked first because home and site marks stay usable while the reach chord is
        // unlit.
        boolean homeMark = state.marks().stream().anyMatch(mark -> mark.pos().equals(here) && mark.home());
        boolean siteMark = state.marks().stream().anyMatch(mark -> mark.pos().equals(here) && mark.site());
        // Anything but a home or site mark needs the reach chord lit.
        if (!homeMark && !siteMark && !Chords.lit(server, Perk.Lane.REACH)) {
            PerkKey.dull(player);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.waymark_unlit",
                    3).withStyle(ChatFormatting.GRAY));
            return InteractionResult.SUCCESS;
        }
        // An existing mark opens the map before the place and count checks, so a full chord limit
        // never locks players out of marks already set.
        if (state.has(here)) {
            open(player, here); // an existing waymark opens the map
            return InteractionResult.SUCCESS;
        }
        // New marks only where markable, and only up to the configured count.
        if (!markable(level, pos)) {
            PerkKey.dull(player);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.waymark_where")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.SUCCESS;
        }
        // Only chord marks count here: with a limit of 3 and 2 chord marks set, the mark is added
        // and the message shows 3 of 3.
        int max = SkyblockConfig.get().chordWaymarks;
        long chordMarks = chordMarks(state);
        if (chordMarks >= max) {
            PerkKey.dull(player);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.waymark_full", max)
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.SUCCESS;
        }
        String name = name(level, pos);
        // The two-argument constructor makes a chord mark, even when the name chosen is the home
        // name.
        state.add(new WaymarkState.Mark(here, name));
        Overlay.send(player, Component.translatable(
                "message.ultimateskyblock.waymark_set", name, chordMarks + 1, max)
                .withStyle(ChatFormatting.AQUA));
        level.playSound(null, pos, SoundEvents.LODESTONE_COMPASS_LOCK, SoundSource.BLOCKS, 1.0f, 1.0f);
        // The signal is sent from the block above the lodestone.
        Signals.emit(level, pos.above(), Signals.Tier.MAJOR, Signals.cue("waymark.set"));
        return InteractionResult.SUCCESS;
    }

    /** Counts the marks that are neither home nor site marks. */
    public static long chordMarks(WaymarkState state) {
        // Counts over a copy of the list, so it cannot change the saved state.
        return state.marks().stream().filter(m -> !m.home() && !m.site()).count();
    }

    /** A waymark may be set near the island in the overworld, or on an islet
     * piece up to three blocks below the lodestone. */
    static boolean markable(ServerLevel level, BlockPos pos) {
        // distSqr of 1024 or less means within 32 blocks of the island position, since 32 × 32 =
        // 1024.
        if (level.dimension() == Level.OVERWORLD
                && SkyblockState.get(level.getServer()).island().distSqr(pos) <= 1024) {
            return true;
        }
        // dy runs from 0 to 3, so the lodestone's own spot and the three blocks below it are each
        // tested for an islet piece.
        for (int dy = 0; dy <= 3; dy++) {
            if (level.structureManager()
                    .getStructureWithPieceAt(pos.below(dy), s -> s.value().type() == IsletStructure.TYPE)
                    .isValid()) {
                return true;
            }
        }
        return false;
    }

    /** The mark's name: home, the biome, or its coordinates. */
    private static String name(ServerLevel level, BlockPos pos) {
        // The same 32-block test as markable, so a mark set near the island gets the home name
        // while its kind stays chord.
        if (level.dimension() == Level.OVERWORLD
                && SkyblockState.get(level.getServer()).island().distSqr(pos) <= 1024) {
            return ServerNames.waymarkHome();
        }
        // A biome with a registry key is named by ServerNames; one without a key falls back to the
        // coordinates string.
        return level.getBiome(pos).unwrapKey()
                .map(biome -> ServerNames.biome(biome.identifier().getNamespace(), biome.identifier().getPath()))
                .orElse(pos.toShortString());
    }

    /** True when the mark's block still stands: a lodestone, or for a site
     * mark a wayfinder lantern. */
    static boolean standsThere(ServerLevel level, WaymarkState.Mark mark) {
        BlockState state = level.getBlockState(mark.pos().pos());
        // A lantern counts only for site marks; any other mark needs its lodestone.
        return state.is(Blocks.LODESTONE)
                || (mark.site() && state.is(ModBlocks.WAYFINDER_LANTERN));
    }

    /** Opens the destination map for the mark the player used. */
    private static void open(ServerPlayer player, GlobalPos from) {
        // A new map replaces any earlier FROM and SHOWN entries for this player.
        FROM.put(player.getUUID(), from);
        MinecraftServer server = player.level().getServer();
        List<WaymarkState.Mark> marks = WaymarkState.get(server).marks();
        // Every mark position is stored, including the ones filtered out below, so the index in
        // each button's command matches this full list even when rows are skipped.
        SHOWN.put(player.getUUID(), marks.stream().map(WaymarkState.Mark::pos).toList());
        // Site marks list every mark; otherwise the waymark rules decide.
        boolean fromHome = marks.stream().anyMatch(m -> m.pos().equals(from) && m.home());
        boolean fromSite = marks.stream().anyMatch(m -> m.pos().equals(from) && m.site());
        boolean chord = Chords.lit(server, Perk.Lane.REACH);
        List<PageButton> actions = new ArrayList<>();
        for (int i = 0; i < marks.size(); i++) {
            WaymarkState.Mark mark = marks.get(i);
            // The mark used to open the map and marks in other dimensions are never offered.
            if (mark.pos().equals(from) || mark.pos().dimension() != from.dimension()) {
                continue;
            }
            // From a site mark every mark is listed, and a site mark is always listed; all other
            // pairs are left to WaymarkRules.listed with the chord state.
            if (!fromSite && !mark.site()
                    && !WaymarkRules.listed(fromHome, mark.home(), chord)) {
                continue;
            }
            // distSqr is the squared block distance: an offset of 3 on x and 4 on z gives 25,
            // shown as 5.
            int distance = (int) Math.round(Math.sqrt(mark.pos().pos().distSqr(from.pos())));
            int levels = price(server, from, mark);
            actions.add(Pages.button(Component.translatable(
                    "message.ultimateskyblock.waymark_button", mark.name(), distance, levels),
                    null, 200, "skyblock waymark go " + i));
        }
        Component body = actions.isEmpty()
                ? Component.translatable("message.ultimateskyblock.waymark_alone")
                : Component.translatable("message.ultimateskyblock.waymark_body");
        Component title = Component.translatable("message.ultimateskyblock.waymark_title");
        PageButton stay = Pages.half(Component.translatable("gui.cancel"), null, null);
        // With nothing to list, the page shows only the cancel button.
        if (actions.isEmpty()) {
            Pages.notice(player, "notes", title,
                    List.of(new PageBlock.Text(body, 250)), stay);
        } else {
            Pages.choose(player, "notes", title,
                    List.of(new PageBlock.Text(body, 250)), actions, 1, stay);
        }
    }

    /** The levels a trip costs: the site rate when either end is a site mark,
     * otherwise the waymark rules' rate for the kinds of both ends. */
    public static int price(net.minecraft.server.MinecraftServer server, GlobalPos from, WaymarkState.Mark mark) {
        // A site mark at either end sets a flat site rate and skips the snug and home rules below.
        if (mark.site() || WaymarkState.get(server).marks().stream()
                .anyMatch(m -> m.pos().equals(from) && m.site())) {
            return SkyblockConfig.get().siteWaymarkLevels;
        }
        boolean fromHome = WaymarkState.get(server).marks().stream()
                .anyMatch(m -> m.pos().equals(from) && m.home());
        // The snug flag is true when either end passes HomeWaymarks.snug.
        return WaymarkRules.levels(fromHome, mark.home(),
                HomeWaymarks.snug(server, from) || HomeWaymarks.snug(server, mark.pos()),
                no.garnera.ultimateskyblock.SkyblockConfig.get().chordWaymarkLevels,
                no.garnera.ultimateskyblock.SkyblockConfig.get().homeWaymarkLevels);
    }

    /** Travels to a mark from the opened map; run by `/skyblock waymark go`. */
    public static int go(ServerPlayer player, int index) {
        MinecraftServer server = player.level().getServer();
        // Both entries are removed before any check, so every refusal below also uses up the map
        // and the player must open it again.
        GlobalPos from = FROM.remove(player.getUUID());
        List<GlobalPos> shown = SHOWN.remove(player.getUUID());
        List<WaymarkState.Mark> marks = WaymarkState.get(server).marks();
        // Travel needs the map's own entry, an index inside the stored list, the same dimension,
        // and the player within 6 blocks of the centre of the mark block they opened from, since 6
        // × 6 = 36.
        if (from == null || shown == null || index < 0 || index >= shown.size()
                || player.level().dimension() != from.dimension()
                || from.pos().distToCenterSqr(player.position()) > 36.0) {
            PerkKey.dull(player);
            return 0;
        }
        // The index points into the list shown when the map opened, so the mark is found again by
        // its position.
        GlobalPos target = shown.get(index);
        WaymarkState.Mark mark = marks.stream().filter(m -> m.pos().equals(target)).findFirst().orElse(null);
        // The mark was removed after the map opened.
        if (mark == null) {
            PerkKey.dull(player);
            return 0;
        }
        // Check again that the route is still allowed.
        boolean fromHome = marks.stream().anyMatch(m -> m.pos().equals(from) && m.home());
        // The chord may have gone out since the map opened, so the same listing rules as open are
        // applied again.
        boolean siteEnd = mark.site() || marks.stream()
                .anyMatch(m -> m.pos().equals(from) && m.site());
        if (!siteEnd
                && !WaymarkRules.listed(fromHome, mark.home(), Chords.lit(server, Perk.Lane.REACH))) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.waymark_unlit",
                    3));
            return 0;
        }
        ServerLevel level = player.level();
        if (mark.pos().dimension() != level.dimension() || !standsThere(level, mark)) {
            PerkKey.dull(player);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.waymark_gone",
                    mark.name()).withStyle(ChatFormatting.GRAY));
            // The mark is dropped only when its spot is loaded, so a target whose block state
            // could not be read keeps its mark.
            if (level.isLoaded(mark.pos().pos())) {
                WaymarkState.get(server).remove(mark.pos()); // only when the block was seen gone
            }
            return 0;
        }
        // The player lands on the block above the mark, centred on x and z.
        BlockPos to = mark.pos().pos().above();
        // Refuse a landing spot that would put the player inside blocks.
        AABB landing = player.getBoundingBox().move(
                to.getX() + 0.5 - player.getX(),
                to.getY() - player.getY(),
                to.getZ() + 0.5 - player.getZ());
        // The player's bounding box is shifted so its bottom centre sits at the landing point, and
        // any overlap with blocks refuses the trip before levels are taken.
        if (!level.noCollision(player, landing)) {
            Overlay.send(player, Component.translatable("notes.ultimateskyblock.msg.waymark_blocked"));
            return 0;
        }
        // Creative players travel free.
        int levels = price(server, from, mark);
        // The cost is checked before any levels are taken, so a refused trip costs nothing.
        if (!player.isCreative() && player.experienceLevel < levels) {
            PerkKey.dull(player);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.waymark_levels", levels)
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        if (!player.isCreative()) {
            player.giveExperienceLevels(-levels);
        }
        // Signals go out at both the departure and the arrival point.
        Signals.emit(level, player.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("waymark.travel"));
        player.teleportTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
        Signals.emit(level, to, Signals.Tier.NOTABLE, Signals.cue("waymark.travel"));
        // 1 tells the command it worked; every refusal above returns 0.
        return 1;
    }
}
