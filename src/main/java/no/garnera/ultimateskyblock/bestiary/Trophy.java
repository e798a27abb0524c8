/*
 * Describes a trophy as a record stored in a data component on a single trophy item, with one
 * codec for saving and one for network sync. stack() builds a trophy item whose component, model
 * strings and rarity all follow from the kind and variant. The lookup helpers read the component
 * back. kindOf also maps vanilla heads to mob ids, and curioKey picks a dedicated lang key for
 * known vanilla kinds.
 */
package no.garnera.ultimateskyblock.bestiary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomModelData;

import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.content.ModItems;

import org.jspecify.annotations.Nullable;

/**
 * Mob trophies: the boss heads and the bestiary curios. One item, data-driven -
 * the component picks the name, and custom_model_data picks the model.
 */
public record Trophy(String kind, Variant variant, Optional<String> name, Optional<String> by, long day) {

	/**
	 * The network form sends the ordinal, so reordering these constants changes how existing ids
	 * decode between client and server.
	 */
	public enum Variant implements StringRepresentable {
		CURIO, ELITE, BANE, GILDED, BOSS;

		public static final Codec<Variant> CODEC = StringRepresentable.fromEnum(Variant::values);
		public static final StreamCodec<ByteBuf, Variant> STREAM_CODEC = ByteBufCodecs.idMapper(i -> values()[i], Enum::ordinal);

		/**
		 * The lower-case constant name, for example GILDED gives "gilded". It serves as the saved
		 * value, the second model string and part of the tooltip lang key.
		 */
		private final String id = name().toLowerCase(Locale.ROOT);

		/** The lang and model suffix. */
		public String id() {
			return id;
		}

		@Override
		public String getSerializedName() {
			return id;
		}
	}

	/**
	 * Only kind is required. A missing variant reads as CURIO and a missing day as 0, so sparse
	 * saved data still decodes.
	 */
	public static final Codec<Trophy> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.fieldOf("kind").forGetter(Trophy::kind),
			Variant.CODEC.optionalFieldOf("variant", Variant.CURIO).forGetter(Trophy::variant),
			Codec.STRING.optionalFieldOf("name").forGetter(Trophy::name),
			Codec.STRING.optionalFieldOf("by").forGetter(Trophy::by),
			Codec.LONG.optionalFieldOf("day", 0L).forGetter(Trophy::day)).apply(i, Trophy::new));

	/**
	 * Fields are written and read in this fixed order, and name and by carry a presence flag each.
	 */
	public static final StreamCodec<ByteBuf, Trophy> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, Trophy::kind,
			Variant.STREAM_CODEC, Trophy::variant,
			ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8), Trophy::name,
			ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8), Trophy::by,
			ByteBufCodecs.VAR_LONG, Trophy::day,
			Trophy::new);

	/**
	 * Registered while the class initializes, which is why register() needs no body.
	 */
	public static final DataComponentType<Trophy> COMPONENT = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
			Identifier.fromNamespaceAndPath("ultimateskyblock", "trophy"),
			DataComponentType.<Trophy>builder().persistent(CODEC).networkSynchronized(STREAM_CODEC).build());

	/** The vanilla mob kinds that have their own curio name. */
	public static final Set<String> CURIOS = Set.of(
			"blaze", "breeze", "cave_spider", "creaking", "elder_guardian", "ender_dragon",
			"enderman", "endermite", "evoker", "ghast", "guardian", "hoglin",
			"magma_cube", "parched", "phantom", "pillager", "ravager", "shulker",
			"silverfish", "slime", "spider", "vex", "vindicator", "warden", "witch",
			"wither", "wither_skeleton", "zoglin", "zombified_piglin");

	/**
	 * Calling it is enough to initialize the class and so register COMPONENT.
	 */
	public static void register() {
		// Class load registers the component.
	}

	/**
	 * Null name or by becomes an empty Optional. For example, kind "minecraft:blaze" with CURIO
	 * gives model strings ["minecraft:blaze", "curio"] and UNCOMMON rarity.
	 */
	public static ItemStack stack(String kind, Variant variant, @Nullable String name, @Nullable String by, long day) {
		ItemStack stack = new ItemStack(ModItems.TROPHY);
		stack.set(COMPONENT, new Trophy(kind, variant, Optional.ofNullable(name), Optional.ofNullable(by), day));
		stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(), List.of(), List.of(kind, variant.id()), List.of()));
		stack.set(DataComponents.RARITY, switch (variant) {
			case CURIO -> Rarity.UNCOMMON;
			case ELITE, BANE -> Rarity.RARE;
			case GILDED -> Rarity.EPIC;
			case BOSS -> Rarity.RARE;
		});
		return stack;
	}

	/**
	 * Null for any stack without the trophy component, including every non-trophy item.
	 */
	public static @Nullable Trophy of(ItemStack stack) {
		return stack.get(COMPONENT);
	}

	/** The wearable kind - trophies and bare heads still wear their mob. */
	public static @Nullable String kindOf(ItemStack stack) {
		// A trophy's own kind wins. Otherwise the six vanilla head and skull items map to their
		// mob ids, and anything else is null.
		Trophy trophy = Trophy.of(stack);
		if (trophy != null) return trophy.kind();
		if (stack.is(Items.ZOMBIE_HEAD)) return "minecraft:zombie";
		if (stack.is(Items.SKELETON_SKULL)) return "minecraft:skeleton";
		if (stack.is(Items.CREEPER_HEAD)) return "minecraft:creeper";
		if (stack.is(Items.PIGLIN_HEAD)) return "minecraft:piglin";
		if (stack.is(Items.WITHER_SKELETON_SKULL)) return "minecraft:wither_skeleton";
		if (stack.is(Items.DRAGON_HEAD)) return "minecraft:ender_dragon";
		return null;
	}

	public static Component bossName(String bossId) {
		// Falls back to the raw id when no boss definition exists, so the name is never empty.
		return Component.literal(Bosses.def(bossId).map(Bosses.Def::name).orElse(bossId));
	}

	public static boolean isBoss(ItemStack stack) {
		Trophy trophy = Trophy.of(stack);
		return trophy != null && trophy.variant() == Variant.BOSS;
	}

	/** The lang key of a vanilla curio kind, or null when the kind has none. */
	public static @Nullable String curioKey(String kind) {
		// tryParse treats a bare path as the minecraft namespace, so "blaze" and "minecraft:blaze"
		// both give trophy.ultimateskyblock.blaze. Other namespaces, unparsable ids and kinds
		// outside CURIOS give null.
		Identifier id = Identifier.tryParse(kind);
		if (id == null || !id.getNamespace().equals("minecraft") || !CURIOS.contains(id.getPath())) return null;
		return "trophy.ultimateskyblock." + id.getPath();
	}
}
