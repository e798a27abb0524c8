package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.content.ModBlockEntities;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.progress.Works;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.perks.MachineSignals;
import no.garnera.ultimateskyblock.skill.perks.PerkMachines;
import no.garnera.ultimateskyblock.skill.perks.ScarecrowRest;
import no.garnera.ultimateskyblock.tally.TallyBlockEntity;

import org.jspecify.annotations.Nullable;

/** What one standing scarecrow does: on its timer it reaps the mature crops around it into the first nearby bin, records why it idles when there is no bin, no room, or no perk, and periodically checks nearby tallies for orders its crops could fill. */
public class ScarecrowBlockEntity extends BlockEntity {
    /** How often the scarecrow looks for a nearby tally. */
    private static final int TALLY_LOOK_TICKS = 600;
    /** How far a tally may be from the scarecrow. */
    private static final int TALLY_REACH = 16;

    /**
     * Null until placed by a player; a scarecrow with no owner never ticks or harvests.
     */
    private @Nullable UUID owner;
    private int cooldown;
    /**
     * The first tally check happens a full look period after the entity is created or loaded.
     */
    private int tallyCooldown = TALLY_LOOK_TICKS;
    /** Ids of every item this scarecrow has put into its bin. */
    private final Set<String> brought = new HashSet<>();
    private ScarecrowRest rest = ScarecrowRest.NONE;
    /** Whether the last round reaped anything. */
    private boolean harvested;
    /**
     * -1 is never a gauge value, so the first round always pushes a redstone update.
     */
    private int signal = -1;

