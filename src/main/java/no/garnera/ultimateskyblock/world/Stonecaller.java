package no.garnera.ultimateskyblock.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.sound.Sfx;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Lets a sworn Delver change the rock their generator faces produce: sneaking with a pickaxe on a generator
 * face in a skyblock world cycles it through the player's palette and back to no called rock.
 */
public final class Stonecaller {
    /** The base rocks the call cycles through */
    private static final List<Block> ROCKS = List.of(
            Blocks.COBBLESTONE, Blocks.STONE, Blocks.COBBLED_DEEPSLATE,
            Blocks.ANDESITE, Blocks.DIORITE, Blocks.GRANITE
    );

    /** The deep stones the deep palette adds */
    private static final List<Block> DEEP = List.of(Blocks.BLACKSTONE, Blocks.BASALT, Blocks.DEEPSLATE);

    /** How far around a struck face, on each axis, the call reaches */
    static final int WALL = 3;

    private Stonecaller() {
    }

    static void register() {
        UseBlockCallback.EVENT.register(Stonecaller::use);
    }

    /** The rock a generator face produces: the called rock where one is called, the given base elsewhere */
    static Block rock(ServerLevel level, BlockPos pos, Block base) {
        Block called = StonecallerState.get(level.getServer()).called(level.dimension(), pos);
        return called == null ? base : called;
    }

    /** The rock a generator face is called to, or {@code null} when none is called */
    public static @Nullable Block called(ServerLevel level, BlockPos pos) {
        return StonecallerState.get(level.getServer()).called(level.dimension(), pos);
    }

    /** The rock called next within the base six, or {@code null} when the cycle runs out */
    public static @Nullable Block next(@Nullable Block current) {
        return next(current, ROCKS);
    }

    /** The rock called next within a given palette, or {@code null} when the cycle runs out */
    public static @Nullable Block next(@Nullable Block current, List<Block> rocks) {
        // An unknown rock restarts at the palette's first; null starts at index zero; past the
        // last rock the cycle returns null, meaning none called.
        int at = current == null ? -1 : rocks.indexOf(current);
        if (current != null && at < 0) return rocks.getFirst();
        return at + 1 < rocks.size() ? rocks.get(at + 1) : null;
    }

    /** The rocks in a player's palette: the base six, plus the deep stones with the deep palette perk and end stone once the dragon is dead */
    public static List<Block> rocks(ServerPlayer player) {
        // Without the perk the shared base list is returned; callers must not modify it.
        if (!Perk.DEEP_PALETTE.has(player)) return ROCKS;

        List<Block> rocks = new ArrayList<>(ROCKS);
        rocks.addAll(DEEP);
        // End stone joins last, after the deep stones, and only once the dragon has been killed.
        if (dragonDead(player.level().getServer())) rocks.add(Blocks.END_STONE);
        return rocks;
    }

    /** Whether the ender dragon has been killed in this server's End */
    public static boolean dragonDead(MinecraftServer server) {
        ServerLevel end = server.getLevel(Level.END);
        EnderDragonFight fight = end == null ? null : end.getDragonFight();
        return fight != null && fight.hasPreviouslyKilledDragon();
    }

    /** How many faces a call reaches, the struck one included: more for a grown Delver */
    public static int faces(ServerPlayer player) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return OathTier.grown(player, Oath.DELVER) ? cfg.stonecallerGrownFaces : cfg.stonecallerFaces;
    }

    private static InteractionResult use(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        // Returning pass on every failed check lets other handlers and vanilla use go ahead.
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)) return InteractionResult.PASS;
        if (!player.isShiftKeyDown() || !player.getItemInHand(hand).is(ItemTags.PICKAXES)) return InteractionResult.PASS;
        if (!SkyblockState.isSkyblock(level.getServer())) return InteractionResult.PASS;

        return cycle(player, level, hit.getBlockPos()) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /**
     * Turns a Delver's generator face to the next rock in their palette, or back to none. With the honed deep
     * palette the call also reaches the nearest generated faces around it.
     *
     * @return whether the call was made
     */
    public static boolean cycle(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (!Oaths.sworn(player, Oath.DELVER) || !Catalyst.isGeneratorFace(level, pos)) return false;
        StonecallerState state = StonecallerState.get(level.getServer());
        // The next rock follows the struck face's current call, so neighboring faces take that
        // rock whatever they held.
        Block rock = next(state.called(level.dimension(), pos), rocks(player));
        int max = faces(player);
        // With the honed perk, the nearby generated faces take the same rock
        if (Honed.has(player, Perk.DEEP_PALETTE)) {
            // Max minus one extra faces, since the struck face counts toward the total.
            for (BlockPos face : wall(level, pos, max - 1)) {
                state.call(player.getUUID(), level.dimension(), face, rock, max);
                Signals.emit(level, face.above(), Signals.Tier.NOTABLE, Signals.cue("stone.call"), 6);
            }
        }
        // The struck face is called after its neighbors and emits without the radius argument the
        // neighbors use.
        state.call(player.getUUID(), level.dimension(), pos, rock, max);
        Signals.emit(level, pos.above(), Signals.Tier.NOTABLE, Signals.cue("stone.call"));
        // Pitch is lower when the call clears to none and higher when a rock is set.
        level.playSound(null, pos, Sfx.STONE_CALL, SoundSource.BLOCKS, 1.0F, rock == null ? 0.9F : 1.1F);
        Overlay.send(player, (rock == null
                ? Component.translatable("message.ultimateskyblock.stonecaller_off")
                : Component.translatable("message.ultimateskyblock.stonecaller", rock.getName()))
                .withStyle(ChatFormatting.GRAY));
        return true;
    }

    /**
     * The extra faces a call reaches: generated blocks within {@link #WALL} of the struck face, nearest first.
     * The struck block never joins its own answer; at most {@code max} are returned.
     */
    static List<BlockPos> wall(ServerLevel level, BlockPos pos, int max) {
        List<BlockPos> faces = new ArrayList<>();
        // Zero or fewer faces asked for returns an empty list without scanning the 7 by 7 by 7
        // cube.
        if (max <= 0) return faces;
        for (BlockPos near : BlockPos.betweenClosed(pos.offset(-WALL, -WALL, -WALL), pos.offset(WALL, WALL, WALL))) {
            // Copied with immutable because the positions betweenClosed yields are reused as it
            // iterates.
            if (!near.equals(pos) && Catalyst.generated(level, near)) faces.add(near.immutable());
        }
        faces.sort(Comparator.comparingDouble(face -> face.distSqr(pos)));
        // Trimmed to a new list so the result never shares the full list's backing array.
        return faces.size() > max ? new ArrayList<>(faces.subList(0, max)) : faces;
    }
}
