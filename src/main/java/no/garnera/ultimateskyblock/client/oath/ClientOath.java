package no.garnera.ultimateskyblock.client.oath;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.skill.ClientSkills;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.Vows;

import org.jspecify.annotations.Nullable;

/**
 * The client-half of the oaths: a line on the tooltip of an item the player's vow forbids, and an
 * outline over a precious ore an Angler is about to mine with a pickaxe while someone is watching.
 */
public final class ClientOath {

    /** The sign shown with a vow's warnings. */
    public static final String KNOT = "\u2318";

    /** A warm red for the ore outline and its sign. */
    private static final int RED = 0xFFE0403A;

    /** Line width of the outline drawn around a forbidden ore. */
    private static final float OUTLINE_WIDTH = 3.0F;

    private ClientOath() {}

    public static void register() {
        ItemTooltipCallback.EVENT.register(ClientOath::tooltip);
        ClientTickEvents.END_CLIENT_TICK.register(ClientOath::tick);
    }

    /** The class you took, or null if you aren't anything. */
    public static @Nullable Oath oath() {
        // Outside a skyblock session nobody has an oath, whatever the skill state holds; Oath.byId
        // decides what an unknown id gives.
        return ClientSession.skyblock() ? Oath.byId(ClientSkills.oath()) : null;
    }

    /** Another player is here to see you do it — unless the server has put witnessing off entirely. */
    public static boolean witnessed() {
        // With vows switched off no one ever counts as a witness, so both the tooltip warning and
        // the ore outline stay quiet.
        if (!ClientSession.oathVowsEnabled()) return false;

        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        // Before joining, or between worlds, there is no connection or player; that reads as
        // unwatched rather than failing.
        if (connection == null || minecraft.player == null) return false;

        // The tab list includes the local player, so our own entry is skipped by UUID; alone in a
        // world this loop finds nothing.
        UUID self = minecraft.player.getUUID();
        for (PlayerInfo player : connection.getOnlinePlayers()) {
            // Spectators don't count as witnesses.
            if (!player.getProfile().id().equals(self) && player.getGameMode() != GameType.SPECTATOR) {
                return true;
            }
        }
        return false;
    }

    private static void tooltip(ItemStack stack, Item.TooltipContext context, TooltipFlag flag,
            List<Component> lines) {
        Oath oath = oath();
        // The vows-enabled check comes first so the Vows lookup is skipped entirely while the
        // server has vows off.
        if (!ClientSession.oathVowsEnabled() || oath == null || !Vows.forbids(oath, stack)) return;

        boolean witnessed = witnessed();
        // Inserted just under the item name: index 1 normally, index 0 if the list is empty, so
        // the insert never runs past the end.
        lines.add(Math.min(1, lines.size()),
                // With nobody here the vow only sleeps, and the line says so in a muted colour.
                Component.translatable(witnessed
                        ? "message.ultimateskyblock.vow_forbids_item"
                        : "message.ultimateskyblock.vow_sleeps_item", KNOT)
                        .withStyle(witnessed ? ChatFormatting.RED : ChatFormatting.DARK_GRAY));
    }

    private static void tick(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) return;
        // Only the Angler's vow is marked in the world; other oaths get just the tooltip line.
        if (oath() != Oath.ANGLER) return;
        if (!minecraft.player.getMainHandItem().is(ItemTags.PICKAXES)) return;
        // A miss or an entity hit leaves nothing to outline.
        if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;

        BlockPos pos = hit.getBlockPos();
        // The block test runs before witnessed(), so the tab list is only scanned while aiming at
        // a precious ore.
        if (!Vows.preciousOre(minecraft.level.getBlockState(pos)) || !witnessed()) return;

        // Only precious ore, and only with another player to see it, gets marked.
        Gizmos.cuboid(new AABB(pos).inflate(0.004), GizmoStyle.stroke(RED, OUTLINE_WIDTH));
        // This runs every tick, so the outline lasts only as long as the conditions keep holding.
        Gizmos.billboardTextOverBlock(KNOT, pos, 0, RED, 0.32F);
    }
}
