package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import no.garnera.ultimateskyblock.credit.VoidLedger;

/**
 * Returns the void ledger's items in chests placed one block above the given deck cells.
 */
final class GiveBack {

	private GiveBack() {
	}

	/** Fills chests cell by cell until the ledger or the cells run out; returns the stacks given. */
	static int give(MinecraftServer server, ServerLevel level, int deckY, List<Long> cells) {
		VoidLedger ledger = VoidLedger.get(server);
		// Copied so taking entries from the ledger below does not change the list being walked.
		List<VoidLedger.Entry> entries = new ArrayList<>(ledger.entries());
		if (entries.isEmpty()) return 0;
		Iterator<Long> spots = cells.iterator();
		int next = 0, given = 0;
		while (next < entries.size() && spots.hasNext()) {
			long cell = spots.next();
			BlockPos at = new BlockPos(RockRules.cellX(cell), deckY + 1, RockRules.cellZ(cell));
			// Cells that are not air, refuse the chest or yield no chest entity are skipped and
			// use no entries; flag 3 sends the block update to neighbours and clients.
			if (!level.getBlockState(at).isAir() || !level.setBlock(at, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL)
					|| !(level.getBlockEntity(at) instanceof ChestBlockEntity chest)) continue;
			// A single chest's 27 slots; an entry that yields an empty stack still uses up its
			// slot.
			for (int slot = 0; slot < 27 && next < entries.size(); slot++) {
				ItemStack stack = ledger.take(entries.get(next++));
				if (!stack.isEmpty()) {
					chest.setItem(slot, stack);
					given++;
				}
			}
			// Marks the chest dirty so the inserted items are saved.
			chest.setChanged();
		}
		return given;
	}
}
