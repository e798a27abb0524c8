/*
 * Records a box of blocks into a book's custom data and later rebuilds it near the player, one
 * block at a time. Shift-using a block with a blank book stores a first corner in CORNERS; a
 * second shift-use in the same dimension scans the box, filters each block through recorded, sorts
 * the cells by ORDER and writes the Plan through its codec. Shift-using a block with a written
 * book stands a Ghost in GHOSTS, and tick then calls build, which pays through take and places the
 * lowest ready cell while outline keeps resending the unbuilt positions. Shift-use in the air
 * rewrites the plan a quarter turned, and none of the handlers run until register has been called.
 */
package no.garnera.ultimateskyblock.skill.perks.delver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Tended;
import no.garnera.ultimateskyblock.skill.perks.Crate;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * The Blueprint turns a writable book into a measured plan: two shift-clicked
 * corners record the region between, which can then be stood as a ghost of
 * outlined blocks and filled one block at a time from unfavourited materials
 * in the pack or the Crate.
 */
public final class Blueprint {
    /**
     * Key of the plan inside the item's custom data; plan reads it and write stores it, so both
     * must agree.
     */
    private static final String KEY = "ultimateskyblock:blueprint";
    /**
     * Colour handed to Glow.blocks for every ghost outline.
     */
    private static final int GHOST_COLOUR = 0xE6953A;
    /**
     * Outlines are resent when game time is a multiple of this value.
     */
    private static final int OUTLINE_TICKS = 20;
    /**
     * Block distance from the ghost's box within which outlines are resent; tick compares it
     * squared.
     */
    private static final double SEEN_FROM = 32.0;

