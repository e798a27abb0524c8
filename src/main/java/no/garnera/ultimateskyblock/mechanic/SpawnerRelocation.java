/*
 * Breaking a plain or trial spawner with a Silk Touch pickaxe in a skyblock world saves its block
 * state and full block-entity NBT into the BookState archive under a random UUID token, then drops
 * a carried item that holds only that token. Placing the item looks the token up, rebuilds the
 * spawner from the snapshot, and only then changes the world. The archive key "spawner/<token>"
 * holds the snapshot string. The key "cage/<token>" goes from "carried/snapshot" to
 * "placed/<dimension>/<packed position>". drop expects the block to be gone already, and place
 * deletes the snapshot, so each token restores at most once.
 */
package no.garnera.ultimateskyblock.mechanic;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerStateData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.progress.BookState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** mechanic:spawner_relocation — a spawner mined with Silk Touch is archived and carried as an item,
 *  then restored from that archive when placed again. */
public final class SpawnerRelocation {
    private SpawnerRelocation() {}

    /** Block entities already packed into an item in this run; held weakly so they are never packed twice. */
    private static final Set<BlockEntity> PACKED = Collections.newSetFromMap(new WeakHashMap<>());

    /** Plain and trial spawners are both data blocks in one block-entity family. */
    public static boolean supported(BlockEntity be) {
        return be instanceof SpawnerBlockEntity || be instanceof TrialSpawnerBlockEntity;
    }

    /** Is this token live? Only the durable archive decides; the item is a pointer, not the object. */
    public static boolean carried(ServerPlayer p, String token) {
        // A token stops being live once place removes its "spawner/" key, so a copied or already
        // used item returns false here.
        return BookState.get(p.level().getServer()).archived("spawner/" + token) != null;
    }

    /** Packs a mined spawner into a carried item when broken with a Silk Touch pickaxe. The complete
     *  block-entity state is snapshotted into the archive; true when the item was dropped. */
    public static boolean drop(ServerPlayer p, BlockPos pos, BlockState state, BlockEntity be, ItemStack tool) {
        ServerLevel level = p.level();
        // The null block-entity check means this must run after the block has been removed. PACKED
        // stops a second call with the same block entity object from archiving it twice.
        if (!supported(be) || !SkyblockState.isSkyblock(level.getServer())
                || !p.isAlive() || p.isCreative() || p.isSpectator()
                || !tool.is(ItemTags.PICKAXES) || level.getBlockEntity(pos) != null || PACKED.contains(be)) {
            return false;
        }
        var silk = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH);
        // An enchantment level of 0 means the tool has no Silk Touch, so the normal break result
        // stands.
        if (EnchantmentHelper.getItemEnchantmentLevel(silk, tool) < 1) return false;
        BookState book = BookState.get(level.getServer());
        // A managed spawner is packed only when its current token was recorded as placed at
        // exactly this dimension and position. That old token is then marked "spent", so the
        // earlier placement record can no longer match.
        if (be instanceof SpawnerBlockEntity sp && CageContracts.managed(sp)) {
            String previous = ((CageMarker)sp).skyblock$cage();
            if (!Objects.equals(book.archived("cage/" + previous), "placed/" + level.dimension().identifier() + "/" + pos.asLong())) return false;
            book.archive("cage/" + previous, "spent");
        }

        // The saved NBT includes the block-entity id and metadata that BlockEntity.loadStatic
        // needs in place.
        CompoundTag data = be.saveWithFullMetadata(level.registryAccess());
        if (be instanceof TrialSpawnerBlockEntity trial) {
            // Mobs still alive are left out of the snapshot and no longer count as spawned.
            TrialSpawnerStateData.Packed packed = trial.getTrialSpawner().getStateData().pack();
            // For example, 7 mobs spawned with 3 still alive stores 4. Math.max keeps the count
            // from going below zero.
            data.putInt("total_mobs_spawned", Math.max(0, packed.totalMobsSpawned() - packed.currentMobs().size()));
            data.remove("current_mobs");
        }
        String id = UUID.randomUUID().toString();
        CompoundTag snapshot = new CompoundTag();
        snapshot.put("state", NbtUtils.writeBlockState(state));
        snapshot.put("data", data);
        // The snapshot is stored as an SNBT string, and place parses it back with TagParser.
        book.archive("spawner/" + id, snapshot.toString());
        // place accepts only this exact value, so a token that has been placed or spent cannot be
        // restored.
        book.archive("cage/" + id, "carried/snapshot");
        PACKED.add(be);

