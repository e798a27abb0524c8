/*
 * Gathers the saved data types of the mod's features into one fixed list, so they can be reached
 * together from a single constant. Each entry is the TYPE constant of its class, and its id also
 * fixes the file SavedDataGuard checks and copies, world/data/<namespace>/<path>.dat. Two types
 * with the same id would share that file and one check in SavedDataGuard.
 */
package no.garnera.ultimateskyblock.core;

import java.util.List;

import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.ambition.AmbitionState;
import no.garnera.ultimateskyblock.auto.Waybarrels;
import no.garnera.ultimateskyblock.bestiary.BestiaryState;
import no.garnera.ultimateskyblock.bestiary.HuntBoardState;
import no.garnera.ultimateskyblock.bestiary.HuntState;
import no.garnera.ultimateskyblock.bestiary.PlinthState;
import no.garnera.ultimateskyblock.bestiary.ThreatState;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.boss.DropState;
import no.garnera.ultimateskyblock.callback.IsletSites;
import no.garnera.ultimateskyblock.contract.NoticeState;
import no.garnera.ultimateskyblock.credit.VoidLedger;
import no.garnera.ultimateskyblock.eater.EaterState;
import no.garnera.ultimateskyblock.fishing.Buoys;
import no.garnera.ultimateskyblock.fishing.JournalState;
import no.garnera.ultimateskyblock.fishing.SalvageState;
import no.garnera.ultimateskyblock.fishing.VoidPonds;
import no.garnera.ultimateskyblock.grave.GraveIndex;
import no.garnera.ultimateskyblock.hall.HallState;
import no.garnera.ultimateskyblock.hall.KeptStore;
import no.garnera.ultimateskyblock.hardcore.HauntState;
import no.garnera.ultimateskyblock.hardcore.SelfWakes;
import no.garnera.ultimateskyblock.lead.LeadState;
import no.garnera.ultimateskyblock.lore.LoreState;
import no.garnera.ultimateskyblock.oath.OathPathState;
import no.garnera.ultimateskyblock.oath.OathState;
import no.garnera.ultimateskyblock.oath.QuarryState;
import no.garnera.ultimateskyblock.pact.PactState;
import no.garnera.ultimateskyblock.progress.BookState;
import no.garnera.ultimateskyblock.raid.RaidState;
import no.garnera.ultimateskyblock.run.TelemetryState;
import no.garnera.ultimateskyblock.seal.SealState;
import no.garnera.ultimateskyblock.skill.MasteryState;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.WaymarkState;
import no.garnera.ultimateskyblock.skill.perks.MiningState;
import no.garnera.ultimateskyblock.skill.perks.SlayingState;
import no.garnera.ultimateskyblock.skill.perks.WoodState;
import no.garnera.ultimateskyblock.skill.perks.farming.FarmPlaces;
import no.garnera.ultimateskyblock.skill.perks.farming.Scarecrows;
import no.garnera.ultimateskyblock.team.BudgetState;
import no.garnera.ultimateskyblock.team.CatalystWear;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.MapCardsState;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.trader.VisitorsState;
import no.garnera.ultimateskyblock.turn.TurnState;
import no.garnera.ultimateskyblock.ui.OnboardingFacts;
import no.garnera.ultimateskyblock.world.SkyblockState;
import no.garnera.ultimateskyblock.world.StonecallerState;

/**
 * Every saved data type this mod keeps.
 */
public final class SaveTypes {

    /**
     * Private so that the class is never instantiated; it only holds the constant list.
     */
    private SaveTypes() {}

    /**
     * Built with List.of, so the list cannot be changed, keeps the order written here and accepts
     * duplicates, while a null element throws NullPointerException. Each TYPE is read when
     * SaveTypes is initialized, which in turn initializes that type's class. If a TYPE still reads
     * as null because its class is in the middle of a circular initialization, List.of throws and
     * SaveTypes fails to initialize. UpgradeState needs no import because it is in this same
     * package.
     */
    public static final List<SavedDataType<?>> ALL = List.of(
            BestiaryState.TYPE,
            HuntBoardState.TYPE,
            OnboardingFacts.TYPE,
            KeptStore.TYPE,
            HuntState.TYPE,
            PlinthState.TYPE,
            VoidLedger.TYPE,
            Buoys.TYPE,
            JournalState.TYPE,
            SalvageState.TYPE,
            VoidPonds.TYPE,
            HauntState.TYPE,
            OathState.TYPE,
            PactState.TYPE,
            BookState.TYPE,
            SkillState.TYPE,
            WaymarkState.TYPE,
            MiningState.TYPE,
            SlayingState.TYPE,
            WoodState.TYPE,
            FarmPlaces.TYPE,
            Scarecrows.TYPE,
            BudgetState.TYPE,
            CatalystWear.TYPE,
            TeamState.TYPE,
            TraderState.TYPE,
            SkyblockState.TYPE,
            StonecallerState.TYPE,
            TelemetryState.TYPE,
            LoreState.TYPE,
            NoticeState.TYPE,
            VisitorsState.TYPE,
            ThreatState.TYPE,
            SelfWakes.TYPE,
            LeadState.TYPE,
            MasteryState.TYPE,
            GraveIndex.TYPE,
            HallState.TYPE,
            Waybarrels.TYPE,
            SealState.TYPE,
            RaidState.TYPE,
            AmbitionState.TYPE,
            OathPathState.TYPE,
            TurnState.TYPE,
            MapCardsState.TYPE,
            UpgradeState.TYPE,
            EaterState.TYPE,
            IsletSites.TYPE,
            BossState.TYPE,
            DropState.TYPE,
            QuarryState.TYPE);
}
