package no.garnera.ultimateskyblock.fishing;

import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;

import org.jspecify.annotations.Nullable;

/// The designed bait the angler holds in the offhand.
public enum Bait {
    NONE, MASH, SPINNER, BARK_GRUB, ROT_LURE, VOIDLING, MAGNET;

    /**
     * Only one bait is read, and an offhand item matching several checks takes the first match in
     * this order.
     */
    public static Bait of(ServerPlayer player) {
        ItemStack offhand = player.getOffhandItem();
        if (offhand.is(ModItems.MASH)) {
            return MASH;
        }
        if (offhand.is(ModItems.SPINNER)) {
            return SPINNER;
        }
        if (offhand.is(ModItems.BARK_GRUB)) {
            return BARK_GRUB;
        }
        if (offhand.is(ModItems.ROT_LURE)) {
            return ROT_LURE;
        }
        if (offhand.is(ModItems.MAGNET)) {
            return MAGNET;
        }
        if (offhand.is(ModItems.VOIDLING)) {
            // A voidling held for the old hungry counts as no bait.
            return Legends.heldForOldHungry(player) ? NONE : VOIDLING;
        }
        return NONE;
    }

    /// Uses up one offhand bait, unless this is NONE, the offhand no longer holds this
    /// bait, or the player is in creative.
    public void use(ServerPlayer player) {
        // The offhand is checked again so that a bait swapped out since the roll is not used up.
        if (this == NONE || of(player) != this) {
            return;
        }
        if (!player.isCreative()) {
            player.getOffhandItem().shrink(1);
        }
    }

    /// The rot lure's horror multiplier (at least 1); other baits leave it at 1.
    public double horrorFactor() {
        return this == ROT_LURE ? Math.max(1.0, SkyblockConfig.get().rotLureHorror) : 1.0;
    }

    /// A line's effective weights: the grub's window weighting, then the rot lure's night
    /// boost (`rotLureNightWeight`) for night fish at night, then, for live bait, the
    /// voidling limiting the pick to big fish.
    public static ToIntFunction<Species> lineWeights(VoidFishing.Line line,
                                                     ToIntFunction<Species> weights, boolean live) {
        ToIntFunction<Species> out = grubWeights(line, weights);
        ServerPlayer angler = line.angler();
        // The night boost applies on top of the grub weighting, so for conditioned night fish the
        // two multiply.
        if (rot(angler, line.rod()) && Horrors.night(angler.level().getServer())) {
            ToIntFunction<Species> base = out;
            double factor = Math.max(1, SkyblockConfig.get().rotLureNightWeight);
            out = species -> nightFish(species)
                ? (int) Math.round(base.applyAsInt(species) * factor) : base.applyAsInt(species);
        }
        if (live && of(angler) == VOIDLING) {
            ToIntFunction<Species> base = out;
            // Live bait gives small fish weight 0, which may leave pick with no species.
            out = species -> bigFish(species) ? base.applyAsInt(species) : 0;
        }
        return out;
    }

    /// Whether a rot lure works on this line, from the offhand or the rod's tackle box.
    public static boolean rot(ServerPlayer angler, ItemStack rod) {
        return of(angler) == ROT_LURE || TackleBox.working(angler, rod) == ROT_LURE;
    }

    /// Night fish: a time window overlapping the night, a moon condition, or a surge night.
    static boolean nightFish(Species species) {
        Species.Condition c = species.condition();
        return switch (c.kind()) {
            case TIME -> AnglingRules.nightWindow(c.from(), c.to());
            case MOON, SURGE_NIGHT -> true;
            default -> false;
        };
    }

    /// Whether the species can grow at least to `liveBaitMinSize`.
    public static boolean bigFish(Species species) {
        return species.maxSize() >= SkyblockConfig.get().liveBaitMinSize;
    }

    /// Picks a species for the line using its live-bait weights.
    public static @Nullable Species pick(VoidFishing.Line line, RandomSource random) {
        return Species.pick(line.where(), random, lineWeights(line, Species::weight, true));
    }

    /// Bark grub: each grub, in the offhand or the tackle box, multiplies the weight of
    /// conditioned species by `grubWindowWeight`.
    public static ToIntFunction<Species> grubWeights(VoidFishing.Line line, ToIntFunction<Species> weights) {
        // Offhand and tackle box each add one grub, so there are at most two and the factor is
        // squared.
        int grubs = (of(line.angler()) == BARK_GRUB ? 1 : 0)
            + (TackleBox.working(line.angler(), line.rod()) == BARK_GRUB ? 1 : 0);
        if (grubs == 0) {
            return weights;
        }
        double factor = Math.pow(Math.max(1, SkyblockConfig.get().grubWindowWeight), grubs);
        return species -> weight(species, weights.applyAsInt(species), factor);
    }

    static int weight(Species species, int weight, double factor) {
        // Only conditioned species are boosted; ANYWHERE species keep their weight.
        return species.condition().kind() == Species.Kind.ANYWHERE ? weight
            : (int) Math.round(weight * factor);
    }
}
