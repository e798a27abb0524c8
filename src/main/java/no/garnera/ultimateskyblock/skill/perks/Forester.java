/*
 * Runs the Forester oath's gameplay: block-use grafting and Bonsai potting, the heirloom seed
 * chest and banner items, and the return of seed chests lost below the world. register wires a
 * use-block hook, an entity-unload hook and server start/stop hooks. unloaded queues copies of
 * lost chests in FALLING, and tick later drains that queue through comeBack, which drops each copy
 * at an Oathstone, the island spawn or the world spawn. The static FALLING list and the running
 * server reference are the state these hooks share, and banner only adds patterns while running is
 * set.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathGlyph;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.oath.OathstoneBlock;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;
import no.garnera.ultimateskyblock.world.StarterIsland;

import org.jspecify.annotations.Nullable;

/**
 * <h2>Oath of the Forester.</h2>
 * The heir's kit: the {@code seed_chest} heirloom (one that drops into the void
 * falls back to the island), the lime banner, and three Woodcutting perks
 * (Graftmaster, Wildwood, Bonsai).
 */
public final class Forester {

	private Forester() {}

	// ---- Graftmaster graft preview ----
	/** Describes what a sneak-use graft would do at the given block. */
	public static String graftPreview(ServerPlayer player, BlockPos pos) {
		// Mirrors the checks in use, leafGraft and wartGraft so the text matches what a sneak-use
		// would do, but it changes nothing in the world.
		ServerLevel level = player.level();
		BlockState block = level.getBlockState(pos);
		ItemStack held = player.getMainHandItem();
		if (!Perk.GRAFTMASTER.has(player) || !scion(held)) {
			return "Grafting preview needs Graftmaster and a sapling or fungus in the main hand.";
		}
		if (PlacedBlocks.isPlaced(level, pos)) {
			return "Protected player-placed block; graft natural leaves or wart instead.";
		}
		// A fungus held against leaves lands here too, because leaf grafts take only saplings.
		if (block.is(BlockTags.LEAVES) && (!WoodcuttingPerks.naturalLeaves(block) || !held.is(ItemTags.SAPLINGS))) {
			return "Leaf graft needs non-persistent grown leaves and a sapling scion. The starter's persistent canopy is not eligible.";
		}
		// Logs and other blocks whose registry path does not end in _leaves give null here, so a
		// log falls through to the whole-trunk message.
		Item own = leafSapling(block.getBlock());
		if (block.is(Blocks.NETHER_WART_BLOCK)) own = Items.CRIMSON_FUNGUS;
		if (block.is(Blocks.WARPED_WART_BLOCK)) own = Items.WARPED_FUNGUS;
		// A matching scion turns into its kin, and any other scion gives the block's own species.
		// For example, oak leaves with an oak sapling give azalea, while oak leaves with a birch
		// sapling give oak saplings.
		Item result = own == null ? null : held.is(own) ? kin(own) : own;
		return result == null
				? "No leaf/wart graft for this combination. Whole-trunk grafts require the grown Forester gift and consume their eligible crown."
				: "Sneak-use graft: " + SkyblockConfig.get().graftmasterYield + " "
				+ new ItemStack(result).getHoverName().getString()
				+ ". Consumes this natural leaf/wart and "
				+ (Honed.has(player, Perk.GRAFTMASTER) ? "keeps your scion (Honed)." : "one held sapling/fungus.");
	}

	/** Graftmaster's fixed kin map. */
	private static final Map<Item, Item> KIN = Map.of(
			Items.OAK_SAPLING, Items.AZALEA,
			Items.BIRCH_SAPLING, Items.CHERRY_SAPLING, Items.JUNGLE_SAPLING, Items.MANGROVE_PROPAGULE,
			Items.DARK_OAK_SAPLING, Items.PALE_OAK_SAPLING, Items.AZALEA, Items.FLOWERING_AZALEA,
			Items.CRIMSON_FUNGUS, Items.WARPED_FUNGUS, Items.WARPED_FUNGUS, Items.CRIMSON_FUNGUS);

