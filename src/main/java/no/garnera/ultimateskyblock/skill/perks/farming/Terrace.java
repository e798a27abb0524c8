package no.garnera.ultimateskyblock.skill.perks.farming;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.item.v1.ItemComponentTooltipProviderRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Tended;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * <b>Terrace</b> - shift-breaking your own tilled farmland with a hoe picks up the plot as an
 * item: the soil, its tiller, and the crop or stem growing on it at its current age.
 *
 * <p><b>Field mode</b> - with Dry Farming honed, the surrounding farmland you tilled within the
 * configured radius is picked up too, on the same item. Placing it lays the centre plot and every
 * field cell, but only if all of them fit.
 */
public final class Terrace {

    /** A plot of land: the player who tilled it, and the crop on top of it, if any. */
    public record Plot(Optional<BlockState> crop, UUID tiller) implements TooltipProvider {

        /**
         * Persistent form. A bare plot has no "crop" key because the field is optional.
         */
        static final Codec<Plot> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.optionalFieldOf("crop").forGetter(Plot::crop),
                UUIDUtil.CODEC.fieldOf("tiller").forGetter(Plot::tiller)
        ).apply(i, Plot::new));

        /**
         * Network form. Crop states travel as registry ids rather than full state data.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Plot> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.optional(ByteBufCodecs.idMapper(Block.BLOCK_STATE_REGISTRY)), Plot::crop,
                UUIDUtil.STREAM_CODEC, Plot::tiller,
                Plot::new
        );

        @Override
        public void addToTooltip(Item.TooltipContext context, Consumer<Component> lines, TooltipFlag flag, DataComponentGetter components) {
            // Age is shown 1-based: age 0 of max 7 reads "1 of 8". Stems name only the block.
            lines.accept(crop
                    .map(crop -> crop.getBlock() instanceof CropBlock grown
                            ? Component.translatable("item.ultimateskyblock.terrace.crop", crop.getBlock().getName(), grown.getAge(crop) + 1, grown.getMaxAge() + 1)
                            : Component.translatable("item.ultimateskyblock.terrace.stem", crop.getBlock().getName()))
                    .orElseGet(() -> Component.translatable("item.ultimateskyblock.terrace.bare"))
                    .copy().withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * One other plot carried in field mode. dx and dz are relative to the centre plot, so the
     * cells keep their shape wherever the field is placed.
     */
    public record Cell(int dx, int dz, Optional<BlockState> crop) {

        /**
         * dx and dz are block offsets on the same Y as the centre.
         */
        static final Codec<Cell> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("dx").forGetter(Cell::dx),
                Codec.INT.fieldOf("dz").forGetter(Cell::dz),
                BlockState.CODEC.optionalFieldOf("crop").forGetter(Cell::crop)
        ).apply(i, Cell::new));

        static final StreamCodec<RegistryFriendlyByteBuf, Cell> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Cell::dx,
                ByteBufCodecs.VAR_INT, Cell::dz,
                ByteBufCodecs.optional(ByteBufCodecs.idMapper(Block.BLOCK_STATE_REGISTRY)), Cell::crop,
                Cell::new
        );
    }

    /** A field of plots, extra to the {@link Plot} that defines the terrace item itself. */
    public record Field(List<Cell> cells) implements TooltipProvider {

        /**
         * Saved as a bare list of cells with no wrapping object.
         */
        static final Codec<Field> CODEC = Cell.CODEC.listOf().xmap(Field::new, Field::cells);

        static final StreamCodec<RegistryFriendlyByteBuf, Field> STREAM_CODEC = Cell.STREAM_CODEC
                .apply(ByteBufCodecs.list()).map(Field::new, Field::cells);

        @Override
        public void addToTooltip(Item.TooltipContext context, Consumer<Component> lines, TooltipFlag flag, DataComponentGetter components) {
            // The count includes the centre plot, so 8 cells show as 9 plots.
            lines.accept(Component.translatable("item.ultimateskyblock.terrace_field.plots", cells.size() + 1)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** The carried plot. Tooltip and item name say what it is. */
    public static final DataComponentType<Plot> TERRACE = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "terrace"),
            DataComponentType.<Plot>builder()
                    .persistent(Plot.CODEC)
                    .networkSynchronized(Plot.STREAM_CODEC)
                    .build());

    /**
     * The rest of a field mode pickup: absent on a single-plot terrace, and its absence is what
     * tells {@link #place} which mode the item is in.
     */
    public static final DataComponentType<Field> FIELD = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "terrace_field"),
            DataComponentType.<Field>builder()
                    .persistent(Field.CODEC)
                    .networkSynchronized(Field.STREAM_CODEC)
                    .build());

    private Terrace() {
    }

    public static void register() {
        // Both components add tooltip lines: the plot line first, then the field count.
        ItemComponentTooltipProviderRegistry.addLast(TERRACE);
        ItemComponentTooltipProviderRegistry.addLast(FIELD);
    }

    /**
     * Shift-breaking farmland you tilled with a hoe picks it up as a terrace item instead of
     * breaking it. Returns false to cancel the break, true to let it go ahead.
     */
    public static boolean lift(Level world, Player who, BlockPos pos, BlockState state, @Nullable BlockEntity entity) {
        // Every failed check returns true, so the break goes ahead as vanilla unless every
        // condition holds. That includes the broken farmland being marked as tilled by this
        // player.
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)
            || player instanceof FakePlayer || !player.isShiftKeyDown()
            || !state.is(Blocks.FARMLAND) || !player.getMainHandItem().is(ItemTags.HOES)
            || !Skills.active(level.getServer()) || !player.getUUID().equals(Tended.by(level, pos))) {
            return true;
        }
        // Having the perk allows a single-plot lift. Honing it, checked below, adds field mode.
        if (!Perk.DRY_FARMING.has(player)) {
            return true;
        }

        Optional<BlockState> carried = carried(level, pos);
        // A null result is a deliberate third state, distinct from an empty Optional for bare
        // soil.
        if (carried == null) {
            // something other than a crop or stem sits on the soil - let the break happen normally
            return true;
        }

        // field mode needs the perk honed; otherwise only the one plot is carried
        List<Cell> cells = new ArrayList<>();
        if (Honed.has(player, Perk.DRY_FARMING)) {
            // Each offset is an {dx, dz} pair around the centre.
            for (int[] offset : FarmingRules.fieldCells(SkyblockConfig.get().fieldLiftRadius)) {
                BlockPos plot = pos.offset(offset[0], 0, offset[1]);
                // Only the player's own farmland is picked up. Other players' plots inside the
                // radius are skipped.
                Optional<BlockState> crop = level.getBlockState(plot).is(Blocks.FARMLAND)
                                            && player.getUUID().equals(Tended.by(level, plot))
                        ? carried(level, plot) : null;
                // not yours, not farmland, or not carrying a crop or stem: left where it is
                if (crop != null) {
                    cells.add(new Cell(offset[0], offset[1], crop));
                }
            }
        }

        ItemStack terrace = new ItemStack(ModItems.TERRACE);
        terrace.set(TERRACE, new Plot(carried, player.getUUID()));
        // The name key switches to the field variant only when at least one extra cell was taken.
        terrace.set(DataComponents.ITEM_NAME,
                Component.translatable(cells.isEmpty() ? "item.ultimateskyblock.terrace"
                                                       : "item.ultimateskyblock.terrace_field"));
        // FIELD is left off for a single plot, because its absence is how place tells the two
        // modes apart.
        if (!cells.isEmpty()) {
            terrace.set(FIELD, new Field(List.copyOf(cells)));
        }

        // Blocks are removed only after the item is fully built, so the item always describes
        // exactly what was taken.
        take(level, pos);
        for (Cell cell : cells) {
            take(level, pos.offset(cell.dx(), 0, cell.dz()));
        }
        // Costs one point of durability per lift, however many cells came with it.
        player.getMainHandItem().hurtAndBreak(1, player, InteractionHand.MAIN_HAND);
        // If the inventory is full, the item is dropped rather than lost.
        player.getInventory().placeItemBackInInventory(terrace, Prediction.SERVER_ONLY);
        level.playSound(null, pos, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.BLOCKS, 1.0F, 0.9F);
        // cancel the normal block break
        return false;
    }

    /**
     * What grows above a plot, to carry with its farmland: empty for air, the state for crops and
     * stems, null for anything else.
     */
    private static @Nullable Optional<BlockState> carried(ServerLevel level, BlockPos farmland) {
        BlockState crop = level.getBlockState(farmland.above());
        if (crop.isAir()) {
            return Optional.empty();
        }
        // Anything else on top, such as a sapling, returns null and blocks the lift.
        return crop.getBlock() instanceof CropBlock || crop.getBlock() instanceof StemBlock ? Optional.of(crop) : null;
    }

    /** Pulls up one plot: the block above it (if any), then the farmland, and its tiller mark. */
    private static void take(ServerLevel level, BlockPos farmland) {
        BlockPos above = farmland.above();
        if (!level.getBlockState(above).isAir()) {
            // Clears the placed mark so the crop's position does not keep a stale flag.
            PlacedBlocks.clear(level, above);
            // Clients-only update, so the crop's removal causes no neighbour updates or drops
            // before the soil under it goes.
            level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        level.setBlock(farmland, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Removes the tiller mark so new farmland here starts unowned.
        Tended.clear(level, farmland);
    }

    /**
     * Using a terrace item on the ground lays its plot if the space is free.
     * Field mode requires every field cell to fit before anything is laid or the stack shrinks;
     * if one does not, the player is told and nothing is placed.
     * The return type mirrors {@link net.fabricmc.fabric.api.event.player.UseBlockCallback}.
     */
    public static InteractionResult place(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        ItemStack held = who.getItemInHand(hand);
        Plot plot = held.get(TERRACE);
        if (plot == null || !(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)
            || !Skills.active(level.getServer())) {
            return InteractionResult.PASS;
        }

        // if the clicked block is replaceable, place there instead of next to it
        BlockPos clicked = hit.getBlockPos();
        // Example: clicking tall grass places into it, while clicking stone places on the face
        // that was hit.
        BlockPos at = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(hit.getDirection());

        // The centre is checked first so a blocked spot fails without a message.
        if (!room(player, level, at) || !player.mayUseItemAt(at, hit.getDirection(), held)) {
            return InteractionResult.FAIL;
        }

        Field field = held.get(FIELD);
        List<Cell> cells = field == null ? List.of() : field.cells();
        // Every cell is checked before anything is laid, so placement is all or nothing.
        for (Cell cell : cells) {
            if (!room(player, level, at.offset(cell.dx(), 0, cell.dz()))) {
                // The count includes the centre plot.
                Overlay.send(player, Component.translatable("message.ultimateskyblock.field_no_room", cells.size() + 1)
                        .withStyle(ChatFormatting.GRAY));
                return InteractionResult.FAIL;
            }
        }

        lay(level, at, plot.crop(), plot.tiller());
        for (Cell cell : cells) {
            lay(level, at.offset(cell.dx(), 0, cell.dz()), cell.crop(), plot.tiller());
        }
        level.playSound(null, at, SoundEvents.ROOTED_DIRT_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
        // Creative players keep the item.
        if (!player.hasInfiniteMaterials()) {
            held.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    /** A plot fits: its soil cell is open, so is the cell the crop grows in, and the player may build there. */
    private static boolean room(ServerPlayer player, ServerLevel level, BlockPos at) {
        // Two cells are needed: the crop position must be free even for a bare plot.
        return level.getBlockState(at).canBeReplaced() && level.getBlockState(at.above()).canBeReplaced()
                && level.mayInteract(player, at);
    }

    /** Lays one plot as fully moist farmland marked with its tiller, and puts back its crop at the age it had. */
    private static void lay(ServerLevel level, BlockPos at, Optional<BlockState> crop, UUID tiller) {
        // Set to maximum moisture so it does not dry back to dirt straight away.
        level.setBlock(at, Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, FarmlandBlock.MAX_MOISTURE),
                Block.UPDATE_ALL);
        // Marks the tiller recorded on the item, not whoever placed it, so ownership travels with
        // the plot.
        Tended.mark(level, at, tiller);
        crop.ifPresent(state -> {
            // The stored state is restored as-is, age included.
            level.setBlock(at.above(), state, Block.UPDATE_ALL);
            // the crop counts as placed, not grown
            PlacedBlocks.mark(level, at.above());
        });
    }
}
