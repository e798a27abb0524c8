package no.garnera.ultimateskyblock.home;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.VisitorsData;

import org.jspecify.annotations.Nullable;

/**
 * The claimed home's payoff. A buy is discounted by the base home percent, the persona's taste for the home's
 * biome, a liked neighbour's home nearby and the home's comfort — summed and capped into one discount. Only a
 * home that exists and is claimed earns anything.
 */
public final class HomeBenefits {
    /** The taste files, parsed once per server run. */
    private static final Map<Persona, Tastes> TASTES = new HashMap<>();

    private HomeBenefits() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (Homes.active(server)) {
                for (Persona persona : Persona.values()) {
                    tastes(server, persona);
                }
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> TASTES.clear());
    }

    /** A persona's taste file, or one that matches nothing — a wrong guess, never a crash. */
    static Tastes tastes(MinecraftServer server, Persona persona) {
        // Missing or unreadable files are cached too, so a failure is not retried until
        // SERVER_STOPPED clears the cache.
        return TASTES.computeIfAbsent(persona, p -> {
            var id = Identifier.fromNamespaceAndPath("ultimateskyblock", "visitor_tastes/" + p.id() + ".json");
            Optional<Resource> resource = server.getResourceManager().getResource(id);
            if (resource.isEmpty()) {
                return new Tastes("", List.of(), "", "");
            }
            try (var reader = resource.get().openAsReader()) {
                return Tastes.parse(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                return new Tastes("", List.of(), "", "");
            }
        });
    }

    private static java.util.Optional<VisitorsData.Home> valid(MinecraftServer server, Persona persona) {
        if (!Homes.active(server)) {
            return Optional.empty();
        }
        // An unclaimed home counts as no home for every benefit.
        return Homes.home(server, persona).filter(VisitorsData.Home::claimed);
    }

    /** The percentage knocked off what this persona charges the player. */
    public static int discountPercent(MinecraftServer server, Persona persona) {
        SkyblockConfig cfg = SkyblockConfig.get();
        var home = valid(server, persona);
        if (home.isEmpty()) {
            return 0;
        }

        int biome = HomeRules.biomeBonus(tastes(server, persona).of(home.get().biome()),
                cfg.homeLikedPercent, cfg.homeLovedPercent);

        int neighbour = 0;
        // Neighbour counts only when the liked persona also has a claimed home.
        var other = valid(server, HomeRules.likesNeighbour(persona));
        if (other.isPresent() && near(home.get().bed(), other.get().bed(), cfg.homeNeighbourRadius)) {
            neighbour = cfg.homeNeighbourPercent;
        }

        // The base, biome, neighbour and comfort percents are combined and capped at
        // homeDiscountMax.
        return HomeRules.discountPercent(cfg.homeDiscountPercent, biome, neighbour,
                ComfortRules.discountPercent(home.get().comfort()), cfg.homeDiscountMax);
    }

    private static boolean near(no.garnera.ultimateskyblock.trader.VisitorsData.PosRef a,
                                no.garnera.ultimateskyblock.trader.VisitorsData.PosRef b, int radius) {
        long dx = a.x() - b.x();
        long dz = a.z() - b.z();
        // Longs keep the squares from overflowing. Only x and z are compared, so height is
        // ignored. For example, beds 30 apart on x and 40 apart on z are 50 apart, which is within
        // a radius of 50.
        return a.dim().equals(b.dim()) && dx * dx + dz * dz <= (long) radius * radius;
    }

    /** What this persona charges for a buy of {@code emeralds}. */
    public static int price(MinecraftServer server, Persona persona, int emeralds) {
        return HomeRules.price(emeralds, discountPercent(server, persona));
    }

    /** The biome group the persona's home stands in, or {@code null}. */
    public static @Nullable String goodsGroup(MinecraftServer server, Persona persona) {
        var home = valid(server, persona);
        // An empty group from Biomes is reported as null.
        return home.isEmpty() || home.get().biome().isEmpty() ? null : home.get().biome();
    }

    /** The discount the persona's home comfort alone earns. */
    public static int comfortDiscountPercent(MinecraftServer server, Persona persona) {
        return valid(server, persona).map(home -> ComfortRules.discountPercent(home.comfort())).orElse(0);
    }

    /**
     * The persona's {@link #homeCell} while a non-spectating player in this level is within the dock crew
     * radius of the home's work. Null otherwise, or when the home is missing or the level is not the overworld.
     */
    public static @Nullable BlockPos dockCell(ServerLevel level, Persona persona) {
        MinecraftServer server = level.getServer();
        var home = valid(server, persona);
        // Compared by reference, which relies on dimension keys being interned.
        if (home.isEmpty() || level.dimension() != Level.OVERWORLD) {
            return null;
        }
        BlockPos job = Homes.pos(home.get().job());
        // Only while a player stands within the crew radius of the work.
        double radius = SkyblockConfig.get().homeDockCrewRadius;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.isSpectator() && player.level() == level
                    && player.blockPosition().distSqr(job) <= radius * radius) {
                return homeCell(level, persona);
            }
        }
        return null;
    }

    /**
     * The standable cell closest to the work, within three blocks across and one up or down of it, and inside
     * the home's room when its bounds are known. Null when the home is missing, the level is not the overworld,
     * the work is not loaded, or no cell qualifies.
     */
    public static @Nullable BlockPos homeCell(ServerLevel level, Persona persona) {
        var home = valid(level.getServer(), persona);
        if (home.isEmpty() || level.dimension() != Level.OVERWORLD) {
            return null;
        }
        BlockPos job = Homes.pos(home.get().job());
        if (!level.isLoaded(job)) {
            return null;
        }
        var room = Homes.bounds(persona);
        // Closest standable cell of their own room to the work.
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // A 7×3×7 box of 147 cells. Ties keep the first cell visited, because the test is a strict
        // "<".
        for (BlockPos pos : BlockPos.betweenClosed(job.offset(-3, -1, -3), job.offset(3, 1, 3))) {
            // With no known room bounds, any cell in the box qualifies.
            if ((room == null || room.isInside(pos)) && standable(level, pos)
                    && pos.distSqr(job) < bestDistance) {
                // betweenClosed reuses one mutable position, so the chosen cell must be copied.
                best = pos.immutable();
                bestDistance = pos.distSqr(job);
            }
        }
        return best;
    }

    private static boolean standable(ServerLevel level, BlockPos feet) {
        BlockPos ground = feet.below();
        // Needs a sturdy top face below the feet, clear collision at the feet and at head height,
        // and no fluid at the feet.
        return level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)
                && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && level.getFluidState(feet).isEmpty();
    }
}
