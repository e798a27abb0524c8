/*
 * Builds the Field Notes pages that explain perks to a player and report on what the player is
 * looking at. register hooks a provider into Notes: a stump, stone familiar or scarecrow at the
 * target position opens its perk's page through targetsFor and show. show works in two modes. It
 * either lists perks as buttons or assembles text lines for one perk from standing, perkDetails
 * and perk-specific extras. inspect builds its lines from inspection, which reads the held rod,
 * the look ray and the targeted block; readable and baitName turn ids into labels.
 */
package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.fishing.AnglerOath;
import no.garnera.ultimateskyblock.fishing.Bait;
import no.garnera.ultimateskyblock.fishing.Buoys;
import no.garnera.ultimateskyblock.fishing.Species;
import no.garnera.ultimateskyblock.fishing.TackleBox;
import no.garnera.ultimateskyblock.mechanic.CageContracts;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.progress.FieldText;
import no.garnera.ultimateskyblock.progress.IslandProjects;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.skill.perks.Coppice;
import no.garnera.ultimateskyblock.skill.perks.FarmingPerks;
import no.garnera.ultimateskyblock.skill.perks.Forester;
import no.garnera.ultimateskyblock.skill.perks.MiningState;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.skill.perks.StoneCache;
import no.garnera.ultimateskyblock.skill.perks.StoneFamiliarBlockEntity;
import no.garnera.ultimateskyblock.skill.perks.WoodcuttingPerks;
import no.garnera.ultimateskyblock.skill.perks.delver.Blueprint;
import no.garnera.ultimateskyblock.skill.perks.farming.Herding;
import no.garnera.ultimateskyblock.skill.perks.farming.ScarecrowBlockEntity;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

public final class FieldNotes {
    /**
     * Holds static methods only and is never instantiated.
     */
    private FieldNotes() {
    }

    public static void register() {
        // Both matches and open go through targetsFor, so a target is claimed only when open will
        // find a perk to show. A target with no block position is ignored by both.
        Notes.register(new Notes.Provider() {
            @Override
            public boolean matches(ServerPlayer p, Notes.Target target) {
                return target.pos() != null && FieldNotes.targetsFor(p, target.pos()) != null;
            }

            @Override
            public void open(ServerPlayer p, Notes.Target target) {
                Perk perk = target.pos() == null ? null : FieldNotes.targetsFor(p, target.pos());
                if (perk != null) FieldNotes.show(p, perk.id());
            }
        });
    }

    /** The perk a read of this block belongs to, or null. */
    public static Perk targetsFor(ServerPlayer p, BlockPos pos) {
        // Returns early for an unloaded chunk, so no block state or block entity is read from it.
        if (!p.level().hasChunkAt(pos)) return null;
        // The stump is recognised by block state and needs no block entity; the other two perks
        // are recognised by block entity type.
        if (p.level().getBlockState(pos).is(ModBlocks.STUMP)) return Perk.COPPICE;
        var be = p.level().getBlockEntity(pos);
        if (be instanceof StoneFamiliarBlockEntity) return Perk.STONE_FAMILIAR;
        if (be instanceof ScarecrowBlockEntity) return Perk.SCARECROW;
        return null;
    }

