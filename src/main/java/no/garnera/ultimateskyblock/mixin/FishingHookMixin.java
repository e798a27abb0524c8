package no.garnera.ultimateskyblock.mixin;

import java.util.List;
import java.util.Locale;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.ability.TideConduitBlock;
import no.garnera.ultimateskyblock.eater.EaterLines;
import no.garnera.ultimateskyblock.eater.EaterPart;
import no.garnera.ultimateskyblock.eater.EaterSigns;
import no.garnera.ultimateskyblock.eater.Pull;
import no.garnera.ultimateskyblock.eater.Summoning;
import no.garnera.ultimateskyblock.fishing.AnglingPerks;
import no.garnera.ultimateskyblock.fishing.Bait;
import no.garnera.ultimateskyblock.fishing.BiteHold;
import no.garnera.ultimateskyblock.fishing.BiteWait;
import no.garnera.ultimateskyblock.fishing.Eddy;
import no.garnera.ultimateskyblock.fishing.FishingRules;
import no.garnera.ultimateskyblock.fishing.Horrors;
import no.garnera.ultimateskyblock.fishing.Journal;
import no.garnera.ultimateskyblock.fishing.Legends;
import no.garnera.ultimateskyblock.fishing.Shoals;
import no.garnera.ultimateskyblock.fishing.Surge;
import no.garnera.ultimateskyblock.fishing.Tide;
import no.garnera.ultimateskyblock.fishing.Tugs;
import no.garnera.ultimateskyblock.fishing.VoidBobber;
import no.garnera.ultimateskyblock.fishing.VoidCache;
import no.garnera.ultimateskyblock.fishing.VoidFishing;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Knack;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Void fishing: on a skyblock server, a bobber that drops well below its angler
// into open air over the void hangs in place and runs its own wait and bite
// clock; reeling in during a bite lands the catch rolled by VoidFishing.
@Mixin(FishingHook.class)
public abstract class FishingHookMixin extends Projectile implements VoidBobber {
    /**
     * Cyan-teal outline colour, as 0xRRGGBB, used only for the bobber glow.
     */
    @Unique
    private static final int GLOW_COLOUR = 0x9CF2EC;
    /**
     * The glow lasts 120 ticks, six seconds at 20 ticks per second, and is resent every 100
     * hanging ticks so the outline never lapses.
     */
    @Unique
    private static final int GLOW_TICKS = 120;

    @Shadow
    @Final
    private static EntityDataAccessor<Boolean> DATA_BITING;
    @Shadow
    @Nullable
    private Entity hookedIn;
    @Shadow
    @Final
    private int luck;
    @Shadow
    @Final
    private int lureSpeed;

    /**
     * Set once the hook starts hanging over the void; from then on the wait and bite clock below
     * runs instead of vanilla's.
     */
    @Unique
    private boolean voidFishing;
    /**
     * Ticks left until the next bite; it counts down only while no bite is active.
     */
    @Unique
    private int voidWait;
    /**
     * Ticks left to answer the current bite; above zero means a bite is active.
     */
    @Unique
    private int voidBite;
    /**
     * Game time the bite landed, against which reel-in speed is measured for a clean catch.
     */
    @Unique
    private long biteTick;
    // Ticks the line has been hanging, to pace the tide cues and the glow reminder.
    @Unique
    private int hangTicks;
    // Whether MASH bait was held when the current wait was rolled.
    @Unique
    private boolean mashed;
    // Tide spent on the bite in progress; refunded if the bite is missed or released.
    @Unique
    private double reservedTide;
    // The bite's outcome, rolled when it lands.
    @Unique
    private VoidFishing.@Nullable Outcome outcome;
    // Whether the bite carries a void cache, rolled when the bite lands.
    @Unique
    private boolean cache;
    // The summon prompt still owed; only Summoning.Ask.AGAIN keeps it pending.
    @Unique
    private boolean askSummon;

