// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentType: one kind of attached data; keeps the values itself, keyed by holder identity.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public final class AttachmentType<A> {
    private final Identifier identifier;
    private final @Nullable Codec<A> persistenceCodec;
    private final boolean copyOnDeath;
    private final boolean synced;
    /** Holder -> value; weak, so an unloaded holder's data goes with it. */
    final Map<Object, A> values = Collections.synchronizedMap(new WeakHashMap<>());

    AttachmentType(Identifier identifier, @Nullable Codec<A> persistenceCodec, boolean copyOnDeath, boolean synced) {
        this.identifier = identifier;
        this.persistenceCodec = persistenceCodec;
        this.copyOnDeath = copyOnDeath;
        this.synced = synced;
    }

    public Identifier identifier() {
        return identifier;
    }

    public @Nullable Codec<A> persistenceCodec() {
        return persistenceCodec;
    }

    public boolean isPersistent() {
        return persistenceCodec != null;
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    public boolean isSynced() {
        return synced;
    }

    @Override
    public String toString() {
        return "AttachmentType[" + identifier + "]";
    }
}
