package no.garnera.ultimateskyblock.hardcore;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.content.ModItems;

/**
 * The Iron Ward: held in either hand, it saves its holder from one death in
 * place of a totem, and is used up doing so.
 */
public class IronWard extends Item {

    public IronWard(Item.Properties properties) {
        super(properties);
    }

    /**
     * Whether a held ward saves {@code entity} from the killing {@code source}. When it does, the
     * ward is spent and the entity is left at one health; no totem is touched.
     */
    public static boolean save(LivingEntity entity, DamageSource source) {
        // Like the totem, the ward does nothing against damage that bypasses invulnerability; a
        // void fall is left to the void guard (VoidTotem), and /kill still kills.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // The main hand is checked first, as for the totem.
        for (InteractionHand hand : InteractionHand.values()) {
            // InteractionHand.values() is main hand then off hand. Only the first ward found is
            // spent, even when both hands hold one.
            ItemStack stack = entity.getItemInHand(hand);
            if (stack.is(ModItems.IRON_WARD)) {
                // shrink always takes one, so a creative holder spends the ward too.
                stack.shrink(1);
                // Only health is set. No effects are given here.
                entity.setHealth(1.0F);
                entity.playSound(SoundEvents.ANVIL_USE, 1.0F, 0.8F);
                return true;
            }
        }
        return false;
    }
}
