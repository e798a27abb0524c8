package no.garnera.ultimateskyblock.lore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.callback.IsletSiteRules;
import no.garnera.ultimateskyblock.callback.IsletSiteRules.Site;
import no.garnera.ultimateskyblock.callback.IsletSites;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.progress.Keystones;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/// Exploration maps marked with the nearest unvisited islet at or beyond a ring. When there is none the map is empty and the area around the player is surveyed instead.
public final class IsletMaps {
    private IsletMaps() {
    }

    /// A map to the nearest unvisited islet of any ring, or empty.
    public static ItemStack map(ServerLevel level, BlockPos from, @Nullable String kind) {
        // Ring 1 is the lowest ring, so this admits every site; "table" tags these maps apart from
        // keystone maps in telemetry.
        return make(level, from, kind, 1, "table");
    }

    /// A map to the nearest unvisited islet at ring minRing or beyond, or empty.
    public static ItemStack ringMap(ServerLevel level, BlockPos from, @Nullable String kind, int minRing) {
        return make(level, from, kind, minRing, "keystone");
    }

    public static ItemStack make(ServerLevel level, BlockPos from, @Nullable String kind, int minRing, String source) {
        // When disabled this returns empty without surveying.
        if (!active(level)) return ItemStack.EMPTY;
        Optional<Site> islet = pick(level, from, kind, minRing);
        if (islet.isEmpty()) {
            // The survey covers 48 blocks around the player and runs only when no islet qualifies;
            // the caller still gets an empty stack.
            IsletSites.survey(level, from, 48);
            return ItemStack.EMPTY;
        }
        BlockPos at = new BlockPos(islet.get().x(), islet.get().y(), islet.get().z());
        // The map is centred on the islet, not the player. Scale 2 means 4 blocks per pixel, so
        // 512 blocks across.
        ItemStack map = MapItem.create(level, at.getX(), at.getZ(), (byte) 2, true, true);
        IsletMapPreviews.queue(level, map);
        // The red X sits on the islet's own position.
        MapItemSavedData.addTargetDecoration(map, at, "+", MapDecorationTypes.RED_X);
        map.set(DataComponents.ITEM_NAME, Component.translatable("item.ultimateskyblock.islet_map",
                Component.translatable("chart.ultimateskyblock.islet." + islet.get().kind())));
        // The telemetry value is the source plus the islet's ring from IsletSites.ringAt, for
        // example "keystone:3".
        Telemetry.note(level.getServer(), "islets_map", source + ":" + IsletSites.ringAt(level.getServer(), islet.get().x(), islet.get().z()), null);
        return map;
    }

    /// Whether a map for ring minRing or beyond would find an islet from here.
    public static boolean hasTarget(ServerLevel level, BlockPos from, @Nullable String kind, int minRing) {
        // This shares pick with make, so true here means make would return a map under the same
        // state.
        return active(level) && pick(level, from, kind, minRing).isPresent();
    }

    private static boolean active(ServerLevel level) {
        return SkyblockConfig.get().isletScenesEnabled
                && Features.flag("islet_scenes")
                && SkyblockState.isSkyblock(level.getServer());
    }

    private static Optional<Site> pick(ServerLevel level, BlockPos from, @Nullable String kind, int minRing) {
        // Visited islets are read from the team state.
        Set<String> visited = TeamState.peek(level.getServer()).distinct(Keystones.ISLETS_VISITED);
        return choose(IsletSites.rulesSites(level), from.getX(), from.getZ(), visited, kind, minRing,
                SkyblockConfig.get().isletRings);
    }

    /// The nearest unvisited site at ring minRing or beyond, rings measured from (x, z).
    static Optional<Site> choose(List<Site> sites, int x, int z, Set<String> visited,
                                 @Nullable String kind, int minRing, int[] rings) {
        // Only horizontal distance counts and y is ignored. A site 30 east and 40 south is 50
        // away.
        List<Site> far = new ArrayList<>();
        for (Site site : sites)
            if (IsletSiteRules.ring(Math.hypot((double) site.x() - x, (double) site.z() - z), rings) >= minRing)
                far.add(site);
        // Visited and kind are filtered after the ring cut. No site left gives empty.
        return IsletSiteRules.nearestUnvisited(far, x, z, visited, kind);
    }
}
