/*
 * Does the Stone Familiar's work on each server tick. It counts down a cooldown, then, if its
 * owner still has the perk, it holds a usable pickaxe and it touches an output container, it
 * breaks the generator output in front of it and pushes the drops into that container. Each
 * harvest wears the pickaxe, raises a delivered counter and credits the owner's perk deeds, online
 * or offline. Remaining durability feeds a comparator gauge, and status() reports the same checks
 * as text. Removal drops the pickaxe and clears the face mark and the MiningState entry set up by
 * the block.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.content.ModBlockEntities;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.Perks;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.tally.TallyBlockEntity;
import no.garnera.ultimateskyblock.world.Catalyst;

import org.jspecify.annotations.Nullable;

public class StoneFamiliarBlockEntity extends BlockEntity {
    /**
     * Retry delay after an attempt that broke nothing.
     */
    private static final int WAIT_TICKS = 5;
    /**
     * Delay while not ready or while PerkMachines.seen reports true.
     */
    private static final int IDLE_TICKS = 20;

    private @Nullable UUID owner;
    private ItemStack pickaxe = ItemStack.EMPTY;
    /**
     * Ticks until the next attempt. serverTick pre-decrements it, so a value of 20 means the
     * familiar acts again on the 20th tick.
     */
    private int cooldown;
    private int delivered;
    /**
     * Not saved, so after a load the first tick marks the face with Catalyst again.
     */
    private boolean marked;
    /**
     * Last gauge value passed on. The -1 start makes the first tellGauge always notify.
     */
    private int signal = -1;

    public StoneFamiliarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STONE_FAMILIAR, pos, state);
    }

    public @Nullable UUID owner() { return owner; }
    void setOwner(UUID owner) { this.owner = owner; setChanged(); }
    public ItemStack pickaxe() { return pickaxe; }
    public int delivered() { return delivered; }

    /**
     * Runs the same checks as ready(), container() and mine(), in that order, and returns the
     * first failure as text. The empty-slot note ignores partly filled stacks, which mine() still
     * counts through fits().
     */
    public String status(ServerLevel level) {
        if (owner == null || !PerkChoices.has(level.getServer(), owner, Perk.STONE_FAMILIAR)) {
            return "Inactive: owner does not currently have Stone Familiar.";
        }
        if (!pickaxe.is(ItemTags.PICKAXES)) {
            return "Needs a pickaxe. Use a pickaxe on the familiar to insert it.";
        }
        // For a damageable tool this is the remaining uses. The last use is held back, so 1 left
        // already blocks work.
        int left = pickaxe.getMaxDamage() - pickaxe.getDamageValue();
        if (pickaxe.isDamageableItem() && left <= 1) {
            return "Tool protected at its last use. Replace or repair it.";
        }
        Container output = container(level);
        if (output == null) {
            return "No eligible output container touching a non-working side.";
        }
        BlockState state = level.getBlockState(face());
        if (!workable(state)) {
            return "Waiting for a mineable generator output at " + face().toShortString() + ".";
        }
        if (PlacedBlocks.isPlaced(level, face())) {
            return "Protected player-placed block at the face; not harvested.";
        }
        if (!pickaxe.isCorrectToolForDrops(state)) {
            return "Pickaxe tier is too low for " + state.getBlock().getName().getString() + ".";
        }
        boolean hasSpace = false;
        for (int slot = 0; slot < output.getContainerSize(); slot++) {
            if (output.getItem(slot).isEmpty()) {
                hasSpace = true;
                break;
            }
        }
        return "Ready to check output: " + state.getBlock().getName().getString()
            + ". Tool uses left: " + left + ". Delivered: " + delivered + ". "
            + (hasSpace
                ? "Output has an empty slot."
                : "No empty slots; compatible stack space is checked before each harvest.")
            + " Loaded chunks only; no skill XP.";
    }

    ItemStack swapPickaxe(ItemStack inserted) {
        ItemStack old = pickaxe;
        pickaxe = inserted;
        // Zeroing the cooldown lets the very next tick try the new tool, because the pre-decrement
        // takes it to -1.
        cooldown = 0;
        setChanged();
        if (level instanceof ServerLevel server) tellGauge(server);
        return old;
    }

    int gauge() {
        if (!pickaxe.is(ItemTags.PICKAXES)) return 0;
        // A pickaxe that takes no damage always reads 15.
        if (!pickaxe.isDamageableItem()) return 15;
        return MachineSignals.pickaxe(pickaxe.getMaxDamage() - pickaxe.getDamageValue(),
            pickaxe.getMaxDamage());
    }

    private void tellGauge(ServerLevel level) {
        int now = gauge();
        // Neighbours are notified only when the value changes.
        if (now != signal) {
            signal = now;
            MachineRedstone.changed(level, worldPosition);
        }
    }

    public BlockPos face() {
        return worldPosition.relative(getBlockState().getValue(StoneFamiliarBlock.FACING));
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StoneFamiliarBlockEntity entity) {
        if (!(level instanceof ServerLevel server)) return;
        // Done once per loaded instance so that Catalyst records the face in front as a familiar
        // face.
        if (!entity.marked) {
            Catalyst.setFamiliarFace(server, entity.face(), true);
            entity.marked = true;
        }
        if (--entity.cooldown > 0) return;
        // While PerkMachines.seen returns true for this machine, given whether redstone pauses it,
        // the familiar idles with WORKING cleared and rechecks every IDLE_TICKS.
        if (PerkMachines.seen(level, pos, "stone_familiar", MachineRedstone.paused(level, pos))) {
            if (state.getValue(StoneFamiliarBlock.WORKING)) {
                level.setBlock(pos, state.setValue(StoneFamiliarBlock.WORKING, false), Block.UPDATE_CLIENTS);
            }
            entity.cooldown = IDLE_TICKS;
            return;
        }
        Container container = entity.container(server);
        boolean ready = entity.ready(server) && container != null;
        // WORKING is written only when it differs, which avoids a block update on every active
        // tick.
        if (state.getValue(StoneFamiliarBlock.WORKING) != ready) {
            level.setBlock(pos, state.setValue(StoneFamiliarBlock.WORKING, ready), Block.UPDATE_CLIENTS);
        }
        if (!ready) {
            entity.cooldown = IDLE_TICKS;
            return;
        }
        boolean took = entity.mine(server, container);
        // Spreads familiarPerMin harvests over 1200 ticks. For example, 12 per minute gives 100
        // ticks, 0 is treated as 1 and gives 1200, and any value over 1200 floors to 1 tick.
        entity.cooldown = took
            ? Math.max(1, 1200 / Math.max(1, SkyblockConfig.get().familiarPerMin))
            : WAIT_TICKS;
    }

    private boolean ready(ServerLevel level) {
        // The durability test keeps one use in reserve. With max 250 and damage 248 the familiar
        // is ready (2 left); after that harvest only 1 is left and it stops.
        return owner != null && Skills.active(level.getServer())
            && PerkChoices.has(level.getServer(), owner, Perk.STONE_FAMILIAR)
            && pickaxe.is(ItemTags.PICKAXES)
            && (!pickaxe.isDamageableItem() || pickaxe.getMaxDamage() - pickaxe.getDamageValue() > 1);
    }

    private @Nullable Container container(ServerLevel level) {
        Direction front = getBlockState().getValue(StoneFamiliarBlock.FACING);
        // Sides are tried in Direction.values() order, skipping the working face and unloaded
        // neighbours. The first accepted container wins.
        for (Direction side : Direction.values()) {
            BlockPos pos = worldPosition.relative(side);
            if (side == front || !level.isLoaded(pos)) continue;
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity instanceof ChestBlockEntity || entity instanceof BarrelBlockEntity
                || entity instanceof ShulkerBoxBlockEntity || entity instanceof HopperBlockEntity
                || entity instanceof TallyBlockEntity) {
                // The block entity type only filters. The inventory comes from the hopper lookup,
                // which may still return null, and then the search moves on.
                Container inventory = HopperBlockEntity.getContainerAt(level, pos);
                if (inventory != null) return inventory;
            }
        }
        return null;
    }

    private boolean mine(ServerLevel level, Container container) {
        BlockPos pos = face();
        BlockState state = level.getBlockState(pos);
        // Player-placed blocks, and blocks this pickaxe cannot harvest for drops, stay in place.
        if (!workable(state) || PlacedBlocks.isPlaced(level, pos) || !pickaxe.isCorrectToolForDrops(state)) {
            return false;
        }
        // Drops are rolled with the stored pickaxe as the tool.
        List<ItemStack> drops = Block.getDrops(state, level, pos, null, null, pickaxe);
        // The block is broken only if each drop, taken on its own, fits the current contents.
        // Otherwise the call reports no harvest and the tick retries after WAIT_TICKS.
        for (ItemStack drop : drops) if (!fits(container, drop)) return false;
        // Particles use the state captured before the block becomes air.
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        for (ItemStack drop : drops) {
            ItemStack left = HopperBlockEntity.addItem(null, container, drop, null);
            // Anything the container could not take pops out above the familiar.
            if (!left.isEmpty()) Block.popResource(level, worldPosition.above(), left);
        }
        // Wear is applied with no player. The reserve kept by ready() means this hit cannot break
        // the tool.
        pickaxe.hurtAndBreak(1, level, null, item -> {});
        delivered++;
        setChanged();
        tellGauge(level);
        credit(level, state);
        return true;
    }

    private static boolean workable(BlockState state) {
        return state.is(Perks.STONE_TYPE) || Catalyst.isOutput(state);
    }

    /**
     * Adds up room for the stack. An empty slot offers the smaller of the item's and the
     * container's stack limits, and a matching slot offers its unused part. For example, 4
     * cobblestone against a slot holding 62 finds 2 there, then an empty slot adds 64, so it fits.
     * The loop stops as soon as enough room is found.
     */
    private static boolean fits(Container container, ItemStack stack) {
        int available = 0;
        for (int slot = 0; slot < container.getContainerSize() && available < stack.getCount(); slot++) {
            ItemStack current = container.getItem(slot);
            if (current.isEmpty()) available += Math.min(stack.getMaxStackSize(), container.getMaxStackSize());
            else if (ItemStack.isSameItemSameComponents(current, stack)) {
                available += Math.max(0, Math.min(current.getMaxStackSize(), container.getMaxStackSize())
                    - current.getCount());
            }
        }
        return available >= stack.getCount();
    }

    private void credit(ServerLevel level, BlockState state) {
        MinecraftServer server = level.getServer();
        // No deeds are credited if the owner has lost the perk since placing the familiar.
        if (owner == null || !PerkChoices.has(server, owner, Perk.STONE_FAMILIAR)) return;
        // Basalt, deepslate and cobbled deepslate also credit the second deed.
        boolean deep = state.is(Blocks.BASALT) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.COBBLED_DEEPSLATE);
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        // Online owners are credited through Deeds. Offline owners get the same deed keys written
        // straight into SkillState: the first is incremented and the second is set to 1.
        if (player != null) {
            Deeds.add(player, Perk.STONE_FAMILIAR, 0, 1);
            if (deep) Deeds.atLeast(player, Perk.STONE_FAMILIAR, 1, 1);
            return;
        }
        SkillState skills = SkillState.get(server);
        skills.addDeed(owner, Deeds.key(Perk.STONE_FAMILIAR, 0), 1);
        if (deep) skills.setDeed(owner, Deeds.key(Perk.STONE_FAMILIAR, 1), 1);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (!(level instanceof ServerLevel server)) return;
        // The pickaxe is dropped at the block centre and then cleared, so it is neither dropped
        // again nor kept.
        if (!pickaxe.isEmpty()) {
            Containers.dropItemStack(server, pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5, pickaxe);
            pickaxe = ItemStack.EMPTY;
        }
        // Facing comes from the state being removed, so the face mark set in serverTick is cleared
        // at the right position.
        Catalyst.setFamiliarFace(server, pos.relative(state.getValue(StoneFamiliarBlock.FACING)), false);
        MiningState.get(server.getServer()).removeFamiliar(GlobalPos.of(server.dimension(), pos));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys fall back to no owner, an empty pickaxe and zero counters, which matches
        // the keys saveAdditional omits.
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        pickaxe = input.read("pickaxe", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        cooldown = input.getIntOr("cooldown", 0);
        delivered = input.getIntOr("delivered", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Owner and pickaxe are written only when present. marked and signal are never stored.
        if (owner != null) output.store("owner", UUIDUtil.CODEC, owner);
        if (!pickaxe.isEmpty()) output.store("pickaxe", ItemStack.CODEC, pickaxe);
        output.putInt("cooldown", cooldown);
        output.putInt("delivered", delivered);
    }
}
