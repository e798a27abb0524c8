package no.garnera.ultimateskyblock.hall;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

// Fixed item frames at the Hall's frame cells, put back as furniture when missing.
public final class HallFrames {

    /**
     * This is a single instance, so repeated register calls are deduplicated by
     * HallFurniture.register.
     */
    private static final HallFurniture.Restorer RESTORER = (server, level, data) -> ensure(level, data);

    private HallFrames() {}

    public static void register() {
        HallFurniture.register(RESTORER);
    }

    /** All frame cells, as the layout lists them. */
    public static List<BlockPos> cells(HallStateData data) {
        return HallLayout.frames(data);
    }

    public static Optional<ItemFrame> at(ServerLevel level, BlockPos pos) {
        // The box covers only this one block cell. If two frames share a cell, whichever the level
        // returns first is used.
        return level.getEntitiesOfClass(ItemFrame.class, new AABB(pos)).stream().findFirst();
    }

    // Runs the frame paths once ahead of time: looks up the loaded cells, builds a throwaway
    // fixed frame, and adds and discards one spare frame at the first loaded cell.
    static void warm(ServerLevel level, HallStateData data) {
        for (BlockPos pos : cells(data)) {
            if (level.isLoaded(pos)) at(level, pos);
        }
        ItemFrame frame = new ItemFrame(level, BlockPos.ZERO, Direction.NORTH);
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        frame.save(out);
        CompoundTag tag = out.buildResult();
        tag.putBoolean("Fixed", true);
        frame.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        frame.setItem(new ItemStack(Items.PAPER), false);
        for (BlockPos pos : cells(data)) {
            if (!level.isLoaded(pos)) continue;
            ItemFrame spare = new ItemFrame(level, pos, Direction.NORTH);
            spare.survives();
            if (level.addFreshEntity(spare)) spare.discard();
            // Only one spare is tried, at the first loaded cell, whether or not adding it
            // succeeded.
            break;
        }
    }

    /** Puts a copy of the stack into the frame at the cell; returns whether there is a frame. */
    public static boolean show(ServerLevel level, BlockPos pos, ItemStack stack) {
        Optional<ItemFrame> frame = at(level, pos);
        // The stack is copied so the frame never shares an instance with the caller.
        frame.ifPresent(f -> f.setItem(stack.copy(), false));
        return frame.isPresent();
    }

    /** Puts back missing frames in loaded cells; returns how many were made. */
    public static int ensure(ServerLevel level, HallStateData data) {
        int made = 0;
        for (BlockPos pos : cells(data)) {
            // Cells that are unloaded or already framed are skipped, so running this again is
            // harmless and makes 0.
            if (level.isLoaded(pos) && at(level, pos).isEmpty() && make(level, pos)) made++;
        }
        return made;
    }

    // Spawns a fixed frame in an air cell, facing the first horizontal side it survives on.
    private static boolean make(ServerLevel level, BlockPos pos) {
        // A solid block in the cell stops the spawn, so a frame is never placed inside a block.
        if (!level.getBlockState(pos).isAir()) return false;
        // Horizontal sides are tried in the plane's fixed order, and the first side where the
        // frame survives wins.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            ItemFrame frame = new ItemFrame(level, pos, facing);
            if (!frame.survives()) continue;
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            frame.save(out); // round-trip through the saved tag to set the Fixed flag
            CompoundTag tag = out.buildResult();
            tag.putBoolean("Fixed", true);
            frame.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
            // It returns after the first side that survives, even if adding the entity fails;
            // other sides are not retried.
            return level.addFreshEntity(frame);
        }
        return false;
    }
}
