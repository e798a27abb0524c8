// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentTarget: implemented by entities, chunks, levels and block entities; values live in the AttachmentType.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.NoSuchElementException;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

public interface AttachmentTarget {
    default <A> @Nullable A getAttached(AttachmentType<A> type) {
        return type.values.get(this);
    }

    default <A> A getAttachedOrThrow(AttachmentType<A> type) {
        A value = getAttached(type);
        if (value == null) throw new NoSuchElementException("no " + type.identifier() + " attached to " + this);
        return value;
    }

    default <A> A getAttachedOrElse(AttachmentType<A> type, A defaultValue) {
        A value = getAttached(type);
        return value != null ? value : defaultValue;
    }

    default <A> A getAttachedOrCreate(AttachmentType<A> type, Supplier<A> initializer) {
        synchronized (type.values) {
            A value = type.values.get(this);
            if (value == null) {
                value = initializer.get();
                type.values.put(this, value);
            }
            return value;
        }
    }

    /** Sets the value (null removes it) and returns the previous one. */
    default <A> @Nullable A setAttached(AttachmentType<A> type, @Nullable A value) {
        // Setting or removing a synced type's value here sends nothing to clients, unlike Fabric
        // API, which syncs the change.
        return value == null ? type.values.remove(this) : type.values.put(this, value);
    }

    default boolean hasAttached(AttachmentType<?> type) {
        return type.values.containsKey(this);
    }

    default <A> @Nullable A removeAttached(AttachmentType<A> type) {
        return type.values.remove(this);
    }

    /**
     * Moves attachments to a holder that replaces another, e.g. the new player object after a respawn:
     * after a death only copyOnDeath types are copied, otherwise (a return from the End) all are.
     */
    static void transfer(AttachmentTarget from, AttachmentTarget to, boolean death) {
        for (AttachmentType<?> type : AttachmentRegistry.types()) {
            copy(type, from, to, death);
        }
    }

    /** Writes this holder's persistent attachments (the game keeps them under "fabric:attachments"). */
    static void writePersistent(AttachmentTarget target, net.minecraft.world.level.storage.ValueOutput output) {
        net.minecraft.world.level.storage.ValueOutput out = null;
        for (AttachmentType<?> type : AttachmentRegistry.types()) {
            if (!type.isPersistent() || !target.hasAttached(type)) continue;
            if (out == null) out = output.child("fabric:attachments");
            writeOne(type, target, out);
        }
    }

    private static <A> void writeOne(AttachmentType<A> type, AttachmentTarget target, net.minecraft.world.level.storage.ValueOutput out) {
        A value = target.getAttached(type);
        if (value != null) out.store(type.identifier().toString(), type.persistenceCodec(), value);
    }

    /** Reads back what writePersistent wrote. */
    static void readPersistent(AttachmentTarget target, net.minecraft.world.level.storage.ValueInput input) {
        input.child("fabric:attachments").ifPresent(in -> {
            for (AttachmentType<?> type : AttachmentRegistry.types()) {
                if (type.isPersistent()) readOne(type, target, in);
            }
        });
    }

    private static <A> void readOne(AttachmentType<A> type, AttachmentTarget target, net.minecraft.world.level.storage.ValueInput in) {
        in.read(type.identifier().toString(), type.persistenceCodec()).ifPresent(v -> target.setAttached(type, v));
    }

    private static <A> void copy(AttachmentType<A> type, AttachmentTarget from, AttachmentTarget to, boolean death) {
        if (death && !type.copyOnDeath()) return;
        A value = from.getAttached(type);
        if (value != null) to.setAttached(type, value);
    }
}
