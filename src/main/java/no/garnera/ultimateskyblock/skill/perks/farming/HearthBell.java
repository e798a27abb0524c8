package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.credit.VoidLedger;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathGlyph;
import no.garnera.ultimateskyblock.oath.OathstoneBlock;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;
import no.garnera.ultimateskyblock.world.StarterIsland;

import org.jspecify.annotations.Nullable;

/**
 * The Hearth Bell: a rare bell that calls nearby animals to it.
 *
 * <p>A ring calls every free animal within the configured range: each one
 * walks to the bell for the configured time. Until the Grower's farming is
 * high enough, the bell stays silent and only gives a wooden note. Call
 * entries are swept by a server tick so they never leak; a dropped bell that
 * falls out below the world comes back home.
 */
public final class HearthBell {

    /** Cooldown between two rings of the same bell. */
    private static final int RING_TICKS = 40;

    /** Walking pace to the bell: a call, not a charge. */
    private static final float WALK_SPEED = 1.2f;

    /**
     * The bell's position and the game time, in the animal's own level, after which the call
     * lapses.
     */
    private record Call(BlockPos bell, long until) {}

    /** Animal to its call. Weak, so a call never keeps its animal alive. */
    private static final Map<Animal, Call> CALLS = new WeakHashMap<>();

    /** Last ring per bell, keyed with its dimension, for the ring cooldown. */
    private static final Map<GlobalPos, Long> RUNG = new HashMap<>();

