// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: a container block entity with an optional loot table.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity implements RandomizableContainer {
    private static final Codec<ResourceKey<LootTable>> LOOT_TABLE_CODEC = ResourceKey.codec(Registries.LOOT_TABLE);

    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** A container whose fixed number of slots this class keeps; a loot table stands in for them until unpacked. */
    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state, size);
    }

    @Override
    protected void loadItems(ValueInput input, NonNullList<ItemStack> items) {
        if (!tryLoadLootTable(input)) super.loadItems(input, items);
    }

    @Override
    protected void saveItems(ValueOutput output, NonNullList<ItemStack> items) {
        if (!trySaveLootTable(output)) super.saveItems(output, items);
    }

    @Override
    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    @Override
    public void setLootTable(ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    @Override
    public long getLootTableSeed() {
        return lootTableSeed;
    }

    @Override
    public void setLootTableSeed(long seed) {
        this.lootTableSeed = seed;
    }

    protected boolean tryLoadLootTable(ValueInput input) {
        lootTable = input.read("LootTable", LOOT_TABLE_CODEC).orElse(null);
        lootTableSeed = input.getLongOr("LootTableSeed", 0L);
        return lootTable != null;
    }

    protected boolean trySaveLootTable(ValueOutput output) {
        if (lootTable == null) return false;
        output.store("LootTable", LOOT_TABLE_CODEC, lootTable);
        if (lootTableSeed != 0L) output.putLong("LootTableSeed", lootTableSeed);
        return true;
    }

    /** Opening the menu first fills the container from its loot table. */
    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.world.entity.player.Player player) {
        if (!canOpen(player)) return null;
        unpackLootTable(player);
        return createMenu(containerId, inventory);
    }

    /** Fills the container from its loot table (once), rolled with the seed, then forgets the table. */
    public void unpackLootTable(net.minecraft.world.entity.player.Player player) {
        if (lootTable == null || !(level instanceof net.minecraft.server.level.ServerLevel server)) return;
        LootTable table = server.getServer().reloadableRegistries().getLootTable(lootTable);
        long seed = lootTableSeed;
        lootTable = null;
        net.minecraft.world.level.storage.loot.LootParams.Builder params = new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                        net.minecraft.world.phys.Vec3.atCenterOf(worldPosition));
        // Luck is not passed, unlike Minecraft, which also adds the player's luck so luck effects
        // sway the roll.
        if (player != null) params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, player);
        java.util.List<net.minecraft.world.item.ItemStack> rolled = table.getRandomItems(
                params.create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST), seed);
        // Stacks go into the first empty slots in order and the rest are lost; Minecraft's fill
        // splits stacks and scatters them over random empty slots.
        int slot = 0;
        for (net.minecraft.world.item.ItemStack stack : rolled) {
            while (slot < getContainerSize() && !getItem(slot).isEmpty()) slot++;
            if (slot >= getContainerSize()) break;
            setItem(slot++, stack);
        }
        setChanged();
    }
}
