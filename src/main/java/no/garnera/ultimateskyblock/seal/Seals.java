package no.garnera.ultimateskyblock.seal;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.lead.Leads;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.Handout;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The seals of power: broken once, for the crew, forever (append-only state).
 * Breaking one lifts exactly its gate:
 *  - wither   -> ancient debris can be found and mined.
 *
 * Until the wither seal is broken, ancient debris is sealed and its chance is scaled
 * by the configured factor.
 */
public final class Seals {
    /**
     * Static holder; not meant to be instantiated.
     */
    private Seals() {}

    /** Seal ids, stored in the save. */
    public enum Kind {
        /**
         * The string is what is stored in SealState, so it must stay stable across builds even if
         * the constant is renamed.
         */
        WITHER("wither");

        private final String id;

        Kind(final String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }
    }

    /**
     * Advancement id whose presence in any team's advancements counts as the wither seal already
     * earned.
     */
    private static final String WITHERED = "ultimateskyblock:challenges/t6/withered";

    /**
     * Seals only act when enabled in config and the server runs a skyblock world; both death hooks
     * and migration bail otherwise.
     */
    private static boolean on(final MinecraftServer server) {
        return SkyblockConfig.get().sealsEnabled && SkyblockState.isSkyblock(server);
    }

    /** Pure rules, no server needed. */
    public static final class Rules {
        private Rules() {}

        /** Seals already earned through advancements: the withered challenge breaks the wither seal. */
        public static Set<String> migrated(final Set<String> witherKills) {
            final Set<String> out = new HashSet<>();
            // The literal "wither" must match Kind.WITHER.id(), or migrated seals would never lift
            // the gate.
            if (witherKills.contains(WITHERED)) out.add("wither");
            return out;
        }

        /** Whether a contributor is within {@code radiusBlocks} of the boss. */
        public static boolean contributorNear(final double distanceSq, final int radiusBlocks) {
            // Compares squared distances to avoid a square root; the cast keeps a large radius
            // from overflowing int, e.g. 50000 squared.
            return distanceSq <= (double) radiusBlocks * radiusBlocks;
        }

        /** Diamonds owed for the Elder Guardian hoard: nothing once paid, never negative. */
        public static int hoardOwed(final boolean paid, final int diamonds) {
            // A misconfigured negative amount clamps to 0, and owed 0 means no payout is
            // attempted.
            return paid ? 0 : Math.max(0, diamonds);
        }

        /** The debris chance factor: {@code factor} while netherite is sealed, else 1.0. */
        public static double debrisFactor(final boolean sealNetherite,
                final Set<String> broken, final double factor) {
            // Example: sealed, wither unbroken, factor 0.25 gives 0.25; once broken, or sealing
            // off, gives 1.0.
            return sealNetherite && !broken.contains("wither") ? factor : 1.0;
        }

        /** The seal id a find hides behind while netherite is sealed, null when open. */
        public static @Nullable String sealedOre(final boolean sealNetherite, final Set<String> broken,
                final String oreKind) {
            return switch (oreKind) {
                // Only ancient debris is gated; every other ore kind is always open.
                case "ancient_debris" -> sealNetherite && !broken.contains("wither") ? "wither" : null;
                default -> null;
            };
        }
    }

