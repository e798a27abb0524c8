package no.garnera.ultimateskyblock.eater;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.fishing.Legend;
import no.garnera.ultimateskyblock.place.Signals;

/**
 * The Eater's children: landing one is kept in the Eater state and makes that night's call
 * nearer, once. The death of a brood boss writes the brood page.
 *
 * <p>Nights are tracked by Eater clock day in the stored night stamps.
 */
public final class Children {
    static final String NEARER = "nearer";
    static final String NEARER_SPENT = "nearer_spent";

    /** The page key written when a brood boss dies. */
    public static final String BROOD = "brood";

    private Children() {}

    public static void register() {
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            Level entityLevel = entity.level();
            if (entityLevel instanceof ServerLevel level && Bosses.of(entity).filter(Children::brood).isPresent()) {
                Features.guard("eater", () -> EaterPage.write(level.getServer(), BROOD));
            }
        });
    }

    /** The bosses whose death writes the brood page. */
    static boolean brood(String bossId) {
        return "moonmaw".equals(bossId) || "abyss_gulper".equals(bossId);
    }

    /** Route one landed catch: a child is kept and marks today for a nearer call. */
    public static void landed(ServerPlayer angler, FishingHook hook, Legend legend) {
        Features.guard("eater", () -> landedNow(angler, hook, legend));
    }

    private static void landedNow(ServerPlayer angler, FishingHook hook, Legend legend) {
        MinecraftServer server = angler.level().getServer();
        // A landing is ignored once the stored Eater data is marked newer, as well as when the
        // Eater is inactive or gone.
        if (!Eater.active(server) || Eater.gone(server) || !ChildRules.child(legend.id())
                || EaterState.peek(server).data().newer()) {
            return; // only children, and only while this Eater is active and not gone
        }
        // Copied into a new set because the stored set is replaced whole inside the update; a
        // child landed twice is kept once.
        Set<String> children = new LinkedHashSet<>(EaterState.peek(server).data().children());
        children.add(legend.id());
        long day = EaterClock.day(server.overworld().getOverworldClockTime());
        EaterState.get(server).update(b -> {
            b.children(children);
            // The nights map is copied and the NEARER stamp overwritten with today, so landing
            // again on a later day makes that night nearer too.
            Map<String, Long> nights = new LinkedHashMap<>(EaterState.peek(server).data().nights());
            nights.put(NEARER, day);
            b.nights(nights);
        });

        EaterSigns.occur(angler.level(), EaterSigns.Sign.CHILD, angler, hook.blockPosition());
        ChildRules.line(legend.id()).ifPresent(key -> EaterPage.write(server, key));
        Signals.emitTo(angler, angler.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("eater.child"));
    }

    /** The children landed so far. */
    public static Set<String> landed(MinecraftServer server) {
        return EaterState.peek(server).data().children();
    }

    /** The rules the landed children grant; none while the Eater is inactive. */
    public static ChildRules.Rules rules(MinecraftServer server) {
        if (!Eater.active(server)) {
            return ChildRules.Rules.NONE;
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        return ChildRules.rules(landed(server), cfg.eaterChildBonusTicks, cfg.eaterCoilHoldFactor);
    }

    /** Whether a child was landed today and today's nearer call is not yet spent. */
    static boolean tonight(MinecraftServer server) {
        Map<String, Long> nights = EaterState.peek(server).data().nights();
        long day = EaterClock.day(server.overworld().getOverworldClockTime());
        // The nearer call is tonight only if NEARER is stamped today and NEARER_SPENT is not; -1
        // stands for never, so missing stamps never match a day.
        return nights.getOrDefault(NEARER, -1L) == day
                && nights.getOrDefault(NEARER_SPENT, -1L) != day;
    }

    /** Marks today's nearer call as spent. */
    static void spend(MinecraftServer server) {
        long day = EaterClock.day(server.overworld().getOverworldClockTime());
        EaterState.get(server).update(b -> {
            Map<String, Long> nights = new LinkedHashMap<>(EaterState.peek(server).data().nights());
            // Stamping spent for today leaves NEARER in place; a child landed tomorrow restores a
            // nearer call.
            nights.put(NEARER_SPENT, day);
            b.nights(nights);
        });
    }
}
