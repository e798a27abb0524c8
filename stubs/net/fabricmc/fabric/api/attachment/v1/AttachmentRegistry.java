// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry: creates attachment types, one per id.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    private AttachmentRegistry() {}

    private static final Map<Identifier, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();

    /** A type that is neither saved nor copied on death. */
    public static <A> AttachmentType<A> create(Identifier id) {
        return create(id, builder -> {});
    }

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> setup) {
        Builder<A> builder = new Builder<>();
        setup.accept(builder);
        // Only whether a sync codec was given is kept, and no value is ever sent to clients,
        // unlike Fabric API, which syncs to the players the predicate selects.
        AttachmentType<A> type = new AttachmentType<>(id, builder.codec, builder.copyOnDeath, builder.syncCodec != null);
        if (TYPES.putIfAbsent(id, type) != null) throw new IllegalArgumentException("attachment type already registered: " + id);
        return type;
    }

    public static Collection<AttachmentType<?>> types() {
        return List.copyOf(TYPES.values());
    }

    public static final class Builder<A> {
        private Codec<A> codec;
        private boolean copyOnDeath;
        private StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec;
        private AttachmentSyncPredicate syncPredicate;

        Builder() {}

        /** Saved with its holder, through this codec. */
        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        /** Kept on a player that respawns after dying. */
        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        /** Sent to the clients the predicate selects. */
        public Builder<A> syncWith(StreamCodec<? super RegistryFriendlyByteBuf, A> codec, AttachmentSyncPredicate predicate) {
            this.syncCodec = codec;
            this.syncPredicate = predicate;
            return this;
        }
    }
}