    /**
     * The Field Notes face for one perk. An id that is no perk lists perks instead: "all" lists every
     * active perk, a skill id that skill's perks, anything else only the perks the player has.
     */
    public static int show(ServerPlayer p, String id) {
        // Outside a skyblock world no page opens and 0 is returned.
        if (!SkyblockState.isSkyblock(p.level().getServer())) return 0;
        Perk perk = Perk.byId(id);
        List<PageButton> buttons = new ArrayList<>();
        if (perk == null) {
            for (Perk q : Perk.active()) {
                // A perk is listed when id is "all", when id is its skill's id, or when the player
                // holds it. A skill id therefore shows that skill's perks plus every held perk
                // from other skills. Held perks are tinted gold, and each button runs "skyblock
                // notes <perk id>", which comes back into show.
                if (!id.equals("all") && !id.equals(q.skill().id()) && !q.has(p)) continue;
                buttons.add(Pages.half(q.has(p)
                        ? Component.empty().append(q.displayName()).withStyle(ChatFormatting.GOLD)
                        : q.displayName(), null, "skyblock notes " + q.id()));
            }
            // The inspect button always follows the perk buttons.
            buttons.add(Pages.half(
                    Component.translatable("notes.ultimateskyblock.check"),
                    Component.translatable("notes.ultimateskyblock.check.tip"),
                    "skyblock inspect"));
            Notes.page(p, "notes",
                    Component.translatable("notes.ultimateskyblock.title"),
                    List.of(Pages.line(Component.translatable("notes.ultimateskyblock.body"))),
                    buttons, 2, null);
            return 1;
        }

        // Lines run in a fixed order: the player's standing, then the shared details, then
        // one-perk extras, then mining state for any mining-skill perk.
        ArrayList<String> lines = new ArrayList<>();
        lines.add(standing(p, perk));
        lines.addAll(perkDetails(p, perk));
        if (perk == Perk.HEARTH_COOK) lines.add(FieldText.tr("notes.ultimateskyblock.field.hearth_cook"));
        if (perk == Perk.LET_IT_RUN) lines.add(FieldText.tr("notes.ultimateskyblock.field.let_it_run"));
        if (perk == Perk.BLESSED_HOE) lines.add(FieldText.tr("notes.ultimateskyblock.field.blessed_hoe"));
        if (perk == Perk.MASONS_REACH) lines.add(FieldText.text(Component.translatable("lead.ultimateskyblock.mason_farm")));
        if (perk == Perk.BLUEPRINT) lines.addAll(Blueprint.materials(p));
        if (perk == Perk.HAMMER) lines.add(FieldText.tr("notes.ultimateskyblock.field.hammer"));
        if (perk.skill() == Skill.MINING) lines.addAll(mining(p));
        // The back command names the perk's skill id, which reopens show in list mode for that
        // skill.
        buttons.add(IslandProjects.button(FieldText.tr("notes.ultimateskyblock.field.check"), "skyblock inspect"));
        return IslandProjects.page(p, "notes", FieldText.text(perk.displayName()), lines, buttons,
                "skyblock notes " + perk.skill().id());
    }

    private static String standing(ServerPlayer p, Perk perk) {
        // Checks run in priority order: held (honed or not), oath lock, tier filled by another
        // choice, level too low, otherwise ready.
        if (perk.has(p)) return Honed.has(p, perk) ? FieldText.tr("notes.ultimateskyblock.field.yours_honed") : FieldText.tr("notes.ultimateskyblock.field.yours");
        MinecraftServer server = p.level().getServer();
        String skill = FieldText.text(perk.skill().displayName());
        int level = Skills.level(server, p.getUUID(), perk.skill());
        // For an oath-tier perk, the first oath in declaration order that favours this skill but
        // is not the player's sworn oath returns the lock line.
        if (perk.tier() == Perk.Tier.OATH) for (Oath oath : Oath.values())
            if (oath.favoured() == perk.skill() && Oaths.of(p) != oath)
                return FieldText.tr("notes.ultimateskyblock.field.locked_oath", oath.displayName(), skill,
                        perk.tier().level());
        // taken is the player's stored choice for this skill and tier; a different perk there
        // means this one was passed over.
        Perk taken = PerkChoices.inTier(SkillState.get(server).of(p.getUUID()).perks(),
                perk.skill(), perk.tier());
        if (taken != null && taken != perk)
            return FieldText.tr("notes.ultimateskyblock.field.not_chosen", taken.displayName());
        // Example: perk level 15 with skill level 12 gives the locked line with 15 and 12.
        if (level < perk.level())
            return FieldText.tr("notes.ultimateskyblock.field.locked_level", skill, perk.level(), level);
        return FieldText.tr("notes.ultimateskyblock.field.ready");
    }

