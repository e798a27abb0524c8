/*
 * Runs the mod's common startup: loads the config, passes its perf flag to Perf, then calls each
 * subsystem's register, init or load hook once, in the fixed order written in onInitialize. No
 * hook receives arguments from another. The code shows a few orderings between calls: the config
 * comes first because the very next call reads a config value. LookAt's tick hook is registered
 * before its three look providers. The TallyNotes provider is registered before Notes.init runs.
 */
package no.garnera.ultimateskyblock;

import net.fabricmc.api.ModInitializer;

import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.content.ModBlockEntities;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.content.ModParticles;
import no.garnera.ultimateskyblock.content.OwnItemWatch;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.SavedDataGuard;
import no.garnera.ultimateskyblock.core.Upgrades;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.credit.VoidLedger;
import no.garnera.ultimateskyblock.eater.EaterEntities;
import no.garnera.ultimateskyblock.festival.ArtisanGoods;
import no.garnera.ultimateskyblock.fishing.VoidFishing;
import no.garnera.ultimateskyblock.forge.IsletCores;
import no.garnera.ultimateskyblock.forge.Skyforge;
import no.garnera.ultimateskyblock.hardcore.BedLook;
import no.garnera.ultimateskyblock.hardcore.Hardcore;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.loot.SkillChanceCondition;
import no.garnera.ultimateskyblock.loot.SkyblockWorldCondition;
import no.garnera.ultimateskyblock.mechanic.AlchemyNotes;
import no.garnera.ultimateskyblock.mechanic.CageContracts;
import no.garnera.ultimateskyblock.network.Networking;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.progress.Feats;
import no.garnera.ultimateskyblock.progress.Goals;
import no.garnera.ultimateskyblock.progress.Keystones;
import no.garnera.ultimateskyblock.progress.Omens;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.progress.Readings;
import no.garnera.ultimateskyblock.progress.RewardService;
import no.garnera.ultimateskyblock.progress.Routes;
import no.garnera.ultimateskyblock.progress.SkyTriggers;
import no.garnera.ultimateskyblock.progress.Tracker;
import no.garnera.ultimateskyblock.progress.Waiting;
import no.garnera.ultimateskyblock.progress.Works;
import no.garnera.ultimateskyblock.run.AutoBackups;
import no.garnera.ultimateskyblock.run.Runs;
import no.garnera.ultimateskyblock.run.SaveGuard;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.skill.FieldNotes;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.sound.AmbienceTracker;
import no.garnera.ultimateskyblock.sound.MusicMoments;
import no.garnera.ultimateskyblock.sound.MusicTracks;
import no.garnera.ultimateskyblock.sound.Sfx;
import no.garnera.ultimateskyblock.tally.LoopGuard;
import no.garnera.ultimateskyblock.tally.TallyLook;
import no.garnera.ultimateskyblock.tally.TallyNotes;
import no.garnera.ultimateskyblock.trader.Trader;
import no.garnera.ultimateskyblock.ui.ArenaLook;
import no.garnera.ultimateskyblock.ui.HeldBlockHint;
import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.Catalyst;
import no.garnera.ultimateskyblock.world.CatalystLook;
import no.garnera.ultimateskyblock.world.GeneratorSpeed;
import no.garnera.ultimateskyblock.world.IslandPlacer;
import no.garnera.ultimateskyblock.world.SkyblockRecipes;
import no.garnera.ultimateskyblock.world.TunedCompass;
import no.garnera.ultimateskyblock.world.gen.IsletStructure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric's common entrypoint, so onInitialize runs once at startup on both the client and the
 * dedicated server.
 */
public class UltimateSkyblock implements ModInitializer {

    /**
     * Mod id string; it also names the shared logger below.
     */
    public static final String MOD_ID = "ultimateskyblock";
    /**
     * Single logger for the mod. UltimateSkyblockServer logs through it as well, so all of these
     * messages appear under the mod id as the logger name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // The config loads first because the next line reads perfEnabled through
        // SkyblockConfig.get().
        SkyblockConfig.load();
        // Perf is switched on or off from the config before any subsystem registers, so the
        // setting is already applied when every later hook runs.
        Perf.enable(SkyblockConfig.get().perfEnabled);
        ModParticles.register();
        ArtisanGoods.register();
        LazyData.register();
        SavedDataGuard.register();
        ModBlocks.register();
        ModItems.register();
        OwnItemWatch.register();
        ModBlockEntities.register();
        EaterEntities.register();
        Favorites.init();
        SkyblockWorldCondition.register();
        SkillChanceCondition.register();
        SkyTriggers.init();
        IsletStructure.init();
        Networking.register();
        // The LookAt tick hook is registered once. The three providers after it join the same
        // LookAt registry in this order: CatalystLook, TallyLook, BedLook.
        LookAt.registerTick();
        LookAt.register(new CatalystLook());
        LookAt.register(new TallyLook());
        LookAt.register(new BedLook());
        ArenaLook.register();
        IslandPlacer.register();
        Catalyst.register();
        GeneratorSpeed.register();
        TunedCompass.register();
        Trader.register();
        VoidFishing.register();
        Sfx.register();
        MusicTracks.register();
        MusicMoments.register();
        AmbienceTracker.register();
        Progress.register();
        CageContracts.register();
        AlchemyNotes.register();
        HeldBlockHint.register();
        FieldNotes.register();
        // TallyNotes is handed to Notes before Notes.init runs three calls later, so the provider
        // is already registered when Notes initialises.
        Notes.register(new TallyNotes());
        Skills.register();
        Overlay.register();
        Notes.init();
        Oaths.register();
        Pacts.register();
        RewardService.register();
        Waiting.register();
        Deliveries.register();
        Omens.register();
        Readings.register();
        Keystones.register();
        Skyforge.register();
        IsletCores.register();
        Works.register();
        Feats.register();
        LoopGuard.register();
        KillCredit.register();
        VoidLedger.register();
        Routes.register();
        Hardcore.register();
        Runs.register();
        AutoBackups.register();
        Timeline.register();
        MachineRedstone.register();
        SaveGuard.register();
        Upgrades.register();
        // Features.registerAll runs after every individual subsystem above has registered.
        // Tracker, Goals, recipes and commands follow it.
        Features.registerAll();
        Tracker.register();
        Goals.register();
        SkyblockRecipes.register();
        // Commands register after every other subsystem hook except Signals.
        SkyblockCommands.register();
        // Signals is loaded last, after commands and recipes are registered.
        Signals.load();
    }
}