	/** The band around the island searched for the home-stone. */
	private static final int STONE_REACH = 32;
	/**
	 * Together with STONE_REACH these bound a 65 by 49 by 65 box around the island origin, running
	 * from 16 below to 32 above.
	 */
	private static final int STONE_BELOW = 16;
	private static final int STONE_ABOVE = 32;

	// ---- Whole-log graft ----
	/** The trunk scan cap. */
	private static final int TRUNK_MAX = 64;

	/** How long and in what colour a returned chest glows. */
	private static final int GLOW_TICKS = 200;
	/**
	 * GLOW_TICKS is 200 ticks, which is ten seconds at the normal 20 ticks per second.
	 */
	private static final int GLOW_COLOUR = 0x86D05E;

	/** A chest waiting for its voyage to the stone. */
	private record Falling(ItemStack stack) {}

	/**
	 * unloaded appends to this list and tick empties it, so a lost chest is returned on the tick
	 * after it leaves the world.
	 */
	private static final List<Falling> FALLING = new ArrayList<>();

	/**
	 * This is null before the server starts and after it stops, and banner reads it to reach the
	 * pattern registry.
	 */
	private static @Nullable MinecraftServer running;

	static void register() {
		UseBlockCallback.EVENT.register(Forester::use);
		// A seed chest that drops into the void returns to the Oathstone,
		// the island spawn, or the world spawn.
		ServerEntityEvents.ENTITY_UNLOAD.register(Forester::unloaded);
		ServerLifecycleEvents.SERVER_STARTED.register(s -> running = s);
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> running = null);
		// Both are handed as suppliers, so each call builds a fresh stack.
		OathTier.heirloom(Oath.FORESTER, Forester::seedChest);
		OathTier.banner(Oath.FORESTER, Forester::banner);
	}

	/** Forgets pending void chests and loaded seed chests. */
	static void clear() {
		FALLING.clear();
		SeedChestBlockEntity.clearLoaded();
	}

	/** Returns chests that fell into the void. */
	static void tick(MinecraftServer server) {
		if (FALLING.isEmpty()) return;
		// The copy is taken and the list cleared before iterating, so anything queued while chests
		// are returned waits for the next tick instead of changing the list mid-loop.
		List<Falling> due = List.copyOf(FALLING);
		FALLING.clear();
		for (Falling falling : due) comeBack(server, falling.stack());
	}

	/** Awake once the Forester holder has Woodcutting 12 or more. */
	public static boolean heirloomAwake(MinecraftServer server) {
		// With oaths inactive or no Forester holder recorded, the heirloom stays asleep.
		if (!Oaths.active(server)) return false;
		UUID heir = SkillState.get(server).holderOf(Oath.FORESTER.id());
		return heir != null && Skills.level(server, heir, Skill.WOODCUTTING) >= 12;
	}

	/** A planted tree grew: one deed toward each Forester perk. */
	public static void treeGrown(ServerPlayer planter) {
		// Each of the three Forester perks gets the same deed increment for a single grown tree.
		for (Perk estate : new Perk[] {Perk.GRAFTMASTER, Perk.WILDWOOD, Perk.BONSAI}) {
			Deeds.add(planter, estate, 0, 1);
		}
	}

	// ============================ Artifacts ============================

	/** The Forester's heirloom seed chest item. */
	public static ItemStack seedChest() {
		ItemStack stack = new ItemStack(ModBlocks.SEED_CHEST);
		// The configured seed chest range is passed into the lore translation, and italics are
		// turned off so the lore reads as plain grey text.
		stack.set(DataComponents.LORE, new ItemLore(List.of(
				Component.translatable("block.ultimateskyblock.seed_chest.lore",
								SkyblockConfig.get().seedChestRange)
						.withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)))));
		stack.set(DataComponents.RARITY, Rarity.RARE);
		return stack;
	}

	/** The Forester's lime banner with brown and green patterns. */
	public static ItemStack banner() {
		ItemStack stack = new ItemStack(Items.BANNER.lime());
		MinecraftServer server = running;
		// With no running server there is no registry to look patterns up in, so the banner stays
		// plain lime with only its name and rarity. addIfRegistered skips any pattern the registry
		// lacks.
		if (server != null) {
			HolderGetter<BannerPattern> patterns = server.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
			stack.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers.Builder()
					.addIfRegistered(patterns, BannerPatterns.STRIPE_CENTER, DyeColor.BROWN)
					.addIfRegistered(patterns, BannerPatterns.HALF_HORIZONTAL, DyeColor.GREEN)
					.addIfRegistered(patterns, BannerPatterns.TRIANGLES_BOTTOM, DyeColor.BROWN)
					.addIfRegistered(patterns, BannerPatterns.CURLY_BORDER, DyeColor.GREEN).build());
		}
		stack.set(DataComponents.ITEM_NAME, Component.translatable("item.ultimateskyblock.forester_banner"));
		stack.set(DataComponents.RARITY, Rarity.RARE);
		return stack;
	}

	// ---- Graftmaster — leaf/wart graft ----
	private static InteractionResult use(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
		if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)) {
			return InteractionResult.PASS;
		}
		// Fake players, spectators and worlds with oaths inactive never trigger any Forester
		// action.
		if (player instanceof FakePlayer || player.isSpectator()
				|| !Oaths.active(level.getServer())) {
			return InteractionResult.PASS;
		}
		ItemStack held = player.getItemInHand(hand);
		BlockPos pos = hit.getBlockPos();
		BlockState state = level.getBlockState(pos);
		// Bonsai — pot a stump you own with a flower pot.
		if (held.is(Items.FLOWER_POT) && state.is(ModBlocks.STUMP)) {
			return pot(player, level, pos, state, held);
		}
		// Graftmaster — sneak with a sapling or fungus.
		if (!player.isShiftKeyDown() || !scion(held) || !Oaths.sworn(player, Oath.FORESTER)) {
			return InteractionResult.PASS;
		}
		boolean master = Perk.GRAFTMASTER.has(player);
		// Honed only counts when the player also has Graftmaster, and it keeps the scion from
		// being consumed.
		boolean keep = master && Honed.has(player, Perk.GRAFTMASTER);
		// Natural leaves end here either way, so a non-master, or a master holding a fungus, gets
		// PASS rather than a log or wart graft.
		if (WoodcuttingPerks.naturalLeaves(state)) {
			return master && held.is(ItemTags.SAPLINGS)
					? leafGraft(player, level, pos, state, held, keep) : InteractionResult.PASS;
		}
		if (!state.is(Blocks.NETHER_WART_BLOCK) && !state.is(Blocks.WARPED_WART_BLOCK)) {
			// Whole-log graft: a grown Forester with a sapling on a natural log,
			// holding no axe.
			if (!state.is(BlockTags.LOGS) || !held.is(ItemTags.SAPLINGS)
					|| PlacedBlocks.isPlaced(level, pos) || !OathTier.grown(player, Oath.FORESTER)
					|| player.getMainHandItem().is(ItemTags.AXES)
					|| player.getOffhandItem().is(ItemTags.AXES)) {
				return InteractionResult.PASS;
			}
			return wholeGraft(player, level, pos, state, held, master, keep);
		}
		// Only wart blocks reach here, and they need Graftmaster and must not be player-placed.
		if (!master || PlacedBlocks.isPlaced(level, pos)) return InteractionResult.PASS;
		return wartGraft(player, level, pos, state, held, keep);
	}

	/** A held scion for the leaf and wart graft families. */
	private static boolean scion(ItemStack stack) {
		return stack.is(ItemTags.SAPLINGS) || stack.is(Items.CRIMSON_FUNGUS) || stack.is(Items.WARPED_FUNGUS);
	}

	/** The registry path seam for {@code *_leaves} → {@code *_sapling}. */
	static @Nullable Item leafSapling(Block leaves) {
		// Only the block key's path is used and the sapling is looked up in the default namespace.
		// A leaf block whose derived path has no item there gives null.
		String path = BuiltInRegistries.BLOCK.getKey(leaves).getPath();
		if (!path.endsWith("_leaves")) return null;
		String wood = path.substring(0, path.length() - "_leaves".length());
		String saplingPath = switch (wood) {
			// For example, azalea_leaves gives azalea, mangrove_leaves gives mangrove_propagule,
			// and oak_leaves gives oak_sapling.
			case "azalea", "flowering_azalea" -> wood;
			case "mangrove" -> "mangrove_propagule";
			default -> wood + "_sapling";
		};
		return BuiltInRegistries.ITEM
				.getOptional(Identifier.withDefaultNamespace(saplingPath))
				.orElse(null);
	}

	/** Graftmaster's kin of a scion, or null if it has none. */
	static @Nullable Item kin(Item sapling) {
		return KIN.get(sapling);
	}

	private static InteractionResult leafGraft(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState leaves,
			ItemStack held, boolean keep) {
		Item own = leafSapling(leaves.getBlock());
		Item result = own == null ? null : held.is(own) ? kin(own) : own;
		// A null result, such as flowering azalea leaves grafted with flowering azalea, passes the
		// click on untouched.
		return result == null ? InteractionResult.PASS : grafted(player, level, pos, held, keep,
				new ItemStack(result, SkyblockConfig.get().graftmasterYield));
	}

	private static InteractionResult wartGraft(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState wart,
			ItemStack held, boolean keep) {
		Item own = wart.is(Blocks.NETHER_WART_BLOCK) ? Items.CRIMSON_FUNGUS : Items.WARPED_FUNGUS;
		// Both fungi are keys in KIN, so result is never null here. For example, crimson fungus on
		// a nether wart block yields warped fungus.
		Item result = held.is(own) ? kin(own) : own;
		return grafted(player, level, pos, held, keep, new ItemStack(result, SkyblockConfig.get().graftmasterYield));
	}

	private static InteractionResult grafted(ServerPlayer player, ServerLevel level, BlockPos pos, ItemStack held,
			boolean keep, ItemStack result) {
		// The scion is paid before the block goes, and destroyBlock with false drops nothing, so
		// the graft yield is the only output.
		if (!keep) held.consume(1, player);
		WoodcuttingPerks.give(player, result);
		level.destroyBlock(pos, false, player);
		level.playSound(null, pos, SoundEvents.GRASS_PLACE, SoundSource.PLAYERS, 1F, 1.3F);
		return InteractionResult.SUCCESS;
	}

	/**
	 * Whole-log graft: clears the trunk's own crown and pays saplings of its
	 * majority leaf species.
	 */
	private static InteractionResult wholeGraft(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState log,
			ItemStack held, boolean master, boolean keep) {
		// Only the crown is cleared later, and the trunk logs stay in place.
		Set<BlockPos> trunk = trunk(level, pos, log.getBlock());
		Set<BlockPos> crown = CrownFall.own(level, trunk);
		// Crown-majority species decides the kin; a crownless strip is told, not punished.
		Map<Block, Integer> kinds = new HashMap<>();
		for (BlockPos leaf : crown) {
			kinds.merge(level.getBlockState(leaf).getBlock(), 1, Integer::sum);
		}
		// The leaf block with the most crown positions wins. On a tie, the entry HashMap iteration
		// reaches first wins, and an empty crown gives null.
		Block leaves = kinds.entrySet().stream()
				.max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
		Item own = leaves == null ? null : leafSapling(leaves);
		// Reaching here, with no crown or with a majority leaf that has no sapling item, consumes
		// nothing and changes no blocks.
		if (own == null) {
			PerkKey.dull(player);
			Overlay.send(player, Component.translatable("message.ultimateskyblock.graft_no_crown")
					.withStyle(ChatFormatting.GRAY));
			return InteractionResult.FAIL;
		}
		// For example, an oak crown grafted by a master holding an oak sapling pays azalea, while
		// a non-master gets oak saplings.
		Item result = master && held.is(own) && kin(own) != null ? kin(own) : own;
		SkyblockConfig cfg = SkyblockConfig.get();
		// The count from WoodRules is multiplied by the Graftmaster yield, with a floor of 1, and
		// non-masters get times 1. For example, a base of 3 with a yield of 2 pays 6.
		int saplings = WoodRules.wholeGraft(crown.size(), saplingChance(own),
				cfg.wholeGraftShare, 1) * (master ? Math.max(1, cfg.graftmasterYield) : 1);
		int shown = 0;
		for (BlockPos leaf : crown) {
			// The state is read before the block is set to air so the particles can show that
			// leaf's texture. Setting air with setBlock drops no items.
			BlockState state = level.getBlockState(leaf);
			level.setBlock(leaf, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			// Particles go out only at every fourth leaf: the 1st, 5th, 9th and so on.
			if (shown++ % 4 == 0) {
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
						leaf.getX() + 0.5, leaf.getY() + 0.5, leaf.getZ() + 0.5, 3, 0.3, 0.3, 0.3, 0.0);
			}
		}
		if (!keep) held.consume(1, player);
		WoodcuttingPerks.give(player, new ItemStack(result, saplings));
		level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.PLAYERS, 1.2F, 1.2F);
		Overlay.send(player, Component.translatable("message.ultimateskyblock.graft_whole",
				saplings, new ItemStack(result).getHoverName()).withStyle(ChatFormatting.GREEN));
		return InteractionResult.SUCCESS;
	}

	/** Per-species sapling chance for whole grafts; mangrove pays none. */
	static double saplingChance(Item sapling) {
		// Any sapling not listed here, including kin items, gets the default rate.
		if (sapling == Items.JUNGLE_SAPLING) return 0.025;
		if (sapling == Items.MANGROVE_PROPAGULE) return 0.0;
		return 0.05; // oak/spruce/birch/dark oak/pale oak/cherry/azalea
	}

	/** Connected natural same-species logs from the clicked trunk, capped at {@link #TRUNK_MAX}. */
	private static Set<BlockPos> trunk(ServerLevel level, BlockPos from, Block log) {
		Set<BlockPos> trunk = new HashSet<>();
		Deque<BlockPos> queue = new ArrayDeque<>();
		// The clicked log joins without the placed check, because use has already rejected a
		// placed start.
		trunk.add(from.immutable());
		queue.add(from.immutable());
		while (!queue.isEmpty() && trunk.size() < TRUNK_MAX) {
			BlockPos at = queue.poll();
			// The search takes in all 26 neighbours, diagonals included, so branching trunks are
			// followed. betweenClosed reuses one mutable position, which is why each one is copied
			// with immutable() before it is stored.
			for (BlockPos near : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1))) {
				BlockPos next = near.immutable();
				// The cap is checked again inside the loop so one block's neighbours cannot push
				// the set past TRUNK_MAX.
				if (trunk.size() >= TRUNK_MAX || trunk.contains(next)) continue;
				// Only logs of exactly the clicked block type join, so a touching tree of another
				// species is left out.
				if (level.getBlockState(next).is(log) && !PlacedBlocks.isPlaced(level, next)) {
					trunk.add(next);
					queue.add(next);
				}
			}
		}
		return trunk;
	}

	// ---- Bonsai — pot a stump you own ----
	private static InteractionResult pot(ServerPlayer player, ServerLevel level, BlockPos pos,
			BlockState stump, ItemStack held) {
		WoodState.Spot spot = WoodState.get(level.getServer()).stump(level, pos);
		// A stump with no WoodState record, or one owned by another player, passes silently.
		if (!Perk.BONSAI.has(player) || spot == null || !spot.owner().equals(player.getUUID())) {
			return InteractionResult.PASS;
		}
		BonsaiPotBlock.pot(level, pos, stump);
		held.consume(1, player);
		level.playSound(null, pos, SoundEvents.DECORATED_POT_INSERT, SoundSource.BLOCKS, 1F, 1.1F);
		return InteractionResult.SUCCESS;
	}

	// ---- Seed chest lost to the void ----
	private static void unloaded(Entity entity, ServerLevel level) {
		// Only discarded item entities holding a seed chest and already below the level's minimum
		// Y count. Other unloads, such as chunk unloads or pickups, are ignored.
		if (!(entity instanceof ItemEntity item) || item.getItem().isEmpty()
				|| !item.getItem().is(ModBlocks.SEED_CHEST.asItem())
				|| entity.getRemovalReason() != Entity.RemovalReason.DISCARDED
				|| item.getY() >= level.getMinY()) {
			return;
		}
		// The entity is going away, so a copy of its stack is queued.
		FALLING.add(new Falling(item.getItem().copy()));
	}

	private static void comeBack(MinecraftServer server, ItemStack stack) {
		ServerLevel overworld = server.overworld();
		BlockPos island = SkyblockState.get(server).island();
		BlockPos stone = island == null ? null : oathstone(overworld, island);
		// The drop point falls back from the spot above an Oathstone, to the island spawn, to the
		// overworld respawn position, always in the overworld.
		BlockPos at = stone != null ? stone.above()
				: island != null ? StarterIsland.spawnFor(island) : overworld.getRespawnData().pos();
		// The 0.5 offsets centre the item on the block, and the velocity is zero so it does not
		// scatter.
		ItemEntity item = new ItemEntity(overworld, at.getX() + 0.5, at.getY() + 0.1, at.getZ() + 0.5,
				stack, 0, 0, 0);
		item.setDefaultPickUpDelay();
		overworld.addFreshEntity(item);
		overworld.playSound(null, at, SoundEvents.AMETHYST_BLOCK_CHIME,
				SoundSource.BLOCKS, 1F, 0.8F);
		Signals.emit(overworld, at,
				Signals.Tier.NOTABLE,
				Signals.cue("forester.drop"));
		// Glow the returned chest for every real player in the overworld.
		Glow.send(overworld.players().stream().filter(p -> !(p instanceof FakePlayer))
				.toList(), List.of(item), GLOW_COLOUR, GLOW_TICKS);
		// Only an online Forester holder is told. Both fallbacks, island spawn and world spawn,
		// use the _island message.
		UUID forester = SkillState.get(server).holderOf(Oath.FORESTER.id());
		ServerPlayer owner = forester == null ? null : server.getPlayerList().getPlayer(forester);
		if (owner != null) {
			Overlay.send(owner, Component.translatable(stone != null ? "message.ultimateskyblock.seed_chest_back"
					: "message.ultimateskyblock.seed_chest_back_island")
					.withStyle(ChatFormatting.GREEN));
		}
	}

	private static @Nullable BlockPos oathstone(ServerLevel level, BlockPos island) {
		@Nullable BlockPos any = null;
		for (BlockPos pos : BlockPos.betweenClosed(
				island.offset(-STONE_REACH, -STONE_BELOW, -STONE_REACH),
				island.offset(STONE_REACH, STONE_ABOVE, STONE_REACH))) {
			// Unloaded chunks are skipped, so the search never loads terrain and can miss a stone
			// that lies in one.
			if (!level.isLoaded(pos)) continue;
			BlockState state = level.getBlockState(pos);
			if (state.is(ModBlocks.OATHSTONE)) {
				// An Oathstone with the Forester glyph wins at once. Otherwise the first Oathstone
				// met in scan order is kept as the fallback.
				if (state.getValue(OathstoneBlock.OATH) == OathGlyph.FORESTER) {
					return pos.immutable();
				}
				if (any == null) any = pos.immutable();
			}
		}
		return any;
	}
}