    private HearthBell() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(HearthBell::tick);
        ServerEntityEvents.ENTITY_UNLOAD.register(HearthBell::unloaded);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            CALLS.clear();
            RUNG.clear();
        });
    }

    /** The bell as a prize: rare, with lore naming its range. */
    public static ItemStack heirloom() {
        ItemStack stack = new ItemStack(ModBlocks.HEARTH_BELL);
        stack.set(DataComponents.RARITY, Rarity.RARE);
        stack.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable(
                        "block.ultimateskyblock.hearth_bell.lore",
                        SkyblockConfig.get().hearthBellRange)
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY)))));
        return stack;
    }

    /** Does the bell answer? Grower embraced and farming at level 12 or more. */
    public static boolean awake(MinecraftServer server) {
        UUID grower = SkillState.get(server).holderOf(Oath.GROWER.id());
        return grower != null && Skills.active(server)
                && Skills.level(server, grower, Skill.FARMING) >= 12;
    }

    public static void ring(ServerLevel level, BlockPos pos, ServerPlayer ringer) {
        long now = level.getGameTime();
        GlobalPos where = GlobalPos.of(level.dimension(), pos.immutable());
        Long last = RUNG.get(where);
        // Within 40 ticks of the last ring this bell does nothing at all, not even the wooden
        // note, so spam clicks are ignored.
        if (last != null && now - last < RING_TICKS) return;
        // The cooldown is stamped before the awake check, so a silent ring also starts it.
        RUNG.put(where, now);
        if (!awake(level.getServer())) {
            level.playSound(null, pos, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.8f, 0.6f);
            Overlay.send(ringer, Component.translatable("message.ultimateskyblock.hearth_bell_silent", 12)
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Config is read on each ring, so range and call length follow the live config.
        SkyblockConfig cfg = SkyblockConfig.get();
        int range = cfg.hearthBellRange;
        level.playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 2.0f, 0.8f);
        Signals.emit(level, pos.above(), Signals.Tier.NOTABLE, Signals.cue("hearth.bell"));
        // The box reaches half the range up and down: with range 16 it spans 16 blocks each way
        // across and 8 each way vertically. Leashed animals and tamed ones ordered to sit are left
        // alone.
        List<Animal> animals = level.getEntitiesOfClass(Animal.class,
                new AABB(pos).inflate(range, range / 2.0, range), animal -> animal.isAlive()
                        && !animal.isLeashed()
                        && !(animal instanceof TamableAnimal tame && tame.isOrderedToSit()));
        for (Animal animal : animals) {
            // A fresh ring replaces any older call, so an animal answers only the latest bell.
            CALLS.put(animal, new Call(pos.immutable(), now + cfg.hearthBellTicks));
            Herding.call(animal, ringer, cfg.hearthBellTicks);
            walk(animal, pos);
        }
        Overlay.send(ringer, Component.translatable("message.ultimateskyblock.hearth_bell",
                animals.size()).withStyle(ChatFormatting.GOLD));
    }

    /** Is this animal still answering the bell's call? */
    public static boolean called(Animal animal) {
        Call call = CALLS.get(animal);
        // The call counts through its final tick, since until is compared with >=.
        return call != null && call.until() >= animal.level().getGameTime();
    }

    private static void walk(Animal animal, BlockPos bell) {
        // Brain-driven animals take a walk target, as their brain would otherwise override plain
        // navigation; others path directly to the block's centre.
        if (animal.getBrain().checkMemory(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED)) {
            animal.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(bell, WALK_SPEED, 1));
        } else {
            animal.getNavigation().moveTo(bell.getX() + 0.5, bell.getY(), bell.getZ() + 0.5, WALK_SPEED);
        }
    }

    /** Per second: send idle animals back toward the bell; drop calls that
     *  ran out, arrived, or whose animal is gone or leashed. */
    private static void tick(MinecraftServer server) {
        // Runs once every 20 server ticks, and not at all while no animal is called.
        if (server.getTickCount() % 20 != 0 || CALLS.isEmpty()) return;
        // Removing inside removeIf keeps iteration and removal safe on the weak map.
        CALLS.entrySet().removeIf(entry -> {
            Animal animal = entry.getKey();
            Call call = entry.getValue();
            if (!animal.isAlive() || animal.isRemoved() || animal.isLeashed()
                    || call.until() < animal.level().getGameTime()) return true;
            // Within 2.5 blocks of the bell's bottom centre the animal has arrived and its call
            // ends.
            if (animal.position().distanceTo(Vec3.atBottomCenterOf(call.bell())) <= 2.5) return true;
            // An animal that stopped short is sent on again, at most once a second.
            if (animal.getNavigation().isDone()) walk(animal, call.bell());
            return false;
        });
        // Cooldown stamps are aged against overworld time for every dimension's bells, so the map
        // stays small.
        RUNG.values().removeIf(since -> server.overworld().getGameTime() - since > RING_TICKS);
    }

    /** A dropped bell discarded far below the world comes home. */
    private static void unloaded(Entity entity, ServerLevel level) {
        // Only a bell item discarded more than 64 blocks below the level's minimum height comes
        // back; other removals are ignored.
        if (!(entity instanceof ItemEntity item)
                || item.getRemovalReason() != Entity.RemovalReason.DISCARDED
                || item.getY() >= level.getMinY() - 64) return;
        ItemStack stack = item.getItem();
        if (stack.isEmpty() || !stack.is(ModBlocks.HEARTH_BELL.asItem())) return;
        // The dropper is read before the ledger entry is taken away.
        java.util.UUID dropper = VoidLedger.owner(item);
        // The ledger entry is dropped first, so the bell is not counted both as lost and as
        // returned.
        forget(level.getServer(), stack);
        // A copy is sent home, as the original stack still belongs to the removed entity.
        comeHome(level.getServer(), stack.copy(), dropper);
    }

    /** Take the latest matching drop out of the void ledger, so the bell
     *  isn't also recorded as lost there. */
    private static void forget(MinecraftServer server, ItemStack stack) {
        VoidLedger ledger = VoidLedger.get(server);
        var entries = ledger.entries();
        // Searched newest first, and only one matching entry is taken.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (ItemStack.isSameItemSameComponents(entries.get(i).stack(), stack)) {
                ledger.take(entries.get(i));
                return;
            }
        }
    }

    /** Where a lost heirloom comes home: the Grower's stone if there's one,
     *  else the Grower's pack, the dropper's pack, the island's own spawn
     *  block. Returns where it came to rest, or null without an island. */
    public static @Nullable BlockPos comeHome(MinecraftServer server, ItemStack stack, java.util.@Nullable UUID dropper) {
        ServerLevel home = server.overworld();
        java.util.UUID grower = SkillState.get(server).holderOf(Oath.GROWER.id());
        BlockPos stone = growerStone(home);
        if (stone != null) {
            rest(home, stone.above(), stack);
            tell(server, grower, stack);
            return stone.above();
        }
        // The Grower is tried before the dropper; either counts only while online.
        for (java.util.UUID who : new java.util.UUID[] {grower, dropper}) {
            ServerPlayer keeper = who == null ? null : server.getPlayerList().getPlayer(who);
            if (keeper != null) {
                // A full inventory drops the bell at the keeper's feet instead of losing it.
                if (!keeper.getInventory().add(stack)) keeper.drop(stack, false, Prediction.SERVER_ONLY);
                Overlay.send(keeper, Component.translatable("message.ultimateskyblock.hearth_bell_back_pack")
                        .withStyle(ChatFormatting.GOLD));
                return keeper.blockPosition();
            }
        }
        BlockPos island = SkyblockState.get(server).island();
        // With no island and no one online, the bell is not returned anywhere.
        if (island == null) return null;
        BlockPos spawn = StarterIsland.spawnFor(island);
        rest(home, spawn, stack);
        tell(server, grower, stack);
        return spawn;
    }

    private static void rest(ServerLevel level, BlockPos at, ItemStack stack) {
        // Placed at the block centre, slightly raised, with no velocity so it stays put.
        ItemEntity item = new ItemEntity(level, at.getX() + 0.5, at.getY() + 0.1, at.getZ() + 0.5, stack, 0, 0, 0);
        // Never despawns and glows, so a returned bell can always be found.
        item.setUnlimitedLifetime();
        item.setGlowingTag(true);
        level.addFreshEntity(item);
        level.playSound(null, at, SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    private static void tell(MinecraftServer server, java.util.@Nullable UUID grower, ItemStack stack) {
        ServerPlayer keeper = grower == null ? null : server.getPlayerList().getPlayer(grower);
        if (keeper != null) Overlay.send(keeper, Component.translatable(
                "message.ultimateskyblock.hearth_bell_back", stack.getHoverName()).withStyle(ChatFormatting.GOLD));
    }

    /** The Grower's oathstone near the island, if one is loaded there. */
    private static @Nullable BlockPos growerStone(Level level) {
        BlockPos island = SkyblockState.get(level.getServer()).island();
        if (island == null) return null;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // The search is a 49 by 49 column square, 24 blocks each way, clamped to the level's
        // height limits.
        int top = Math.min(level.getMaxY(), island.getY() + 24);
        int bottom = Math.max(level.getMinY(), island.getY() - 24);
        for (int dx = -24; dx <= 24; dx++) {
            for (int dz = -24; dz <= 24; dz++) {
                at.set(island.getX() + dx, island.getY(), island.getZ() + dz);
                // Unloaded columns are skipped, so the search never loads chunks.
                if (!level.isLoaded(at)) continue;
                for (int y = bottom; y <= top; y++) {
                    at.setY(y);
                    BlockState state = level.getBlockState(at);
                    if (state.is(ModBlocks.OATHSTONE)
                            && state.getValue(OathstoneBlock.OATH) == OathGlyph.GROWER) {
                        // The first match is returned; the mutable position is copied before it
                        // leaves.
                        return at.immutable();
                    }
                }
            }
        }
        return null;
    }
}
