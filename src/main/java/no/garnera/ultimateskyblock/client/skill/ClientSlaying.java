/*
 * Keeps the latest slaying state from the server and turns it into client effects. One receiver
 * stores each state payload, tracks when the void shove's cooldown ends, and refills the attack
 * meter on a refunded swing. A second receiver plays an ability's particles and a chime over the
 * entity named in a tell. A HUD element drawn after the crosshair shows the shove's cooldown pip
 * and, when the crosshair rests on a soul jar, its points and the levels they buy. The static
 * state and cooldown fields are shared by these paths, and disconnecting clears them.
 */
package no.garnera.ultimateskyblock.client.skill;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.hud.HornRing;
import no.garnera.ultimateskyblock.mixin.slaying.LivingEntityAccessor;
import no.garnera.ultimateskyblock.network.SlayingStatePayload;
import no.garnera.ultimateskyblock.network.TellPayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.perks.JarMath;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.skill.perks.SoulJarBlockEntity;

import org.jspecify.annotations.Nullable;

/** Client side of slaying: the server's state, ability tells and the crosshair HUD. */
public final class ClientSlaying {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("ultimateskyblock", "slaying");
    private static final int GOLD = 0xFFFFD35A;

    /**
     * Starts as NONE so horn() and spoilsPerLevel() have something to read before any payload
     * arrives.
     */
    private static SlayingStatePayload state = SlayingStatePayload.NONE;
    /**
     * Util.getMillis() time at which the shove is ready again; zero or any past time means ready.
     */
    private static long shoveReadyAt;
    /**
     * Full length in ms of the running cooldown, the pip's divisor; it starts at 1, not 0, so it
     * is never a zero divisor.
     */
    private static long shoveRest = 1;

