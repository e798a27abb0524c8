/*
 * Records each islet kind the team stands on as a "kind=dimension=biome" string in a team set,
 * lists those kinds as trades on a Skyforge page, and turns a trade into an item that carries the
 * string in a data component. page() remembers in AT which forge each player opened. forge(), run
 * by the page's command buttons, needs that remembered forge to still be a hot SkyforgeBlock
 * nearby before it charges emeralds and diamonds. raise() reads the component back, places the
 * islet's structure template ahead of the player and repaints the biome around it through
 * fillBiome. The core price climbs with the team's FORGED counter up to a configured cap.
 */
package no.garnera.ultimateskyblock.forge;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.Codec;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.item.v1.ItemComponentTooltipProviderRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.lore.Links;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.sound.Sfx;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.gen.IsletStructure;

import org.jspecify.annotations.Nullable;

/**
 * Island cores: islet kinds the team has stood on can be forged into cores at a hot Skyforge, and a core raises
 * its islet ahead of the player, laying the islet's biome across the chunks around it.
 */
public final class IsletCores {
    private IsletCores() {}

    /** An islet kind with the dimension and biome it was found in. */
    public record Kind(String kind, ResourceKey<Level> dimension, Identifier biome) {

	/**
	 * Needs exactly three parts split on "="; for example
	 * "reef=minecraft:overworld=minecraft:plains" gives kind "reef". An empty string, an extra "="
	 * or an identifier that tryParse rejects all yield null, and every caller treats null as
	 * unusable.
	 */
	@Nullable static Kind parse(String entry) {
	    String[] p = entry.split("=");
	    var dim = p.length == 3 ? Identifier.tryParse(p[1]) : null;
	    var biome = p.length == 3 ? Identifier.tryParse(p[2]) : null;
	    return dim == null || biome == null ? null
		    : new Kind(p[0], ResourceKey.create(Registries.DIMENSION, dim), biome);
	}

	/**
	 * Inverse of parse: the output parses back to an equal Kind as long as the kind contains no
	 * "=".
	 */
	String entry() { return kind + "=" + dimension.identifier() + "=" + biome; }

	/** The kind's chart name — a {@code chart.ultimateskyblock.islet.*} lang key. */
	Component name() { return Component.translatable("chart.ultimateskyblock.islet." + kind); }
    }

    /** Team distinct set: every islet kind the team has stood on, as {@code kind=dimension=biome}. */
    public static final String KINDS = "islet_kinds";
    /** Team counter: island cores forged — drives the emerald price. */
    public static final String FORGED = "ultimateskyblock:islet_cores_forged";

    /** Player counter: cores raised. */
    public static final String RAISED = "ultimateskyblock:islets_raised";

    /** The core's data: which islet it carries. */
    public static final DataComponentType<String> CORE = Registry.register(
	    BuiltInRegistries.DATA_COMPONENT_TYPE,
	    Identifier.fromNamespaceAndPath("ultimateskyblock", "islet_core"),
	    DataComponentType.<String>builder()
		    .persistent(Codec.STRING)
		    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
		    .build());

    /** The skyforge each player last opened, by player UUID. */
    private static final java.util.Map<java.util.UUID, net.minecraft.core.GlobalPos> AT = new java.util.HashMap<>();

    /** Islet structure paths end in the kind: {@code ultimateskyblock:islet/<kind>}. */
    private static final String ISLET = "islet/";

    /** Page line width. */
    private static final int WIDE = 300;

    /** Close enough to be standing at the forge to trade. */
    private static final double STAND = 8.0;

