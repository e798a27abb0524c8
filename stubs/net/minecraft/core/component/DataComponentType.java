// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: the key of one data component.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    Codec<T> codec();

    default boolean isTransient() {
        return codec() == null;
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    final class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<?, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<?, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /**
         * The flag is ignored in this stub, while the game's builder records it on the type.
         */
        public Builder<T> ignoreSwapAnimation() {
            return this;
        }

        public DataComponentType<T> build() {
            // Only the codec reaches the built type; the stream codec set above is dropped.
            Codec<T> c = codec;
            return new DataComponentType<T>() {
                @Override
                public Codec<T> codec() {
                    return c;
                }

                @Override
                public String toString() {
                    return "DataComponentType@" + Integer.toHexString(System.identityHashCode(this));
                }
            };
        }
    }
}