    public ScarecrowBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SCARECROW, pos, state);
        // Spreads first rounds by position so scarecrows placed together don't all harvest on the
        // same tick; an interval below 1 is treated as 1.
        cooldown = Math.floorMod(pos.hashCode(), Math.max(1, SkyblockConfig.get().scarecrowIntervalTicks));
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public void owner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    public ScarecrowRest rest() {
        return rest;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ScarecrowBlockEntity scarecrow) {
        if (!(level instanceof ServerLevel server) || scarecrow.owner == null || !Skills.active(server.getServer())) return;
        try (Perf.Timer perf = Perf.time("scarecrow.tick")) {
            if (--scarecrow.cooldown <= 0) {
                // The interval is reread each round, so a config change applies from the next
                // round on.
                scarecrow.cooldown = Math.max(1, SkyblockConfig.get().scarecrowIntervalTicks);
                scarecrow.round(server, pos);
            }

            if (--scarecrow.tallyCooldown <= 0) {
                scarecrow.tallyCooldown = TALLY_LOOK_TICKS;
                scarecrow.lookForTally(server, pos);
            }
        }
    }

    /** Run a round now, regardless of the timer. */
    public int harvestNow(ServerLevel level) {
        return owner == null ? 0 : round(level, getBlockPos());
    }

    /** The harvest radius — the base reach, or the wider one once the owner has honed the perk. */
    public static int radius(MinecraftServer server, @Nullable UUID owner) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return FarmingHoned.honed(server, owner, Perk.SCARECROW) ? cfg.scarecrowHonedRadius : cfg.scarecrowRadius;
    }

    /** The comparator signal: the idle reason and whether the last round reaped, in one number. */
    public int gauge() {
        return MachineSignals.scarecrow(rest, harvested);
    }

    private int round(ServerLevel level, BlockPos pos) {
        // A paused or otherwise unseen scarecrow skips the round and leaves both gauge and
        // harvested flag as they were.
        if (PerkMachines.seen(level, pos, "scarecrow", MachineRedstone.paused(level, pos))) return 0;
        int crops = work(level, pos);
        harvested = crops > 0;
        int now = gauge();
        // Neighbors are only notified when the comparator value actually changes.
        if (now != signal) {
            signal = now;
            MachineRedstone.changed(level, pos);
        }
        return crops;
    }

    /** Reap the mature crops around this scarecrow into the first nearby bin, stopping when there is no bin, no room, or no perk. */
    private int work(ServerLevel level, BlockPos pos) {
        MinecraftServer server = level.getServer();
        UUID farmer = owner;
        // The perk check works on the stored UUID, so harvesting runs while the owner is offline.
        if (farmer == null || !PerkChoices.has(server, farmer, Perk.SCARECROW)) {
            rest = ScarecrowRest.NO_PERK;
            return 0;
        }

        List<Crops.Bin> bins = Crops.bins(level, pos);
        if (bins.isEmpty()) {
            rest = ScarecrowRest.NO_CONTAINER;
            return 0;
        }

        // Only the first bin found is filled, even when several are nearby.
        Crops.Bin bin = bins.getFirst();
        int radius = radius(server, farmer);
        int crops = 0;
        rest = ScarecrowRest.NONE;
        work:
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos at = pos.offset(dx, dy, dz);
                    // Unloaded positions are skipped rather than loaded.
                    if (!level.isLoaded(at)) continue;
                    Crops.Take take = Crops.plan(level, at, level.getBlockState(at), null, ItemStack.EMPTY);
                    if (take == null) continue;
                    // Room is checked for a crop's whole drop before it is broken, so a full bin
                    // never loses drops; the round ends at the first crop that won't fit.
                    if (!Crops.fits(bin, take.drops())) {
                        rest = ScarecrowRest.FULL;
                        break work;
                    }
                    Crops.commit(level, take);
                    Crops.put(bin, take.drops());
                    crops += take.count();
                    for (ItemStack drop : take.drops()) brought.add(BuiltInRegistries.ITEM.getKey(drop.getItem()).toString());
                }
            }
        }
        if (crops > 0) {
            level.playSound(null, pos, SoundEvents.CROP_BREAK, SoundSource.BLOCKS, 0.5F, 1.1F);
            ServerPlayer onlineOwner = server.getPlayerList().getPlayer(farmer);
            // Deeds are only credited while the owner is online, though the harvest itself happens
            // either way.
            if (onlineOwner != null) Deeds.add(onlineOwner, Perk.SCARECROW, 0, crops);
        }
        return crops;
    }

    /** Credit the owner once a tally within reach has a met order that wants something this scarecrow brought in. */
    private void lookForTally(ServerLevel level, BlockPos pos) {
        ServerPlayer owner = this.owner == null ? null : level.getServer().getPlayerList().getPlayer(this.owner);
        if (owner == null || brought.isEmpty() || !Perk.SCARECROW.has(owner)) return;

        // Only chunks overlapping the square around the scarecrow are visited, and unloaded ones
        // are skipped.
        ChunkPos from = ChunkPos.containing(pos.offset(-TALLY_REACH, 0, -TALLY_REACH));
        ChunkPos to = ChunkPos.containing(pos.offset(TALLY_REACH, 0, TALLY_REACH));
        for (int cx = from.x(); cx <= to.x(); cx++) {
            for (int cz = from.z(); cz <= to.z(); cz++) {
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    // The chunk sweep covers a square; this distance test trims it to a sphere of
                    // the reach.
                    if (entity instanceof TallyBlockEntity tally && entity.getBlockPos().closerThan(pos, TALLY_REACH)
                            && fed(tally)) {
                        // Credited at most once per check, by the first matching tally.
                        Deeds.atLeast(owner, Perk.SCARECROW, 1, 1);
                        return;
                    }
                }
            }
        }
    }

    /** Whether the tally has a met order that weighs any item this scarecrow brought in. */
    private boolean fed(TallyBlockEntity tally) {
        for (Works.Order order : Works.orders().values()) {
            for (String item : brought) {
                if (order.weight(item) > 0 && Works.met(tally.window(), order)) return true;
            }
        }
        return false;
    }

    /** Drop this scarecrow from the world's roster when its block goes. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Keeps the world roster in step so a broken scarecrow stops counting toward its owner's
        // cap.
        if (level instanceof ServerLevel server) Scarecrows.get(server.getServer()).remove(server, pos);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Owner is the only saved state; timers start over on load.
        if (owner != null) output.store("owner", UUIDUtil.CODEC, owner);
    }
}
