package no.garnera.ultimateskyblock.skill.perks.farming;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.ui.Overlay;

/** Every scarecrow placed in this world and who placed it — the roster used to cap how many
 *  each player may have standing. */
public class Scarecrows extends LazyData {
    /** One standing scarecrow and its owner. */
    public record Stand(ResourceKey<Level> dimension, BlockPos pos, UUID owner) {
        /**
         * Dimension, position and owner are all required; a stored stand missing any of them
         * doesn't decode.
         */
        static final Codec<Stand> CODEC = RecordCodecBuilder.create(i -> i.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Stand::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Stand::pos),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Stand::owner)
        ).apply(i, Stand::new));
    }

    public static final Codec<Scarecrows> CODEC = RecordCodecBuilder.create(i -> i.group(
            Stand.CODEC.listOf().optionalFieldOf("stands", List.of()).forGetter(s -> s.stands)
    ).apply(i, Scarecrows::new));

    public static final SavedDataType<Scarecrows> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "scarecrows"),
            Scarecrows::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final List<Stand> stands;

    public Scarecrows() {
        this(List.of());
    }

    private Scarecrows(List<Stand> stands) {
        // Copied into a mutable list because the decoded or empty default list may be immutable.
        this.stands = new ArrayList<>(stands);
    }

    public static Scarecrows get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /** Whether the player may place another scarecrow: they need the perk and must be below
     *  their cap. Tells the player why not otherwise. */
    public static boolean mayPlace(ServerLevel level, ServerPlayer player) {
        if (!Perk.SCARECROW.has(player)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.scarecrow_perk",
                    Perk.SCARECROW.displayName()).withStyle(ChatFormatting.GRAY));
            return false;
        }

        // honing the perk raises the cap
        int max = Honed.has(player, Perk.SCARECROW) ? SkyblockConfig.get().scarecrowHonedMax : SkyblockConfig.get().scarecrowMax;
        // Counting also prunes stale records, so a broken scarecrow frees its slot before the cap
        // is checked.
        int standing = get(level.getServer()).count(level.getServer(), player.getUUID());
        // At or over the cap refuses placement; a cap of zero refuses every scarecrow.
        if (standing >= max) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.scarecrow_max", standing, max)
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        return true;
    }

    /** How many standing scarecrows this owner has, first dropping records whose block is gone;
     *  a stand in an unloaded chunk is kept. */
    public int count(MinecraftServer server, UUID owner) {
        boolean dropped = stands.removeIf(stand -> {
            ServerLevel level = server.getLevel(stand.dimension());
            // Drops records whose dimension is gone, and loaded spots no longer holding a
            // scarecrow; unloaded spots are kept because they can't be checked.
            return level == null || level.isLoaded(stand.pos()) && !level.getBlockState(stand.pos()).is(ModBlocks.SCARECROW);
        });
        if (dropped) setDirty();

        int count = 0;
        for (Stand stand : stands) count += stand.owner().equals(owner) ? 1 : 0;
        return count;
    }

    public List<Stand> stands() {
        // Returns a snapshot, so callers can't change the roster.
        return List.copyOf(stands);
    }

    /** Record a placed scarecrow for its owner, replacing any record at the same spot. */
    public void add(ServerLevel level, BlockPos pos, UUID owner) {
        // Clears an old record at the same spot first, so one spot never counts twice.
        remove(level, pos);
        stands.add(new Stand(level.dimension(), pos.immutable(), owner));
        setDirty();
    }

    public void remove(ServerLevel level, BlockPos pos) {
        // Dimension keys are compared by identity, so matching relies on levels sharing the same
        // key instances.
        if (stands.removeIf(stand -> stand.dimension() == level.dimension() && stand.pos().equals(pos))) {
            setDirty();
        }
    }

    public void reset() {
        stands.clear();
        setDirty();
    }
}
