// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: the saved data of one level, made
// through each SavedDataType and kept by type. With a folder, data is read from and written to
// <folder>/<namespace>/<path>.dat as compressed NBT ({"data": ...} encoded with the type's codec).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();
    private final Path folder;

    /** Storage kept in memory only. */
    public DimensionDataStorage() {
        this(null);
    }

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** The stored data of this type, read from disk the first time; null when there is none. */
    public <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData data = cache.get(type);
        if (data == null && !cache.containsKey(type)) {
            data = read(type);
            // A missing file is not remembered here, so each later get reads the disk again; the
            // game caches the absence.
            if (data != null) cache.put(type, data);
        }
        return cast(data);
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            set(type, data);
        }
        return data;
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
        data.setDirty();
    }

    /** Writes every dirty record and marks it clean. */
    public void saveAndJoin() {
        for (Map.Entry<SavedDataType<?>, SavedData> e : cache.entrySet()) {
            if (e.getValue() != null && e.getValue().isDirty()) {
                write(e.getKey(), e.getValue());
                e.getValue().setDirty(false);
            }
        }
    }

    public void close() {
        saveAndJoin();
    }

    private Path file(SavedDataType<?> type) {
        return folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        if (folder == null) return null;
        Path file = file(type);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return type.codec().parse(NbtOps.INSTANCE, tag.get("data")).result().orElse(null);
        } catch (IOException e) {
            // A read error throws here; the game logs it and treats the data as absent.
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        if (folder == null) return;
        type.codec().encodeStart(NbtOps.INSTANCE, (T) data).result().ifPresent(encoded -> {
            CompoundTag tag = new CompoundTag();
            tag.put("data", encoded);
            try {
                Path file = file(type);
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(tag, file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }
}