    /**
     * Returns an empty list when the main hand holds no plan; otherwise a size header, one line
     * per item, and a closing hint.
     */
    public static List<String> materials(ServerPlayer player) {
        Plan plan = plan(player.getMainHandItem());
        if (plan == null) return List.of();
        // Insertion order keeps the item lines in the order first met in the sorted cells, so they
        // run from the bottom layer up.
        LinkedHashMap<Item, Integer> needed = new LinkedHashMap<>();
        // Several cells can share an item, so merge sums their costs: three double stone slabs
        // give stone slab 2 + 2 + 2 = 6.
        for (Cell c : plan.cells()) needed.merge(c.state().getBlock().asItem(), cost(c.state()), Integer::sum);
        ArrayList<String> out = new ArrayList<>();
        out.add("Held blueprint: " + plan.width() + " x " + plan.height() + " x " + plan.depth() + ". Materials below describe the complete capture, not just a partly built ghost.");
        needed.forEach((item, count) -> {
            // Counts only unfavourited stacks outside equipment and never looks in the Crate; with
            // need 6 and 4 held the line reports 2 still needed.
            int held = player.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(item) && !Favorites.is(s)).mapToInt(ItemStack::getCount).sum();
            out.add(new ItemStack(item).getHoverName().getString() + ": need " + count + ", unfavourited in pack " + held + ", still needed from Crate or gathering " + Math.max(0, count - held));
        });
        out.add("Rotate the held plan before placing its ghost. Inspect the ghost's orientation and clear space; construction checks each placement before payment. Cancel with the existing blueprint control without losing unspent materials.");
        return out;
    }

    /** One recorded block: its offset from the corner with the least coordinates. */
    record Cell(int x, int y, int z, BlockState state) {
        /**
         * These field names are the stored keys; renaming one makes books already written fail to
         * parse, and plan then returns null for them.
         */
        static final Codec<Cell> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("x").forGetter(Cell::x),
                Codec.INT.fieldOf("y").forGetter(Cell::y),
                Codec.INT.fieldOf("z").forGetter(Cell::z),
                BlockState.CODEC.fieldOf("state").forGetter(Cell::state)).apply(i, Cell::new));
    }

    /** The rectangle as recorded, footprint growing east and south from there. */
    record Plan(int width, int height, int depth, List<Cell> cells) {
        /**
         * Width, height and depth are stored beside the cells, because empty cells are not
         * recorded and the size cannot be rebuilt from them.
         */
        static final Codec<Plan> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("width").forGetter(Plan::width),
                Codec.INT.fieldOf("height").forGetter(Plan::height),
                Codec.INT.fieldOf("depth").forGetter(Plan::depth),
                Cell.CODEC.listOf().fieldOf("cells").forGetter(Plan::cells)).apply(i, Plan::new));

        /** The footprint turned a quarter, states and all, so it can be arranged a new way. */
        Plan turned() {
            // Each cell is turned with the old depth and its block state rotated clockwise, so
            // stairs and similar blocks face the new way.
            List<Cell> out = new ArrayList<>();
            for (Cell cell : cells) {
                int[] at = turn(cell.x(), cell.z(), depth);
                out.add(new Cell(at[0], cell.y(), at[1], cell.state().rotate(Rotation.CLOCKWISE_90)));
            }
            // Turning reorders x and z, so the list is re-sorted to keep build's lowest-first
            // walk.
            out.sort(Blueprint.ORDER);
            // Width and depth swap: a 3 wide by 2 deep plan becomes 2 wide by 3 deep.
            return new Plan(depth, height, width, out);
        }
    }

    /** A plan stood in the world, with the cells it still has to build. */
    private static final class Ghost {
        private final ResourceKey<Level> dimension;
        private final BlockPos origin;
        private final Plan plan;
        /**
         * Starts as a copy of the plan's cells in ORDER and shrinks as cells are placed or found
         * already matching; outline and left read it.
         */
        private final List<Cell> left;
        /**
         * Game time at which build may next run.
         */
        private long next;
        /**
         * Size of left when the last waiting message was sent; -1 ensures the first blocked build
         * always reports.
         */
        private int told = -1;

        Ghost(ResourceKey<Level> dimension, BlockPos origin, Plan plan) {
            this.dimension = dimension;
            this.origin = origin;
            this.plan = plan;
            this.left = new ArrayList<>(plan.cells());
        }

        /**
         * Cell offsets are added to the minimum corner, which origin chose.
         */
        BlockPos at(Cell cell) {
            return origin.offset(cell.x(), cell.y(), cell.z());
        }

        /**
         * Spans the whole footprint, so tick measures the player's distance to its nearest face,
         * or zero from inside.
         */
        AABB box() {
            return new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + plan.width(), origin.getY() + plan.height(), origin.getZ() + plan.depth());
        }
    }

    /**
     * Height sorts first so lower layers come before upper ones and build places supporting blocks
     * first.
     */
    static final Comparator<Cell> ORDER =
        Comparator.comparingInt(Cell::y).thenComparingInt(Cell::x).thenComparingInt(Cell::z);

    /** Transient two-step measuring: player → the first corner's place and world. */
    private static final Map<UUID, GlobalPos> CORNERS = new HashMap<>();

    /** One ghost, or none, per Delver. */
    private static final Map<UUID, Ghost> GHOSTS = new HashMap<>();

    /**
     * False until clientSide installs a test, so the client handlers pass until then.
     */
    private static Predicate<Player> clientHas = player -> false;

    private Blueprint() {
    }

    /**
     * The take-down verb is offered only while holding a book with a ghost standing.
     */
    static void register() {
        UseBlockCallback.EVENT.register(Blueprint::useOn);
        UseItemCallback.EVENT.register(Blueprint::useInAir);
        PerkKey.verb((player, held) -> isBook(held) && GHOSTS.containsKey(player.getUUID()),
            Blueprint::takeDown);
    }

    /** Drops every pending corner and standing ghost. */
    static void clear() {
        CORNERS.clear();
        GHOSTS.clear();
    }

    /** The Delver is gone. */
    static void forget(UUID player) {
        CORNERS.remove(player);
        GHOSTS.remove(player);
    }

    /**
     * Installs the test the client handlers use to decide whether to claim a shift-use.
     */
    public static void clientSide(Predicate<Player> has) {
        clientHas = has;
    }

    /**
     * Width and depth share one limit and height has its own; corner always yields at least 1,
     * since each size is the span plus one.
     */
    static boolean fits(int width, int height, int depth, int max, int maxHeight) {
        return width >= 1 && depth >= 1 && height >= 1
            && width <= max && depth <= max && height <= maxHeight;
    }

    /** Clockwise quarter turn in plan view: (x, z) in a w×d footprint → (x, z) in d×w. */
    static int[] turn(int x, int z, int depth) {
        // Example in a 3 wide, 2 deep footprint: (2, 0) maps to (2 - 1 - 0, 2) = (1, 2), which
        // lies inside the new 2 by 3 footprint.
        return new int[]{depth - 1 - z, x};
    }

    /**
     * The minimum-corner position that puts the footprint's nearest corner just
     * beyond the clicked face, shifted back along the axis of a west, north or
     * downward face so the plan grows away from the clicked block.
     */
    static BlockPos origin(BlockPos clicked, Direction face, Plan plan) {
        // Example: clicking the west face of (10, 64, 10) with width 3 gives beside (9, 64, 10)
        // and origin (7, 64, 10), so x runs 7 to 9 and ends touching the block.
        BlockPos beside = clicked.relative(face);
        return switch (face) {
            case WEST -> beside.offset(1 - plan.width(), 0, 0);
            case NORTH -> beside.offset(0, 0, 1 - plan.depth());
            case DOWN -> beside.offset(0, 1 - plan.height(), 0);
            // For east, south and up faces the neighbouring block is already the minimum corner.
            default -> beside;
        };
    }

    public static boolean isBook(ItemStack stack) {
        return stack.is(Items.WRITABLE_BOOK) || stack.is(ModItems.BLUEPRINT);
    }

    /**
     * Null for a non-book, a book without custom data or without the key, or data the codec cannot
     * parse.
     */
    public static @Nullable Plan plan(ItemStack stack) {
        if (!isBook(stack)) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        Tag tag = data == null ? null : data.copyTag().get(KEY);
        return tag == null ? null : Plan.CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(null);
    }

    /** Turns (or refills) a book into the one real blueprint type this perk owns. */
    static ItemStack write(ItemStack stack, Plan plan) {
        // If encoding fails the stack comes back unchanged and the caller keeps its book as it
        // was.
        var encoded = Plan.CODEC.encodeStart(NbtOps.INSTANCE, plan).result();
        if (encoded.isEmpty()) return stack;
        // A writable book becomes a single blueprint copy; a stack that is already a blueprint is
        // updated in place.
        ItemStack blueprint = stack.is(ModItems.BLUEPRINT) ? stack : stack.transmuteCopy(ModItems.BLUEPRINT, 1);
        CustomData.update(DataComponents.CUSTOM_DATA, blueprint,
            tag -> tag.put(KEY, encoded.get()));
        label(blueprint, plan);
        return blueprint;
    }

    /** Renames a blueprint by the size of the plan it holds. */
    public static void relabel(ItemStack blueprint) {
        Plan plan = plan(blueprint);
        if (plan != null) label(blueprint, plan);
    }

    private static void label(ItemStack stack, Plan plan) {
        // The name carries the size and the lore the cell count, and the glint is forced on so
        // written blueprints stand out.
        stack.set(DataComponents.ITEM_NAME,
            Component.translatable("item.ultimateskyblock.blueprint.sized",
                plan.width(), plan.height(), plan.depth()));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
            Component.translatable("item.ultimateskyblock.blueprint.lore", plan.cells().size())
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY)))));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
    }

    /** First shift-use sets a corner, the second records; a full book stands its ghost beside the clicked face. */
    private static InteractionResult useOn(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        // Only shift-use with a book in the main hand is handled; anything else passes to normal
        // use.
        ItemStack held = who.getItemInHand(hand);
        if (hand != InteractionHand.MAIN_HAND || !who.isShiftKeyDown() || !isBook(held)) return InteractionResult.PASS;
        // On the client the use is claimed only when the installed test accepts the player,
        // otherwise it passes.
        if (world.isClientSide()) return clientHas.test(who)
            ? InteractionResult.SUCCESS
            : InteractionResult.PASS;
        // Fake players and players without the perk pass through untouched.
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)
            || who instanceof FakePlayer || !Perk.BLUEPRINT.has(player)) return InteractionResult.PASS;
        Plan plan = plan(held);
        // A blank book measures; a written one stands its ghost beside the clicked face, replacing
        // any ghost already standing.
        if (plan == null) corner(player, level, hit.getBlockPos(), held);
        else stand(player, level, origin(hit.getBlockPos(), hit.getDirection(), plan), plan);
        return InteractionResult.SUCCESS;
    }

    /**
     * Shift-use in the air turns a plan a quarter. Turning takes the Blueprint
     * Honing; without it the player gets a hint instead.
     */
    private static InteractionResult useInAir(Player who, Level world, InteractionHand hand) {
        ItemStack held = who.getItemInHand(hand);
        if (hand != InteractionHand.MAIN_HAND || !who.isShiftKeyDown() || !isBook(held)) return InteractionResult.PASS;
        // The client also requires custom data, since a blank book has nothing to turn.
        if (world.isClientSide()) return clientHas.test(who) && held.has(DataComponents.CUSTOM_DATA)
            ? InteractionResult.SUCCESS
            : InteractionResult.PASS;
        if (!(who instanceof ServerPlayer player) || who instanceof FakePlayer || !Perk.BLUEPRINT.has(player)) {
            return InteractionResult.PASS;
        }
        Plan plan = plan(held);
        if (plan == null) return InteractionResult.PASS;
        // Without the honing the use is still claimed, so the hint replaces any other use of the
        // item.
        if (!Honed.has(player, Perk.BLUEPRINT)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.blueprint_use")
                .withStyle(ChatFormatting.GRAY));
            return InteractionResult.SUCCESS;
        }
        // The turned plan is written back and the returned stack replaces the held item.
        player.setItemInHand(hand, write(held, plan.turned()));
        Overlay.send(player, Component.translatable("message.ultimateskyblock.blueprint_turned")
            .withStyle(ChatFormatting.GOLD));
        player.level().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
            SoundSource.PLAYERS, 0.8f, 1.0f);
        return InteractionResult.SUCCESS;
    }

    private static void corner(ServerPlayer player, ServerLevel level, BlockPos pos, ItemStack book) {
        // A missing first corner, or one in another dimension, makes this click the new first
        // corner.
        GlobalPos first = CORNERS.remove(player.getUUID());
        if (first == null || !first.dimension().equals(level.dimension())) {
            CORNERS.put(player.getUUID(), GlobalPos.of(level.dimension(), pos.immutable()));
            Overlay.send(player, Component.translatable("message.ultimateskyblock.blueprint_corner")
                .withStyle(ChatFormatting.GRAY));
            level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.6f, 1.2f);
            return;
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        BlockPos a = first.pos(), b = pos;
        // Minimum and maximum per axis let the corners come in any order: (5, 60, 8) and (2, 62,
        // 8) give low (2, 60, 8) and high (5, 62, 8), so 4 wide, 3 high, 1 deep.
        BlockPos low = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
            Math.min(a.getZ(), b.getZ()));
        BlockPos high = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()),
            Math.max(a.getZ(), b.getZ()));
        int width = high.getX() - low.getX() + 1;
        int height = high.getY() - low.getY() + 1;
        int depth = high.getZ() - low.getZ() + 1;
        // The message gives the width limit twice because width and depth share it.
        if (!fits(width, height, depth, cfg.blueprintWidth, cfg.blueprintHeight)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.blueprint_too_big",
                cfg.blueprintWidth, cfg.blueprintWidth, cfg.blueprintHeight).withStyle(ChatFormatting.GRAY));
            return;
        }
        List<Cell> cells = new ArrayList<>();
        // The range is inclusive of both corners; offsets are taken from low, so every cell lies
        // in the plan's box.
        for (BlockPos at : BlockPos.betweenClosed(low, high)) {
            BlockState state = recorded(level, at);
            if (state != null) cells.add(new Cell(at.getX() - low.getX(), at.getY() - low.getY(),
                at.getZ() - low.getZ(), state));
        }
        // A box holding only skipped blocks writes nothing and leaves the book blank.
        if (cells.isEmpty()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.blueprint_empty")
                .withStyle(ChatFormatting.GRAY));
            return;
        }
        cells.sort(ORDER);
        // The book came from the main hand, since useOn only handles that hand.
        player.setItemInHand(InteractionHand.MAIN_HAND,
            write(book, new Plan(width, height, depth, cells)));
        Overlay.send(player, Component.translatable("message.ultimateskyblock.blueprint_recorded",
            cells.size(), width, height, depth).withStyle(ChatFormatting.GOLD));
        level.playSound(null, pos, SoundEvents.BOOK_PUT, SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    /** Null skips the cell: air, fluids, the unbreakable, blocks without an item, this mod's own. */
    static @Nullable BlockState recorded(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getBlock() instanceof LiquidBlock) return null;
        // A negative destroy speed marks unbreakable blocks.
        if (state.getDestroySpeed(level, pos) < 0) return null;
        // Transformed soil comes home as the block that was plowed.
        if (state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH)) return Blocks.DIRT.defaultBlockState();
        // A filled cauldron records as the empty cauldron it is built from.
        if (state.getBlock() instanceof AbstractCauldronBlock) return Blocks.CAULDRON.defaultBlockState();
        // A potted plant rebuilds from its empty pot: the plant is another block.
        if (state.getBlock() instanceof FlowerPotBlock) return Blocks.FLOWER_POT.defaultBlockState();
        // A candle cake records as a plain cake.
        if (state.getBlock() instanceof CandleCakeBlock) return Blocks.CAKE.defaultBlockState();
        Item item = state.getBlock().asItem();
        // Blocks with no item could never be paid for.
        if (item == Items.AIR) return null;
        // Two-block structures such as doors, tall plants and beds are left out.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
            || state.hasProperty(BlockStateProperties.BED_PART)) return null;
        // Multiface blocks and vines are left out.
        if (state.getBlock() instanceof MultifaceBlock || state.getBlock() instanceof VineBlock) return null;
        // Piston parts that are not blocks of their own are left out.
        if (state.is(Blocks.PISTON_HEAD) || state.is(Blocks.MOVING_PISTON)) return null;
        // This mod's own blocks are not copied.
        if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("ultimateskyblock")) return null;
        // Skill-teaching blocks that were neither placed nor tended are left out.
        if (SkillSources.teaches(state)
            && !PlacedBlocks.isPlaced(level, pos)
            && Tended.by(level, pos) == null) return null;
        // Water is cleared so a rebuild never places a water source.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED))
            state = state.setValue(BlockStateProperties.WATERLOGGED, false);
        return empty(state);
    }

    /** Growth, fill and charge levels reset to their lowest value. */
    private static BlockState empty(BlockState state) {
        // Integer properties named age, and the listed stage, fill and charge ones, drop to their
        // lowest possible value: a crop at age 7 records as age 0.
        BlockState out = state;
        for (Property<?> property : state.getProperties()) {
            if (property instanceof net.minecraft.world.level.block.state.properties.IntegerProperty stage
                && (stage == BlockStateProperties.STAGE || stage == BlockStateProperties.LEVEL_COMPOSTER
                    || stage == BlockStateProperties.LEVEL_HONEY
                    || stage == BlockStateProperties.RESPAWN_ANCHOR_CHARGES
                    || "age".equals(property.getName()))) {
                out = out.setValue(stage,
                    stage.getPossibleValues().stream().mapToInt(Integer::intValue).min().orElse(0));
            }
        }
        return out;
    }

    /**
     * Materials, not recorded instances: a double slab costs two, and candles,
     * pickles, eggs, layers, flowers and segments cost one per piece.
     */
    static int cost(BlockState state) {
        // Both materials and take use this count, so the summary matches what build will take. A
        // double slab needs two slabs.
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE)
            && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE) return 2;
        for (var pieces : new net.minecraft.world.level.block.state.properties.IntegerProperty[] {
            BlockStateProperties.CANDLES, BlockStateProperties.PICKLES, BlockStateProperties.EGGS,
            BlockStateProperties.LAYERS, BlockStateProperties.FLOWER_AMOUNT,
            BlockStateProperties.SEGMENT_AMOUNT }) {
            // The first matching property decides; three candles cost 3, and max guards against a
            // value of 0.
            if (state.hasProperty(pieces)) return Math.max(1, state.getValue(pieces));
        }
        return 1;
    }

    /** Takes up the template at {@code origin}; nothing is placed yet. */
    private static void stand(ServerPlayer player, ServerLevel level, BlockPos origin, Plan plan) {
        // next is set to now, so the first build may run on the first tick the player is in range.
        Ghost ghost = new Ghost(level.dimension(), origin.immutable(), plan);
        ghost.next = level.getGameTime();
        GHOSTS.put(player.getUUID(), ghost);
        // Sent at once so the ghost shows before the next outline interval.
        outline(player, ghost);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.blueprint_ghost",
            plan.cells().size(), SkyblockConfig.get().blueprintRange).withStyle(ChatFormatting.GOLD));
        level.playSound(null, origin, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 0.8f);
    }

    private static boolean takeDown(ServerPlayer player, ItemStack held) {
        // False when no ghost stands, so the verb reports that nothing happened.
        if (GHOSTS.remove(player.getUUID()) == null) return false;
        Overlay.send(player, Component.translatable("message.ultimateskyblock.blueprint_down")
            .withStyle(ChatFormatting.GRAY));
        return true;
    }

    /**
     * Each call walks every ghost, removing finished or orphaned ones through the iterator so the
     * map can change while it is walked.
     */
    static void tick(MinecraftServer server) {
        if (GHOSTS.isEmpty()) return;
        SkyblockConfig cfg = SkyblockConfig.get();
        Iterator<Map.Entry<UUID, Ghost>> it = GHOSTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Ghost> entry = it.next();
            Ghost ghost = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !player.isAlive() || !Perk.BLUEPRINT.has(player)) {
                // The Delver left, died or lost the perk: the ghost goes.
                it.remove();
                continue;
            }
            ServerLevel level = player.level();
            // A ghost in another dimension waits rather than being removed.
            if (!level.dimension().equals(ghost.dimension)) continue;
            long now = level.getGameTime();
            double near = ghost.box().distanceToSqr(player.position());
            // Outlines go out only on an interval tick and within SEEN_FROM of the box.
            if (now % OUTLINE_TICKS == 0 && near <= SEEN_FROM * SEEN_FROM) outline(player, ghost);
            // Builds only while the Delver is within range.
            if (now < ghost.next || near > (double) cfg.blueprintRange * cfg.blueprintRange) continue;
            // next is pushed even if build places nothing, and max keeps a zero or negative
            // blueprintTicks at one tick: with 5, builds happen at most every 5 ticks.
            ghost.next = now + Math.max(1, cfg.blueprintTicks);
            build(player, level, ghost);
            // Emptying can come from placement or from cells found already built.
            if (ghost.left.isEmpty()) {
                it.remove();
                Overlay.send(player, Component.translatable("message.ultimateskyblock.blueprint_built",
                    ghost.plan.cells().size()).withStyle(ChatFormatting.GOLD));
                level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.4f, 1.6f);
            }
        }
    }

    /** Places at most one cell, lowest first; cells that already match are dropped from the ghost. */
    private static void build(ServerPlayer player, ServerLevel level, Ghost ghost) {
        // waiting keeps the first cell that could not be built, named in the message.
        Cell waiting = null;
        for (Iterator<Cell> it = ghost.left.iterator(); it.hasNext(); ) {
            Cell cell = it.next();
            BlockPos at = ghost.at(cell);
            // Unloaded cells stay in left for a later call.
            if (!level.isLoaded(at)) continue;
            BlockState there = level.getBlockState(at);
            // Any state of the same block counts as built, so the cell is dropped without payment.
            if (there.is(cell.state().getBlock())) {
                it.remove();
                continue;
            }
            // Cells blocked by a solid block, unable to survive there, or obstructed by an entity
            // wait without taking anything.
            if (!there.canBeReplaced() || !cell.state().canSurvive(level, at)
                || !level.isUnobstructed(cell.state(), at, CollisionContext.empty())) {
                waiting = waiting != null ? waiting : cell;
                continue;
            }
            // take is all-or-nothing, so a failed payment leaves the inventory unchanged.
            if (!take(player, cell.state().getBlock().asItem(), cost(cell.state()))) {
                waiting = waiting != null ? waiting : cell;
                continue;
            }
            level.setBlock(at, cell.state(), Block.UPDATE_ALL);
            Skills.onPlaced(level, at, cell.state(), player);
            SoundType sound = cell.state().getSoundType();
            // Volume is halfway between the block's own and 1, pitch lowered.
            level.playSound(null, at, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
            it.remove();
            // Returning here caps each call at one placement.
            return;
        }
        // told stops repeating the message while left is unchanged: at 12 left it shows once until
        // a cell goes.
        if (waiting != null && ghost.told != ghost.left.size()) {
            ghost.told = ghost.left.size();
            Overlay.send(player, Component.translatable("message.ultimateskyblock.blueprint_waiting",
                waiting.state().getBlock().getName(), ghost.left.size()).withStyle(ChatFormatting.GRAY));
        }
    }

    /** Unfavourited only, pack first, then Crate. All-or-nothing. */
    private static boolean take(ServerPlayer player, Item item, int count) {
        // Players with infinite materials build for free.
        if (player.hasInfiniteMaterials()) return true;
        Inventory inventory = player.getInventory();
        int inPack = 0;
        // Counts every inventory slot, unlike materials, which skips equipment.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            inPack += stack.is(item) && !Favorites.is(stack) ? stack.getCount() : 0;
        }
        MinecraftServer server = player.level().getServer();
        // The Crate is opened only when the pack falls short: needing 6 with 4 in the pack opens
        // it, and with 3 there, 4 come from the pack and 2 from the Crate.
        Container crate = inPack < count ? Crate.open(server, player.getUUID()) : null;
        int inCrate = 0;
        if (crate != null) {
            for (int i = 0; i < crate.getContainerSize(); i++) {
                ItemStack stack = crate.getItem(i);
                if (stack.is(item) && !Favorites.is(stack)) inCrate += stack.getCount();
            }
        }
        // Totals are checked before any stack shrinks, so a shortfall leaves everything untouched.
        if (inPack + inCrate < count) return false;
        int left = count;
        for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item) && !Favorites.is(stack)) {
                int used = Math.min(left, stack.getCount());
                stack.shrink(used);
                left -= used;
            }
        }
        inventory.setChanged();
        if (crate != null) {
            for (int i = 0; i < crate.getContainerSize() && left > 0; i++) {
                ItemStack stack = crate.getItem(i);
                if (stack.is(item) && !Favorites.is(stack)) {
                    int used = Math.min(left, stack.getCount());
                    stack.shrink(used);
                    left -= used;
                }
            }
            crate.setChanged();
        }
        return true;
    }

    /** Sends the unbuilt cells' outlines in batches of 64 positions. */
    private static void outline(ServerPlayer player, Ghost ghost) {
        // Positions are taken from left, so already built cells lose their outline; 150 cells go
        // in batches of 64, 64 and 22.
        List<BlockPos> cells = ghost.left.stream().map(ghost::at).toList();
        for (int from = 0; from < cells.size(); from += 64) {
            Glow.blocks(List.of(player),
                cells.subList(from, Math.min(cells.size(), from + 64)), GHOST_COLOUR, 30);
        }
    }

    /** Cells the ghost has still to build, or -1 with none standing. */
    public static int left(ServerPlayer player) {
        // -1 separates no ghost from a ghost with nothing left.
        Ghost ghost = GHOSTS.get(player.getUUID());
        return ghost == null ? -1 : ghost.left.size();
    }

    /** {width, height, depth, cells} for the tooltip, or null for a blank book. */
    public static int @Nullable [] size(ItemStack stack) {
        // Null for blank books and for anything plan rejects.
        Plan plan = plan(stack);
        return plan == null ? null : new int[]{plan.width(), plan.height(), plan.depth(), plan.cells().size()};
    }
}