    private ClientSlaying() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(SlayingStatePayload.TYPE,
                (payload, context) -> onState(context.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(TellPayload.TYPE,
                (payload, context) -> onTell(context.client(), payload));
        // Leaving a server clears the state and the cooldown so neither carries into the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            state = SlayingStatePayload.NONE;
            shoveReadyAt = 0;
        });
        // Attached after the vanilla crosshair so the pip and the jar line draw on top of it.
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, ID, ClientSlaying::extract);
        HornRing.register();
    }

    private static void onState(Minecraft client, SlayingStatePayload payload) {
        state = payload;
        long now = Util.getMillis();
        // The cooldown arrives in ticks of 50 ms each; for example, 40 ticks gives 2000 ms.
        long left = payload.shoveCooldown() * 50L;
        // A zero cooldown leaves any running timer untouched.
        if (left > 0) {
            // Only a new or clearly longer cooldown resets the pip's full length; a resend within
            // 100 ms of the time already left just moves the end. For example, with 1500 ms left,
            // a resend of 1550 is not over 1600, so the pip keeps its scale.
            if (left > shoveReadyAt - now + 100) shoveRest = left;
            shoveReadyAt = now + left;
        }
        // Needs a player to write to; half of Integer.MAX_VALUE puts the ticker far past any
        // charge time while leaving room to keep counting.
        if (payload.refund() && client.player != null) {
            // A refunded swing: fill the attack strength meter.
            ((LivingEntityAccessor) client.player).ultimateskyblock$setAttackStrengthTicker(Integer.MAX_VALUE / 2);
        }
    }

    /**
     * Both getters read whatever payload arrived last, or NONE.
     */
    public static boolean horn() {return state.horn();}

    public static double spoilsPerLevel() {return state.spoilsPerLevel();}

    private static void onTell(Minecraft client, TellPayload payload) {
        ClientLevel level = client.level;
        // The entity may not be loaded on this client; then the tell shows nothing.
        Entity entity = level == null ? null : level.getEntity(payload.entity());
        if (entity == null) return;
        // The spark every ability shares, and a glint over the caster.
        Signals.ring(level, Signals.cue("slaying.spark"), entity.getX(), entity.getY(0.6), entity.getZ(), 0.7);
        Signals.puff(level, Signals.cue("bobber.glint"), entity.getX(), entity.getEyeY() + 0.3, entity.getZ());
        // This switch expression has no default, so each new kind must get a pitch here before the
        // code compiles.
        float pitch = switch (payload.kind()) {
            case SWOOP -> 0.9f;
            case SWING -> 1.4f;
            case FLAME -> 0.8f;
            case DIVE -> 0.55f;
            case DRINK -> 1.2f;
            case THROW -> 1.6f;
            case FLARE -> 0.5f;
            case BLINK -> 0.6f;
            case BARRAGE -> 0.45f;
            case CROUCH -> 1.1f;
            case SWELL -> 0.7f;
            case DRAW -> 1.8f;
        };
        // Particles of the particular ability.
        switch (payload.kind()) {
            // SWELL lays a wide red dust ring of 32 points, radius 3, just above the feet.
            case SWELL -> ring(level, entity.getX(), entity.getY() + 0.1, entity.getZ(), 3.0, 32,
                    new DustParticleOptions(0xE04A3A, 1));
            case BARRAGE -> Signals.ring(level, Signals.cue("slaying.barrage"), entity.getX(), entity.getY() + 3.0,
                    entity.getZ(), 1.8);
            case DIVE -> Signals.ring(level, Signals.cue("slaying.dive"), entity.getX(), entity.getY(0.5),
                    entity.getZ(), 4);
            case SWOOP -> {
                BlockPos.MutableBlockPos below = entity.blockPosition().mutable();
                // Walks down through air from the entity's block, at most 32 steps and not below
                // the world floor, so the dark ring lands on the first solid block; the +1.05 sets
                // it just over that block's top.
                for (int i = 0; i < 32 && below.getY() > level.getMinY() && level.getBlockState(below).isAir(); i++) {
                    below.move(0, -1, 0);
                }
                ring(level, entity.getX(), below.getY() + 1.05, entity.getZ(), 1.2, 20,
                        new DustParticleOptions(0x202028, 1.6f));
            }
            case FLAME -> ring(level, entity.getX(), entity.getY(0.5), entity.getZ(), 1.0, 16, ParticleTypes.FLAME);
            // A burst just below the eyes.
            case FLARE -> {
                // Eight red dust particles at one spot just under the eyes.
                for (int i = 0; i < 8; i++) {
                    level.addParticle(new DustParticleOptions(0xFF3020, 2), entity.getX(), entity.getEyeY() - 0.5,
                            entity.getZ(), 0, 0, 0);
                }
            }
            case DRINK -> ring(level, entity.getX(), entity.getY(0.5), entity.getZ(), 0.6, 12,
                    new DustParticleOptions(0x6FD84A, 1.2f));
            // SWING, THROW, BLINK, CROUCH and DRAW get only the shared spark, glint and chime.
            default -> {}
        }
        // The chime plays at the entity's feet, pitched by kind; false means no distance delay.
        level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1, pitch, false);
    }

    /**
     * Spreads count particles evenly on a flat circle; count 16 places one every 22.5 degrees, and
     * count 0 spawns nothing.
     */
    private static void ring(ClientLevel level, double x, double y, double z, double radius, int count,
                             ParticleOptions particle) {
        for (int i = 0; i < count; i++) {
            double angle = i * 2.0 * Math.PI / count;
            level.addParticle(particle, x + Math.cos(angle) * radius, y, z + Math.sin(angle) * radius, 0, 0, 0);
        }
    }

    private static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn off skyblock, without active skills, with no player, with the HUD
        // hidden or in spectator mode.
        if (!ClientSession.skyblock() || !ClientSkills.active() || minecraft.player == null
                || minecraft.gui.hud.isHidden() || minecraft.player.isSpectator()) return;
        int cx = graphics.guiWidth() / 2;
        int cy = graphics.guiHeight() / 2;
        shovePip(graphics, minecraft, cx, cy);
        Component jar = jarLine(minecraft);
        if (jar != null) {
            // Centred under the crosshair.
            Font font = minecraft.font;
            // Drawn 12 px below the screen centre.
            graphics.text(font, jar, cx - font.width(jar) / 2, cy + 12,
                    ARGB.color(220, 0xB8, 0xF0, 0xC8), true);
        }
    }

    /** The void shove's cooldown pip, left of the crosshair; shown while resting or when sneaking with a weapon. */
    private static void shovePip(GuiGraphicsExtractor graphics, Minecraft minecraft, int cx, int cy) {
        // Hidden when the perk is not owned or has been switched off.
        if (!ClientSkills.has(Perk.VOID_SHOVE) || ClientSkills.off(Perk.VOID_SHOVE)) return;
        long left = shoveReadyAt - Util.getMillis();
        boolean resting = left > 0;
        // Without a cooldown, the pip shows only while sneaking with a slaying weapon in the main
        // hand.
        if (!resting && !(minecraft.player.isShiftKeyDown()
                && SlayingPerks.weapon(minecraft.player.getMainHandItem()))) return;
        int x = cx - 14;
        int y = cy - 2;
        graphics.fill(x, y, x + 5, y + 5, ARGB.color(0x96, 0, 0, 0));
        if (resting) {
            // Fills from the bottom as the cooldown runs out; with 1000 of 2000 ms left it draws
            // round(5 × 0.5) = 3 rows.
            int filled = (int) Math.round(5 * (1 - left / (double) shoveRest));
            graphics.fill(x, y + 5 - filled, x + 5, y + 5, ARGB.color(0xC8, 0xA0, 0x90, 0x60));
        } else {
            // When ready, a gold core fills the dark square.
            graphics.fill(x + 1, y + 1, x + 4, y + 4, GOLD);
        }
        // The outline is grey while resting and gold once ready.
        graphics.outline(x - 1, y - 1, 7, 7, resting ? ARGB.color(0xC8, 0x60, 0x60, 0x60) : GOLD);
    }

    /** The soul jar line, when the crosshair meets a jar. */
    public static @Nullable Component jarLine(Minecraft minecraft) {
        // A miss also arrives as a BlockHitResult, so the type must be checked as well.
        if (minecraft.level == null || minecraft.player == null
                || !(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return null;
        if (!(minecraft.level.getBlockEntity(hit.getBlockPos()) instanceof SoulJarBlockEntity jar)) return null;
        // Levels the stored points can buy, asked up to 65536.
        int levels = JarMath.affordable(minecraft.player.experienceLevel, jar.points(), 65536);
        // Points are grouped with %,d under Locale.ROOT, so the separator does not follow the
        // player's locale.
        return Component.translatable("hud.ultimateskyblock.jar",
                String.format(Locale.ROOT, "%,d", jar.points()), levels);
    }
}
