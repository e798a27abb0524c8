package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Capstone;
import no.garnera.ultimateskyblock.skill.Capstones;
import no.garnera.ultimateskyblock.skill.Chords;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.MasterDeeds;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * Harvest Festival capstone. One ring brings in what is ripe, grows young crops, feeds the crew with
 * Saturation, calls nearby animals to the bell and has nearby scarecrows harvest; honed, it also puts
 * nearby adult animals in love. Every radius is a {@link SkyblockConfig} value scaled by the festival factor.
 */
public final class Festival {

    /** Vertical reach of the harvest and growth sweeps above and below the bell. */
    private static final int FIELD_HEIGHT = 2;
    /** Ticks a called animal is kept heading to the bell (30 s). */
    private static final int CALL_TICKS = 600;
    /**
     * Speed passed both to the brain's walk target and to direct navigation.
     */
    private static final float CALL_SPEED = 1.2F;
    /** Breeding window after a bell-call: one call plus five seconds. */
    private static final long HOME_TICKS = CALL_TICKS + 100;
    /** Animal -> game time it was put in love by the bell; {@link #bellBred} reads and clears it. */
    private static final Map<Animal, Long> HOME = new WeakHashMap<>();

    private Festival() {}

    public static void register() {
        Capstones.effect(Capstone.HARVEST_FESTIVAL, Festival::ring);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> HOME.clear());
    }

    /** Ring the bell: harvest + grow + call + feed everything in radius. Returns false when nothing was in reach. */
    private static boolean ring(ServerPlayer player, ItemStack hoe) {
        ServerLevel level = player.level();
        SkyblockConfig cfg = SkyblockConfig.get();
        // One factor scales every radius in this ring.
        double factor = GrowerOath.festivalFactor(player);
        BlockPos bell = player.blockPosition();
        // everything is computed against the world as the bell finds it, then applied as one stroke
        List<Crops.Take> ripe = new ArrayList<>();
        // All reaches are computed before anything changes, so the checks do not see blocks this
        // ring has just altered.
        int reach = FarmingRules.scaled(cfg.festivalHarvestRadius, factor);
        for (BlockPos pos : BlockPos.betweenClosed(
                bell.offset(-reach, -FIELD_HEIGHT, -reach), bell.offset(reach, FIELD_HEIGHT, reach))) {
            Crops.Take take = Crops.plan(level, pos.immutable(), level.getBlockState(pos), player, hoe);
            if (take != null) ripe.add(take);
        }
        List<BlockPos> growing = new ArrayList<>();
        int grow = FarmingRules.scaled(cfg.festivalGrowRadius, factor);
        for (BlockPos pos : BlockPos.betweenClosed(
                bell.offset(-grow, -FIELD_HEIGHT, -grow), bell.offset(grow, FIELD_HEIGHT, grow))) {
            if (Crops.growing(level.getBlockState(pos))) growing.add(pos.immutable());
        }
        int call = FarmingRules.scaled(cfg.festivalCallRadius, factor);
        List<Animal> herd = level.getEntitiesOfClass(Animal.class, player.getBoundingBox().inflate(call, 4, call),
                a -> a.isAlive() && !a.isLeashed()
                        && !(a instanceof TamableAnimal pet && pet.isOrderedToSit())); // every unleashed, non-sitting animal
        List<ScarecrowBlockEntity> scarecrows = scarecrows(level, bell, FarmingRules.scaled(cfg.festivalCrewRadius, factor));
        // A ring with nothing in reach gives only a message and no sound.
        if (ripe.isEmpty() && growing.isEmpty() && herd.isEmpty() && scarecrows.isEmpty()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.festival_nothing")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        level.playSound(null, bell, SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 2F, 1F);
        Signals.emit(level, bell.above(2), Signals.Tier.NOTABLE, Signals.cue("festival.bell"));
        int brought = harvest(level, player, ripe);
        for (BlockPos pos : growing) {
            BlockState state = level.getBlockState(pos);
            boolean grew = false;
            // At least one stage per crop; it stops early once the crop reports it is no longer
            // growing.
            for (int stage = 0; stage < Math.max(1, cfg.festivalGrowStages) && Crops.growing(state); stage++) {
                state = Crops.nextStage(state);
                level.setBlock(pos, state, Block.UPDATE_ALL);
                grew = true;
            }
            if (grew) Signals.emit(level, pos, Signals.Tier.MINOR, Signals.cue("festival.grow"));
        }
        feed(level, player, factor);
        for (Animal animal : herd) {
            // Brain-driven animals take a walk target; others are steered through their
            // navigation.
            if (animal.getBrain().checkMemory(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED)) {
                animal.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(bell, CALL_SPEED, 1));
            } else {
                animal.getNavigation().moveTo(bell.getX() + 0.5, bell.getY(), bell.getZ() + 0.5, CALL_SPEED);
            }
            Herding.call(animal, player, CALL_TICKS);
        }
        // scarecrows in range harvest their fields now
        int watched = 0;
        for (ScarecrowBlockEntity scarecrow : scarecrows) {
            watched += scarecrow.harvestNow(level);
        }
        // honed: every adult within the home radius is put in love
        int home = Honed.has(player, Capstone.HARVEST_FESTIVAL)
                ? home(level, player, FarmingRules.scaled(cfg.festivalHomeRadius, factor)) : 0;
        // Records the harvest count only if it beats the stored value.
        MasterDeeds.atLeast(player, Capstone.HARVEST_FESTIVAL, 0, brought);
        // The longer message is used only when a scarecrow or a love call contributed.
        Overlay.send(player, (watched <= 0 && home <= 0
                ? Component.translatable("message.ultimateskyblock.festival", brought, growing.size(), herd.size())
                : Component.translatable("message.ultimateskyblock.festival_more",
                        brought, growing.size(), herd.size(), watched, home))
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Commit the planned harvests, replant, hand the drops to the player and award Farming XP. Returns the item count. */
    private static int harvest(ServerLevel level, ServerPlayer player, List<Crops.Take> ripe) {
        int brought = 0;
        int xp = 0;
        for (Crops.Take take : ripe) {
            for (BlockPos pos : take.blocks()) {
                // XP from the blocks as they stand now: mature sources, or ones not placed by a player
                BlockState state = level.getBlockState(pos);
                SkillSources.BlockSource source = SkillSources.block(state);
                if (source != null && source.skill() == Skill.FARMING
                        && (source.mature() || !PlacedBlocks.isPlaced(level, pos))) xp += source.xp();
            }
            Crops.commit(level, take);
            Skills.planted(level, take.pos(), player);
            for (ItemStack drop : take.drops()) {
                player.getInventory().placeItemBackInInventory(drop, Prediction.SERVER_ONLY);
            }
            brought += take.count();
            Signals.emit(level, take.pos(), Signals.Tier.MINOR, Signals.cue("festival.pick"));
        }
        Skills.award(player, Skill.FARMING, xp);
        return brought;
    }

    /** Feed the crew: Saturation to the player and every living mate within the crew radius, or level-wide when oathforged. */
    private static void feed(ServerLevel level, ServerPlayer player, double factor) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Duration scales with the crew boost alone, not the oath factor.
        int ticks = FarmingRules.scaled(cfg.festivalSaturationTicks, Chords.crewBoost(player));
        // Reach is a whole number of blocks compared squared, 6 blocks allows up to 36.
        double reach = FarmingRules.scaled(cfg.festivalCrewRadius, factor);
        boolean everywhere = GrowerOath.oathforged(player);
        player.addEffect(new MobEffectInstance(MobEffects.SATURATION, ticks, 0));
        for (ServerPlayer mate : level.getServer().getPlayerList().getPlayers()) {
            if (mate == player || mate.level() != level || !mate.isAlive() || mate.isSpectator()
                    || mate instanceof FakePlayer || Ghosts.isGhost(mate)) continue;
            // When oathforged, mates in the same level are fed at any distance.
            if (!everywhere && mate.distanceToSqr(player) > reach * reach) continue; // Oathforged: no distance limit
            mate.addEffect(new MobEffectInstance(MobEffects.SATURATION, ticks, 0));
        }
    }

    /** Every loaded scarecrow in this dimension within {@code radius} of the bell. */
    private static List<ScarecrowBlockEntity> scarecrows(ServerLevel level, BlockPos bell, int radius) {
        List<ScarecrowBlockEntity> found = new ArrayList<>();
        for (Scarecrows.Stand stand : Scarecrows.get(level.getServer()).stands()) {
            // The +0.5 lets a stand at exactly the radius count. Unloaded chunks are skipped so
            // they are not loaded.
            if (stand.dimension() == level.dimension() && stand.pos().closerThan(bell, radius + 0.5)
                    && level.isLoaded(stand.pos())
                    && level.getBlockEntity(stand.pos()) instanceof ScarecrowBlockEntity scarecrow) {
                found.add(scarecrow);
            }
        }
        return found;
    }

    /**
     * Puts every nearby adult that can fall in love, and is not already, in love, remembering when for
     * {@link #bellBred}. Returns how many.
     */
    private static int home(ServerLevel level, ServerPlayer player, int radius) {
        int ready = 0;
        long now = level.getGameTime();
        for (Animal animal : level.getEntitiesOfClass(Animal.class, player.getBoundingBox().inflate(radius, 4, radius),
                a -> a.isAlive() && !a.isBaby() && a.getAge() == 0 && a.canFallInLove() && !a.isInLove())) {
            animal.setInLove(player); // credited to the ringing player
            HOME.put(animal, now);
            Signals.emit(level, animal.blockPosition().above(), Signals.Tier.MINOR, Signals.cue("farm.love"));
            ready++;
        }
        return ready;
    }

    /** Did this parent come into love from the bell? Consume-once within {@link #HOME_TICKS}. */
    public static boolean bellBred(Animal parent) {
        Long rung = HOME.remove(parent);
        // The entry is removed even when expired, so one bell-call credits at most one breeding.
        return rung != null && parent.level().getGameTime() - rung <= HOME_TICKS;
    }
}
