package no.garnera.ultimateskyblock.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * Persistent boss state: its risen time and the UUIDs of its escorts.
 */
public record BossData(long risen, List<UUID> escorts)
{
	/**
	 * A missing "escorts" field decodes as an empty list, so data saved without escorts still
	 * loads; "risen" is required.
	 */
	public static final Codec<BossData> CODEC = RecordCodecBuilder.create(i -> i.group(
		Codec.LONG.fieldOf("risen").forGetter(BossData::risen),
		UUIDUtil.CODEC.listOf().optionalFieldOf("escorts", List.of()).forGetter(BossData::escorts)
	).apply(i, BossData::new));
}
