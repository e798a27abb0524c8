/*
 * Shows a fishing bite on the server, with each tug kind drawing its own effect at the bobber.
 * show runs burst, plays the tug sound at the bobber and again at the angler, then sends one
 * TugPayload to each viewer, and finally calls Journal.hint and TideBell.bite. linger calls burst
 * again with smaller counts. sight and unseen are public. Only the angler's payload carries the
 * catch name and the new-catch star.
 */
package no.garnera.ultimateskyblock.fishing;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.network.TugPayload;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.team.TeamState;

// Server side of a bite: particles and sounds at the bobber, plus a
// TugPayload for every viewer whose client can receive it (canSend).
public final class Tugs {

    private Tugs() {}

    /**
     * ticks is passed into every payload unchanged. Both sounds use the same pitch from
     * pitch(tug).
     */
    public static void show(ServerLevel level, Entity bobber, ServerPlayer angler, VoidFishing.Outcome outcome,
            int ticks) {
        Tug tug = outcome.tug();
        burst(level, bobber, outcome, tug, true);
        level.playSound(null, bobber.getX(), bobber.getY(), bobber.getZ(), FishingSounds.of(tug), SoundSource.NEUTRAL,
                0.8F, pitch(tug));
        // A second, quieter copy at the angler so the bite is heard from afar.
        level.playSound(null, angler.blockPosition(), FishingSounds.of(tug), SoundSource.NEUTRAL, 0.5F,
                pitch(tug));
        // Anglers sworn to Oath.ANGLER learn the catch's name at the tug.
        Optional<Component> sight = sight(angler, outcome);
        // Marks a catch the crew has not recorded yet.
        boolean star = sight.isPresent() && unseen(level, outcome);
        // The set is a copy of the tracking players, so the angler can be added to it. It also
        // drops duplicates, so an angler who is also tracking the bobber gets one payload, not
        // two.
        Set<ServerPlayer> viewers = new HashSet<>(PlayerLookup.tracking(bobber));
        viewers.add(angler);
        for (ServerPlayer viewer : viewers) {
            if (ServerPlayNetworking.canSend(viewer, TugPayload.TYPE)) {
                // Other viewers get an empty sight and a false star, so they see the tug but not
                // what was hooked.
                ServerPlayNetworking.send(viewer,
                        new TugPayload(bobber.getId(), tug.ordinal(), ticks,
                        viewer == angler ? sight : Optional.empty(), viewer == angler && star));
            }
        }
        Journal.hint(angler, tug);
        TideBell.bite(angler, outcome);
    }

    // A smaller repeat of the opening burst.
    public static void linger(ServerLevel level, Entity bobber, VoidFishing.Outcome outcome) {
        burst(level, bobber, outcome, outcome.tug(), false);
    }

    /**
     * start picks the opening counts or the smaller linger counts. For example, PLUNGE sends 10
     * particles when start is true and 2 when it is false.
     */
    private static void burst(ServerLevel level, Entity bobber, VoidFishing.Outcome outcome, Tug tug, boolean start) {
        double x = bobber.getX();
        double y = bobber.getY() + 0.2;
        double z = bobber.getZ();
        // n is 1 for the opening and 0 for a linger, so 6 * n + 1 in the default branch gives 7
        // and 1.
        int n = start ? 1 : 0;
        switch (tug) {
            case PLUNGE:
                // Particles taken from the catch itself.
                level.sendParticles(dust(outcome), x, y, z, start ? 10 : 2, 0.2, 0.15, 0.2, 0.05);
                break;
            case RUN:
                level.sendParticles(ParticleTypes.GLOW, x, y, z, start ? 8 : 2, 0.3, 0.1, 0.3, 0.02);
                break;
            case DRAG:
                BlockPos at = BlockPos.containing(x, y, z);
                Signals.emit(level, at, start ? Signals.Tier.NOTABLE : Signals.Tier.MINOR, Signals.cue("tug.pull"),
                        start ? 12 : 3);
                Signals.emit(level, at, Signals.Tier.MINOR, Signals.cue("tug.start"), start ? 4 : 1);
                break;
            case THRASH:
                Horrors.thrash(level, x, y, z, start);
                break;
            case RISE:
                Legends.shimmer(level, x, y, z, start);
                break;
            // Reached by every tug not named above, FLICK among them. LIFE catches get a signal
            // cue, and other catches get plain splash particles. Both sit a tenth of a block
            // higher.
            default:
                if (outcome.category() == VoidFishing.Category.LIFE) {
                    Signals.emit(level, BlockPos.containing(x, y + 0.1, z),
                            start ? Signals.Tier.NOTABLE : Signals.Tier.MINOR, Signals.cue("tug.life"), 6 * n + 1);
                } else {
                    level.sendParticles(ParticleTypes.SPLASH, x, y + 0.1, z, 6 * n + 1, 0.2, 0.1, 0.2, 0.1);
                }
                break;
        }
    }

    // Block particles for block items, item particles for other items, ash
    // when nothing is caught.
    private static ParticleOptions dust(VoidFishing.Outcome outcome) {
        // Only the first stack decides the particle, and an empty catch becomes ItemStack.EMPTY so
        // the checks below need no null case.
        ItemStack shown = outcome.items().isEmpty() ? ItemStack.EMPTY : outcome.items().getFirst();
        if (shown.getItem() instanceof BlockItem block) {
            return new BlockParticleOption(ParticleTypes.BLOCK, block.getBlock().defaultBlockState());
        }
        return shown.isEmpty() ? ParticleTypes.ASH : new ItemParticleOption(ParticleTypes.ITEM, shown.getItem());
    }

    /**
     * Tugs not listed sound at pitch 1.0.
     */
    private static float pitch(Tug tug) {
        return switch (tug) {
            case PLUNGE -> 0.6F;
            case RUN -> 1.4F;
            case DRAG -> 0.9F;
            case FLICK -> 1.6F;
            default -> 1.0F;
        };
    }

    /**
     * show sends this only to the angler.
     */
    public static Optional<Component> sight(ServerPlayer angler, VoidFishing.Outcome outcome) {
        return Oaths.sworn(angler, Oath.ANGLER) ? Optional.of(name(outcome)) : Optional.empty();
    }

    /**
     * A species name wins over the items. With neither a species nor items, the name is a literal
     * "?". A first stack of 3 uses the sight_count key, filled with the item name and 3. A single
     * item uses its plain hover name.
     */
    private static Component name(VoidFishing.Outcome outcome) {
        if (outcome.species() != null) {
            return outcome.species().displayName();
        }
        if (outcome.items().isEmpty()) {
            return Component.literal("?");
        }
        ItemStack first = outcome.items().getFirst();
        return first.getCount() > 1
                ? Component.translatable("hud.ultimateskyblock.sight_count", first.getHoverName(), first.getCount())
                : first.getHoverName();
    }

    // True when the crew has not caught this species, or the item is not yet
    // in the codex.
    public static boolean unseen(ServerLevel level, VoidFishing.Outcome outcome) {
        if (outcome.species() != null) {
            // Species are checked against the crew's record in JournalState.
            return !JournalState.get(level.getServer()).crewCaught(outcome.species().id());
        }
        if (outcome.items().isEmpty()) {
            // An empty catch never counts as new, so it never earns a star.
            return false;
        }
        // Items are matched by their registry key as a namespace:path string against the team's
        // "codex" distinct set.
        String id = BuiltInRegistries.ITEM.getKey(outcome.items().getFirst().getItem()).toString();
        return !TeamState.get(level.getServer()).distinct("codex").contains(id);
    }
}
