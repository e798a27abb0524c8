package no.garnera.ultimateskyblock.skill.perks;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.item.v1.ItemComponentTooltipProviderRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.OptionalDispenseItemBehavior;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Sap Tap. A copper ingot used on the side of a natural log of a standing tree sets a tap
 * there. The tap slowly fills with sap up to {@link SapTapBlock#hold()}, and on pale oak
 * now and then sets a resin clump. Each player may keep only a limited number of taps.
 *
 * <p>Sap bonemeals the plants in a square around where it is used or dispensed; its
 * {@link #REACH} sets the size of the square.
 */
public final class SapTap {
    private static final int CROWN_REACH = 4;
    private static final int CROWN_HEIGHT = 10;

    /** how far a sap item feeds plants around it (1 = the 3×3); absent reads 1. */
    public static final DataComponentType<Integer> REACH = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "sap_reach"),
            DataComponentType.<Integer>builder().persistent(ExtraCodecs.intRange(1, 8)).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    private SapTap() {
    }

    static void register() {
        UseBlockCallback.EVENT.register(SapTap::place);
        DispenserBlock.registerBehavior(no.garnera.ultimateskyblock.content.ModItems.SAP, new OptionalDispenseItemBehavior() {
            @Override
            protected ItemStack execute(BlockSource source, ItemStack stack) {
                BlockPos target = source.pos().relative(source.state().getValue(DispenserBlock.FACING));
                // The dispenser feeds the block in front of it with no user, so no honed bonus; it
                // uses sap only when something was fed.
                setSuccess(SapTap.spread(source.level(), target, SapTap.reach(stack, null)) > 0);
                if (isSuccess()) stack.shrink(1);
                return stack;
            }
        });
        ItemComponentTooltipProviderRegistry.addLast(REACH, r -> (context, tooltip, flag, components) -> {
            // Example: reach 2 shows as 5×5.
            int span = 2 * r + 1;
            tooltip.accept(Component.translatable("item.ultimateskyblock.sap.reach", span, span).withStyle(ChatFormatting.GRAY));
        });
    }

    /** the {@code sap}'s reach when used by {@code user}: its own, raised to the honed reach if the user has honed Sap Tap. */
    public static int reach(ItemStack sap, @Nullable ServerPlayer user) {
        int reach = sap.getOrDefault(REACH, 1);
        // Honing only raises the reach and never lowers it; the config value here is not clamped
        // to the 1 to 8 range.
        if (user != null && Honed.has(user, Perk.SAP_TAP)) reach = Math.max(reach, SkyblockConfig.get().sugarbushReach);
        return reach;
    }

    /** {@code count} sap from the tap at {@code tap}, carrying the honed reach when the tap's owner has honed Sap Tap. */
    static ItemStack sap(ServerLevel level, BlockPos tap, int count) {
        if (count <= 0) return ItemStack.EMPTY;
        ItemStack sap = new ItemStack(no.garnera.ultimateskyblock.content.ModItems.SAP, count);
        WoodState.Spot spot = WoodState.get(level.getServer()).tap(level, tap);
        if (spot != null && WoodcuttingPerks.honed(level.getServer(), spot.owner(), Perk.SAP_TAP))
            sap.set(REACH, Math.max(1, Math.min(8, SkyblockConfig.get().sugarbushReach)));
        return sap;
    }

    static int max(ServerPlayer player) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Honing can only raise the limit; a smaller sugarbushMax leaves sapTapMax in place.
        return Honed.has(player, Perk.SAP_TAP) ? Math.max(cfg.sapTapMax, cfg.sugarbushMax) : cfg.sapTapMax;
    }

    private static InteractionResult place(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        ItemStack copper = who.getItemInHand(hand);
        Direction face = hit.getDirection();
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)) return InteractionResult.PASS;
        if (who instanceof FakePlayer || !copper.is(Items.COPPER_INGOT)
                || face.getAxis().isVertical() || !Perk.SAP_TAP.has(player)) return InteractionResult.PASS;

        BlockPos logPos = hit.getBlockPos();
        BlockState log = level.getBlockState(logPos);
        BlockPos at = logPos.relative(face);
        // only a natural log of a standing tree, with room for the tap beside it.
        if (!log.is(BlockTags.LOGS) || PlacedBlocks.isPlaced(level, logPos) || !level.getBlockState(at).canBeReplaced() || !standing(level, logPos)) {
            return InteractionResult.PASS;
        }
        WoodState state = WoodState.get(level.getServer());
        int max = max(player);
        // The count uses the same max that is shown in the message, so the player sees the limit
        // they hit.
        if (state.taps(level.getServer(), player.getUUID(), max, s -> s.is(ModBlocks.SAP_TAP)) >= max) {
            PerkKey.dull(player);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.sap_tap_limit", max).withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }

        level.setBlock(at, ModBlocks.SAP_TAP.defaultBlockState().setValue(SapTapBlock.FACING, face), Block.UPDATE_ALL);
        copper.consume(1, player);
        String wood = WoodcuttingPerks.wood(log.getBlock());
        state.putTap(new WoodState.Spot(WoodState.dimension(level), at.immutable(), player.getUUID(), wood));
        Deeds.kind(player, Perk.SAP_TAP, 1, wood);
        level.playSound(null, at, SoundEvents.COPPER_PLACE, SoundSource.BLOCKS, 1f, 1.2f);
        return InteractionResult.SUCCESS;
    }

    /** a standing tree: natural leaves within four blocks across and ten above. */
    private static boolean standing(ServerLevel level, BlockPos log) {
        // Checks an area 9 wide and 11 high from the log's level upward, 891 blocks per check, so
        // this runs only when a tap is placed.
        for (BlockPos pos : BlockPos.betweenClosed(log.offset(-CROWN_REACH, 0, -CROWN_REACH),
                log.offset(CROWN_REACH, CROWN_HEIGHT, CROWN_REACH))) {
            if (WoodcuttingPerks.naturalLeaves(level.getBlockState(pos))) return true;
        }
        return false;
    }

    /** one more sap, up to the tap's hold — and, on a pale oak log, a chance of resin. */
    static void drip(ServerLevel level, BlockPos pos, BlockState tap, RandomSource random) {
        int sap = tap.getValue(SapTapBlock.SAP);
        // A full tap does nothing: no block update, no redstone change, no particles.
        if (sap >= SapTapBlock.hold()) return;
        BlockState next = tap.setValue(SapTapBlock.SAP, sap + 1);
        // The log sits behind the tap, opposite the way it faces.
        BlockState log = level.getBlockState(pos.relative(tap.getValue(SapTapBlock.FACING).getOpposite()));
        if (!tap.getValue(SapTapBlock.RESIN) && log.is(BlockTags.PALE_OAK_LOGS)
                && random.nextInt(Math.max(1, SkyblockConfig.get().sapTapResinChance)) == 0) {
            next = next.setValue(SapTapBlock.RESIN, true);
        }
        level.setBlock(pos, next, Block.UPDATE_ALL);
        no.garnera.ultimateskyblock.auto.MachineRedstone.changed(level, pos);
        level.sendParticles(ParticleTypes.DRIPPING_HONEY, pos.getX() + 0.5, pos.getY() + 0.55, pos.getZ() + 0.5, 2, 0.05, 0, 0.05, 0);
    }

    /** the harvest: the sap and any resin clump go to the player, and the tap is drained. */
    static void take(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState tap) {
        int sap = tap.getValue(SapTapBlock.SAP);
        if (sap > 0) WoodcuttingPerks.give(player, sap(level, pos, sap));
        if (tap.getValue(SapTapBlock.RESIN)) WoodcuttingPerks.give(player, new ItemStack(Items.RESIN_CLUMP));
        // Drained after giving, so the sap count for the deed comes from the state read before
        // draining.
        level.setBlock(pos, tap.setValue(SapTapBlock.SAP, 0).setValue(SapTapBlock.RESIN, false), Block.UPDATE_ALL);
        no.garnera.ultimateskyblock.auto.MachineRedstone.changed(level, pos);
        level.playSound(null, pos, SoundEvents.HONEY_BLOCK_PLACE, SoundSource.BLOCKS, 0.8f, 1.3f);
        taken(level, pos, sap);
    }

    /** credits the tap's owner with the sap taken from it. */
    static void taken(ServerLevel level, BlockPos pos, int sap) {
        WoodState.Spot tap = WoodState.get(level.getServer()).tap(level, pos);
        if (tap != null && sap > 0) {
            WoodcuttingPerks.deed(level.getServer(), tap.owner(), Perk.SAP_TAP, 0, sap);
        }
    }

    /** a broken tap is forgotten. */
    static void broken(ServerLevel level, BlockPos pos) {
        WoodState.get(level.getServer()).removeTap(level, pos);
    }

    /** whether any plant on the 3×3 (at or one above) can be bonemealed. */
    static boolean nourishes(Level level, BlockPos centre) {
        return nourishes(level, centre, 1);
    }

    /** whether any plant in the {@code reach} square (at or one above) can be bonemealed. */
    static boolean nourishes(Level level, BlockPos centre, int reach) {
        // Checks both the ground layer and the layer above, so it matches the two spots that
        // spread tries.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-reach, 0, -reach), centre.offset(reach, 1, reach))) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof BonemealableBlock growable
                    && growable.isValidBonemealTarget(level, pos, state, BonemealSource.INTERACTION)) return true;
        }
        return false;
    }

    /**
     * Feed every plant on the 3×3 at (or one above) {@code centre} a growth step — each
     * column counts once.
     *
     * @return how many took it
     */
    public static int spread(ServerLevel level, BlockPos centre) {
        return spread(level, centre, 1);
    }

    /** Feed every plant on the {@code reach} square at (or one above) {@code centre}. */
    public static int spread(ServerLevel level, BlockPos centre, int reach) {
        int fed = 0;
        // Each column counts at most once: if the lower block takes bonemeal, the one above is not
        // tried.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-reach, 0, -reach), centre.offset(reach, 0, reach))) {
            // The lower position is made immutable because betweenClosed reuses the same mutable
            // position while looping.
            if (meal(level, pos.immutable()) || meal(level, pos.above())) fed++;
        }
        return fed;
    }

    private static boolean meal(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BonemealableBlock growable)
                || !growable.isValidBonemealTarget(level, pos, state, BonemealSource.INTERACTION)) {
            return false;
        }
        // A valid target counts as fed even when the random success roll fails and nothing grows,
        // which matches vanilla bonemeal.
        if (growable.isBonemealSuccess(level, level.getRandom(), pos, state, BonemealSource.INTERACTION)) {
            growable.performBonemeal(level, level.getRandom(), pos, state, BonemealSource.INTERACTION);
        }
        // Plays the vanilla bonemeal particle event at the spot.
        level.levelEvent(LevelEvent.PARTICLES_PLANT_GROWTH, pos, 15);
        return true;
    }

}