        ItemStack item = new ItemStack(ModItems.CARRIED_SPAWNER);
        // The string "trial" in the custom model data marks the item as coming from a trial
        // spawner.
        if (state.is(Blocks.TRIAL_SPAWNER)) {
            item.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(), List.of(), List.of("trial"), List.of()));
        }
        CompoundTag identity = new CompoundTag();
        // Only the token is stored on the item. place compares CageContracts.token(item) with it
        // before restoring.
        identity.putString("ultimateskyblock:cage_token", id);
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(identity));
        item.set(DataComponents.ITEM_NAME, state.is(Blocks.TRIAL_SPAWNER)
                ? Component.translatable("notes.ultimateskyblock.msg.carried_trial")
                : Component.translatable("notes.ultimateskyblock.msg.carried"));
        item.set(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("notes.ultimateskyblock.msg.carried_use"),
                Component.translatable("notes.ultimateskyblock.msg.carried_silk"),
                state.is(Blocks.TRIAL_SPAWNER)
                        ? Component.translatable("notes.ultimateskyblock.msg.carried_trial_note")
                        : Component.translatable("notes.ultimateskyblock.msg.carried_note"))));
        Block.popResource(level, pos, item);

        // Counts as mining the block for stats and costs 0.005 food exhaustion.
        p.awardStat(Stats.BLOCK_MINED.get(state.getBlock()));
        p.causeFoodExhaustion(0.005F);
        return true;
    }

    /** Revalidate every condition, then read into a scratch block entity before committing the block
     *  state so malformed NBT cannot place a half-restored spawner. */
    public static boolean place(ServerPlayer p, BlockPos pos, ItemStack item, String id) {
        ServerLevel level = p.level();
        BookState book = BookState.get(level.getServer());
        String raw = book.archived("spawner/" + id);
        // The player must be within 8 blocks (64 is 8 squared), the chunk must be loaded, the
        // target must be replaceable, and the player must be allowed to build there. Any failure
        // leaves the archive and the item unchanged.
        if (raw == null || !Objects.equals(book.archived("cage/" + id), "carried/snapshot")
                || !CageContracts.token(item).equals(id) || item.isEmpty()
                || !SkyblockState.isSkyblock(level.getServer())
                || !p.isAlive() || p.isSpectator() || p.distanceToSqr(Vec3.atCenterOf(pos)) > 64.0
                || !level.hasChunkAt(pos) || !level.getBlockState(pos).canBeReplaced()
                || !level.mayInteract(p, pos) || !p.mayUseItemAt(pos, Direction.UP, item)) {
            return false;
        }
        try {
            // Malformed SNBT throws CommandSyntaxException, and a missing "state" or "data"
            // compound throws NoSuchElementException. Both are caught below.
            CompoundTag snapshot = TagParser.parseCompoundFully(raw);
            BlockState state = NbtUtils.readBlockState(level.registryAccess().lookupOrThrow(Registries.BLOCK),
                    snapshot.getCompound("state").orElseThrow());
            // Rejects a snapshot whose state names a block other than a spawner.
            if (!state.is(Blocks.SPAWNER) && !state.is(Blocks.TRIAL_SPAWNER)) return false;
            if (!level.isUnobstructed(state, pos, CollisionContext.of(p))) return false;
            // The block entity is built off-world first, so bad data fails here before any block
            // is set.
            BlockEntity restored = BlockEntity.loadStatic(pos, state, snapshot.getCompound("data").orElseThrow(), level.registryAccess());
            if (restored == null || !supported(restored)) return false;
            // Gives the restored spawner this token, so a later drop finds the matching "placed/"
            // record written below.
            if (restored instanceof CageMarker marker) marker.skyblock$cage(id);
            // If the block cannot be set, nothing is archived and the item is not used up.
            if (!level.setBlockAndUpdate(pos, state)) return false;
            // Replaces the fresh, empty block entity created by setting the block with the
            // restored one.
            level.setBlockEntity(restored);
            restored.setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
            book.archive("cage/" + id, "placed/" + level.dimension().identifier() + "/" + pos.asLong());
            // The placement is recorded before the snapshot is removed, which also makes carried
            // return false for this token.
            book.forgetArchive("spawner/" + id);
            item.shrink(1);
            return true;
        } catch (CommandSyntaxException | NoSuchElementException e) {
            // The archive is left as it was, so the player is told the snapshot could not be read
            // and the item keeps its token.
            Overlay.send(p, Component.translatable("notes.ultimateskyblock.msg.spawner_unread"));
            return false;
        }
    }

}
