package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.credit.VoidLedger;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Capstone;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.sound.Sfx;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;
import no.garnera.ultimateskyblock.world.StarterIsland;

import org.jspecify.annotations.Nullable;

/**
 * The Tide Bell heirloom: its block shows the moon and whether the angling keeper has a charge banked, it rings
 * for big bites near loaded bells, and an item of it that falls far into the void is brought back home.
 */
public final class TideBell {

    /** Ticks between recasts of the bell's block state. */
    static final int TEND_TICKS = 20;
    /** Ticks between weather effects (2s). */
    private static final int WEATHER_TICKS = 40;
    /** A bell that rang for a bite stays silent for this long (2s). */
    private static final int RING_GAP_TICKS = 40;
    /** Distance (blocks) within which other players get a bite's chat line. */
    private static final int HEAR = 24;

    /** The bell's block entity type. */
    public static final BlockEntityType<TideBellBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "tide_bell"),
            new BlockEntityType<>(TideBellBlockEntity::new, Set.of(ModBlocks.TIDE_BELL)));

    /** Every loaded bell, added on LOAD and removed on UNLOAD — bites ring each without scanning the world. */
    private static final Set<TideBellBlockEntity> LOADED = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Item age that marks an unlimited lifetime. */
    private static final int UNLIMITED = -32768;
    /** How far below the world's minimum Y a dropped bell must fall before it is brought home. */
    private static final int FALLEN = 16;

    private TideBell() {}

    static void register() {
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((entity, level) -> {
            // Bells register here on load so a bite can ring them without scanning chunks; the set
            // is keyed by identity, so two entities at one position are held apart.
            if (entity instanceof TideBellBlockEntity bell) LOADED.add(bell);
        });
        ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register((entity, level) -> {
            // Dropping the bell on unload keeps the set from pinning an unloaded entity and from
            // ringing a bell nobody can hear.
            if (entity instanceof TideBellBlockEntity bell) LOADED.remove(bell);
        });
        // Drop every held bell when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LOADED.clear());
    }

    /** The heirloom item, with Rare rarity. */
    public static ItemStack heirloom() {
        // The stack is built fresh on each call, so callers may change it freely.
        ItemStack bell = new ItemStack(ModBlocks.TIDE_BELL);
        bell.set(DataComponents.RARITY, Rarity.RARE);
        return bell;
    }

    /** The Angler oath holder, if their angling level is at least 12. */
    public static @Nullable UUID keeper(MinecraftServer server) {
        UUID angler = SkillState.get(server).holderOf(Oath.ANGLER.id());
        // Level 12 is the bar for keeping the bell; an Angler holder below it counts as no keeper,
        // and the block then shows the asleep moon.
        return angler != null && Skills.level(server, angler, Skill.ANGLING) >= 12 ? angler : null;
    }

    /** The overworld's current moon phase. */
    static MoonPhase moon(MinecraftServer server) {
        return server.overworld().environmentAttributes().getDimensionValue(EnvironmentAttributes.MOON_PHASE);
    }

    /** Charged = the keeper stands at the capstone level with a charge banked. */
    private static boolean charged(MinecraftServer server, @Nullable UUID keeper) {
        // All three must hold: with no keeper, below the capstone, or with zero banked charges the
        // bell shows as uncharged.
        return keeper != null
                && Skills.level(server, keeper, Skill.ANGLING) >= Capstone.level()
                && SkillState.get(server).of(keeper).charges(Skill.ANGLING) > 0;
    }

    /**
     * The recast, every {@link #TEND_TICKS}: the block state shows the moon (8 with no keeper) and the keeper's
     * charge; every {@link #WEATHER_TICKS} a keeper's bell also shows the weather.
     */
    static void tend(ServerLevel level, TideBellBlockEntity bell, BlockState state, int ticks) {
        // The bell adds itself again on each tend, so it rejoins the set even if the load event
        // was missed; adding to a set twice is harmless.
        LOADED.add(bell);
        BlockPos pos = bell.getBlockPos();
        MinecraftServer server = level.getServer();
        UUID keeper = keeper(server);

        // Moon value 8 stands for no keeper, so the property must allow one value past the moon
        // ordinals this code sets.
        BlockState now = state
                .setValue(TideBellBlock.MOON, keeper == null ? TideBellBlock.ASLEEP : moon(server).ordinal())
                .setValue(TideBellBlock.CHARGED, charged(server, keeper));
        // Block states are shared instances, so the identity check skips the block update when
        // neither property changed; flag 3 updates neighbours and clients.
        if (now != state) level.setBlock(pos, now, Block.UPDATE_ALL);

        // Thunder emits a spark signal above the bell; rain or a squall drips water from it.
        if (keeper != null && ticks % WEATHER_TICKS == 0) {
            double x = pos.getX() + 0.5, y = pos.getY() + 1.0, z = pos.getZ() + 0.5;
            if (level.isThundering()) {
                Signals.emit(level, pos.above(), Signals.Tier.NOTABLE, Signals.cue("tide.spark"));
            } else if (level.isRaining() || Squalls.inside(level, pos)) {
                level.sendParticles(ParticleTypes.FALLING_WATER, x, y + 0.2, z, 4, 0.25, 0.1, 0.25, 0.0);
            }
        }
    }

    /** Struck by hand: tells the viewer the moon, the weather and the keeper's charge. */
    static void read(ServerLevel level, BlockPos pos, ServerPlayer viewer) {
        MinecraftServer server = level.getServer();
        UUID keeper = keeper(server);
        // A hand strike is kept apart from the bite ring time, so striking the bell never starts
        // the ring gap.
        if (level.getBlockEntity(pos) instanceof TideBellBlockEntity bell) bell.handRung = level.getGameTime();
        // Every strike tolls, even with no keeper.
        level.playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 0.6F, 1.4F);
        if (keeper == null) {
            Overlay.send(viewer, Component.translatable("message.ultimateskyblock.tide_bell_asleep").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Thunder is checked first because it is also raining then; a squall counts only under a
        // clear sky.
        String weather = level.isThundering() ? "thunder"
                : level.isRaining() ? "rain"
                : Squalls.inside(level, pos) ? "squall" : "clear";
        SkillState.PlayerSkills skills = SkillState.get(server).of(keeper);
        int charges = skills.charges(Skill.ANGLING);
        // With no charge banked, the reading shows progress as units gained out of the units the
        // capstone needs.
        Component charge = charges > 0
                ? Component.translatable("message.ultimateskyblock.tide_bell_charged", charges)
                : Component.translatable("message.ultimateskyblock.tide_bell_charging",
                        skills.units(Skill.ANGLING), Capstone.TIDE_CALLER.units());
        Overlay.send(viewer, Component.translatable("message.ultimateskyblock.tide_bell",
                Component.translatable("message.ultimateskyblock.moon." + moon(server).getSerializedName()),
                Component.translatable("message.ultimateskyblock.tide_bell_" + weather), charge)
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * A bite resolved: on a drag, rise or thrash, while a keeper exists, every loaded bell not rung within
     * {@link #RING_GAP_TICKS} rings, pitched by the tug, and nearby players other than the angler get a chat line.
     */
    static void bite(ServerPlayer angler, VoidFishing.Outcome outcome) {
        Tug tug = outcome.tug();
        // Only drag, rise and thrash ring. The cheapest checks run first, and automated fake
        // players never ring bells.
        if ((tug != Tug.DRAG && tug != Tug.RISE && tug != Tug.THRASH) || LOADED.isEmpty()
                || angler instanceof FakePlayer || keeper(angler.level().getServer()) == null) return;
        Component line = Component.translatable("message.ultimateskyblock.tide_bell_" + tug.id(),
                angler.getDisplayName()).withStyle(tug == Tug.THRASH ? ChatFormatting.RED : ChatFormatting.LIGHT_PURPLE);
        // The loop walks a copy, because playing sounds or emitting signals could load or unload
        // bells and change the set while it is walked.
        for (TideBellBlockEntity bell : new ArrayList<>(LOADED)) {
            if (bell.isRemoved() || !(bell.getLevel() instanceof ServerLevel level)) continue;
            long now = level.getGameTime();
            // MIN_VALUE means the bell has never rung. It is tested on its own, because now minus
            // MIN_VALUE overflows to a negative and would pass as "within the gap".
            if (bell.rung != Long.MIN_VALUE && now - bell.rung < RING_GAP_TICKS) continue;
            bell.rung = now;
            BlockPos pos = bell.getBlockPos();
            // A thrash tolls lower, a rise higher.
            float pitch = tug == Tug.THRASH ? 0.7F : tug == Tug.RISE ? 1.4F : 1.0F;
            level.playSound(null, pos, Sfx.TIDE_BELL, SoundSource.BLOCKS, 1.0F, pitch);
            Signals.emit(level, pos.above(), Signals.Tier.NOTABLE, Signals.cue("tide.note"));
            for (ServerPlayer player : level.players()) {
                // Distance is measured per bell, so a player near two bells that both ring gets
                // the line twice.
                if (player != angler && player.blockPosition().closerThan(pos, HEAR)) {
                    Overlay.send(player, line);
                }
            }
        }
    }

    /** Game-time of the last bite ring of the bell at {@code pos}, or {@link Long#MIN_VALUE} if none. */
    public static long rung(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof TideBellBlockEntity bell ? bell.rung : Long.MIN_VALUE;
    }

    /** Game-time of the last hand strike of the bell at {@code pos}, or {@link Long#MIN_VALUE} if none. */
    public static long handRung(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof TideBellBlockEntity bell ? bell.handRung : Long.MIN_VALUE;
    }

    /** The loaded bells within {@code radius} of {@code from}. */
    public static List<BlockPos> near(ServerLevel level, BlockPos from, int radius) {
        List<BlockPos> found = new ArrayList<>();
        // The loop walks a copy of the set, for the same reason as in bite.
        for (TideBellBlockEntity bell : new ArrayList<>(LOADED)) {
            if (!bell.isRemoved() && bell.getLevel() == level
                    && bell.getBlockPos().closerThan(from, radius + 1.0e-6)) {
                found.add(bell.getBlockPos());
            }
        }
        return found;
    }

    /**
     * A dropped bell never despawns; once it falls {@link #FALLEN} blocks below the world's minimum Y it is
     * brought home. Returns whether it was handled here.
     */
    static boolean voidProof(ServerLevel level, ItemEntity item) {
        if (!item.getItem().is(ModBlocks.TIDE_BELL.asItem())) return false;
        // The setter runs only when the lifetime is not already unlimited; it is re-applied each
        // time it is seen, so the bell stays protected however the item came to be.
        if (item.getAge() != UNLIMITED) item.setUnlimitedLifetime();
        // Returns false while the bell is still above the threshold, so other void handling may go
        // on; it is claimed only once it is taken home.
        if (item.getY() >= level.getMinY() - FALLEN) return false;
        home(level, item);
        return true;
    }

    /**
     * Brings a fallen bell back: to the Angler oath holder if online, else to the player the item is credited to,
     * else to the starter island's spawn.
     */
    private static void home(ServerLevel level, ItemEntity item) {
        MinecraftServer server = level.getServer();
        // The Angler holder is tried before the player the item is credited to, and both must pass
        // the checks in about.
        ServerPlayer owner = about(server, SkillState.get(server).holderOf(Oath.ANGLER.id()));
        if (owner == null) owner = about(server, VoidLedger.owner(item));
        ServerLevel to;
        Vec3 at;
        if (owner != null) {
            to = owner.level();
            at = owner.position();
        } else {
            BlockPos island = SkyblockState.get(server).island();
            // Returning here leaves the item in the void, where it will be asked about again on
            // the next check.
            if (island == null) return; // no island and no owner: leave it where it is
            to = server.overworld();
            at = Vec3.atBottomCenterOf(StarterIsland.spawnFor(island));
        }
        // The stack is copied before the discard, so the new entity does not share a stack with
        // the removed one.
        ItemStack stack = item.getItem().copy();
        item.discard();
        ItemEntity back = new ItemEntity(to, at.x, at.y + 0.5, at.z, stack);
        // Zero motion and a half-block lift keep the bell from sliding or falling again as it
        // reappears.
        back.setDeltaMovement(Vec3.ZERO);
        back.setUnlimitedLifetime();
        // No pickup delay lets the owner, who is standing at that spot, pick it up at once.
        back.setNoPickUpDelay();
        to.addFreshEntity(back);
        to.playSound(null, back.getX(), back.getY(), back.getZ(), SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 1.0F, 1.2F);
        Signals.emit(to, back.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("tide.return"));
        if (owner != null) {
            Overlay.send(owner, Component.translatable("message.ultimateskyblock.tide_bell_back").withStyle(ChatFormatting.AQUA));
        }
    }

    /** The player only if online, alive, not a spectator and not a ghost. */
    private static @Nullable ServerPlayer about(MinecraftServer server, @Nullable UUID id) {
        ServerPlayer player = id == null ? null : server.getPlayerList().getPlayer(id);
        // A dead player, a spectator or a ghost cannot collect the bell, so each falls through to
        // the next choice.
        return player != null && player.isAlive() && !player.isSpectator() && !Ghosts.isGhost(player) ? player : null;
    }
}
