/*
 * Gives each favour a lowercase id and a price looked up in SkyblockConfig at each call; byId maps
 * an id back to its favour.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.Locale;

import no.garnera.ultimateskyblock.SkyblockConfig;

import org.jspecify.annotations.Nullable;

/**
 * The favours a player can buy, each priced from the config.
 */
public enum Favour {
	RUG_AGAIN,
	POST_NOW,
	SEND_FOR,
	SQUALL,
	STAY;

	/**
	 * Locale.ROOT keeps the lowercase id, such as "rug_again", independent of the default locale.
	 */
	private final String id = name().toLowerCase(Locale.ROOT);

	public String id() {
		return id;
	}

	public int price() {
		SkyblockConfig cfg = SkyblockConfig.get();
		return switch (this) {
			case RUG_AGAIN -> cfg.favourRugCost;
			case POST_NOW -> cfg.favourPostCost;
			case SEND_FOR -> cfg.favourSendCost;
			case SQUALL -> cfg.favourSquallCost;
			case STAY -> cfg.favourStayCost;
		};
	}

	public static @Nullable Favour byId(String id) {
		for (Favour favour : values()) {
			if (favour.id.equals(id)) {
				return favour;
			}
		}
		// Ids match case-sensitively, so "STAY" or an unknown id yields null.
		return null;
	}
}