    /** Hooks boss deaths and the server-start migration. */
    public static void register() {
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Client-side deaths and non-skyblock or disabled servers are ignored.
            if (!(entity.level() instanceof ServerLevel level) || !on(level.getServer())) return;
            // Hollow entities never break a seal.
            if (Elites.hollow(entity)) return;
            // Only a recent nearby contributor breaks the seal; a wither dying with nobody in
            // range leaves it sealed.
            if (entity.getType() == EntityTypes.WITHER) {
                final ServerPlayer who = contributor(level, entity);
                if (who != null) breakSeal(level.getServer(), Kind.WITHER, who, entity);
            } else if (entity.getType() == EntityTypes.ELDER_GUARDIAN) {
                final ServerPlayer who = contributor(level, entity);
                if (who != null) elderSlain(level.getServer(), who);
            }
        });

        // Runs once the server is up, so saved data and team advancements are loadable.
        ServerLifecycleEvents.SERVER_STARTED.register(Seals::migrate);
    }

    /** The first recent contributor who is in this level, not spectating and within radius, or null. */
    private static @Nullable ServerPlayer contributor(final ServerLevel level, final LivingEntity boss) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        // Iteration order of contributors decides who is credited; the first eligible one wins.
        for (final UUID id : KillCredit.contributors(boss, cfg.sealContributorTicks)) {
            final ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            // Contributors must be online, playing, in the boss's own level and within the
            // configured radius.
            if (p != null && !p.isSpectator() && p.level() == level
                    && Rules.contributorNear(p.distanceToSqr(boss), cfg.sealKillRadiusBlocks)) return p;
        }
        return null;
    }

    /** Each Elder Guardian slain counts; the hoard diamonds pay once. */
    private static void elderSlain(final MinecraftServer server, final ServerPlayer who) {
        // The counter rises on every Elder Guardian kill, whether or not the hoard pays out.
        Progress.addCounter(who, "ultimateskyblock:elders_slain", 1L);
        final SealState state = SealState.get(server);
        final int owed = Rules.hoardOwed(state.hoardPaid(), SkyblockConfig.get().elderHoardDiamonds);
        // payHoard is the authority: it returns false if already paid or the save is newer, so
        // diamonds are never given twice.
        if (owed > 0 && state.payHoard()) {
            Handout.give(who, new ItemStack(Items.DIAMOND, owed));
            Leads.record(server, "L-DIA-2", owed, who);
            Overlay.sendQueued(who, Component.translatable("seal.ultimateskyblock.hoard", owed));
        }
    }

    /** Break a seal: append, announce to the server, and signal at the boss. Idempotent. Server thread. */
    private static void breakSeal(final MinecraftServer server, final Kind kind, final ServerPlayer who,
            final @Nullable LivingEntity boss) {
        // Tick comes from the overworld clock so all dimensions share one timeline.
        if (!SealState.get(server).breakSeal(kind.id(), who.getUUID().toString(), server.overworld().getGameTime())) {
            return; // already broken, or the data is newer than this build
        }
        Telemetry.note(server, "seals_broken", kind.id(), who);
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("seal.ultimateskyblock.broken." + kind.id()), false);
        // Signals at the boss's level and position when given, otherwise at the player.
        final ServerLevel level = boss != null && boss.level() instanceof ServerLevel l ? l : who.level();
        Signals.emit(level, boss != null ? boss.blockPosition() : who.blockPosition(),
                Signals.Tier.MAJOR, Signals.cue("gate.stir"));
    }

    /* ---------- the gates the seals lift ---------- */

    /** True once {@code kind} has been broken. */
    public static boolean broken(final MinecraftServer server, final Kind kind) {
        return SealState.get(server).broken(kind.id());
    }

    /** True while {@code sealId}'s gate is still closed. */
    public static boolean closed(final MinecraftServer server, final String sealId) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        // Only the wither seal exists; any other id is reported open.
        return cfg.sealsEnabled && cfg.sealNetherite && SkyblockState.isSkyblock(server)
                && "wither".equals(sealId) && !SealState.get(server).broken(sealId);
    }

    /** The seal an ore find hides behind, or null when seals are off or the ore is open. */
    public static @Nullable Kind sealedOre(final MinecraftServer server, final String oreKind) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        if (!cfg.sealsEnabled || !SkyblockState.isSkyblock(server)) return null;
        // Maps the rule's string result back to the single Kind that can gate ores.
        return Rules.sealedOre(cfg.sealNetherite, SealState.get(server).all(), oreKind) != null
                ? Kind.WITHER : null;
    }

    /** Chance multiplier for ancient debris (1.0 when open or off). */
    public static double debrisFactor(final MinecraftServer server) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        return cfg.sealsEnabled && SkyblockState.isSkyblock(server)
                ? Rules.debrisFactor(cfg.sealNetherite, SealState.get(server).all(), cfg.sealedNetheriteChanceFactor)
                : 1.0;
    }

    /** Breaks seals already earned through advancements, on server start. Append-only and idempotent. */
    static void migrate(final MinecraftServer server) {
        // Repeated starts are harmless: breakSeal returns false for seals already recorded.
        if (!on(server)) return;
        for (final String seal : Rules.migrated(TeamState.get(server).distinct("advancements"))) {
            // An empty breaker marks a migrated seal; telemetry tags it ":migrated" to tell it
            // from a real kill.
            if (SealState.get(server).breakSeal(seal, "", server.overworld().getGameTime())) {
                Telemetry.note(server, "seals_broken", seal + ":migrated", null);
            }
        }
    }
}
