package no.garnera.ultimateskyblock.lore;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.eater.Eater;
import no.garnera.ultimateskyblock.progress.IsletChart;
import no.garnera.ultimateskyblock.progress.Keystones;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Far islets: rings of islet sites around a centre, laid out from the world seed by
 * {@link FarIsletsRules}, pushed away from islet structures and from each other, built from
 * their templates once a crewmate comes near, and marked visited when one stands on them.
 *
 * <p>The structure check in {@link #nearOthers} only uses
 * {@link StructurePlacement#isStructureChunk} over the chunks around a point within
 * {@value #FAR_FROM_OTHERS} blocks.
 */
public final class FarIslets {
    /** Kind names read from {@code far_islets/kinds.json} when the server starts. */
    public static volatile List<String> KINDS = List.of();

    /** Keep this far, in blocks, from any islet structure chunk. */
    private static final int FAR_FROM_OTHERS = 100;
    /** How many times a site may be pushed further out before it is kept where it is. */
    private static final int MAX_MOVES = 6;
    /** Blocks of slack above a template's top when matching a position to a site. */
    private static final int HEADROOM = 8;
    /** Lore atom recorded once the stair's coda has been handled. */
    static final String CODA = "stair:coda";
    /** Translation key of the page added to the stair lectern's book. */
    static final String CODA_PAGE = "chronicle.ultimateskyblock.wick_page_4.0";

    private FarIslets() { }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(FarIslets::load);
        ServerTickEvents.END_SERVER_TICK.register(FarIslets::tick);
    }

    private static void load(MinecraftServer server) {
        server.getResourceManager()
                .getResource(Identifier.fromNamespaceAndPath("ultimateskyblock", "far_islets/kinds.json"))
                .ifPresent(resource -> {
                    try (Reader reader = resource.openAsReader()) {
                        List<String> kinds = new ArrayList<>();
                        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                        for (com.google.gson.JsonElement e : json.getAsJsonArray("kinds")) kinds.add(e.getAsString());
                        KINDS = List.copyOf(kinds);
                    } catch (IOException | RuntimeException e) {
                        UltimateSkyblock.LOGGER.error("Could not read far_islets/kinds.json", e);
                    }
                });
    }

    /**
     * Lay out the ring around the centre: record each site's key and kind as not yet placed
     * (the tick builds it later) and return the chosen positions.
     */
    public static List<BlockPos> place(ServerLevel level, BlockPos centre, int ring, RandomSource random) {
        SkyblockConfig cfg = SkyblockConfig.get();
        List<BlockPos> out = new ArrayList<>();
        if (!cfg.isletScenesEnabled || ring < 1 || ring > 3) return out;
        MinecraftServer server = level.getServer();
        LoreState state = LoreState.get(server);
        // Ring numbers 1 to 3 index the config arrays from zero, so ring 2 reads farRingCounts[1]
        // and farRingRadii[1].
        int count = cfg.farRingCounts[ring - 1];
        int radius = cfg.farRingRadii[ring - 1];
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // The ring's shape comes from the world seed and the ring number.
        List<int[]> layout = FarIsletsRules.layout(level.getSeed(), ring, count, radius, centre.getX(), centre.getZ());
        for (int i = 0; i < layout.size(); i++) {
            int x = layout.get(i)[0], z = layout.get(i)[1];
            // A site too close to an islet structure or to an earlier site is pushed outward,
            // 64 blocks at a time, at most MAX_MOVES times.
            int moved = 0;
            // The push is along the line from the centre. A site 300 blocks east moves to 364,
            // then 428, and after six moves it is kept even if still crowded.
            while (moved < MAX_MOVES && (nearOthers(level, x, z) || nearSites(out, x, z))) {
                // The floor of 1 avoids dividing by zero when a site lands exactly on the centre.
                // Such a site gets a zero push and stays put until the moves run out.
                double length = Math.max(1, Math.hypot(x - centre.getX(), z - centre.getZ()));
                x += (int) Math.round((x - centre.getX()) / length * 64);
                z += (int) Math.round((z - centre.getZ()) / length * 64);
                moved++;
            }
            // Height comes from the worldgen surface heightmap, so it can be read before the chunk
            // is built.
            int y = generator.getFirstFreeHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
            // The key is made from the chunk, so two sites in one chunk would share a key and only
            // the first is recorded.
            String key = FarIsletsRules.key(level.dimension().identifier().toString(), x, z);
            String kind = FarIsletsRules.kindAt(ring, i);
            out.add(new BlockPos(x, y, z));
            // Record the site unplaced (placed=false); the tick builds it once a crewmate is near.
            if (state.data().farSites().stream().noneMatch(s -> s.key().equals(key))) {
                LoreData.FarSite site = new LoreData.FarSite(key, kind, x, y, z, ring, false);
                state.update(b -> b.farSite(site));
            }
        }
        return out;
    }

    /**
     * The placed far-islet site whose template footprint contains {@code pos}, if any. It
     * consults LoreState and the structure template only.
     */
    public static java.util.Optional<LoreData.FarSite> isletAt(ServerLevel level, BlockPos pos) {
        for (LoreData.FarSite site : LoreState.peek(level.getServer()).data().farSites()) {
            if (!site.placed()) continue;
            // This is a cheap 64-block box test that skips sites before any template lookup.
            if (Math.abs(pos.getX() - site.x()) > 64 || Math.abs(pos.getZ() - site.z()) > 64) continue;
            StructureTemplate template = level.getServer().getStructureTemplateManager()
                    .get(Identifier.fromNamespaceAndPath("ultimateskyblock", "islet/far/" + site.kind())).orElse(null);
            if (template == null) continue;
            Vec3i size = template.getSize();
            // Halving with integer division matches the origin used in build, so a template 31
            // wide covers site.x plus or minus 15. Eight blocks above the top count as part of the
            // islet.
            if (Math.abs(pos.getX() - site.x()) <= size.getX() / 2 && Math.abs(pos.getZ() - site.z()) <= size.getZ() / 2
                    && pos.getY() >= site.y() && pos.getY() <= site.y() + size.getY() + HEADROOM) return java.util.Optional.of(site);
        }
        return java.util.Optional.empty();
    }

    private static boolean nearSites(List<BlockPos> sites, int x, int z) {
        for (BlockPos s : sites) if (Math.hypot(s.getX() - x, s.getZ() - z) < 64) return true;
        return false;
    }

    /**
     * Whether {@code StructurePlacement.isStructureChunk} finds a chunk of any of
     * {@link IsletChart#GHOSTS_TAG} or {@code #ultimateskyblock:islets} whose centre lies within
     * {@link #FAR_FROM_OTHERS} blocks of {@code (x,z)}. Never reads a chunk's structure pieces.
     */
    public static boolean nearOthers(ServerLevel level, int x, int z) {
        RegistryAccess registries = level.registryAccess();
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        // A radius of 7 chunks reaches 112 blocks, which covers every chunk centre within
        // FAR_FROM_OTHERS (100).
        int checkRadius = 7;
        for (TagKey<Structure> tag : List.of(
                IsletChart.GHOSTS_TAG,
                TagKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("ultimateskyblock", "islets")))) {
            // A tag missing from the registry is skipped rather than treated as near.
            HolderSet<Structure> set = registries.lookupOrThrow(Registries.STRUCTURE).get(tag).orElse(null);
            if (set == null) continue;
            for (Holder<Structure> structure : set) {
                for (StructurePlacement placement : state.getPlacementsForStructure(structure)) {
                    for (int cx = (x >> 4) - checkRadius; cx <= (x >> 4) + checkRadius; cx++) {
                        for (int cz = (z >> 4) - checkRadius; cz <= (z >> 4) + checkRadius; cz++) {
                            // Distance is measured to the chunk's centre (+8), not to its nearest
                            // edge.
                            double dx = cx * 16 + 8 - x, dz = cz * 16 + 8 - z;
                            if (Math.hypot(dx, dz) >= FAR_FROM_OTHERS) continue;
                            if (placement.isStructureChunk(state, cx, cz)) return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // --- building, the stair's coda and visit detection, once a second ---
    private static void tick(MinecraftServer server) {
        // The tick runs every 20 ticks, once a second at the normal tick rate.
        if (server.getTickCount() % 20 != 0) return;
        if (!SkyblockConfig.get().isletScenesEnabled || !SkyblockState.isSkyblock(server)) return;
        LoreState state = LoreState.get(server);
        if (state.data().farSites().isEmpty()) return;
        Features.guard("islet_scenes", () -> {
            try (Perf.Timer ignored = Perf.time("lore.tick")) {
                int near = SkyblockConfig.get().remainsRevealRadius;
                // The loop works on a copy because build, coda and visit update the state while it
                // runs.
                for (LoreData.FarSite site : List.copyOf(state.data().farSites())) {
                    // Sites are always looked up in the overworld, whatever dimension their key
                    // names.
                    ServerLevel overworld = server.overworld();
                    BlockPos at = new BlockPos(site.x(), site.y(), site.z());
                    double dist = nearestCrewmate(overworld, at);
                    // Build an unplaced site once a crewmate is near and its chunk is loaded.
                    if (!site.placed() && dist <= near && overworld.hasChunkAt(at)) WorkQueue.submit(FarIslets.class, 512, () -> build(overworld, site));
                    // Once the Eater is gone, add the coda page to the stair's lectern.
                    if ("the_stair".equals(site.kind()) && site.placed() && !state.data().atoms().contains(CODA) && Eater.gone(server)) coda(overworld, site);
                    // Standing on an islet counts as a visit.
                    if (FarIsletsRules.standing(dist) && !state.data().farVisited().contains(site.key()))
                        visit(server, overworld, site);
                }
            }
        });
    }

    /**
     * Only horizontal distance counts, since the player's own Y is used. With no non-spectator
     * players it returns MAX_VALUE, which is never near or standing.
     */
    private static double nearestCrewmate(ServerLevel level, BlockPos at) {
        return level.players().stream().filter(p -> !p.isSpectator())
                .mapToDouble(p -> Math.sqrt(p.distanceToSqr(at.getX() + 0.5, p.getY(), at.getZ() + 0.5)))
                .min().orElse(Double.MAX_VALUE);
    }

    private static void build(ServerLevel level, LoreData.FarSite site) {
        LoreState state = LoreState.get(level.getServer());
        // The check uses fresh state, not the site copy, so a build that was queued twice places
        // the template only once.
        if (state.data().farSites().stream().anyMatch(s -> s.key().equals(site.key()) && s.placed())) return;
        StructureTemplate template = level.getServer().getStructureTemplateManager()
                .get(Identifier.fromNamespaceAndPath("ultimateskyblock", "islet/far/" + site.kind())).orElse(null);
        if (template == null) return;
        // The template is centred on the site in x and z, and its floor sits at the site's y.
        BlockPos origin = new BlockPos(site.x() - template.getSize().getX() / 2, site.y(),
                site.z() - template.getSize().getZ() / 2);
        StructurePlaceSettings settings = new StructurePlaceSettings().setIgnoreEntities(true);
        // The kind's own processor list if one exists, otherwise only replace air.
        level.registryAccess().lookupOrThrow(Registries.PROCESSOR_LIST)
                .get(ResourceKey.create(Registries.PROCESSOR_LIST, Identifier.fromNamespaceAndPath("ultimateskyblock",
                        "far_islets/" + site.kind())))
                .ifPresentOrElse(holder -> holder.value().list().forEach(settings::addProcessor),
                        () -> settings.addProcessor(AirOnlyProcessor.INSTANCE));
        // Flag 18 is passed to placeInWorld as the block update flags.
        template.placeInWorld(level, origin, origin, settings, level.getRandom(), 18);
        state.update(b -> b.farSite(new LoreData.FarSite(site.key(), site.kind(),
                site.x(), site.y(), site.z(), site.ring(), true)));
    }

    private static void coda(ServerLevel level, LoreData.FarSite site) {
        LoreState state = LoreState.get(level.getServer());
        // The coda is checked again here because it may already have been recorded since the
        // tick's own check.
        if (state.data().atoms().contains(CODA)) return;
        // Add the coda page to the one-page written book on the stair's lectern.
        StructureTemplate template = level.getServer().getStructureTemplateManager()
                .get(Identifier.fromNamespaceAndPath("ultimateskyblock", "islet/far/" + site.kind())).orElse(null);
        if (template == null) return;
        // The lectern sits at a fixed offset inside the_stair template (6, 22, 6 from its origin).
        // Changing that template's layout means changing these numbers.
        BlockPos lectern = new BlockPos(site.x() - template.getSize().getX() / 2 + 6, site.y() + 22,
                site.z() - template.getSize().getZ() / 2 + 6);
        // Returning before the atom is recorded keeps the coda pending.
        if (!level.hasChunkAt(lectern)) return; // not loaded — a later tick will get it
        if (level.getBlockEntity(lectern) instanceof net.minecraft.world.level.block.entity.LecternBlockEntity lec) {
            ItemStack book = lec.getBook();
            var content = book.get(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT);
            // Only a book with exactly one page gets the coda page, so a book that already has it
            // is never extended twice.
            if (content != null && content.pages().size() == 1) {
                java.util.List<net.minecraft.server.network.Filterable<net.minecraft.network.chat.Component>> pages =
                        new java.util.ArrayList<>(content.pages());
                pages.add(net.minecraft.server.network.Filterable.passThrough(
                        net.minecraft.network.chat.Component.translatable(CODA_PAGE)));
                ItemStack copy = book.copy();
                // The marker is only written when an "ultimateskyblock" compound already exists in
                // the custom data.
                copy.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                        net.minecraft.world.item.component.CustomData.EMPTY,
                        data -> data.update(t -> t.getCompound("ultimateskyblock").ifPresent(m -> m.putString("also", "wick_page_4"))));
                copy.set(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT,
                        new net.minecraft.world.item.component.WrittenBookContent(content.title(), content.author(),
                                content.generation(), pages, content.resolved()));
                lec.setBook(copy);
                lec.setChanged();
                level.sendBlockUpdated(lectern, level.getBlockState(lectern), level.getBlockState(lectern), Block.UPDATE_ALL);
            }
        }
        // The atom is recorded whenever the chunk was loaded, even if no lectern or suitable book
        // was found, so the coda is tried only once.
        state.update(b -> b.atom(FarIslets.CODA));
    }

    private static void visit(MinecraftServer server, ServerLevel level, LoreData.FarSite site) {
        LoreState.get(server).update(b -> b.farVisit(site.key()));
        no.garnera.ultimateskyblock.team.TeamState.get(server).addDistinct(Keystones.ISLETS_VISITED, site.key());
        // The nearest player within 8 blocks is credited, or null is passed when none is near or
        // it is not a ServerPlayer.
        net.minecraft.world.entity.player.Player near = level.getNearestPlayer(site.x() + 0.5, site.y(),
                site.z() + 0.5, 8, false);
        Telemetry.note(server, "far_islet", site.kind(), near instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null);
        Cues.emit(level, new BlockPos(site.x(), site.y(), site.z()), "NOTABLE", "scene.found");
    }
}
