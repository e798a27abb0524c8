/*
 * Builds the room requirements a trader home must meet, and runs RoomCheck scans and RoomWatch
 * watches against them. Both scan and watch use the position-aware spec, so a room inside a hall
 * alcove needs a volume of only 1 while keeping the other requirements. The required blocks are
 * always beds plus the persona's job-site tag.
 */
package no.garnera.ultimateskyblock.home;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

import no.garnera.ultimateskyblock.place.RoomCheck;
import no.garnera.ultimateskyblock.place.RoomWatch;
import no.garnera.ultimateskyblock.trader.Persona;

import org.jspecify.annotations.Nullable;

/** Room specs, scans and watches for trader homes. */
public final class Rooms {

    private Rooms() {
    }

    public static TagKey<Block> jobs(Persona persona) {
        // The tag id is ultimateskyblock:jobs/ followed by the persona's id.
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("ultimateskyblock", "jobs/" + persona.id()));
    }

    /** The room a home needs: door, roof, minimum light, a bed and the persona's job site, within
     *  the configured volume. */
    public static RoomCheck.Spec spec(Persona persona) {
        no.garnera.ultimateskyblock.SkyblockConfig cfg = no.garnera.ultimateskyblock.SkyblockConfig.get();
        return new RoomCheck.Spec(cfg.homeMinVolume, cfg.homeMaxVolume, true, true, cfg.homeMinLight,
                List.of(BlockTags.BEDS, jobs(persona)));
    }

    /** Inside a hall alcove the minimum volume drops to 1. */
    public static RoomCheck.Spec spec(ServerLevel level, BlockPos inside, Persona persona) {
        RoomCheck.Spec spec = spec(persona);
        // Only the minimum volume changes in an alcove; the door, roof, light, maximum volume and
        // required blocks are copied from the base spec.
        return no.garnera.ultimateskyblock.hall.AlcoveStands.inAlcove(level, inside)
                ? new RoomCheck.Spec(1, spec.maxVolume(), spec.needsDoor(), spec.needsRoof(),
                        spec.minLight(), spec.required())
                : spec;
    }

    public static RoomCheck.Result scan(ServerLevel level, BlockPos inside, Persona persona) {
        return RoomCheck.scan(level, inside, spec(level, inside, persona));
    }

    public static RoomWatch.@Nullable Watch watch(ServerLevel level, BlockPos bed, Persona persona,
            Consumer<RoomCheck.Result> changed) {
        // Watches are labelled "home:" plus the persona id, and only the result after a change
        // reaches the caller's consumer.
        return RoomWatch.watch(level, bed, spec(level, bed, persona), "home:" + persona.id(),
                (lvl, watch, before, after) -> changed.accept(after));
    }

    public static void unwatch(RoomWatch.@Nullable Watch watch) {
        // A null watch is ignored, so the possibly null value returned by watch can be passed here
        // directly.
        if (watch != null) {
            RoomWatch.unwatch(watch);
        }
    }
}
