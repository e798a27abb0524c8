// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: a kind of damage by message id.
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record DamageType(String msgId, float exhaustion) {
    /** A damage_type file: {"message_id": "...", "exhaustion": 0.1} (other fields are not read). */
    public static final Codec<DamageType> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.FLOAT.optionalFieldOf("exhaustion", 0.1F).forGetter(DamageType::exhaustion))
            .apply(i, DamageType::new));

    public DamageType(String msgId) {
        this(msgId, 0.1F);
    }
}
