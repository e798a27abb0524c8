/*
 * Decides, seals and applies the pacts of a hardcore skyblock run. A server tick handler, run
 * every 20 ticks, does several jobs. It seals runs found already past their first dawn, applies a
 * configured preset, and advances the decision window while anyone is online, sealing no pacts
 * when the window closes. It also opens the pact page for players who recently joined. Players
 * pick pacts on that page, which calls propose; every other living player then answers through
 * agree or decline, matched by a random token. Once sealed in PactState, the set drives every
 * consequence query below, and the static maps and proposal are cleared on each seal and on server
 * stop.
 */
package no.garnera.ultimateskyblock.pact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.ambition.WindowRules;
import no.garnera.ultimateskyblock.hardcore.Dawn;
import no.garnera.ultimateskyblock.hardcore.RunOver;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.run.Glory;
import no.garnera.ultimateskyblock.run.RunStats;
import no.garnera.ultimateskyblock.run.Runs;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The pacts a hardcore skyblock run stakes. While unsealed, a window stays open in
 * which the living crew proposes and agrees on a set; once sealed, it holds for the run.
 */
public final class Pacts {

    // Two minutes.
    private static final int PROPOSAL_TICKS = 2400;
    /**
     * At 20 ticks a second this is three seconds. The page opens at the first 20-tick pass at or
     * after the join tick plus this delay.
     */
    private static final int JOIN_DELAY_TICKS = 60;

    /**
     * Compared as plain strings, against the team's finished advancements in glory and against the
     * completed advancement in onCompleted.
     */
    private static final String DRAGON = "ultimateskyblock:challenges/t5/dragon_slayer";
    private static final String WITHER = "ultimateskyblock:challenges/t6/withered";

    /**
     * Ore kinds that LEAN_VEINS touches; any other kind passes through oreChance and oreCap
     * unchanged.
     */
    private static final Set<String> PRECIOUS =
            Set.of("gold", "redstone", "lapis", "emerald", "diamond", "ancient_debris");

    /** Keyed on the proposal token, so a stale button can't agree to a new proposal. */
    private record Proposal(String token, ActivePacts pacts, UUID proposer,
                            Set<UUID> agreed, long expires) {}

    /**
     * Player UUID to the server tick at or after which that player's pact page opens. Filled on
     * join, drained by tick, and cleared on seal.
     */
    private static final Map<UUID, Integer> OPEN_ON = new HashMap<>();
    /**
     * Players who were shown the pact page or an agreement page, so that seal can close those
     * pages for whoever is still online.
     */
    private static final Set<UUID> SHOWN = new HashSet<>();
    /**
     * The single pending proposal. A new propose replaces it, so any older token stops matching.
     */
    @Nullable private static Proposal proposal;

    private Pacts() {
    }

    /**
     * Hooks the tick handler, the join queue and the stop cleanup into Fabric events; call it once
     * at start-up.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(Pacts::tick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Nothing is queued for worlds that are not hardcore skyblock, or once the pacts are
            // sealed.
            if (!enabled(server) || PactState.get(server).sealed()) return;
            // While the window is open, a joining player gets the page shortly after.
            if (PactState.get(server).windowTicks()
                    < SkyblockConfig.get().pactWindowTicks) {
                OPEN_ON.put(handler.player.getUUID(),
                        server.getTickCount() + JOIN_DELAY_TICKS);
            }
        });
        // The static maps and proposal outlive a server inside the same JVM, so they are reset
        // here so they don't carry into the next server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            OPEN_ON.clear();
            SHOWN.clear();
            proposal = null;
        });
    }

    /**
     * When this is false, active returns NONE, so every consequence method below falls back to its
     * no-pact value.
     */
    public static boolean enabled(MinecraftServer server) {
        return server.isHardcore() && SkyblockState.isSkyblock(server);
    }

    public static ActivePacts active(MinecraftServer server) {
        return enabled(server) ? PactState.get(server).active() : ActivePacts.NONE;
    }

    /** The Heat of the run's active pacts. */
    public static int heat(MinecraftServer server) {
        return heat(server, active(server));
    }