    protected FishingHookMixin(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    @Shadow
    public abstract @Nullable Player getPlayerOwner();

    @Shadow
    private void setHookedEntity(@Nullable Entity entity) {
        throw new AssertionError();
    }

    // Vanilla drops the line past 32 blocks (1024 squared); a hanging void line on
    // a skyblock server uses voidLineRange instead when that is larger.
    @ModifyConstant(method = "shouldStopFishing", constant = @Constant(doubleValue = 1024.0))
    private double ultimateskyblock$voidLeash(double vanilla) {
        // Only a hanging void line gets the longer leash. For example, voidLineRange 48 gives
        // 2304, while 32 or less keeps vanilla's 1024.
        if (voidFishing && level() instanceof ServerLevel level) {
            if (SkyblockState.isSkyblock(level.getServer())) {
                int range = SkyblockConfig.get().voidLineRange;
                return range > 32 ? (double) range * range : vanilla;
            }
        }
        return vanilla;
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$voidTick(CallbackInfo ci) {
        // Client-side hooks and hooks without a server-player owner keep vanilla behaviour
        // untouched.
        if (!(level() instanceof ServerLevel level)
            || !(getPlayerOwner() instanceof ServerPlayer angler)) {
            return;
        }
        // An eddy can only take a free hook. Returning right away skips the void checks on the
        // tick it is caught.
        if (hookedIn == null && SkyblockState.isSkyblock(level.getServer())) {
            ItemEntity eddy = Eddy.near(level, this);
            if (eddy != null) {
                hookEddy(eddy);
                return;
            }
        }
        if (!voidFishing) {
            // The hook must drop well below the angler, in open air over the void.
            if (hookedIn == null && !onGround() && getY() < angler.getY() - 6.0
                && SkyblockState.isSkyblock(level.getServer())
                && level.getFluidState(blockPosition()).isEmpty()
                && VoidFishing.overVoid(level, blockPosition())) {
                voidFishing = true;
                // Without gravity and motion the hook stays where it dropped; getDefaultGravity is
                // also forced to zero below.
                setNoGravity(true);
                setDeltaMovement(Vec3.ZERO);
                voidWait = nextWait(level, angler);
                TideConduitBlock.lineChanged(level, blockPosition());
                Journal.onHang(angler);
                // The summon prompt is sent on the next tick, not here.
                askSummon = true;
                glow(angler);
            }
            return;
        }
        if (askSummon) {
            Summoning.Ask ask = Summoning.onHang(angler, (FishingHook) (Object) this);
            askSummon = ask == Summoning.Ask.AGAIN;
            if (ask == Summoning.Ask.SUMMONED) {
                // A successful summon cancels the rest of vanilla's tick for this hook.
                ci.cancel();
                return;
            }
        }
        if (Legends.dueling((FishingHook) (Object) this)) {
            // A legend duel drives the line; the normal wait and bite clock pauses.
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Held in place over the void.
        setDeltaMovement(Vec3.ZERO);
        hangTicks++;
        if (voidBite > 0) {
            voidBite--;
            // The bite timer ran out without a reel-in.
            if (voidBite <= 0) {
                // A pull left unanswered parts the line.
                if (outcome != null && outcome.category() == VoidFishing.Category.PULL) {
                    parted(angler);
                    return;
                }
                // Missed bite: the reserved Tide comes back and a new wait starts.
                refund(angler);
                Overlay.send(angler,
                    Component.translatable("message.ultimateskyblock.fishing_missed"));
                outcome = null;
                cache = false;
                voidWait = nextWait(level, angler);
                getEntityData().set(DATA_BITING, false);
            } else if (voidBite % 4 == 0 && outcome != null) {
                Tugs.linger(level, this, outcome);
                if (cache) VoidCache.glint(level, this, false);
            }
            return;
        }
        // The pre-decrement means a wait of 1 bites on the very next tick.
        if (--voidWait <= 0) {
            long now = level.getGameTime();
            long start = BiteHold.start(now, EaterSigns.quietUntil(angler));
            if (start > now) {
                // Bites are held back until the eater signs' quiet period ends.
                voidWait = (int) Math.min(Integer.MAX_VALUE, start - now);
                return;
            }
            bite(level, angler);
            return;
        }
        Tide.accrue(angler, lureSpeed, luck(angler));
        if (hangTicks % 10 == 0) {
            // Audible tide cue every half second, louder as Tide builds, with an
            // extra glint once it reaches full.
            double tide = Math.min(1.5, Tide.level(angler));
            Signals.emit(
                level,
                blockPosition(),
                Signals.Tier.MINOR,
                Signals.cue("tide.shimmer"),
                1 + (int) Math.round(tide * 2)
            );
            if (tide >= 1.0) {
                Signals.emit(level, blockPosition(), Signals.Tier.MINOR, Signals.cue("bobber.glint"), 1);
            }
        }
        if (hangTicks % 100 == 0) glow(angler);
    }

    @Unique
    private void bite(ServerLevel level, ServerPlayer angler) {
        SkyblockConfig cfg = SkyblockConfig.get();
        VoidFishing.Line line = new VoidFishing.Line(
            level,
            angler,
            params(level, angler, rod(angler)),
            blockPosition(),
            luck(angler),
            rod(angler)
        );
        // Tide is read before the roll so the amount the bite used can be measured.
        double before = Tide.level(angler);
        outcome = VoidFishing.bite(line, Journal.firstCast(angler));
        Hints.on(angler, "void_bite_first");
        // The Tide the bite consumed is held so a miss or release can refund it.
        reservedTide = Math.max(0.0, before - Tide.level(angler));
        // The max guards against a config where the maximum is set below the minimum; the range
        // then collapses to the minimum.
        voidBite = Mth.nextInt(random, cfg.voidBiteMinTicks, Math.max(cfg.voidBiteMinTicks, cfg.voidBiteMaxTicks));
        biteTick = level.getGameTime();
        // Vanilla clients animate a bite off this synched flag.
        getEntityData().set(DATA_BITING, true);
        setDeltaMovement(Vec3.ZERO);
        Tugs.show(level, this, angler, outcome, voidBite);
        // The cache is rolled after the outcome, since the roll depends on it.
        cache = VoidCache.roll(angler, rod(angler), outcome, random);
        if (cache) VoidCache.glint(level, this, true);
        Shoals.bit(level, angler, blockPosition());
    }

    // An eddy takes the bobber; any void wait or bite in progress is dropped.
    @Unique
    private void hookEddy(ItemEntity eddy) {
        setHookedEntity(eddy);
        if (voidFishing) {
            voidFishing = false;
            // The bite flag is cleared so clients stop the bite animation.
            voidBite = 0;
            outcome = null;
            getEntityData().set(DATA_BITING, false);
        }
    }

    // A hanging hook has no gravity.
    @Inject(method = "getDefaultGravity", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$hang(CallbackInfoReturnable<Double> cir) {
        // Vanilla hooks never set no-gravity, so only a hanging void hook is affected.
        if (isNoGravity()) cir.setReturnValue(0.0);
    }

    @Inject(method = "onHitEntity", at = @At("TAIL"))
    private void ultimateskyblock$mouth(EntityHitResult hit, CallbackInfo ci) {
        // Hooking an eater part hands the line to the eater logic.
        if (hookedIn instanceof EaterPart part
            && getPlayerOwner() instanceof ServerPlayer angler) {
            EaterLines.hooked(angler, (FishingHook) (Object) this, part);
        }
    }

    /**
     * The returned value is rod damage. Returning 0 spends no durability; 1 matches vanilla's
     * damage for a landed catch.
     */
    @Inject(method = "retrieve", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$voidRetrieve(ItemStack rod, CallbackInfoReturnable<Integer> cir) {
        if (!(level() instanceof ServerLevel level)
            || !(getPlayerOwner() instanceof ServerPlayer angler)) {
            return;
        }
        if (EaterLines.press(angler, (FishingHook) (Object) this)) {
            cir.setReturnValue(0);
            return;
        }
        if (hookedIn instanceof ItemEntity item && Eddy.held(item)) {
            Eddy.reelBack(item, angler);
            discard();
            cir.setReturnValue(1);
            return;
        }
        if (Legends.reel(angler, (FishingHook) (Object) this)) {
            cir.setReturnValue(0);
            return;
        }
        VoidFishing.Outcome bite = outcome;
        // Reeling with no active bite falls through to vanilla retrieval; a void line also gets a
        // "too early" message.
        if (!voidFishing || voidBite <= 0 || bite == null) {
            if (voidFishing) {
                Overlay.send(angler,
                    Component.translatable("message.ultimateskyblock.fishing_early"));
            }
            return;
        }
        // A pull does not come up on the rod: reeling parts the line.
        if (bite.category() == VoidFishing.Category.PULL) {
            parted(angler);
            cir.setReturnValue(0);
            return;
        }
        if (AnglingPerks.sneakCut(angler, (FishingHook) (Object) this)) {
            cir.setReturnValue(0);
            return;
        }
        // A landed catch keeps the spent Tide, so nothing is refunded.
        reservedTide = 0.0;
        Bait baitHeld = Bait.of(angler);
        // Reeling in soon enough after the bite counts as clean.
        boolean clean = level.getGameTime() - biteTick
            <= AnglingPerks.cleanTicks(angler, baitHeld);
        boolean species = bite.category() == VoidFishing.Category.SPECIES;
        // The held bait only counts where it applied to this bite: a spinner,
        // mash that shaped the wait, grubs on a species bite, rot lure at night.
        Bait used = baitHeld != Bait.SPINNER && (baitHeld != Bait.MASH || !mashed)
            && (baitHeld != Bait.BARK_GRUB && baitHeld != Bait.VOIDLING || !species)
            && (baitHeld != Bait.ROT_LURE || !Horrors.night(level.getServer())) ? Bait.NONE : baitHeld;
        VoidFishing.Line line = new VoidFishing.Line(
            level,
            angler,
            params(level, angler, rod),
            blockPosition(),
            luck(angler),
            rod
        );
        List<ItemStack> caught = VoidFishing.land(line, bite, clean, used, cache);
        // The cache is used once.
        cache = false;
        CriteriaTriggers.FISHING_ROD_HOOKED.trigger(angler, rod, (FishingHook) (Object) this, caught);
        for (ItemStack stack : caught) {
            // Each stack is copied before delivery, so the inventory may shrink the copy without
            // touching the list passed to the trigger.
            ItemStack delivered = stack.copy();
            if (!angler.getInventory().add(delivered)) {
                // Overflow drops at the angler's feet, still and ready to pick up.
                ItemEntity drop = new ItemEntity(level, angler.getX(), angler.getY() + 0.2, angler.getZ(),
                    delivered);
                drop.setNoPickUpDelay();
                drop.setDeltaMovement(Vec3.ZERO);
                level.addFreshEntity(drop);
            }
        }
        if (!caught.isEmpty()) {
            level.addFreshEntity(new ExperienceOrb(
                level,
                angler.getX(),
                angler.getY() + 0.5,
                angler.getZ() + 0.5,
                random.nextInt(4) + 1
            ));
        }
        discard();
        cir.setReturnValue(1);
    }

    // The line parts on a pull: nothing is refunded and the hook is gone.
    @Unique
    private void parted(ServerPlayer angler) {
        // Clearing reservedTide means no later refund can return the Tide.
        reservedTide = 0.0;
        cache = false;
        Pull.part(angler, (FishingHook) (Object) this);
        discard();
    }

    @Unique
    private void refund(ServerPlayer angler) {
        Tide.refund(angler, reservedTide);
        reservedTide = 0.0;
    }

    @Override
    public boolean ultimateskyblock$release() {
        if (isRemoved()
            || !voidFishing
            || outcome == null
            || !(getPlayerOwner() instanceof ServerPlayer angler)) {
            return false;
        }
        if (outcome.category() == VoidFishing.Category.PULL) {
            parted(angler);
            return true;
        }
        Telemetry.note(angler.level().getServer(), "angling_cut",
            outcome.category().name().toLowerCase(Locale.ROOT), angler);
        if (AnglingPerks.cutsToTable(angler, (FishingHook) (Object) this)) {
            reservedTide = 0.0;
        } else {
            refund(angler);
        }
        Horrors.declined(angler, outcome);
        if (!AnglingPerks.letItRun(angler, (FishingHook) (Object) this)) {
            discard();
        }
        Overlay.send(angler, Component.translatable("message.ultimateskyblock.fishing_released"));
        return true;
    }

    @Override
    public boolean ultimateskyblock$inVoid() {
        return voidFishing;
    }

    @Override
    public boolean ultimateskyblock$biting() {
        return voidFishing && voidBite > 0;
    }

    @Override
    public VoidFishing.@Nullable Outcome ultimateskyblock$outcome() {
        return voidFishing && voidBite > 0 ? outcome : null;
    }

    @Override
    public void ultimateskyblock$waitAtMost(int ticks) {
        // Only shortens a wait, never lengthens it. The floor of 1 keeps the next decrement firing
        // the bite.
        if (voidFishing && voidBite <= 0) voidWait = Math.min(voidWait, Math.max(1, ticks));
    }

    @Override
    public int ultimateskyblock$hung() {
        return hangTicks;
    }

    @Override
    public int ultimateskyblock$waitLeft() {
        return voidFishing && voidBite <= 0 ? voidWait : 0;
    }

    @Override
    public boolean ultimateskyblock$mashed() {
        return mashed;
    }

    @Override
    public void ultimateskyblock$hurry() {
        // Setting the wait to 1 makes the bite land on the next tick.
        if (voidFishing && voidBite <= 0) voidWait = 1;
    }

    @Override
    public void ultimateskyblock$shorten(double factor) {
        if (voidFishing && voidBite <= 0) {
            // The min means shortening can never lengthen the wait, even if the floor is higher
            // than it.
            voidWait = Math.min(voidWait, FishingRules.wait(
                voidWait, 0, SkyblockConfig.get().voidFishingWaitFloor, factor));
        }
    }

    // Drops the current bite, refunding its Tide, and restarts the wait.
    @Override
    public void ultimateskyblock$rebite(int ticks) {
        if (voidFishing && voidBite > 0) {
            if (getPlayerOwner() instanceof ServerPlayer angler) refund(angler);
            outcome = null;
            voidBite = 0;
            // The next wait is set directly, not rolled, so no bait shaped it.
            mashed = false;
            voidWait = Math.max(1, ticks);
            getEntityData().set(DATA_BITING, false);
        }
    }

    // The rod's luck plus the angler's luck attribute.
    @Unique
    private int luck(Player angler) {
        return luck + (int) angler.getLuck();
    }

    @Unique
    private static ItemStack rod(Player angler) {
        // The main hand wins if it holds a rod; otherwise the off hand is used, even if it holds
        // no rod.
        return angler.getMainHandItem().is(Items.FISHING_ROD)
            ? angler.getMainHandItem() : angler.getOffhandItem();
    }

    @Unique
    private LootParams params(ServerLevel level, Player angler, ItemStack rod) {
        return new LootParams.Builder(level)
            .withParameter(LootContextParams.ORIGIN, position())
            .withParameter(LootContextParams.TOOL, rod)
            .withParameter(LootContextParams.THIS_ENTITY, this)
            .withLuck(luck(angler))
            .create(LootContextParamSets.FISHING);
    }

    // Rolls the next wait: a short one for a first cast, otherwise the configured
    // range scaled by bait, surge, perks, conduits, skill and streak.
    @Unique
    private int nextWait(ServerLevel level, ServerPlayer angler) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // A first cast ignores bait and modifiers, waiting between the floor and
        // firstCastWaitTicks.
        if (Journal.firstCast(angler)) {
            mashed = false;
            return Mth.nextInt(random, cfg.voidFishingWaitFloor,
                Math.max(cfg.voidFishingWaitFloor, cfg.firstCastWaitTicks));
        }
        int rolled = Mth.nextInt(random, cfg.voidFishingMinWaitTicks, cfg.voidFishingMaxWaitTicks);
        mashed = Bait.of(angler) == Bait.MASH;
        // The factors multiply together; for example, mash at 0.8 times a surge of 0.5 gives 0.4
        // of the rolled wait before lure and the floor apply.
        double factor = (mashed ? cfg.baitMashWait : 1.0)
            * Surge.waitFactor(level, blockPosition())
            * AnglingPerks.waitFactor(angler, (FishingHook) (Object) this)
            * TideConduitBlock.waitFactor(level, blockPosition())
            * BiteWait.factor(
                Skills.level(angler, Skill.ANGLING),
                cfg.fishingWaitPerAnglingLevelPercent,
                VoidFishing.streak(angler) >= cfg.fishingCleanStreak
            );
        return FishingRules.wait(rolled, lureSpeed, cfg.voidFishingWaitFloor, factor);
    }

    // Outlines the bobber for its angler only, with the Bright Bobber knack or a spinner.
    @Unique
    private void glow(ServerPlayer angler) {
        if (Knack.BRIGHT_BOBBER.has(angler) || Bait.of(angler) == Bait.SPINNER) {
            Glow.send(List.of(angler), List.of(this), GLOW_COLOUR, GLOW_TICKS);
        }
    }
}
