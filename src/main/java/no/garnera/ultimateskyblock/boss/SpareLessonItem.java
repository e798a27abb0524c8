/*
 * A consumable item that teaches a boss's recipes. The stack stores a boss id, and both use and
 * tooltip resolve it to a boss definition. On the server, use teaches the recipes, records the
 * boss as learned for the player and consumes one item. On the client it only reports success.
 */
package no.garnera.ultimateskyblock.boss;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Teaches its boss's recipes when used, and is consumed. */
public class SpareLessonItem extends Item {

    public SpareLessonItem(Properties properties) {
        super(properties);
    }

    /**
     * Creates count items of the given kind, tagged with the definition's boss id.
     */
    public static ItemStack of(Item item, Bosses.Def def, int count) {
        ItemStack stack = new ItemStack(item, count);
        stack.set(BossItems.BOSS_OF, def.id());
        return stack;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A missing tag, or an id with no definition, leaves the use to proceed normally.
        Optional<Bosses.Def> def = BossItems.boss(stack).flatMap(Bosses::def);
        if (def.isEmpty()) {
            return InteractionResult.PASS;
        }
        // Only the server teaches, records and consumes. Both sides return SUCCESS so the use is
        // treated as handled.
        if (player instanceof ServerPlayer server) {
            KnownRecipes.teach(server, def.get());
            DropState.get(server.level().getServer()).setLearned(server.getUUID(), def.get().id());
            stack.consume(1, player);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // Adds a gray line naming the boss, and only when the stored id resolves to a definition.
        BossItems.boss(stack).flatMap(Bosses::def).ifPresent(def -> lines.accept(
                Component.translatable("drops.ultimateskyblock.spare_for", def.name())
                        .withStyle(ChatFormatting.GRAY)));
    }
}
