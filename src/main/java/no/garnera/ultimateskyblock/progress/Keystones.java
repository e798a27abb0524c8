package no.garnera.ultimateskyblock.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.callback.Crates;
import no.garnera.ultimateskyblock.callback.IsletSites;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.core.Upgrades;
import no.garnera.ultimateskyblock.eater.Eater;
import no.garnera.ultimateskyblock.forge.IsletCores;
import no.garnera.ultimateskyblock.forge.Skyforge;
import no.garnera.ultimateskyblock.lore.IsletMaps;
import no.garnera.ultimateskyblock.lore.Links;
import no.garnera.ultimateskyblock.lore.SceneRules;
import no.garnera.ultimateskyblock.lore.Scenes;
import no.garnera.ultimateskyblock.network.ToastPayload;
import no.garnera.ultimateskyblock.oath.OathPathFeeds;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.world.SkyblockState;
import no.garnera.ultimateskyblock.world.gen.IsletStructure;

import org.jspecify.annotations.Nullable;

/**
 * Keystone rewards handed out when tiers open, each with a ceremony: a toast, a signal cue, a
 * particle beam above the island and a firework.
 *
 * <p>{@code #ultimateskyblock:keystones} is the void-proof tag. Anything in it, or
 * Skyforge-tempered, or a crate, that is lost below the world is dropped back on the island and
 * never despawns.
 */
