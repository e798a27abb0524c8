/*
 * Builds the item properties and the item constructor for each boss power item from its Bosses
 * definition. Both properties and factory look the power up by name and branch on its gear base,
 * so the two must be given the same name for the item to match its components. A name with no
 * definition throws IllegalArgumentException in either path. Every item starts rare and
 * unstackable; sword and axe take a tool material from the boss tier, while bow, crossbow and
 * trident get fixed durability and enchantability.
 */
package no.garnera.ultimateskyblock.boss;

import java.util.function.Function;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Weapon;

/**
 * Boss power items, derived from the gear of each {@link Bosses.Def}.
 *
 * Tiered melee (sword/axe) uses {@link Item.Properties#sword}/{@link Item.Properties#axe}
 * with the boss's own attack modifiers. Ranged bases (bow/crossbow/trident) get a
 * fixed durability, enchantability and the components their base needs
 * (trident: attack modifiers + TOOL + WEAPON; crossbow: CHARGED_PROJECTILES).
 */
public final class PowerItems {
    private PowerItems() {
    }

    /** The item factory for a power item, chosen by its gear base. */
    public static java.util.function.Function<Item.Properties, Item> factory(String power) {
        // Names that are not power items fail inside base() instead of reaching the default. The
        // default covers sword, axe and any other base with a plain Item.
        return switch (base(power)) {
            case "bow" -> BowItem::new;
            case "crossbow" -> CrossbowItem::new;
            case "trident" -> TridentItem::new;
            default -> Item::new; // sword/axe: tiered props already carry the tool logic
        };
    }

    /** The gear base a power item renders and attacks as. */
    private static String base(String power) {
        return Bosses.ofPower(power).map(d -> d.gear().base())
                .orElseThrow(() -> new IllegalArgumentException("not a power item: " + power));
    }

    /**
     * Tiers 1 and 2 give iron, 3 and 4 diamond, 5 and above netherite. A tier of 0 or below also
     * gives iron.
     */
    private static ToolMaterial material(int tier) {
        return tier <= 2 ? ToolMaterial.IRON : tier <= 4 ? ToolMaterial.DIAMOND : ToolMaterial.NETHERITE;
    }

    public static Item.Properties properties(String power) {
        Bosses.Def def = Bosses.ofPower(power)
                .orElseThrow(() -> new IllegalArgumentException("not a power item: " + power));
        Item.Properties props = new Item.Properties().rarity(Rarity.RARE).stacksTo(1);
        // The repair item is looked up in the item registry from the boss's material string.
        Item repair = BuiltInRegistries.ITEM.getValue(Identifier.parse(def.material()));
        double damage = def.gear().damage();
        switch (def.gear().base()) {
            case "sword":
                // The sword() call already sets attack modifiers from the material. The later
                // attributes() call sets the same component again, so the boss's own damage is
                // what the item ends up with.
                props = props.sword(material(def.tier()), 3.0f, -2.4f)
                        .attributes(attributes(damage, -2.4)).repairable(repair);
                break;
            case "axe":
                props = props.axe(material(def.tier()), 6.0f, -3.0f)
                        .attributes(attributes(damage, -3.0)).repairable(repair);
                break;
            case "trident":
                // The trident gets the same modifiers as the melee gear, at speed -2.9. TOOL and
                // WEAPON are added as components here because a plain Item.Properties has neither.
                props = props.durability(250)
                        .attributes(attributes(damage, -2.9))
                        .component(net.minecraft.core.component.DataComponents.TOOL,
                                net.minecraft.world.item.TridentItem.createToolProperties())
                        .enchantable(1)
                        .component(net.minecraft.core.component.DataComponents.WEAPON,
                                new net.minecraft.world.item.component.Weapon(1))
                        .repairable(repair);
                break;
            case "bow":
                props = props.durability(384)
                        .enchantable(1).repairable(repair);
                break;
            case "crossbow":
                props = props.durability(465)
                        .component(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES,
                                net.minecraft.world.item.component.ChargedProjectiles.EMPTY)
                        .enchantable(1).repairable(repair);
                break;
            default:
                // Any other base keeps only rarity and stack size, with no durability or repair
                // item.
                break;
        }
        return props;
    }

    /** Mainhand damage + speed, mirroring the vanilla sword/axe convention. */
    private static ItemAttributeModifiers attributes(double damage, double speed) {
        // Damage is stored as damage minus 1 because the player's base attack damage of 1 is added
        // on top. For example, damage 8 gives a +7 modifier and 8 in total. A speed of -2.4 on the
        // base speed of 4 leaves 1.6 attacks per second.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage - 1,
                                AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, speed,
                                AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }
}
