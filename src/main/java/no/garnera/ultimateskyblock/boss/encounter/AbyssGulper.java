package no.garnera.ultimateskyblock.boss.encounter;

import java.util.List;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.boss.BossRules;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.fishing.DepthBand;
import no.garnera.ultimateskyblock.fishing.DepthBands;
import no.garnera.ultimateskyblock.fishing.Dread;
import no.garnera.ultimateskyblock.fishing.VoidFishing;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The Abyss Gulper: an abyss-depth fishing boss, hauled up as the catch.
 *
 * <p>{@link Rules} is the pure gate arithmetic, {@link #def} reads the boss row, {@link #qualifies} the
 * context, and {@link #bite} is the hook fishing calls. Landing her stamps the night she rose.
 */
public final class AbyssGulper {
    /** The boss id carried onto an angler's catch instead of a loot item. */
    public static final String ID = "abyss_gulper";
    /** The key this boss is rowed and counted under. */
    static final String KEY = ID;
    /** The slime size she is hauled up at. */
    static final int SIZE = 4;

    private AbyssGulper() {}

    /** Pure decision rules for the Gulper's gate. */
    public static final class Rules {
        private Rules() {}

        /**
         * The night gap: with a {@code lastNight} already stamped she only stirs again once
         * {@code gapNights} have passed since. {@code lastNight < 0} means she has never yet risen, so
         * the gap does not apply.
         */
        public static boolean gapPassed(long lastNight, long night, int gapNights) {
            // With lastNight 5 and gapNights 2, night 6 fails and night 7 passes; a gap of 0 or
            // less always passes.
            return lastNight < 0 || night - lastNight >= gapNights;
        }
    }

    /**
     * Null when bosses are switched off in config or the row is absent or not live; every gate
     * below treats null as "she cannot rise".
     */
    private static Bosses.@Nullable Def def() {
        return SkyblockConfig.get().bossesEnabled ? Bosses.def(KEY).filter(Bosses.Def::live).orElse(null) : null;
    }

    /**
     * Could the Gulper answer this cast at all — the standing conditions, before the bite roll: a real
     * angler on a skyblock world, Dread on, night, down in the abyss, enough Dread on the angler, no
     * holder blocking, the night gap passed and no Gulper already alive.
     */
    public static boolean qualifies(VoidFishing.Line line) {
        MinecraftServer server = line.level().getServer();
        Bosses.Def def = def();
        // Cheap, local checks come first; the holder lookup runs last because it needs the whole
        // server's threat state.
        if (def == null || line.angler() instanceof FakePlayer
                || !SkyblockState.isSkyblock(server) || !Dread.on() || !BossRules.isNight(server.overworld().getOverworldClockTime())
                || DepthBands.of(line) != DepthBand.ABYSS
                || Dread.value(line.angler()) < SkyblockConfig.get().gulperDread
                || !BossRules.mayRise(Threat.holder(server).orElse(null), def.ownEvent())) {
            return false;
        }
        // The gap is counted in days from the overworld clock, the same unit that land stamps, so
        // the two must stay on one clock.
        long night = BossRules.day(server.overworld().getOverworldClockTime());
        // A never-stamped night reads as negative and passes the gap; with a gap of 3, a stamp on
        // day 10 blocks days 11 and 12 and allows day 13.
        return Rules.gapPassed(BossState.get(server).night(KEY), night, SkyblockConfig.get().gulperGapNights)
                && !EncounterKit.alive(server, KEY);
    }

    /**
     * The live bite hook: on a qualifying cast, roll the bite; a hit carries her id onto the catch.
     */
    public static VoidFishing.@Nullable Outcome bite(VoidFishing.Line line) {
        // qualifies runs before the roll, so a disallowed cast never spends a random draw; a
        // chance of 0 never bites and 1 always does.
        if (qualifies(line) && line.level().getRandom().nextDouble() < SkyblockConfig.get().gulperBiteChance) {
            return VoidFishing.Outcome.bossBite(KEY);
        }
        return null;
    }

    /**
     * Hauls her up as the catch, if she still qualifies. Stamps the night she rose by the day clock,
     * since the gate compares days.
     */
    public static List<ItemStack> land(VoidFishing.Line line, VoidFishing.Outcome outcome) {
        // Checked again at landing, since night, depth, Dread or another Gulper may have changed
        // between bite and haul; a failed check snaps the line.
        Bosses.Def def = def();
        return HauledBoss.land(line, def, EntityTypes.SLIME, SIZE,
                def != null && qualifies(line),
                level -> BossState.get(level.getServer())
                .setNight(KEY, BossRules.day(level.getServer().overworld().getOverworldClockTime())),
                "boss.ultimateskyblock.gulper_landed");
    }

}
