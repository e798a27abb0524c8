/*
 * Wires the boss subsystem into the mod: register() calls the register method of each boss-related
 * class, then adds two listeners. Elite deaths arrive through Elites.listen and go to the private
 * slain method. That method keeps only kills on a Skyblock server whose entity maps to a defined
 * boss, records them in telemetry, and passes them to Bosses.slain. Bosses.slain fans out to the
 * listener added here, which emits a major signal and rolls the drops. isolationProblems reports
 * boss or drop saved data left in a world that is not Skyblock.
 */
package no.garnera.ultimateskyblock.boss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.boss.ability.TideConduitBlock;
import no.garnera.ultimateskyblock.boss.ability.WayfinderLanternBlock;
import no.garnera.ultimateskyblock.boss.encounter.ElderGuardianEncounter;
import no.garnera.ultimateskyblock.boss.encounter.GhastMatron;
import no.garnera.ultimateskyblock.boss.encounter.LanternThief;
import no.garnera.ultimateskyblock.boss.encounter.NightRider;
import no.garnera.ultimateskyblock.boss.encounter.TallStranger;
import no.garnera.ultimateskyblock.core.Feature;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The boss feature: registers the bosses, their items, charms and encounters, and turns elite kills
 * that are bosses into boss kills.
 */
public final class BossesFeature implements Feature {

    @Override
    public String id() {
        return "bosses";
    }

    @Override
    public void register() {
        Bosses.register();
        BossItems.register();
        BossRise.register();
        Charms.register();
        Signatures.register();
        LanternThief.register();
        WayfinderLanternBlock.register();
        GhastMatron.register();
        NightRider.register();
        TallStranger.register();
        ElderGuardianEncounter.register();
        TideConduitBlock.register();

        // Every boss kill: a major signal where it fell, then the drop roll.
        Bosses.listen((level, def, boss, contributors) -> {
            Signals.emitWithin(level, boss.blockPosition(), Signals.Tier.MAJOR, Signals.cue("boss.fall"));
            Drops.roll(level, def, boss);
        });

        // Bosses die as elites; their kills are picked up here.
        Elites.listen(new Elites.Listener() {
            @Override
            public void slain(Mob elite, Elites.Elite data, List<ServerPlayer> contributors) {
                // Every elite death comes through here; the static slain below drops those that
                // are not bosses.
                BossesFeature.slain(elite, contributors);
            }
        });
    }

    /** Notes a boss kill as {@code id:contributors:risenSeconds}, counts it per boss and announces it. */
    private static void slain(Mob mob, List<ServerPlayer> contributors) {
        // Only a server-side level in a Skyblock world counts; anything else returns before any
        // boss lookup.
        if (!(mob.level() instanceof ServerLevel level) || !SkyblockState.isSkyblock(level.getServer())) {
            return;
        }
        // Bosses.of reads the boss id from the entity through BossRise, and def resolves it
        // against the current definitions; an id with no definition, such as one removed by a data
        // pack reload, is skipped without error.
        Bosses.of(mob).flatMap(Bosses::def).ifPresent(def -> {
            // Whole seconds, truncated at 20 ticks per second: 119 risen ticks gives 5.
            long seconds = BossRise.risenTicks(mob) / 20;
            // For two contributors and 125 risen ticks the note reads the boss id followed by
            // :2:6.
            Telemetry.note(level.getServer(), "bosses_slain",
                    def.id() + ":" + contributors.size() + ":" + seconds, null);
            Telemetry.count(level.getServer(), "bosses.kills." + def.id(), 1);
            // Telemetry is written before the listeners run, so the kill is noted even if a
            // listener throws.
            Bosses.slain(level, def, mob, contributors);
        });
    }

    @Override
    public List<String> isolationProblems(MinecraftServer server) {
        if (SkyblockState.isSkyblock(server)) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // A non-null result means this world has created boss state, which only belongs in
        // Skyblock worlds.
        if (server.getDataStorage().get(BossState.TYPE) != null) {
            out.add("bosses left bosses.dat in a world that is not Skyblock");
        }
        if (server.getDataStorage().get(DropState.TYPE) != null) {
            out.add("bosses left drops.dat in a world that is not Skyblock");
        }
        return out;
    }

    @Override
    public List<String> perfLabels() {
        return List.of("bosses.tick");
    }
}
