package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Tended;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * The Potted Plot perk: using a crop seed on a flower pot turns it into a plot pot, capped per
 * owner and tracked under {@code pot} in {@link FarmPlaces}. Pots grow while their owner keeps the
 * perk and deliver their harvest into the container below.
 */
public final class PottedPlot {

    private PottedPlot() {
    }

    /** Registers the handler that plants seeds into flower pots. */
    public static void register() {
        UseBlockCallback.EVENT.register(PottedPlot::useBlock);
    }

    /** True while the owner is sworn to the Grower and has chosen Potted Plot. */
    public static boolean awake(final MinecraftServer server, final @Nullable UUID keeper) {
        return keeper != null && Oaths.of(server, keeper) == Oath.GROWER
                && PerkChoices.has(server, keeper, Perk.POTTED_PLOT);
    }

    /** How many pots the keeper may keep; the honed limit applies once Potted Plot is honed. */
    public static int max(final MinecraftServer server, final UUID keeper) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        // The limit is read from honed perks by id, so it changes for existing pots at once when
        // the perk is honed.
        return SkillState.get(server).of(keeper).honed().contains(Perk.POTTED_PLOT.id())
                ? cfg.pottedPlotHonedMax : cfg.pottedPlotMax;
    }

    /** How many of the keeper's recorded pots are still plot pots. */
    public static int count(final MinecraftServer server, final UUID keeper) {
        // Only recorded spots still holding a plot pot are counted, so a broken pot frees its slot
        // without being unrecorded.
        return FarmPlaces.get(server).count(server, FarmPlaces.POT, keeper, (level, pos) -> level.getBlockState(pos).is(ModBlocks.PLOT_POT));
    }

    private static InteractionResult useBlock(final Player who, final Level world, final InteractionHand hand, final BlockHitResult hit) {
        // Fake players and spectators cannot plant, and nothing happens while skills are inactive.
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)
                || player instanceof FakePlayer || player.isSpectator()
                || !Skills.active(level.getServer())) {
            return InteractionResult.PASS;
        }
        final BlockPos pos = hit.getBlockPos();
        final ItemStack held = player.getItemInHand(hand);
        final PlotPotBlock.Crop crop = PlotPotBlock.Crop.of(held.getItem());
        // The held item must name a crop, the target must be an empty flower pot, and the player
        // must hold the perk; otherwise other handlers see the use.
        if (crop == null || !level.getBlockState(pos).is(Blocks.FLOWER_POT) || !GrowerOath.holds(player, Perk.POTTED_PLOT)) {
            return InteractionResult.PASS;
        }
        return plant(player, level, pos, crop, held) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /** Turns the pot into a plot pot and spends one seed; false when the keeper's limit is reached. */
    public static boolean plant(final ServerPlayer player, final ServerLevel level, final BlockPos pos, final PlotPotBlock.Crop crop, final ItemStack seed) {
        final MinecraftServer server = level.getServer();
        final int max = max(server, player.getUUID());
        final int kept = count(server, player.getUUID());
        // Checked before any change, so a full owner keeps the seed and the pot stays a flower
        // pot.
        if (kept >= max) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.pot_max", kept, max)
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        level.setBlockAndUpdate(pos, ModBlocks.PLOT_POT.defaultBlockState().setValue(PlotPotBlock.CROP, crop).setValue(PlotPotBlock.AGE, 0));
        // The keeper is stored on the block so growth and status can find the owner later.
        Tended.mark(level, pos, player.getUUID());
        FarmPlaces.get(server).add(FarmPlaces.POT, level, pos, player.getUUID());
        seed.consume(1, player);
        level.playSound(null, pos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1.0F, 1.1F);
        return true;
    }

    static void grow(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
        final UUID keeper = Tended.by(level, pos);
        // A pot whose keeper is gone, unsworn or without the perk stops growing and delivering but
        // keeps its state.
        if (!awake(level.getServer(), keeper)) {
            return;
        }
        final PlotPotBlock.Crop crop = state.getValue(PlotPotBlock.CROP);
        int age = state.getValue(PlotPotBlock.AGE);
        if (crop.stalk()) {
            if (random.nextDouble() < crop.chance()) {
                // A stalk crop gives a single item per successful roll and never holds a ripe
                // stage.
                deliver(level, pos, List.of(new ItemStack(crop.seed())));
            }
            return;
        }
        if (age < crop.ripe() && random.nextDouble() < crop.chance()) {
            age++;
            // Flag 2 sends the change to clients without neighbour updates.
            level.setBlock(pos, state.setValue(PlotPotBlock.AGE, age), Block.UPDATE_CLIENTS);
        }
        // Ripe pots try to deliver every tick; age resets only when the whole harvest fit, so a
        // full container leaves the pot ripe until space opens.
        if (age >= crop.ripe() && deliver(level, pos, harvest(level, pos, crop))) {
            level.setBlock(pos, state.setValue(PlotPotBlock.AGE, 0), Block.UPDATE_CLIENTS);
        }
    }

    /** What a ripe pot gives: the ripe plant's drops minus one seed kept for replanting. */
    static List<ItemStack> harvest(final ServerLevel level, final BlockPos pos, final PlotPotBlock.Crop crop) {
        // Drops are rolled with no tool, for a ripe plant at the pot's position.
        final List<ItemStack> drops = new ArrayList<>(Block.getDrops(ripe(crop), level, pos, null));
        final Iterator<ItemStack> it = drops.iterator();
        while (it.hasNext()) {
            final ItemStack stack = it.next();
            if (stack.is(crop.seed())) {
                stack.shrink(1);
                if (stack.isEmpty()) {
                    it.remove();
                }
                // Only the first matching stack loses one; for carrots or potatoes the kept seed
                // is one of the crop items.
                break; // only one seed is kept back
            }
        }
        return drops;
    }

    /** The plant's fully grown state, whatever its highest age value is. */
    private static BlockState ripe(final PlotPotBlock.Crop crop) {
        BlockState state = crop.plant().defaultBlockState();
        for (final Property<?> property : state.getProperties()) {
            // The first integer property named age is maxed, e.g. 0 to 7 gives 7 for wheat and 0
            // to 3 gives 3 for nether wart.
            if (property instanceof IntegerProperty age && "age".equals(property.getName())) {
                return state.setValue(age, age.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0));
            }
        }
        return state;
    }

    /** Puts the stacks into the container below the pot; false if there is none or they don't fit. */
    static boolean deliver(final ServerLevel level, final BlockPos pos, final List<ItemStack> stacks) {
        // The container below is looked up the way a hopper would, so entity containers such as
        // minecarts count too.
        final Container below = HopperBlockEntity.getContainerAt(level, pos.below());
        if (below == null) {
            return false;
        }
        // Items enter through the container's top face.
        final Crops.Bin bin = new Crops.Bin(below, Direction.UP);
        // All stacks must fit before any is placed, so a delivery never half-fills the container.
        if (!Crops.fits(bin, stacks)) {
            return false;
        }
        Crops.put(bin, stacks);
        return true;
    }

    /** The status line shown when the pot is used with an empty hand. */
    static Component status(final ServerLevel level, final BlockPos pos, final BlockState state) {
        final MinecraftServer server = level.getServer();
        final UUID keeper = Tended.by(level, pos);
        // The keeper's name is shown only while online; otherwise a generic someone.
        final ServerPlayer who = keeper == null ? null : server.getPlayerList().getPlayer(keeper);
        final Component name = who != null ? who.getDisplayName()
                : Component.translatable("message.ultimateskyblock.scarecrow_someone");
        final PlotPotBlock.Crop crop = state.getValue(PlotPotBlock.CROP);
        final Component grows = crop.plant().getName();
        if (!awake(server, keeper)) {
            return Component.translatable("message.ultimateskyblock.pot_sleeping", name, grows)
                    .withStyle(ChatFormatting.GRAY);
        }
        if (HopperBlockEntity.getContainerAt(level, pos.below()) == null) {
            return Component.translatable("message.ultimateskyblock.pot_no_container", name, grows)
                    .withStyle(ChatFormatting.GRAY);
        }
        // Ripe here means waiting on room below, since delivery would otherwise have reset the
        // age.
        if (!crop.stalk() && state.getValue(PlotPotBlock.AGE) >= crop.ripe()) {
            return Component.translatable("message.ultimateskyblock.pot_full", name, grows)
                    .withStyle(ChatFormatting.GRAY);
        }
        return Component.translatable("message.ultimateskyblock.pot_growing", name, grows)
                .withStyle(ChatFormatting.GOLD);
    }
}
