/*
 * Defines the fixed set of skills. Each carries an icon item and a lower-case id derived from its
 * constant name, and byId and the translation key both build on that id.
 */
package no.garnera.ultimateskyblock.skill;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The five skills. The id is the lower-case enum name; the icon is the skill's item.
 */
public enum Skill {
	MINING(Items.IRON_PICKAXE),
	WOODCUTTING(Items.IRON_AXE),
	FARMING(Items.WHEAT),
	ANGLING(Items.FISHING_ROD),
	SLAYING(Items.IRON_SWORD);

	private final String id;
	private final Item icon;

	Skill(final Item icon) {
		this.id = name().toLowerCase(Locale.ROOT);
		this.icon = icon;
	}

	public Item icon() {
		return icon;
	}

	public String id() {
		return id;
	}

	public Component displayName() {
		return Component.translatable("skill.ultimateskyblock." + this.id);
	}

	/**
	 * Scans values() in declaration order and returns null for an unknown or null id, because
	 * equals is case-sensitive; "mining" finds MINING but "Mining" finds nothing.
	 */
	public static @Nullable Skill byId(String id) {
		for (final Skill skill : values()) {
			if (skill.id.equals(id)) {
				return skill;
			}
		}
		return null;
	}
}
