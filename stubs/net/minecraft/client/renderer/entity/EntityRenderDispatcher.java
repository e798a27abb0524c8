// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: the renderer for each entity,
// made on first need (a renderer registered through Fabric, else the game's: the bobber, the thrown trident, a
// villager or trader in a villager state, any other living entity in its texture textures/entity/<id>.png, any other
// entity plain); each living renderer made is offered its extra layers, as Fabric does.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.ClientHooks;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;

public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final FishingHookRenderer fishingHookRenderer = new FishingHookRenderer(context);
    private final ThrownTridentRenderer tridentRenderer = new ThrownTridentRenderer(context);

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Cached per entity type, so the first entity of a type seen picks its renderer kind for
        // every later one; the game instead builds every renderer per type at resource reload, and
        // the bobber and trident renderers here are single shared instances.
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), type -> create(type, entity));
    }

    private EntityRenderer<?, ?> create(EntityType<?> type, Entity entity) {
        EntityRendererProvider<?> provider = ClientHooks.get().entityRenderer(type);
        EntityRenderer<?, ?> renderer = provider != null ? provider.create(context)
                : entity instanceof FishingHook ? fishingHookRenderer
                : entity instanceof ThrownTrident ? tridentRenderer
                : entity instanceof AbstractVillager ? new MobRenderer<>(context, type, VillagerRenderState::new)
                : entity instanceof LivingEntity ? new MobRenderer<>(context, type, LivingEntityRenderState::new)
                : new PlainRenderer(context);
        if (renderer instanceof LivingEntityRenderer<?, ?, ?> living) ClientHooks.get().livingRendererMade(type, living, context);
        return renderer;
    }

    /** A mob drawn with an empty model in its own texture. */
    private static final class MobRenderer<T extends LivingEntity, S extends LivingEntityRenderState>
            extends LivingEntityRenderer<T, S, EntityModel<S>> {
        private final Identifier texture;
        private final Supplier<S> state;

        MobRenderer(EntityRendererProvider.Context context, EntityType<?> type, Supplier<S> state) {
            super(context, new EntityModel<>(new ModelPart(List.of(), Map.of())) {}, 0.5F);
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // For minecraft:zombie this gives minecraft:textures/entity/zombie.png, though the
            // game keeps that texture at textures/entity/zombie/zombie.png, so this path can
            // differ from the game's.
            this.texture = id.withPath("textures/entity/" + id.getPath() + ".png");
            this.state = state;
        }

        @Override
        public S createRenderState() {
            return state.get();
        }

        @Override
        public Identifier getTextureLocation(S state) {
            return texture;
        }
    }

    private static final class PlainRenderer extends EntityRenderer<Entity, EntityRenderState> {
        PlainRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public EntityRenderState createRenderState() {
            return new EntityRenderState();
        }
    }
}
