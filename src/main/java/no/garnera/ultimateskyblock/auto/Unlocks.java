package no.garnera.ultimateskyblock.auto;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.hall.HallRewards;
import no.garnera.ultimateskyblock.progress.SkyTriggers;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.world.SkyblockRecipes;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The automation pieces, each opened by a config switch and a hall reward. Gates each piece's
 * recipe and tells players when a reward opens pieces for them.
 */
public final class Unlocks {

	/** One piece — its recipe path, its hint, and the hall reward behind it. */
	public enum Piece {
		COPPER_HOPPER(HallRewards.Effect.WORKS, "copper_hopper", "recipe_copper_hopper"),
		/**
		 * No recipe means no gate and no hint. The piece still counts as open through its flag and
		 * reward.
		 */
		FARM_LEDGER(HallRewards.Effect.WORKS, null, null), // no recipe
		STOCK_BOOK(HallRewards.Effect.STOREHOUSE, "stock_book", "recipe_stock_book"),
		WAYBARREL(HallRewards.Effect.WAYBARREL, "waybarrel", "recipe_waybarrel");

		final HallRewards.Effect effect;
		final @Nullable String recipe;
		/** The hint shown once the piece is open, if any. */
		final @Nullable String hint;

		Piece(HallRewards.Effect effect, @Nullable String recipe, @Nullable String hint) {
			this.effect = effect;
			this.recipe = recipe;
			this.hint = hint;
		}

		/**
		 * The config is read on every call, so a change to a switch takes effect without a
		 * restart.
		 */
		boolean flag() {
			SkyblockConfig c = SkyblockConfig.get();
			return switch (this) {
				case COPPER_HOPPER -> c.copperHopperEnabled;
				case FARM_LEDGER -> c.farmLedgerEnabled;
				case STOCK_BOOK -> c.storehouseEnabled;
				case WAYBARREL -> c.waybarrelEnabled;
			};
		}

		public @Nullable Identifier recipeId() {
			return recipe == null ? null : Identifier.fromNamespaceAndPath("ultimateskyblock", recipe);
		}
	}

	private Unlocks() {}

	/**
	 * Is this piece open? On skyblock, switched on in the config, and its hall reward held.
	 */
	public static boolean open(MinecraftServer server, Piece piece) {
		return SkyblockState.isSkyblock(server)
			&& piece.flag()
			&& HallRewards.has(server, piece.effect);
	}

	/**
	 * Gates the pieces' recipes, and tells players about open pieces when a hall reward is
	 * granted and when a player joins.
	 */
	public static void register() {
		for (Piece piece : Piece.values()) {
			Identifier id = piece.recipeId();
			// The gate is checked per server when used, so a recipe follows the current config and
			// rewards.
			if (id != null) SkyblockRecipes.gate(id, server -> open(server, piece));
		}
		// a reward granted: tell every player online
		HallRewards.listen((server, effect) -> {
			for (ServerPlayer player : server.getPlayerList().getPlayers()) tell(server, player, effect);
		});
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server)
			-> server.execute(() -> joined(server, handler.player)));
	}

	/** Tells a joining player about every reward's open pieces. */
	public static void joined(MinecraftServer server, ServerPlayer player) {
		for (HallRewards.Effect effect : HallRewards.Effect.values()) tell(server, player, effect);
	}

	/**
	 * Tells this player what the reward opens: the reward trigger when an open piece has a
	 * recipe, and the hint of each open piece that has one.
	 */
	private static void tell(MinecraftServer server, ServerPlayer player, HallRewards.Effect effect) {
		Set<Piece> open = EnumSet.noneOf(Piece.class);
		boolean recipe = false;
		for (Piece piece : Piece.values()) {
			if (piece.effect != effect || !open(server, piece)) continue;
			open.add(piece);
			// The trigger is sent once per reward, however many open pieces have recipes.
			recipe |= piece.recipe != null;
		}
		// The reward name is lowercased with Locale.ROOT, so the trigger id does not depend on the
		// server's locale.
		if (recipe) SkyTriggers.HALL_REWARD.trigger(player, effect.name().toLowerCase(Locale.ROOT));
		for (Piece piece : open) {
			if (piece.hint != null) Hints.on(player, piece.hint);
		}
	}

	/** Is any of these pieces open? */
	static boolean anyOpen(MinecraftServer server, Set<Piece> pieces) {
		return pieces.stream().anyMatch(piece -> open(server, piece));
	}
}