    /**
     * Must run once at startup, because it registers the component tooltip, the AT cleanup hook
     * and the command that the forge page's buttons execute.
     */
    public static void register() {
	// Adds the two tooltip lines only when the stored string parses, so a malformed component
	// shows no extra lines.
	ItemComponentTooltipProviderRegistry.addLast(CORE, (dataComponent) -> (context, consumer, type, components) -> {
	    Kind kind = Kind.parse(dataComponent);
	    if (kind != null) {
		consumer.accept(kind.name().copy().withStyle(ChatFormatting.AQUA));
		consumer.accept(Component.translatable("item.ultimateskyblock.islet_core.tip")
			.withStyle(ChatFormatting.GRAY));
	    }
	});

	// AT is static and outlives a server, so clearing it on stop keeps one world's forge positions
	// out of the next.
	ServerLifecycleEvents.SERVER_STOPPED.register(server -> AT.clear());

	// Builds "skyblock forge core <kind>", the exact text that page() puts on its buttons; word()
	// means a kind must be a single unquoted word.
	CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) ->
		dispatcher.register(Commands.literal("skyblock")
			.then(Commands.literal("forge")
				.then(Commands.literal("core")
					.then(Commands.argument("kind", StringArgumentType.word())
						.executes(ctx -> forge(
							ctx.getSource().getPlayerOrException(),
							StringArgumentType.getString(ctx, "kind"))))))));
    }

    /** A player stood in an islet structure: record its kind for the team. */
    public static void visited(ServerLevel level, StructureStart structure, BlockPos topper) {
	// The key is null for an unregistered structure, and the biome is read at the topper's block,
	// so the recorded biome is the one under that point.
	var key = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure.getStructure());
	var biome = level.getBiome(topper).unwrapKey().map(ResourceKey::identifier);
	// Only paths under "islet/" count: "islet/reef" yields kind "reef" and any other structure is
	// ignored.
	if (key == null || biome.isEmpty() || !key.getPath().startsWith(ISLET)) return;
	String kind = key.getPath().substring(ISLET.length());

	// Fires on every visit, repeats included, before the duplicate check below.
	Links.atom(level.getServer(), "stand:" + kind);
	TeamState state = TeamState.get(level.getServer());
	// Matching on "kind=" rather than the bare kind keeps "reef" from matching "reef_big". The
	// first dimension and biome recorded for a kind stay; later visits elsewhere never replace
	// them.
	if (state.distinct(KINDS).stream().noneMatch(e -> e.startsWith(kind + "="))) {
	    state.addDistinct(KINDS, new Kind(kind, level.dimension(), biome.get()).entry());
	}
    }

    /** The islet kinds the team can forge cores for. */
    public static java.util.List<Kind> kinds(MinecraftServer server) {
	// Entries that no longer parse are dropped silently, so a kind shows up in trades only while
	// its stored string is valid.
	java.util.List<Kind> out = new java.util.ArrayList<>();
	for (String e : TeamState.get(server).distinct(KINDS)) {
	    var kind = Kind.parse(e);
	    if (kind != null) out.add(kind);
	}
	return out;
    }

    /** An island core for {@code kind}. */
    public static ItemStack core(Kind kind) {
	// The item is only as valid as the string it carries; raise() rejects a core whose string
	// fails to parse.
	ItemStack stack = new ItemStack(ModItems.ISLET_CORE);
	stack.set(CORE, kind.entry());
	return stack;
    }

    /** What a core costs today: rising with each core the team has forged, up to the cap. */
    public static int emeralds(MinecraftServer server) {
	// Linear price with a cap: with a base of 16, a step of 4 and a cap of 64, five cores forged
	// gives 16 + 20 = 36, and twenty gives 96, which the cap cuts to 64.
	SkyblockConfig cfg = SkyblockConfig.get();
	return (int) Math.min(cfg.coreEmeraldCap,
		cfg.coreEmeralds + cfg.coreEmeraldStep * TeamState.get(server).counter(FORGED));
    }

    /** The forge page: the forge's state, the Starforge and Tempering costs, and the core trades. */
    public static void page(ServerPlayer player, net.minecraft.server.level.ServerLevel level, BlockPos barrel) {
	// Stored before anything else so that forge(), reached later through a button, can check the
	// player against this forge; immutable() keeps a mutable position from being held here.
	AT.put(player.getUUID(), net.minecraft.core.GlobalPos.of(level.dimension(), barrel.immutable()));
	SkyblockConfig cfg = SkyblockConfig.get();
	java.util.List<PageBlock> lines = new java.util.ArrayList<>();
	// Lines are added in order: hot or cold state, Starforge cost, Tempering cost, then the core
	// summary, or a none notice when the team has no kinds.
	lines.add(line(Component.translatable(
		Skyforge.hot(level, barrel) ? "message.ultimateskyblock.skyforge.hot"
			: "message.ultimateskyblock.skyforge.cold").withStyle(ChatFormatting.GOLD)));
	lines.add(line(Component.translatable("message.ultimateskyblock.skyforge.starforge",
		cfg.skyforgeGemBlocks, cfg.skyforgeNetheriteBlocks)));
	lines.add(line(Component.translatable("message.ultimateskyblock.skyforge.temper",
		Skyforge.temperEmeralds(level.getServer()), cfg.temperDiamonds)));
	List<Kind> kinds = kinds(level.getServer());
	lines.add(line(kinds.isEmpty()
		? Component.translatable("skyforge.ultimateskyblock.cores_none")
		: Component.translatable("skyforge.ultimateskyblock.cores",
			emeralds(level.getServer()), cfg.coreDiamonds)));
	java.util.List<PageButton> rows = new java.util.ArrayList<>();
	// The price and inventory counts are taken once when the page opens, and every row shares
	// them; forge() checks them again when the trade runs.
	int ems = emeralds(level.getServer());
	int haveEms = player.getInventory().countItem(net.minecraft.world.item.Items.EMERALD);
	int haveDias = player.getInventory().countItem(net.minecraft.world.item.Items.DIAMOND);
	var coreItem = net.minecraft.core.registries.BuiltInRegistries.ITEM
		.getKey(no.garnera.ultimateskyblock.content.ModItems.ISLET_CORE);
	for (Kind kind : kinds) {
	    Component name = Component.translatable("skyforge.ultimateskyblock.core_button", kind.name());
	    // An emerald shortfall is reported before a diamond shortfall, so only one is shown; null
	    // means the player can pay both.
	    Component short_ = haveEms < ems
		    ? Component.translatable("screen.ultimateskyblock.ledger.short_of",
			    new ItemStack(net.minecraft.world.item.Items.EMERALD).getHoverName(),
			    haveEms, ems)
		    : haveDias < cfg.coreDiamonds
			    ? Component.translatable("screen.ultimateskyblock.ledger.short_of",
				    new ItemStack(net.minecraft.world.item.Items.DIAMOND).getHoverName(),
				    haveDias, cfg.coreDiamonds)
			    : null;
	    // An affordable row runs the forge command; a short row is disabled and shows the
	    // shortfall. Both kinds of row get the same cost dress and confirmation text.
	    PageButton button = (short_ == null
		    ? Pages.row(name, Component.translatable("skyforge.ultimateskyblock.core_tip"),
			    "skyblock forge core " + kind.kind())
		    : Pages.disabled(name, short_, WIDE))
		    .withDress(PageButton.Dress.row(coreItem, 0, net.minecraft.network.chat.Component.empty())
			    .withCosts(java.util.List.of(
				    new PageButton.Cost(Identifier.withDefaultNamespace("emerald"), ems, haveEms),
				    new PageButton.Cost(Identifier.withDefaultNamespace("diamond"), cfg.coreDiamonds,
					    haveDias)))
			    .withConfirm(Component.translatable(
				    "screen.ultimateskyblock.ledger.forge.core_confirm",
				    name, ems, cfg.coreDiamonds)));
	    rows.add(button);
	}
	Pages.open(player, "skyforge_cores",
		net.minecraft.network.chat.Component.translatable("block.ultimateskyblock.skyforge"),
		lines, rows, 2, null);
    }

    /** A text line at page width. */
    private static PageBlock.Text line(Component text) {
	return new PageBlock.Text(text, WIDE);
    }

    /** Whether the player still stands by the hot skyforge they last opened. */
    static boolean atForge(ServerPlayer player) {
	// Requires all of: a remembered forge, the same dimension, a SkyforgeBlock still at that spot,
	// distance within STAND (squared, so within 64), and the forge still hot.
	var at = AT.get(player.getUUID());
	return at != null && at.dimension() == player.level().dimension()
		&& player.level().getBlockState(at.pos()).getBlock() instanceof SkyforgeBlock
		&& player.distanceToSqr(Vec3.atCenterOf(at.pos())) <= STAND * STAND
		&& Skyforge.hot(player.level(), at.pos());
    }

    /**
     * Returns 1 on success and 0 on any refusal. It checks position first, then whether the team
     * knows the kind, so typing the command for a kind never visited fails, and then whether the
     * player can pay.
     */
    public static int forge(ServerPlayer player, String kindString) {
	MinecraftServer server = player.level().getServer();
	if (!atForge(player)) {
	    Overlay.send(player, Component.translatable("message.ultimateskyblock.skyforge.cold")
		    .withStyle(ChatFormatting.GRAY));
	    return 0;
	}
	Kind kind = kinds(server).stream().filter(k -> k.kind().equals(kindString)).findFirst().orElse(null);
	if (kind == null) {
	    Overlay.send(player, Component.translatable("message.ultimateskyblock.core_unknown")
		    .withStyle(ChatFormatting.GRAY));
	    return 0;
	}
	int emeralds = emeralds(server);
	int diamonds = SkyblockConfig.get().coreDiamonds;
	var inventory = player.getInventory();
	// Both counts are checked before anything is taken, so a refusal costs nothing.
	if (inventory.countItem(Items.EMERALD) < emeralds || inventory.countItem(Items.DIAMOND) < diamonds) {
	    Overlay.send(player, Component.translatable("message.ultimateskyblock.core_needs",
			    emeralds, diamonds)
		    .withStyle(ChatFormatting.GRAY));
	    return 0;
	}

	Skyforge.take(inventory, Items.EMERALD, emeralds);
	Skyforge.take(inventory, Items.DIAMOND, diamonds);
	ItemStack core = core(kind);
	// If the inventory has no room, the core is dropped at the player rather than lost.
	if (!inventory.add(core)) player.drop(core, false, net.minecraft.util.Prediction.SERVER_ONLY);
	// Counted after the sale, so this core was sold at the old price and the next one costs one
	// step more.
	TeamState.get(server).add(FORGED, 1);
	Hints.deed(player, "skyforge_used");
	// atForge passed above only because an entry exists, and nothing between removes it, so barrel
	// is set here.
	var barrel = AT.get(player.getUUID());
	net.minecraft.server.level.ServerLevel level = player.level();
	level.playSound(null, barrel.pos(), Sfx.CORE_FORGED, SoundSource.BLOCKS, 1.0f, 1.0f);
	Signals.emit(level, barrel.pos().above(), Signals.Tier.MAJOR, Signals.cue("core.forged"));
	Overlay.send(player,
		Component.translatable("message.ultimateskyblock.core_forged", kind.name()));
	Timeline.note(server, "islet_core", kind.kind(), player);
	return 1;
    }

    /** Raise the core's islet ahead of the player, top layer level with the block they stand on. */
    public static boolean raise(ServerLevel level, ServerPlayer player, ItemStack stack) {
	// A stack without the component falls back to "", which parses to null and returns false with
	// no message.
	Kind carried = Kind.parse(stack.getOrDefault(CORE, ""));
	SkyblockConfig cfg = SkyblockConfig.get();
	if (carried == null) return false;
	// A core works only in the dimension where its islet was found.
	if (carried.dimension() != level.dimension()) {
	    Overlay.send(player, Component.translatable("message.ultimateskyblock.core_dimension", carried.name())
		    .withStyle(ChatFormatting.GRAY));
	    return false;
	}

	// Rebuilds "ultimateskyblock:islet/<kind>", the same path visited() cut the kind from.
	Identifier key = Identifier.fromNamespaceAndPath("ultimateskyblock", ISLET + carried.kind());
	var template = level.getStructureTemplateManager().get(key);
	var biome = level.registryAccess().lookupOrThrow(Registries.BIOME)
		.get(ResourceKey.create(Registries.BIOME, carried.biome()));
	if (template.isEmpty() || biome.isEmpty()) return false;

	Vec3i size = template.get().getSize();
	// The template row that should sit level with the ground; structures that are not an
	// IsletStructure default to 1.
	int topLayer = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(key)
		instanceof IsletStructure islet ? islet.topLayer() : 1;
	// Only the horizontal direction counts. When the player looks almost straight up or down, the
	// flattened length is near zero, so the facing direction is used instead.
	Vec3 look = player.getLookAngle();
	Vec3 ahead = new Vec3(look.x, 0, look.z);
	ahead = ahead.lengthSqr() < 1.0E-4
		? net.minecraft.world.phys.Vec3.atLowerCornerOf(player.getDirection().getUnitVec3i())
		: ahead.normalize();

	// Adds half the larger footprint so the near edge stays about coreDistance away: with
	// coreDistance 6 and a 15×11 template, reach is 13.5.
	double reach = cfg.coreDistance + Math.max((double) size.getX(), (double) size.getZ()) / 2.0;
	int cx = (int) Math.floor(player.getX() + ahead.x * reach);
	int cz = (int) Math.floor(player.getZ() + ahead.z * reach);
	int grassY = player.getBlockY() - 1;

	// Centers the footprint on cx, cz and sets Y so template layer topLayer lands on grassY: with
	// topLayer 3 and grassY 64, origin Y is 62, and layer 3 sits at 64.
	var origin = new BlockPos(cx - size.getX() / 2, grassY - topLayer + 1, cz - size.getZ() / 2);
	var clear = origin.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
	// Rejects placements that would touch the world's floor or ceiling before the block-by-block
	// scan.
	if (origin.getY() <= level.getMinY() || clear.getY() >= level.getMaxY()) {
	    Overlay.send(player, Component.translatable("message.ultimateskyblock.core_blocked")
		    .withStyle(ChatFormatting.GRAY));
	    return false;
	}
	// The template plus a one-block margin must be loaded and empty air.
	for (BlockPos pos : BlockPos.betweenClosed(
		origin.offset(-1, -1, -1), clear.offset(1, 1, 1))) {
	    // The scan stops at the first loaded-chunk or non-air failure; nothing has been placed
	    // yet, so a refusal leaves the world as it was.
	    if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
		Overlay.send(player, Component.translatable("message.ultimateskyblock.core_blocked")
			.withStyle(ChatFormatting.GRAY));
		return false;
	    }
	}

	template.get().placeInWorld(level, origin, origin, new net.minecraft.world.level.levelgen.structure.templatesystem
		.StructurePlaceSettings(), level.getRandom(), 3);

	// A square of the configured radius around the islet center, 24 blocks above and below the
	// ground, for example 65×49×65 blocks at radius 32.
	int biomeRadius = cfg.coreBiomeRadius;
	fillBiome(level, net.minecraft.world.level.levelgen.structure.BoundingBox.fromCorners(
		new BlockPos(cx - biomeRadius, grassY - 24, cz - biomeRadius),
		new BlockPos(cx + biomeRadius, grassY + 24, cz + biomeRadius)), biome.get());

	level.playSound(null, player.blockPosition(), Sfx.CORE_RAISE, SoundSource.BLOCKS, 1.0f, 1.0f);
	Signals.emit(level, BlockPos.containing(cx, grassY + 1, cz), Signals.Tier.MAJOR,
		Signals.cue("core.raise"));
	// A per-player count, while FORGED is kept for the whole team.
	Progress.addCounter(player, RAISED, 1);
	Overlay.send(player, Component.translatable("message.ultimateskyblock.core_raised", carried.name())
		.withStyle(ChatFormatting.GOLD));
	Timeline.note(level.getServer(), "islet_raised", carried.kind(), player);
	return true;
    }

    /** Re-skin every loaded chunk the box touches, then resend so the change holds on the client. */
    static void fillBiome(ServerLevel level,
	    net.minecraft.world.level.levelgen.structure.BoundingBox box, Holder<Biome> biome) {
	// Walks every chunk column the box overlaps. getChunk with load=false returns null for chunks
	// that are not loaded, and those are skipped, so their biomes stay unchanged.
	java.util.List<net.minecraft.world.level.chunk.ChunkAccess> touched = new java.util.ArrayList<>();
	for (int cz = net.minecraft.core.SectionPos.blockToSectionCoord(box.minZ()); cz
		<= net.minecraft.core.SectionPos.blockToSectionCoord(box.maxZ()); cz++) {
	    for (int cx = net.minecraft.core.SectionPos.blockToSectionCoord(box.minX()); cx
		    <= net.minecraft.core.SectionPos.blockToSectionCoord(box.maxX()); cx++) {
		net.minecraft.world.level.chunk.ChunkAccess chunk = level
			.getChunk(cx, cz, ChunkStatus.FULL, false);
		if (chunk == null) continue;
		// Each 4×4×4 biome cell is tested by its lowest block corner; cells inside the box get the
		// new biome and the rest keep their current one.
		chunk.fillBiomesFromNoise((qx, qy, qz) -> box.isInside(
			net.minecraft.core.QuartPos.toBlock(qx), net.minecraft.core.QuartPos.toBlock(qy),
			net.minecraft.core.QuartPos.toBlock(qz)) ? biome : chunk.getNoiseBiome(qx, qy, qz));
		// Marked unsaved so the new biomes are written to disk, and collected so clients can be
		// sent the change.
		chunk.markUnsaved();
		touched.add(chunk);
	    }
	}
	// Clients keep the biomes they already have unless these chunks are resent.
	if (!touched.isEmpty()) level.getChunkSource().chunkMap.resendBiomesForChunks(touched);
    }
}