    /**
     * Heat comes from ActivePacts.heat, fed the crew size recorded at sealing and Dawn's kept-wake
     * flag; with solo play off the crew passed is 0.
     */
    private static int heat(MinecraftServer server, ActivePacts pacts) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // The sealed crew size only counts when solo play is enabled.
        int crew = cfg.soloEnabled ? PactState.get(server).sealedCrew() : 0;
        return pacts.heat(crew, Dawn.keptWakeOn());
    }

    /** Is a ghost entitled to wake, the run's pacts included? */
    public static boolean wakesAllowed(MinecraftServer server, ServerPlayer player) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Here "sealed" means Dawn is enabled and NO_SECOND_DAWN is among the active pacts;
        // Dawn.Rules weighs it with the team size and the wake modes.
        boolean sealed = cfg.dawnEnabled && active(server).has(Pact.NO_SECOND_DAWN);
        return Dawn.Rules.wakeAllowed(cfg.wakesMode, sealed,
                TeamState.get(server).members().size(),
                cfg.selfWakeMode, cfg.wakesEnabled);
    }

    /** Whether {@code pact} can be chosen at all; the second-Dawn pact needs Dawn enabled. */
    static boolean offered(Pact pact) {
        return pact != Pact.NO_SECOND_DAWN || SkyblockConfig.get().dawnEnabled;
    }

    // ============ The consequences. ============

    /** LEAN_VEINS scales precious ore chances and vein caps. */
    public static double oreChance(MinecraftServer server, String kind, double chance) {
        // The chance is multiplied by whatever ActivePacts.scale gives for LEAN_VEINS and the
        // configured value. For example, a factor of 0.5 turns a chance of 0.02 into 0.01.
        if (!PRECIOUS.contains(kind)) return chance;
        return chance * active(server).scale(Pact.LEAN_VEINS,
                SkyblockConfig.get().pactLeanVeinsChances);
    }

    public static int oreCap(MinecraftServer server, String kind, int cap) {
        if (!PRECIOUS.contains(kind)) return cap;
        // Rounded to the nearest whole cap. With cap 5 and factor 0.5, 2.5 rounds up to 3.
        return (int) Math.round(cap * active(server).scale(
                Pact.LEAN_VEINS, SkyblockConfig.get().pactLeanVeinsCaps));
    }

    /** 0 means immortal. */
    public static int buildingLife(MinecraftServer server) {
        return active(server).has(Pact.BRITTLE_CATALYSTS)
                ? SkyblockConfig.get().pactBrittleBuildingLife : 0;
    }

    /** Never rounds a finite life down to immortality. */
    public static int catalystLife(MinecraftServer server, int life) {
        // A life of zero or less, meaning immortal, is returned as is and never scaled.
        if (life <= 0) return life;
        // The floor of 1 keeps a finite life finite. Life 1 with factor 0.4 rounds to 0 and is
        // raised to 1.
        return Math.max(1, (int) Math.round(life * active(server).scale(
                Pact.BRITTLE_CATALYSTS, SkyblockConfig.get().pactBrittleLives)));
    }

    /**
     * MEAGRE_SPOILS: with at least three options, one is dropped, picked
     * deterministically from the world seed and the advancement. -1 = keep all.
     */
    public static int droppedOption(MinecraftServer server, Identifier advancement,
                                    int options) {
        // Below three options, or without MEAGRE_SPOILS, nothing is dropped.
        if (options < 3 || !active(server).has(Pact.MEAGRE_SPOILS)) return -1;
        // Seed and advancement id together fix the index, so the same world and advancement always
        // drop the same option.
        long mix = server.overworld().getSeed() * 31L + advancement.toString().hashCode();
        // The xor folds high bits into the low ones. floorMod keeps the result in 0..options-1
        // even for a negative mix: floorMod(-7, 3) is 2, where -7 % 3 would be -1.
        return (int) Math.floorMod(mix ^ (mix >>> 17), (long) options);
    }

    /** HEAVY_SOULS costs one wake rung. */
    public static int wakeRungs(MinecraftServer server) {
        return active(server).has(Pact.HEAVY_SOULS) ? 1 : 0;
    }

    public static int wakeHealth(MinecraftServer server) {
        // Without FRAIL_HEARTS a wake restores the fixed 4; with it, the configured health.
        return active(server).has(Pact.FRAIL_HEARTS)
                ? SkyblockConfig.get().pactFrailHeartsHealth : 4;
    }

    /** BITTER_MEMORY scales the drain. */
    public static double drainFactor(MinecraftServer server) {
        return active(server).scale(Pact.BITTER_MEMORY, SkyblockConfig.get().pactBitterMemoryDrain);
    }

    public static int voidTotemHealth(MinecraftServer server) {
        // Zero when HUNGRY_VOID is not active.
        return active(server).has(Pact.HUNGRY_VOID)
                ? SkyblockConfig.get().pactHungryVoidHealth : 0;
    }

    public static boolean hauntsAllowed(MinecraftServer server) {
        return !active(server).has(Pact.SILENT_GRAVES);
    }

    public static long traderGap(MinecraftServer server, long gap) {
        // The scaled gap is rounded to the nearest tick count.
        return Math.round(gap * active(server).scale(
                Pact.WARY_TRADER, SkyblockConfig.get().pactWaryTraderGaps));
    }

    public static int reputationThreshold(MinecraftServer server, int threshold) {
        // Rounded up, so a scaled threshold is never lowered by rounding. For example, 10 × 1.25 =
        // 12.5 becomes 13.
        return (int) Math.ceil(threshold * active(server).scale(
                Pact.WARY_TRADER, SkyblockConfig.get().pactWaryTraderReputation));
    }

    // ============ Glory. ============

    /** The run's current glory. */
    public static Glory glory(MinecraftServer server) {
        ActivePacts pacts = active(server);
        // The team's distinct finished advancements decide whether the Dragon and the Wither are
        // cleared.
        Set<String> done = TeamState.get(server).distinct("advancements");
        boolean cleared = done.contains(DRAGON);
        // The Wither only counts once the Dragon is also cleared. The empty string, false and
        // empty list fill Glory's remaining fields.
        return new Glory(heat(server), pacts.ids(), cleared,
                cleared && done.contains(WITHER), "", false, List.of(),
                pacts.has(Pact.NO_SECOND_DAWN));
    }

    /** The Open Circle, read off the glory of past runs. */
    public static int openCircle() {
        // Reads the whole run history on each call; openPage and propose each call it.
        return PactUnlocks.openCircle(
                Runs.history().load().stream().map(RunStats::glory).toList());
    }

    /** Clearing the Dragon with Heat gives every online player a trophy banner. */
    public static void onCompleted(MinecraftServer server, Identifier advancement) {
        ActivePacts pacts = active(server);
        // Only finishing the Dragon advancement with Heat above zero earns a trophy.
        if (!advancement.toString().equals(DRAGON) || heat(server) <= 0) return;

        // One banner is built and then copied per player, so no two inventories share a stack.
        ItemStack trophy = trophy(server, pacts);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ItemStack copy = trophy.copy();
            // When the inventory can't take the banner, it is dropped at the player instead of
            // being lost.
            if (!player.getInventory().add(copy)) {
                player.drop(copy, false, Prediction.SERVER_ONLY);
            }
        }
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "message.ultimateskyblock.pacts_cleared", heat(server))
                .withStyle(ChatFormatting.GOLD), false);
    }

    /** A banner coloured by the pacts' circle, listing the pacts in its lore. */
    static ItemStack trophy(MinecraftServer server, ActivePacts pacts) {
        // Circle 3 or more gives a black banner with magenta and purple, circle 2 red with orange
        // and black, and anything lower orange with yellow and brown.
        int circle = pacts.circle();
        Item base = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(
                (circle >= 3 ? "black" : circle == 2 ? "red" : "orange") + "_banner"));
        DyeColor glow = circle >= 3 ? DyeColor.MAGENTA : circle == 2
                ? DyeColor.ORANGE : DyeColor.YELLOW;
        DyeColor edge = circle >= 3 ? DyeColor.PURPLE : circle == 2
                ? DyeColor.BLACK : DyeColor.BROWN;

        // Throws if the banner pattern registry or any of the three patterns is missing.
        Registry<BannerPattern> patterns = server.registryAccess()
                .lookupOrThrow(Registries.BANNER_PATTERN);
        BannerPatternLayers layers = new BannerPatternLayers.Builder()
                .add(patterns.getOrThrow(BannerPatterns.GRADIENT_UP), glow)
                .add(patterns.getOrThrow(BannerPatterns.TRIANGLES_BOTTOM), glow)
                .add(patterns.getOrThrow(BannerPatterns.BORDER), edge)
                .build();

        ItemStack stack = new ItemStack(base);
        stack.set(DataComponents.BANNER_PATTERNS, layers);
        // Italic is turned off because item custom names and lore render italic by default.
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "item.ultimateskyblock.heat_trophy", heat(server))
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GOLD)));
        List<Component> lore = new ArrayList<>();
        // One gray lore line per pact, in the order the list gives.
        for (Pact pact : pacts.list()) {
            lore.add(Component.translatable(pact.key())
                    .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY)));
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    // ============ The decision. ============

    private static void tick(MinecraftServer server) {
        // Runs once per 20 server ticks, which is why the window grows by 20 on each pass.
        if (server.getTickCount() % 20 != 0 || !enabled(server)) return;
        PactState state = PactState.get(server);

        // The first-check flag lives in PactState, so this test happens once per saved world
        // rather than once per server start.
        if (!state.checked()) {
            state.markChecked();
            // A world with no window time yet whose team's lastDawn is above 1 is treated as a run
            // already under way.
            if (!state.sealed() && state.windowTicks() == 0
                    && TeamState.get(server).lastDawn() > 1) {
                // A run already past its first dawn when first checked is sealed
                // with no pacts.
                server.getPlayerList().broadcastSystemMessage(Component.translatable(
                        "message.ultimateskyblock.pacts_begun_before"), false);
                // Passing false stops the forced-server wake mode from adding NO_SECOND_DAWN to
                // this empty seal.
                seal(server, ActivePacts.NONE, false);
                return;
            }
        }

        // Once sealed, pending page opens are discarded on every pass.
        if (state.sealed()) {
            OPEN_ON.clear();
            return;
        }

        // A configured preset seals at once, without asking.
        String preset = SkyblockConfig.get().presetPacts.trim();
        if (!preset.isEmpty()) {
            // "none", in any case, becomes an empty list and seals Heat 0. An unknown id makes
            // parse return null, which logs a warning and also seals NONE.
            List<Pact> pacts = parse(preset.equalsIgnoreCase("none") ? "" : preset);
            if (pacts == null) {
                UltimateSkyblock.LOGGER.warn(
                        "presetPacts \"{}\" names a pact that does not exist; "
                        + "the run goes at Heat 0. Pacts: {}",
                        preset, Arrays.stream(Pact.values()).map(Pact::id).toList());
            }
            seal(server, pacts == null ? ActivePacts.NONE : ActivePacts.of(pacts));
            return;
        }

        // With nobody online the window neither grows nor closes.
        if (!server.getPlayerList().getPlayers().isEmpty()) {
            state.addWindowTicks(20);
            // The window only runs while someone is online.
            if (WindowRules.closes(state.windowTicks(),
                    SkyblockConfig.get().pactWindowTicks,
                    TeamState.get(server).openTier(),
                    SkyblockConfig.get().ambitionsEnabled
                            ? SkyblockConfig.get().pactWindowMinBookTier : 0)) {
                server.getPlayerList().broadcastSystemMessage(Component.translatable(
                        "message.ultimateskyblock.pacts_window_closed"), false);
                seal(server, ActivePacts.NONE);
                return;
            }
        }

        // An explicit iterator is used so that due entries can be removed while iterating without
        // a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Integer>> it = OPEN_ON.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            // Entries not yet due stay for a later pass.
            if (server.getTickCount() < entry.getValue()) continue;
            it.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Due entries are always removed, but the page only opens for a player who is online,
            // not a spectator, and joined while the window was still shorter than its configured
            // length.
            if (player != null && !player.isSpectator()
                    && state.windowTicks() < SkyblockConfig.get().pactWindowTicks) {
                openPage(player);
            }
        }
    }

    /** Seals the given pacts; false if the run is already sealed. */
    public static boolean seal(MinecraftServer server, ActivePacts sealing) {
        return seal(server, sealing, true);
    }

    /**
     * @param serverRule whether the forced-server wake mode adds the second-Dawn pact
     *                   to the sealed set. Only the seal for a run begun before the
     *                   window passes false.
     */
    private static boolean seal(MinecraftServer server, ActivePacts sealing, boolean serverRule) {
        ActivePacts pacts = sealing;
        SkyblockConfig cfg = SkyblockConfig.get();
        // With wakesMode 2 and Dawn enabled, NO_SECOND_DAWN is appended to whatever set is sealed,
        // matching the page, which restates that pact instead of offering it.
        if (serverRule && cfg.wakesMode == 2 && cfg.dawnEnabled
                && !pacts.has(Pact.NO_SECOND_DAWN)) {
            List<Pact> with = new ArrayList<>(pacts.list());
            with.add(Pact.NO_SECOND_DAWN);
            pacts = ActivePacts.of(with);
        }
        // PactState.seal returns false when the run is already sealed, and then nothing below
        // happens. The crew size stored is at least 1, even with no team members.
        if (!PactState.get(server).seal(pacts,
                Math.max(1, TeamState.get(server).members().size()))) return false;
        // Only sealing NO_SECOND_DAWN notifies telemetry, Dawn and RunOver, and sends the major
        // signal cue to everyone online.
        if (pacts.has(Pact.NO_SECOND_DAWN)) {
            Telemetry.note(server, "dawn_sealed",
                    String.valueOf(Math.max(1, TeamState.get(server).members().size())), null);
            Dawn.onSealed(server);
            RunOver.check(server);
            // Signal every online player.
            for (ServerPlayer crew : server.getPlayerList().getPlayers()) {
                Signals.emitTo(crew, crew.blockPosition(), Signals.Tier.MAJOR, Signals.cue("pact.final"));
            }
        }
        // Sealing ends any pending proposal and page queue, so old tokens go stale and join opens
        // stop.
        proposal = null;
        OPEN_ON.clear();
        for (UUID id : SHOWN) {
            ServerPlayer shown = server.getPlayerList().getPlayer(id);
            if (shown != null) Pages.close(shown);
        }
        SHOWN.clear();

        // The message's Heat is computed from the set just sealed, which may include the appended
        // NO_SECOND_DAWN.
        server.getPlayerList().broadcastSystemMessage(pacts.isEmpty()
                ? Component.translatable("message.ultimateskyblock.pacts_sealed_none")
                : Component.translatable("message.ultimateskyblock.pacts_sealed", heat(server, pacts), names(pacts))
                        .withStyle(ChatFormatting.GOLD), false);
        UltimateSkyblock.LOGGER.info("Pacts sealed: {}", pacts);
        return true;
    }

    @Nullable
    static List<Pact> parse(String ids) {
        List<Pact> out = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (id.isBlank()) continue;
            Pact pact = Pact.byId(id.trim());
            if (pact == null) return null;
            if (!out.contains(pact)) out.add(pact);
        }
        return out;
    }

    /**
     * Joins the translated pact names with ", ", with no separator before the first.
     */
    private static Component names(ActivePacts pacts) {
        MutableComponent out = Component.empty();
        List<Pact> list = pacts.list();
        for (int i = 0; i < list.size(); i++) {
            out.append(i == 0 ? Component.empty() : Component.literal(", "))
                    .append(Component.translatable(list.get(i).key()));
        }
        return out;
    }

    // ============ The dialog: one stance, agreed. ============

    private static List<ServerPlayer> living(MinecraftServer server) {
        // Living means online and not a spectator; only these players propose, agree and count
        // toward agreement.
        return server.getPlayerList().getPlayers().stream()
                .filter(p -> !p.isSpectator()).toList();
    }

    /**
     * Builds the page's seal command from a template with one $(id) slot per offered pact. Each
     * toggle carries its id plus a comma when on and an empty string when off, so a chosen set
     * yields something like "pacts:a,b,", whose trailing blank parse skips.
     */
    public static void openPage(ServerPlayer player) {
        int circle = openCircle();
        StringBuilder template = new StringBuilder("skyblock pacts propose pacts:");
        List<PageBlock> body = new ArrayList<>();
        body.add(new PageBlock.Text(Component.translatable(
                "message.ultimateskyblock.pacts_body"), 300));
        for (Pact pact : Pact.values()) {
            // In forced-server wake mode the second-Dawn pact is already decided:
            // restate it instead of offering it.
            if (pact == Pact.NO_SECOND_DAWN && SkyblockConfig.get().dawnEnabled
                    && SkyblockConfig.get().wakesMode == 2) {
                body.add(new PageBlock.Text(Component.translatable(
                        "dawn.ultimateskyblock.page_server",
                        Component.translatable(pact.key()), pact.heat()), 300));
                continue;
            }
            // Pacts not offered or not yet unlocked are left off the page.
            if (!offered(pact) || !PactUnlocks.open(pact, circle)) continue;
            body.add(new PageBlock.Toggle(pact.id(), Component.translatable(
                    "message.ultimateskyblock.pacts_option",
                    Component.translatable(pact.key()), pact.heat(),
                    Component.translatable(pact.key() + ".desc")),
                    false, pact.id() + ",", ""));
            template.append("$(").append(pact.id()).append(")");
        }
        // The locked notice appears while the Open Circle is below 3, with a different message at
        // circle 1.
        if (circle < 3) {
            body.add(new PageBlock.Text(Component.translatable(
                    circle == 1 ? "message.ultimateskyblock.pacts_locked_both"
                            : "message.ultimateskyblock.pacts_locked", 0, 7)
                    .withStyle(ChatFormatting.GRAY), 300));
        }
        body.add(new PageBlock.Text(Component.translatable(
                "message.ultimateskyblock.pacts_reopen").withStyle(ChatFormatting.GRAY), 300));

        // The seal button runs the filled template; the later button runs no command and only
        // dismisses the page.
        PageButton seal = Pages.half(
                Component.translatable("message.ultimateskyblock.pacts_seal_button"),
                Component.translatable("message.ultimateskyblock.pacts_seal_tip"),
                template.toString());
        PageButton later = Pages.half(
                Component.translatable("message.ultimateskyblock.pacts_later"), null, null);
        Pages.confirm(player, "crew_decision",
                Component.translatable("message.ultimateskyblock.pacts_title"),
                body, seal, later);
        SHOWN.add(player.getUUID());
    }

    /** Shows the sealed pacts, or opens the page while they are still unsealed. */
    public static int status(ServerPlayer player) {
        // Answers 0 outside hardcore skyblock and 1 otherwise, whether it opened the page or
        // showed the sealed set.
        MinecraftServer server = player.level().getServer();
        if (!enabled(server)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.pacts_not_here"));
            return 0;
        }
        PactState state = PactState.get(server);
        if (!state.sealed()) {
            openPage(player);
            return 1;
        }
        ActivePacts pacts = state.active();
        Overlay.send(player, pacts.isEmpty()
                ? Component.translatable("message.ultimateskyblock.pacts_status_none")
                : Component.translatable("message.ultimateskyblock.pacts_status", heat(server), names(pacts)));
        return 1;
    }

    /** Proposes a set of pacts to the living crew; a crew of one seals it at once. */
    public static int propose(ServerPlayer player, String arg) {
        MinecraftServer server = player.level().getServer();
        // Spectators can't propose.
        if (!enabled(server) || player.isSpectator()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.pacts_not_here"));
            return 0;
        }
        if (PactState.get(server).sealed()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.pacts_already_sealed"));
            return 0;
        }
        // The optional "pacts:" prefix is stripped, since the page's template command adds it.
        List<Pact> list = parse(arg.startsWith("pacts:") ? arg.substring("pacts:".length()) : arg);
        if (list == null) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.pacts_unknown", arg));
            return 0;
        }
        int circle = openCircle();
        for (Pact pact : list) {
            // Every chosen pact must be both unlocked at the current circle and offered; one
            // failure refuses the whole proposal.
            if (!PactUnlocks.open(pact, circle) || !offered(pact)) {
                // The page never lists these; refuse them anyway.
                Overlay.send(player, Component.translatable("message.ultimateskyblock.pacts_locked_pact",
                        Component.translatable(pact.key())));
                return 0;
            }
        }
        ActivePacts pacts = ActivePacts.of(list);
        List<ServerPlayer> crew = living(server);
        // The proposer is living, so a size of one means only the proposer; zero can occur only if
        // the list changed meanwhile.
        if (crew.size() <= 1) {
            seal(server, pacts); // a crew of one needs no agreement
            return 1;
        }
        // Masking clears the sign bit, so the hex token never carries a minus sign.
        String token = Long.toHexString(server.overworld().getRandom().nextLong() & 0x7fffffffffffffffL);
        Set<UUID> agreed = new HashSet<>();
        // The proposer agrees by proposing.
        agreed.add(player.getUUID());
        proposal = new Proposal(token, pacts, player.getUUID(), agreed,
                server.getTickCount() + PROPOSAL_TICKS);
        server.getPlayerList().broadcastSystemMessage(pacts.isEmpty()
                ? Component.translatable("message.ultimateskyblock.pacts_proposed_none",
                        player.getDisplayName())
                : Component.translatable("message.ultimateskyblock.pacts_proposed",
                        player.getDisplayName(), pacts.heat(), names(pacts)), false);
        // Compared by identity; every other living player gets the agreement page.
        for (ServerPlayer other : crew) {
            if (other != player) askAgreement(other, player, pacts, token);
        }
        return 1;
    }

    /**
     * The agree and decline buttons carry this proposal's token, so a button from an older
     * proposal fails in current.
     */
    private static void askAgreement(ServerPlayer player, ServerPlayer proposer, ActivePacts pacts, String token) {
        Component what = pacts.isEmpty()
                ? Component.translatable("message.ultimateskyblock.pacts_proposed_none", proposer.getDisplayName())
                : Component.translatable("message.ultimateskyblock.pacts_proposed",
                        proposer.getDisplayName(), pacts.heat(), names(pacts));
        PageButton agree = Pages.half(
                Component.translatable("message.ultimateskyblock.pacts_agree_button"),
                null, "skyblock pacts agree " + token);
        PageButton decline = Pages.half(
                Component.translatable("message.ultimateskyblock.pacts_decline_button"),
                null, "skyblock pacts decline " + token);
        Pages.choose(player, "crew_decision",
                Component.translatable("message.ultimateskyblock.pacts_agree_title"),
                List.of(new PageBlock.Text(what, 300)),
                List.of(agree, decline), 2, null);
        SHOWN.add(player.getUUID());
    }

    @Nullable
    private static Proposal current(MinecraftServer server, String token) {
        Proposal p = proposal;
        if (p == null || !p.token().equals(token)) return null;
        if (server.getTickCount() > p.expires() || PactState.get(server).sealed()) return null;
        return p;
    }

    public static int agree(ServerPlayer player, String token) {
        MinecraftServer server = player.level().getServer();
        Proposal p = current(server, token);
        if (p == null || player.isSpectator()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.pacts_stale"));
            return 0;
        }
        // Added before counting. Because agreed is a set, agreeing twice changes nothing.
        p.agreed().add(player.getUUID());
        List<ServerPlayer> crew = living(server);
        // Only agreeing players who are still online and living are counted, so one who left no
        // longer blocks the seal. For example, with 3 living and 2 agreed, it broadcasts 2 of 3
        // and waits.
        long agreed = crew.stream().filter(c -> p.agreed().contains(c.getUUID())).count();
        if (agreed >= crew.size()) {
            // Sealing happens only inside an agree call; the tick handler never checks for full
            // agreement.
            seal(server, p.pacts());
        } else {
            server.getPlayerList().broadcastSystemMessage(Component.translatable(
                    "message.ultimateskyblock.pacts_agreed", player.getDisplayName(), agreed, crew.size()), false);
        }
        return 1;
    }

    public static int decline(ServerPlayer player, String token) {
        MinecraftServer server = player.level().getServer();
        // Any player holding the current token can decline; declining throws the whole proposal
        // away.
        if (current(server, token) == null) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.pacts_stale"));
            return 0;
        }
        proposal = null; // the window stays open; someone can begin again
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "message.ultimateskyblock.pacts_declined", player.getDisplayName()), false);
        return 1;
    }

    /** Operator override: seal a set, or none. */
    public static int sealByOperator(CommandSourceStack source, String ids) {
        MinecraftServer server = source.getServer();
        // Only sources with gamemaster permission can seal directly, skipping the proposal and
        // agreement steps.
        if (!source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.pacts_operator"));
            return 0;
        }
        if (!enabled(server)) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.pacts_not_here"));
            return 0;
        }
        // "none", in any case, seals an empty set. Forced-server wake mode can still add
        // NO_SECOND_DAWN, because this path passes true.
        List<Pact> list = parse(ids.equalsIgnoreCase("none") ? "" : ids);
        if (list == null) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.pacts_unknown", ids));
            return 0;
        }
        if (!seal(server, ActivePacts.of(list))) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.pacts_already_sealed"));
            return 0;
        }
        return 1;
    }

    /**
     * Drops the pending proposal and page queue but leaves SHOWN and the sealed state untouched.
     */
    public static void clear() {
        proposal = null;
        OPEN_ON.clear();
    }

    @Nullable
    public static String proposalToken() {
        Proposal p = proposal;
        return p == null ? null : p.token();
    }
}
