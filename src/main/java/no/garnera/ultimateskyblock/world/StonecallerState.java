package no.garnera.ultimateskyblock.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Schema;

import org.jspecify.annotations.Nullable;

/**
 * Saved record of the generator faces Delvers have called to a rock with the {@link Stonecaller}:
 * by dimension and face, with the player who called it. Each player keeps at most as many called
 * faces as their call reaches; the oldest are dropped first.
 */
public class StonecallerState extends LazyData {

    /**
     * Saved data is always written with at least this schema, even when an older one was read.
     */
    private static final int SCHEMA = 1;

    /** One called face: where it is, who called it and the rock it produces. */
    public record Call(ResourceKey<Level> dimension, BlockPos pos, UUID owner, Block rock) {
        /**
         * The rock is saved by its registry name.
         */
        static final Codec<Call> CODEC = RecordCodecBuilder.create(i -> i.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Call::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Call::pos),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Call::owner),
                BuiltInRegistries.BLOCK.byNameCodec().fieldOf("rock").forGetter(Call::rock)
        ).apply(i, Call::new));
    }

    /** The schema is written as at least {@link #SCHEMA}; calls are kept oldest first. */
    public static final Codec<StonecallerState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Schema.FIELD.forGetter(data -> Math.max(data.schema, SCHEMA)),
            Call.CODEC.listOf().optionalFieldOf("calls", List.of()).forGetter(data -> data.calls)
    ).apply(i, StonecallerState::new));

    public static final SavedDataType<StonecallerState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "stonecaller"),
            StonecallerState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final List<Call> calls;
    /**
     * The schema that was read; on save it is raised to at least SCHEMA.
     */
    private final int schema;

    public StonecallerState() {
        this(SCHEMA, List.of());
    }

    private StonecallerState(int schema, List<Call> calls) {
        this.schema = schema;
        // Copied into a mutable list, since the decoded list or List.of() cannot be changed in
        // place.
        this.calls = new ArrayList<>(calls);
    }

    public static StonecallerState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /** The rock the face is called to, or {@code null} when none is called */
    public @Nullable Block called(ResourceKey<Level> dimension, BlockPos pos) {
        // First match wins. call() keeps each face at most once, so there is only ever one match.
        for (Call call : calls) {
            if (call.dimension().equals(dimension) && call.pos().equals(pos)) return call.rock();
        }
        return null;
    }

    /**
     * Calls a face to {@code rock} for {@code owner}, or clears its call when {@code rock} is
     * {@code null}. A face called again moves to the newest place and to its new caller; past
     * {@code max} called faces in all, the owner's oldest calls are dropped.
     */
    public void call(UUID owner, ResourceKey<Level> dimension, BlockPos pos, @Nullable Block rock, int max) {
        // Stored as an immutable copy, so a mutable cursor passed in cannot move a saved call.
        BlockPos at = pos.immutable();
        // Removing before adding keeps each face once and puts a face called again at the newest
        // end.
        boolean changed = calls.removeIf(call -> call.dimension().equals(dimension) && call.pos().equals(at));
        if (rock != null) {
            calls.add(new Call(dimension, at, owner, rock));
            changed = true;
            int owned = 0;
            for (Call call : calls) if (call.owner().equals(owner)) owned++;
            // The list is oldest first, so the first of the owner's calls are the ones let go.
            for (int i = 0; i < calls.size() && owned > Math.max(0, max); ) {
                if (calls.get(i).owner().equals(owner)) {
                    calls.remove(i);
                    owned--;
                } else {
                    i++;
                }
            }
        }
        // Clearing a face that was never called does not mark the data dirty.
        if (changed) setDirty();
    }

    /** The faces {@code owner} has called in a dimension, oldest first */
    public List<BlockPos> faces(UUID owner, ResourceKey<Level> dimension) {
        // A fresh list; changing it does not touch the saved calls.
        List<BlockPos> out = new ArrayList<>();
        for (Call call : calls) {
            if (call.owner().equals(owner) && call.dimension().equals(dimension)) out.add(call.pos());
        }
        return out;
    }
}
