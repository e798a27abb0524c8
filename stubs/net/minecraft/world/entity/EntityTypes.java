// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes: the vanilla entity types the mod names, registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;

public final class EntityTypes {
    public static final EntityType<Allay> ALLAY = register("allay", EntityType.Builder.<Allay>of(Allay::new, MobCategory.CREATURE).sized(0.35F, 0.6F));
    /**
     * Builds a plain Animal, unlike the game, whose bee type makes a Bee. Several types here that
     * name a base class (Animal, Monster, Raider, Zombie, AbstractSkeleton, Spider,
     * AbstractCubeMob) likewise make that base class, not the game's own class.
     */
    public static final EntityType<Animal> BEE = register("bee", EntityType.Builder.<Animal>of(Animal::new, MobCategory.CREATURE).sized(0.7F, 0.6F));
    public static final EntityType<Blaze> BLAZE = register("blaze", EntityType.Builder.<Blaze>of(Blaze::new, MobCategory.MONSTER).sized(0.6F, 1.8F));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display", EntityType.Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    /**
     * A plain AbstractSkeleton, where the game makes a Bogged.
     */
    public static final EntityType<AbstractSkeleton> BOGGED = register("bogged", EntityType.Builder.<AbstractSkeleton>of(AbstractSkeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<Breeze> BREEZE = register("breeze", EntityType.Builder.<Breeze>of(Breeze::new, MobCategory.MONSTER).sized(0.6F, 1.77F));
    public static final EntityType<Animal> CHICKEN = register("chicken", EntityType.Builder.<Animal>of(Animal::new, MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<Animal> COW = register("cow", EntityType.Builder.<Animal>of(Animal::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Creeper> CREEPER = register("creeper", EntityType.Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Drowned> DROWNED = register("drowned", EntityType.Builder.<Drowned>of(Drowned::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = register("elder_guardian", EntityType.Builder.<ElderGuardian>of(ElderGuardian::new, MobCategory.MONSTER).sized(1.9975F, 1.9975F));
    /**
     * A plain Monster, where the game makes an Endermite.
     */
    public static final EntityType<Monster> ENDERMITE = register("endermite", EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.4F, 0.3F));
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EntityType.Builder.<EnderDragon>of(EnderDragon::new, MobCategory.MONSTER).sized(16.0F, 8.0F));
    /**
     * A plain Raider, where the game makes an Evoker.
     */
    public static final EntityType<Raider> EVOKER = register("evoker", EntityType.Builder.<Raider>of(Raider::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Animal> FROG = register("frog", EntityType.Builder.<Animal>of(Animal::new, MobCategory.CREATURE).sized(0.5F, 0.5F));
    public static final EntityType<Animal> GOAT = register("goat", EntityType.Builder.<Animal>of(Animal::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<Guardian> GUARDIAN = register("guardian", EntityType.Builder.<Guardian>of(Guardian::new, MobCategory.MONSTER).sized(0.85F, 0.85F));
    /**
     * A plain Zombie, where the game makes a Husk.
     */
    public static final EntityType<Zombie> HUSK = register("husk", EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    /**
     * A plain AbstractCubeMob, where the game makes a MagmaCube.
     */
    public static final EntityType<AbstractCubeMob> MAGMA_CUBE = register("magma_cube", EntityType.Builder.<AbstractCubeMob>of(AbstractCubeMob::new, MobCategory.MONSTER).sized(0.52F, 0.52F));
    public static final EntityType<Animal> MOOSHROOM = register("mooshroom", EntityType.Builder.<Animal>of(Animal::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Phantom> PHANTOM = register("phantom", EntityType.Builder.<Phantom>of(Phantom::new, MobCategory.MONSTER).sized(0.9F, 0.5F));
    public static final EntityType<Animal> PIG = register("pig", EntityType.Builder.<Animal>of(Animal::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Pillager> PILLAGER = register("pillager", EntityType.Builder.<Pillager>of(Pillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    /**
     * The player type can be saved and summoned here, unlike the game's, which is marked noSave
     * and noSummon. Its null factory makes create give null, as the game's empty factory does.
     */
    public static final EntityType<Player> PLAYER = register("player", EntityType.Builder.<Player>of(null, MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<Animal> RABBIT = register("rabbit", EntityType.Builder.<Animal>of(Animal::new, MobCategory.CREATURE).sized(0.4F, 0.5F));
    /**
     * A plain Raider, where the game makes a Ravager.
     */
    public static final EntityType<Raider> RAVAGER = register("ravager", EntityType.Builder.<Raider>of(Raider::new, MobCategory.MONSTER).sized(1.95F, 2.2F));
    public static final EntityType<Sheep> SHEEP = register("sheep", EntityType.Builder.<Sheep>of(Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    /**
     * A plain AbstractSkeleton, where the game makes a Skeleton.
     */
    public static final EntityType<AbstractSkeleton> SKELETON = register("skeleton", EntityType.Builder.<AbstractSkeleton>of(AbstractSkeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    /**
     * A plain AbstractCubeMob, where the game makes a Slime.
     */
    public static final EntityType<AbstractCubeMob> SLIME = register("slime", EntityType.Builder.<AbstractCubeMob>of(AbstractCubeMob::new, MobCategory.MONSTER).sized(0.52F, 0.52F));
    public static final EntityType<Spider> SPIDER = register("spider", EntityType.Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F));
    /**
     * A plain AbstractSkeleton, where the game makes a Stray.
     */
    public static final EntityType<AbstractSkeleton> STRAY = register("stray", EntityType.Builder.<AbstractSkeleton>of(AbstractSkeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<Vindicator> VINDICATOR = register("vindicator", EntityType.Builder.<Vindicator>of(Vindicator::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<WanderingTrader> WANDERING_TRADER = register("wandering_trader", EntityType.Builder.<WanderingTrader>of(WanderingTrader::new, MobCategory.CREATURE).sized(0.6F, 1.95F));
    public static final EntityType<Warden> WARDEN = register("warden", EntityType.Builder.<Warden>of(Warden::new, MobCategory.MONSTER).sized(0.9F, 2.9F));
    public static final EntityType<Witch> WITCH = register("witch", EntityType.Builder.<Witch>of(Witch::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<WitherBoss> WITHER = register("wither", EntityType.Builder.<WitherBoss>of(WitherBoss::new, MobCategory.MONSTER).sized(0.9F, 3.5F));
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = register("wither_skeleton", EntityType.Builder.<WitherSkeleton>of(WitherSkeleton::new, MobCategory.MONSTER).sized(0.7F, 2.4F));
    /**
     * A plain Spider, where the game makes a CaveSpider.
     */
    public static final EntityType<Spider> CAVE_SPIDER = register("cave_spider", EntityType.Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(0.7F, 0.5F));
    /**
     * A plain Monster, where the game makes a Creaking.
     */
    public static final EntityType<Monster> CREAKING = register("creaking", EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.9F, 2.7F));
    public static final EntityType<Enderman> ENDERMAN = register("enderman", EntityType.Builder.<Enderman>of(Enderman::new, MobCategory.MONSTER).sized(0.6F, 2.9F));
    public static final EntityType<Ghast> GHAST = register("ghast", EntityType.Builder.<Ghast>of(Ghast::new, MobCategory.MONSTER).sized(4.0F, 4.0F));
    /**
     * A plain Monster, where the game makes a Hoglin.
     */
    public static final EntityType<Monster> HOGLIN = register("hoglin", EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(1.3965F, 1.4F));
    public static final EntityType<Piglin> PIGLIN = register("piglin", EntityType.Builder.<Piglin>of(Piglin::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<PiglinBrute> PIGLIN_BRUTE = register("piglin_brute", EntityType.Builder.<PiglinBrute>of(PiglinBrute::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Shulker> SHULKER = register("shulker", EntityType.Builder.<Shulker>of(Shulker::new, MobCategory.MONSTER).sized(1.0F, 1.0F));
    /**
     * A plain Monster, where the game makes a Silverfish.
     */
    public static final EntityType<Monster> SILVERFISH = register("silverfish", EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.4F, 0.3F));
    /**
     * A plain Monster, where the game makes a Vex.
     */
    public static final EntityType<Monster> VEX = register("vex", EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.4F, 0.8F));
    /**
     * A plain Monster, where the game makes a Zoglin.
     */
    public static final EntityType<Monster> ZOGLIN = register("zoglin", EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(1.3965F, 1.4F));
    /**
     * A plain Zombie, where the game makes a ZombieVillager.
     */
    public static final EntityType<Zombie> ZOMBIE_VILLAGER = register("zombie_villager", EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    /**
     * A plain Zombie, where the game makes a ZombifiedPiglin.
     */
    public static final EntityType<Zombie> ZOMBIFIED_PIGLIN = register("zombified_piglin", EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));

    public static final EntityType<net.minecraft.world.entity.projectile.arrow.Arrow> ARROW = register("arrow", EntityType.Builder.<net.minecraft.world.entity.projectile.arrow.Arrow>of(net.minecraft.world.entity.projectile.arrow.Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.ThrownTrident> TRIDENT = register("trident", EntityType.Builder.<net.minecraft.world.entity.projectile.arrow.ThrownTrident>of(net.minecraft.world.entity.projectile.arrow.ThrownTrident::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball> SMALL_FIREBALL = register("small_fireball", EntityType.Builder.<net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball>of(net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball> FIREBALL = register("fireball", EntityType.Builder.<net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball>of(net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final EntityType<net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge> WIND_CHARGE = register("wind_charge", EntityType.Builder.<net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge>of(net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<net.minecraft.world.entity.projectile.EyeOfEnder> EYE_OF_ENDER = register("eye_of_ender", EntityType.Builder.<net.minecraft.world.entity.projectile.EyeOfEnder>of(net.minecraft.world.entity.projectile.EyeOfEnder::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.animal.happyghast.HappyGhast> HAPPY_GHAST = register("happy_ghast", EntityType.Builder.<net.minecraft.world.entity.animal.happyghast.HappyGhast>of(net.minecraft.world.entity.animal.happyghast.HappyGhast::new, MobCategory.CREATURE).sized(4.0F, 4.0F));
    public static final EntityType<net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.BreezeWindCharge> BREEZE_WIND_CHARGE = register("breeze_wind_charge", EntityType.Builder.<net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.BreezeWindCharge>of(net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.BreezeWindCharge::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<net.minecraft.world.entity.animal.golem.CopperGolem> COPPER_GOLEM = register("copper_golem", EntityType.Builder.<net.minecraft.world.entity.animal.golem.CopperGolem>of(net.minecraft.world.entity.animal.golem.CopperGolem::new, MobCategory.MISC).sized(0.49F, 0.98F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", EntityType.Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F).noSave());

    private EntityTypes() {
    }

    /** Item entities (the game's minecraft:item), registered with the rest so saved items can be read back. */
    private static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item",
            EntityType.Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /** Loads this class, so every type above is in BuiltInRegistries.ENTITY_TYPE; for the registry bootstrap to call. */
    public static void bootstrap() {
    }
}