public final class Keystones {
    public static final TagKey<Item> VOID_PROOF = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "keystones"));

    /** Team set of islets a player has stood on. */
    public static final String ISLETS_VISITED = "islets_visited";

    /** Team set of ghost structures a player has stood in. */
    public static final String GHOSTS_VISITED = "ghosts_visited";

    private static final int BELOW_WORLD = 64;
    private static final int VISIT_EVERY = 40;

    /** Registered keystone gifts by tier (see {@link #keystone(int, Supplier)}). */
    private static final Map<Integer, List<Gift>> KEYSTONES = new HashMap<>();

    /** Void-proof stacks waiting to be dropped on the island. */
    private static final List<ItemStack> LOST = new ArrayList<>();

    /** Falling dragon-egg blocks watched for dropping out of the world. */
    private static final List<Entity> FALLING_EGGS = new ArrayList<>();

    /** Game time until which the ceremony beam is shown. */
    private static long beamUntil = -1L;

    /** Translation keys of the last {@link #opened} announcement. */
    private static final List<String> SENT = new ArrayList<>();

    private static MinecraftServer running;

    /** Team set of tiers whose keystone was given early. */
    private static final String EARLY = "keystones_early";

    private static final String CHART_PARCEL = "chart_parcel";

    /** Upgrade step id that schedules the islet chart parcel. */
    public static final String CHART_STEP = "wld.chart_parcel";

    private Keystones() {
    }

    public static void register() {
        // Tier 2: the islet chart.
        keystone(2, () -> new ItemStack(ModItems.ISLET_CHART));
        // Tier 3: a ring map, only offered while there is a target for it.
        keystone(3, server -> IsletMaps.hasTarget(server.overworld(), home(server), null, 2),
                server -> IsletMaps.ringMap(server.overworld(), home(server), null, 2));
        Upgrades.step(CHART_STEP, "wld", 20, Keystones::chartParcelStep);
        ServerTickEvents.END_SERVER_TICK.register(Keystones::tick);
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof ItemEntity item && voidProof(item.getItem())) {
                item.setUnlimitedLifetime(); // kept items never despawn
            } else if (entity instanceof FallingBlockEntity falling
                    && falling.getBlockState().is(Blocks.DRAGON_EGG)
                    && voidProof(new ItemStack(Items.DRAGON_EGG))) {
                FALLING_EGGS.add(falling);
            }
        });
        ServerEntityEvents.ENTITY_UNLOAD.register(Keystones::unloaded);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> running = server);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            LOST.clear();
            SENT.clear();
            FALLING_EGGS.clear();
            beamUntil = -1L;
            running = null;
        });
        Progress.onTierFinished(Keystones::bookDone);
    }

    /**
     * Whether this stack is returned to the island when lost in the void: the keystones tag,
     * Skyforge-tempered stacks and crates; the dragon egg too while the
     * {@link Eater#active Eater} is active.
     */
    public static boolean voidProof(ItemStack stack) {
        return stack.is(VOID_PROOF) || Skyforge.tempered(stack) || Crates.isCrate(stack)
                || (stack.is(Items.DRAGON_EGG) && running != null && Eater.active(running));
    }

    /** Queues a copy of the stack to be dropped on the island. */
    public static void lose(ItemStack stack) {
        LOST.add(stack.copy());
    }

    /** Registers a keystone gift for the given tier. */
    public static void keystone(int tier, Supplier<ItemStack> stack) {
        keystone(tier, server -> stack.get());
    }

    /** As {@link #keystone(int, Supplier)}, but the stack sees the running server. */
    public static void keystone(int tier, Function<MinecraftServer, ItemStack> stack) {
        KEYSTONES.computeIfAbsent(tier, t -> new ArrayList<>()).add(new Gift(null, stack));
    }

    /**
     * As {@link #keystone(int, Function)}, but the gift is only offered while {@code exists}
     * holds when the tier opens.
     */
    public static void keystone(int tier, Predicate<MinecraftServer> exists,
            Function<MinecraftServer, ItemStack> stack) {
        KEYSTONES.computeIfAbsent(tier, t -> new ArrayList<>()).add(new Gift(exists, stack));
    }

    /** A keystone gift; {@code exists}, when set, decides whether it is offered. */
    private record Gift(@Nullable Predicate<MinecraftServer> exists,
                        Function<MinecraftServer, ItemStack> make) {
    }

    /**
     * The gifts of a tier that exist right now. Gifts without a predicate are made once and
     * skipped when empty; gifts with one are made when the supplier is called.
     */
    private static List<Supplier<ItemStack>> gifts(MinecraftServer server, int tier) {
        List<Supplier<ItemStack>> out = new ArrayList<>();
        for (Gift gift : KEYSTONES.getOrDefault(tier, List.of())) {
            if (gift.exists() != null) {
                if (gift.exists().test(server)) {
                    // Predicate gifts are built lazily, each time the supplier is called, so a
                    // ring map is only made when it is actually handed out; unlike unconditional
                    // gifts, an empty result here still counts as an offered gift.
                    out.add(() -> gift.make().apply(server));
                }
            } else {
                // Unconditional gifts are built once here so an empty stack can be dropped before
                // deciding whether the tier has anything to give.
                ItemStack stack = gift.make().apply(server);
                if (!stack.isEmpty()) {
                    out.add(() -> stack);
                }
            }
        }
        return out;
    }

    /** Makes every gift, dropping empty stacks. */
    private static List<ItemStack> made(List<Supplier<ItemStack>> gifts) {
        List<ItemStack> out = new ArrayList<>();
        for (var gift : gifts) {
            ItemStack stack = gift.get();
            if (!stack.isEmpty()) out.add(stack);
        }
        return out;
    }

    /**
     * Gives a tier's keystone to the first non-spectator player before the tier opens, once per
     * tier; {@code false} when nothing was given.
     */
    public static boolean early(MinecraftServer server, int tier) {
        var gifts = gifts(server, tier);
        var to = server.getPlayerList().getPlayers().stream().filter(p -> !p.isSpectator()).findFirst().orElse(null);
        // addDistinct returns false when the tier is already in the early set, so each tier's
        // keystone is given early at most once; it is checked last so the flag is not set when
        // there is no gift or no player.
        if (gifts.isEmpty() || to == null
                || !TeamState.get(server).addDistinct(EARLY, Integer.toString(tier))) return false;
        List<ItemStack> stacks = made(gifts);
        // Gifts may still make empty stacks, in which case the tier stays flagged as given early
        // but no ceremony runs.
        if (stacks.isEmpty()) return false;
        for (ItemStack stack : stacks) give(to, stack.copy());
        ceremony(server, stacks.getFirst(), Component.translatable("toast.ultimateskyblock.keystone"),
                toastLine(tier, keyOf(tier)), true);
        return true;
    }

    /**
     * Hands out a tier's keystone when it opens, to the opener or else the first non-spectator
     * player, and announces the opening to everyone.
     */
    public static void opened(MinecraftServer server, int tier, @Nullable ServerPlayer opener) {
        // SENT only ever holds the keys of the most recent opening, even when this call returns
        // early with nothing announced.
        SENT.clear();
        var gifts = gifts(server, tier);
        String key = keyOf(tier);
        // No keystone for this tier: no line, no ceremony.
        if (key == null || (tier == 2 && gifts.isEmpty())) return;
        var to = opener != null && !opener.isSpectator() ? opener
                : server.getPlayerList().getPlayers().stream().filter(p -> !p.isSpectator()).findFirst().orElse(null);
        List<ItemStack> stacks = new ArrayList<>();
        // A keystone already given early is not given again.
        if (to != null && !TeamState.get(server).distinct(EARLY).contains(Integer.toString(tier))) {
            stacks = made(gifts);
            for (ItemStack stack : stacks) give(to, stack.copy());
        }
        Announcement said = announced(tier, gifts);
        for (String line : said.chat()) {
            SENT.add("message.ultimateskyblock.keystone." + line);
            server.getPlayerList().broadcastSystemMessage(Component
                    .translatable("message.ultimateskyblock.keystone." + line,
                            to == null ? Component.empty() : to.getDisplayName())
                    .withStyle(ChatFormatting.GOLD), false);
        }
        // The last key recorded names the toast: the keystone line when there is a gift, the
        // generic tier-open message otherwise.
        SENT.add(said.gift() ? "keystone.ultimateskyblock." + key : "message.ultimateskyblock.tier_open");
        if (said.gift()) {
            ceremony(server, !stacks.isEmpty() ? stacks.getFirst()
                            : new ItemStack(tier == 3 ? Items.FILLED_MAP : ModItems.ISLET_CHART),
                    Component.translatable("toast.ultimateskyblock.keystone"),
                    toastLine(tier, key), true);
        } else {
            ceremony(server, new ItemStack(Items.FIREWORK_ROCKET),
                    Component.translatable("message.ultimateskyblock.tier_open",
                            Component.translatable("tier.ultimateskyblock." + tier)), Component.empty(), true);
        }
        Chronicle.tier(server, tier);
    }

    /** The translation keys of the last keystone opening, in emission order. */
    public static List<String> lastSent() {
        return List.copyOf(SENT);
    }

    /** Chat lines of a tier's announcement and whether it comes with a gift. */
    public record Announcement(List<String> chat, boolean gift) {
    }

    private static @Nullable String keyOf(int tier) {
        return switch (tier) {
            case 2 -> "hitching_post";
            case 3 -> "islet_map";
            case 4 -> "nether_leaf";
            case 5 -> "ghost_ledger";
            case 6 -> "codex_pages";
            default -> null;
        };
    }

    /** The announcement for a tier's opening. */
    public static Announcement announced(MinecraftServer server, int tier) {
        return announced(tier, gifts(server, tier));
    }

    private static Announcement announced(int tier, List<Supplier<ItemStack>> gifts) {
        return switch (tier) {
            // Tier 2 always announces a gift here; opened returns earlier when tier 2 has no
            // gifts, so the two stay consistent.
            case 2 -> new Announcement(List.of("hitching_post", "islet_chart"), true);
            case 3 -> gifts.isEmpty() ? new Announcement(List.of(), false)
                    : new Announcement(List.of("islet_map"), true);
            case 4 -> new Announcement(List.of("nether_leaf"), true);
            case 5 -> new Announcement(List.of("ghost_ledger"), true);
            case 6 -> new Announcement(List.of("codex_pages"), true);
            default -> new Announcement(List.of(), false);
        };
    }

    private static Component toastLine(int tier, String key) {
        var line = Component.translatable("keystone.ultimateskyblock." + key);
        // Tier 2 also names the islet chart.
        return tier == 2 ? line.copy().append("\n")
                .append(Component.translatable("keystone.ultimateskyblock.islet_chart")) : line;
    }

    private static void bookDone(MinecraftServer server) {
        // Once six tiers are finished, every online player gets the crew knot, once.
        var team = TeamState.get(server);
        // addDistinct makes the crew knot a one-time reward for the team; players who join later
        // do not receive it.
        if (team.distinct("tiers_finished").size() >= 6
                && team.addDistinct("keystones", "crew_knot")) {
            // Each player gets a fresh stack, since give may put the stack itself into an
            // inventory.
            for (var player : server.getPlayerList().getPlayers()) give(player, crewKnot());
            ceremony(server, crewKnot(), Component.translatable("toast.ultimateskyblock.keystone"),
                    Component.translatable("keystone.ultimateskyblock.crew_knot"), false);
            return;
        }
    }

    /** A black, glinting, epic banner named the crew knot in gold. */
    public static ItemStack crewKnot() {
        var knot = new ItemStack(Items.BANNER.pick(DyeColor.BLACK));
        knot.set(DataComponents.CUSTOM_NAME, Component.translatable("item.ultimateskyblock.crew_knot")
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GOLD)));
        // Glint without an enchantment.
        knot.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        knot.set(DataComponents.RARITY, Rarity.EPIC);
        return knot;
    }

    // ---- ceremony --------------------------------------------------------------------------

    /** Toast to all players, signal cue, particle beam and a firework over the island. */
    private static void ceremony(MinecraftServer server, ItemStack icon, Component title,
            Component line, boolean tierCue) {
        // Every ceremony restarts the beam window from the current game time, so overlapping
        // ceremonies extend rather than stack.
        beamUntil = server.overworld().getGameTime() + SkyblockConfig.get().keystoneBeamTicks;
        var toast = new ToastPayload(ToastPayload.Kind.DISCOVERY, ToastPayload.Sound.NONE,
                icon, title, line);
        for (var player : server.getPlayerList().getPlayers()) {
            // Players whose client cannot receive the toast payload are skipped rather than sent
            // an unknown packet.
            if (ServerPlayNetworking.canSend(player, ToastPayload.TYPE)) {
                ServerPlayNetworking.send(player, toast);
            }
        }
        BlockPos at = island(server);
        if (tierCue) {
            Signals.emit(server.overworld(), at, Signals.Tier.MAJOR, Signals.cue("keystone.tier"));
        } else {
            Signals.emit(server.overworld(), at, Signals.Tier.MILESTONE, Signals.cue("keystone.knot"));
        }
        var rocket = new FireworkRocketEntity(server.overworld(),
                at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5,
                new ItemStack(Items.FIREWORK_ROCKET));
        server.overworld().addFreshEntity(rocket);
    }

    /** The island, or the world respawn point when there is none. */
    private static BlockPos home(MinecraftServer server) {
        BlockPos island = SkyblockState.get(server).island();
        return island != null ? island : server.overworld().getRespawnData().pos();
    }

    /** The top of the island's column (or the respawn point's). */
    private static BlockPos island(MinecraftServer server) {
        var level = server.overworld();
        BlockPos island = SkyblockState.get(server).island();
        BlockPos anchor = island != null ? island : level.getRespawnData().pos();
        // Uses the highest motion-blocking block in the column so rockets, beams and returned
        // items appear on top of the island rather than inside it.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, anchor);
    }

    /** Adds the stack to the player's inventory, dropping it when it does not fit. */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (stack.is(ModItems.ISLET_CHART))
            Hints.on(player, "chart_received");
        // When the inventory is full the stack is dropped at the player instead of being lost.
        if (!player.getInventory().add(stack)) player.drop(stack, false,
                Prediction.SERVER_ONLY);
    }

    // ---- tick ------------------------------------------------------------------------------

    private static void tick(MinecraftServer server) {
        var overworld = server.overworld();

        // Falling dragon eggs that drop below the world are returned to the island.
        if (!FALLING_EGGS.isEmpty()) FALLING_EGGS.removeIf(egg -> {
            if (egg.isRemoved()) return true;
            // An entity counts as lost only once it is more than BELOW_WORLD blocks under the
            // level's minimum Y; e.g. with a minimum of -64 that is below -128. Discarding it
            // after queueing the egg keeps it from being returned twice.
            if (egg.getY() >= egg.level().getMinY() - BELOW_WORLD) return false;
            lose(new ItemStack(Items.DRAGON_EGG));
            egg.discard();
            return true;
        });

        // The ceremony beam: a column of particles above the island.
        if (beamUntil > overworld.getGameTime() && server.getTickCount() % 4 == 0) {
            BlockPos at = island(server);
            for (int y = 0; y < 48; y += 3) {
                Signals.emit(overworld, at.above(1 + y),
                        Signals.Tier.NOTABLE, Signals.cue("keystone.beam"));
            }
        }

        // Drop lost void-proof items on the island.
        if (!LOST.isEmpty()) {
            // The queue is copied and cleared before spawning, so anything that calls lose while
            // these items are being added waits for the next tick instead of changing the list
            // mid-loop.
            var lost = List.copyOf(LOST);
            LOST.clear();
            for (ItemStack stack : lost) {
                BlockPos at = island(server);
                var item = new ItemEntity(overworld, at.getX() + 0.5, at.getY() + 0.1,
                        at.getZ() + 0.5, stack, 0.0, 0.0, 0.0);
                item.setUnlimitedLifetime(); // they never despawn.
                overworld.addFreshEntity(item);
                overworld.playSound(null, at, SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        }

        // Islet / ghost visit tracking and the chart parcel.
        if (server.getTickCount() % VISIT_EVERY == 0 && SkyblockState.isSkyblock(server)) {
            visits(server);
            chartParcel(server);
        }
    }

    /** The current day, counting from 1. */
    private static long day(MinecraftServer server) {
        // A day is 24000 ticks; clock time 0 to 23999 is day 1, 24000 is day 2.
        return server.overworld().getOverworldClockTime() / 24_000L + 1L;
    }

    /** Stamps the day after which the islet chart parcel is due, if it is due and not yet stamped. */
    public static Upgrades.Result chartParcelStep(MinecraftServer server) {
        var team = TeamState.peek(server);
        // Only the first stamp is written; once the set holds an "after:" or "sent" entry the step
        // leaves it unchanged, so reruns of the upgrade step are harmless.
        if (team.distinct(CHART_PARCEL).isEmpty()
                && ChartRules.parcelDue(team.openTier(), team.distinct(EARLY))) {
            TeamState.get(server).addDistinct(CHART_PARCEL, "after:" + day(server));
        }
        return Upgrades.Result.DONE;
    }

    /** Queues the islet chart for delivery once the stamped day has passed, and marks it sent. */
    private static void chartParcel(MinecraftServer server) {
        Set<String> owed = TeamState.peek(server).distinct(CHART_PARCEL);
        // Once "sent" is in the set the parcel is never queued again.
        if (owed.isEmpty() || owed.contains("sent")) return;
        for (String note : owed) {
            if (note.startsWith("after:")
                    && day(server) > Long.parseLong(note.substring("after:".length()))) {
                TeamState.get(server).addDistinct(CHART_PARCEL, "sent");
                Deliveries.queue(server, "keystone/islet_chart",
                        FieldText.tr("item.ultimateskyblock.islet_chart"),
                        List.of(new ItemStack(ModItems.ISLET_CHART)));
            }
        }
    }

    // ---- void capture ----------------------------------------------------------------------

    /** Void-proof or dug items discarded below the world are queued for the island. */
    private static void unloaded(Entity entity, ServerLevel level) {
        // Only DISCARDED removals count, so items picked up, merged or unloaded with their chunk
        // are not duplicated; the depth check limits this to items that fell into the void. Dug
        // items tagged ultimateskyblock.dig are returned even when not void-proof.
        if (entity instanceof ItemEntity item
                && (voidProof(item.getItem()) || item.entityTags().contains("ultimateskyblock.dig"))
                && item.getRemovalReason() == Entity.RemovalReason.DISCARDED
                && item.getY() < level.getMinY() - BELOW_WORLD) {
            // The stack is copied because the entity is being removed and its stack must not be
            // shared with the new one spawned on the island.
            LOST.add(item.getItem().copy());
        }
    }

    /** Records a newly visited islet and notes its ring, distance from home and kind. */
    private static void noteVisit(MinecraftServer server, ServerLevel level, StructureStart islet) {
        IsletSites.record(level, islet);
        Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getKey(islet.getStructure());
        var centre = islet.getBoundingBox().getCenter();
        var home = SkyblockState.peek(server).island();
        // Distance is horizontal only, measured from the island or from 0,0 when there is no
        // island; e.g. a centre at 300,400 from 0,0 gives 500.
        long metres = Math.round(Math.hypot(centre.getX() - (home == null ? 0 : home.getX()),
                centre.getZ() - (home == null ? 0 : home.getZ())));
        Telemetry.note(server, "islets_visit", IsletSites.ringAt(server, centre.getX(), centre.getZ())
                + ":" + metres + ":"
                + (id == null ? "unknown" : id.getPath().substring(id.getPath().lastIndexOf('/') + 1)), null);
    }

    private static void visits(MinecraftServer server) {
        var team = TeamState.get(server);
        for (var player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator() || !(player.level() instanceof ServerLevel level)) continue;
            BlockPos feet = player.blockPosition();
            // Look for an islet piece at the feet and up to two blocks below.
            for (int dy = 0; dy <= 2; dy++) {
                StructureStart islet = level.structureManager().getStructureWithPieceAt(feet.below(dy),
                        s -> s.value().type() == IsletStructure.TYPE);
                if (islet.isValid()) {
                    OathPathFeeds.stoodOnIslet(player, level, islet);
                    IsletCores.visited(level, islet, feet);
                    // Timeline and telemetry notes are written only the first time the team visits
                    // a given islet key.
                    if (team.addDistinct(ISLETS_VISITED, IsletChart.key(level, islet.getChunkPos()))) {
                        Timeline.note(server, "islet",
                                IsletChart.key(level, islet.getChunkPos()), player);
                        noteVisit(server, level, islet);
                    }
                    Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                            .getKey(islet.getStructure());
                    if (id != null)
                        Scenes.seen(player, level,
                                SceneRules.kindOf(id.getPath()),
                                IsletChart.key(level, islet.getChunkPos()));
                    break;
                }
            }
            StructureStart ghost = level.structureManager().getStructureWithPieceAt(feet, IsletChart.GHOSTS);
            if (ghost.isValid()) {
                team.addDistinct(GHOSTS_VISITED, IsletChart.key(level, ghost.getChunkPos()));
                Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                        .getKey(ghost.getStructure());
                if (id != null) {
                    Links.atom(server, "stand:" + id.getPath());
                    Chronicle.ghost(player, id.toString());
                }
            }
        }
    }
}