    public static List<String> perkDetails(ServerPlayer p, Perk perk) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add(FieldText.text(perk.description()));
        String key = "perk.ultimateskyblock." + perk.id() + ".honed";
        String upgrade = PerkText.honed(perk);
        // The upgrade line is added only when PerkText.honed returns something other than the raw
        // key.
        if (!upgrade.equals(key)) lines.add(Honed.has(p, perk)
                ? FieldText.tr("notes.ultimateskyblock.field.honed", upgrade)
                : FieldText.tr("notes.ultimateskyblock.field.hone_it", upgrade));
        // Deed lines appear only until the perk is honed, one per index from 0 to PerkDeeds.count
        // minus one. Oath-tier perks read their deed text under the favouring oath's keys; if
        // several oaths match, the last one in the loop wins.
        if (!Honed.has(p, perk)) for (int i = 0; i < PerkDeeds.count(perk); i++) {
            String prefix = "perk.ultimateskyblock." + perk.id();
            if (perk.tier() == Perk.Tier.OATH)
                for (Oath oath : Oath.values())
                    if (oath.favoured() == perk.skill())
                        prefix = "oath.ultimateskyblock." + oath.id();
            String deedKey = prefix + ".deed." + i;
            String deed = FieldText.text(Component.translatable(deedKey));
            // A deed whose translation comes back as the bare key is skipped. Progress is capped
            // at the target, so 14 done of 10 shows as 10 of 10.
            if (!deed.equals(deedKey)) lines.add(FieldText.tr("notes.ultimateskyblock.field.deed", deed,
                    Math.min(PerkDeeds.target(perk, i), Deeds.count(p.level().getServer(), p.getUUID(), perk, i)),
                    PerkDeeds.target(perk, i)));
        }
        lines.add(FieldText.tr("notes.ultimateskyblock.field.useful", perk.wins()));
        return List.copyOf(lines);
    }

    private static List<String> mining(ServerPlayer p) {
        MinecraftServer s = p.level().getServer();
        // Lines are added only for perks the player holds, so the list is empty when neither
        // smelting nor the stone cache is held.
        MiningState state = MiningState.get(s);
        GlobalPos crate = state.crate(p.getUUID());
        ArrayList<String> lines = new ArrayList<>();
        if (Perk.SMELTING_TOUCH.has(p)) lines.add(FieldText.tr("notes.ultimateskyblock.field.smelting", state.fuel(p.getUUID())));
        // With no crate set, a single "none" line is shown. Otherwise the line gives the
        // dimension, the position, the range and whether the cache reaches deep or stays in the
        // same dimension.
        if (Perk.STONE_CACHE.has(p)) lines.add(crate == null
                ? FieldText.tr("notes.ultimateskyblock.field.cache_none")
                : FieldText.tr("notes.ultimateskyblock.field.cache", crate.dimension().identifier(),
                crate.pos().toShortString(), StoneCache.range(s, p.getUUID()), StoneCache.deep(s, p.getUUID())
                ? FieldText.tr("notes.ultimateskyblock.field.cache_deep")
                : FieldText.tr("notes.ultimateskyblock.field.cache_same")));
        return lines;
    }

    // ---- the universal read ----

    /** The read under your eye: whatever field applies to what you are looking at. */
    public static int inspect(ServerPlayer p) {
        // Returns 0 outside a skyblock world. The two buttons lead back to the notes list and to
        // the alchemy read.
        if (!SkyblockState.isSkyblock(p.level().getServer())) return 0;
        return IslandProjects.page(p, "notes", FieldText.tr("notes.ultimateskyblock.field.check"), inspection(p),
                List.of(IslandProjects.button(FieldText.tr("notes.ultimateskyblock.field.my_notes"), "skyblock notes"),
                        IslandProjects.button(FieldText.tr("notes.ultimateskyblock.field.check_alchemy"), "skyblock alchemy inspect")), null);
    }

    public static List<String> inspection(ServerPlayer p) {
        ArrayList<String> lines = new ArrayList<>();
        // The held rod splits the read: mining, warcry and blueprint lines appear only with no
        // rod, fishing lines only with one, and block lines either way.
        ItemStack rod = TackleBox.rod(p);
        if (rod.isEmpty()) lines.addAll(mining(p));
        // The cry, with what it will turn up
        if (rod.isEmpty() && Perk.WARCRY.has(p)) lines.add(SlayingPerks.warcryPreview(p));
        // Picks at most 6 blocks along the look, ignoring fluids. On a miss the location is the
        // end of that reach.
        HitResult hit = p.pick(6, 1.0f, false);
        // The nearest living animal under the eye, no farther than the block being looked at
        if (Perk.HERDSMAN.has(p)) {
            Vec3 eye = p.getEyePosition();
            Vec3 end = eye.add(p.getLookAngle().scale(6));
            // limit is the squared distance to the pick result, so an animal behind the looked-at
            // block is dropped. Candidates come from a box grown by 6; the look ray must cross an
            // animal's slightly grown box within limit, and the one nearest the player is
            // previewed.
            double limit = eye.distanceToSqr(hit.getLocation());
            p.level().getEntitiesOfClass(Animal.class, p.getBoundingBox().inflate(6), Animal::isAlive).stream()
                    .filter(a -> (boolean) a.getBoundingBox().inflate(0.1).clip(eye, end)
                            .map(v -> v.distanceToSqr(eye) <= limit).orElse(false))
                    .min(Comparator.comparingDouble(a -> a.distanceToSqr(p)))
                    .ifPresent(a -> lines.add(Herding.preview(p, a)));
        }
        // Block lines need a block hit in a loaded chunk.
        if (hit instanceof BlockHitResult block && p.level().hasChunkAt(block.getBlockPos())) {
            var be = p.level().getBlockEntity(block.getBlockPos());
            if (Perk.BROAD_HAND.has(p)) lines.add(FarmingPerks.broadPreview(p, block.getBlockPos()));
            if (p.level().getBlockState(block.getBlockPos()).is(ModBlocks.STUMP)) lines.add(Coppice.inspect(p.level(), block.getBlockPos()));
            if (be instanceof StoneFamiliarBlockEntity familiar) lines.add(familiar.status(p.level()));
            if (be instanceof ScarecrowBlockEntity crow) lines.add(FieldText.tr("notes.ultimateskyblock.field.scarecrow", crow.rest()));
            // what the graft will be
            if (Perk.GRAFTMASTER.has(p)) lines.add(Forester.graftPreview(p, block.getBlockPos()));
            if (Perk.GROVE_FELL.has(p)) lines.add(WoodcuttingPerks.grovePreview(p, block.getBlockPos()));
            if (be instanceof SpawnerBlockEntity sp
                    && CageContracts.managed(sp))
                lines.add(CageContracts.status(p.level(), block.getBlockPos(), sp));
            // Any block entity adds a line with its coordinates.
            if (be != null) lines.add(FieldText.tr("notes.ultimateskyblock.field.block", block.getBlockPos().toShortString()));
        }
        if (!rod.isEmpty()) {
            Buoys.Aim aim = Buoys.aim(p.level(), p);
            // The sample spot is the bobber's block while fishing, else the buoy hang point, else
            // seven blocks below the player. The depth shown is the rounded player Y minus that
            // spot's Y, for example 70.6 over 63 gives 8.
            BlockPos at = p.fishing != null ? p.fishing.blockPosition() : (aim.hang() != null ? aim.hang() : p.blockPosition().below(7));
            lines.add(FieldText.tr("notes.ultimateskyblock.field.sample", at.toShortString(), p.level().getBiome(at).unwrapKey()
                    .map(k -> readable(k.identifier().getPath())).orElse(FieldText.tr("notes.ultimateskyblock.field.unknown_habitat")), Math.round(p.getY() - at.getY())));
            if (aim.problem() != null) lines.add(FieldText.text(Component.translatable(aim.problem())));
            Species.Where where = new Species.Where(p.level(), at, p.getY(), rod);
            lines.add(FieldText.tr("notes.ultimateskyblock.field.biting", String.join(", ", Species.biting(where).stream().map(q -> FieldText.text(q.displayName())).toList())));
            lines.add(FieldText.tr("notes.ultimateskyblock.field.bait", baitName(TackleBox.working(p, rod)), baitName(TackleBox.bagWorking(p, rod))));
            lines.add(FieldText.tr("notes.ultimateskyblock.field.reel"));
            if (Perk.HOT_WATER.has(p)) lines.add(FieldText.tr("notes.ultimateskyblock.field.hot_water", AnglerOath.runs(p)));
        }
        if (rod.isEmpty() && Perk.BLUEPRINT.has(p)) lines.addAll(Blueprint.materials(p));
        // An empty read falls back to a prompt line.
        if (lines.isEmpty()) lines.add(FieldText.tr("notes.ultimateskyblock.field.hold_rod"));
        return List.copyOf(lines);
    }

    public static String readable(String id) {
        // Lowercases, splits on underscores, drops empty pieces and capitalises each one, so
        // "COLD__RIVER" becomes "Cold River".
        return Arrays.stream(id.toLowerCase(Locale.ROOT).split("_"))
                .filter(q -> !q.isEmpty())
                .map(q -> q.substring(0, 1).toUpperCase(Locale.ROOT) + q.substring(1))
                .collect(Collectors.joining(" "));
    }

    private static String baitName(Bait b) {
        // Bait.NONE gets its own label; every other bait shows its enum name made readable.
        return b == Bait.NONE ? FieldText.tr("notes.ultimateskyblock.field.bait_empty") : readable(b.name());
    }

}
