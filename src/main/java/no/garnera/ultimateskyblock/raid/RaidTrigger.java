package no.garnera.ultimateskyblock.raid;

import com.mojang.serialization.Codec;

import java.util.function.BiFunction;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.illager.Pillager;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.lead.Pity;
import no.garnera.ultimateskyblock.progress.IsletChart;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * Outpost pillagers: tags each pillager with its outpost when it loads, applies the captain pity
 * counter, and gives Bad Omen to the player who kills an outpost captain.
 */
public final class RaidTrigger {

    /**
     * Which outpost (chart key) a pillager belongs to; empty if it was not in one when first loaded.
     */
    private static final AttachmentType<String> OUTPOST = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "outpost_pillager"),
            b -> b.persistent(Codec.STRING));

    /**
     * Which outpost a position belongs to, expressed as a chart key; replaceable through
     * {@link #seamOutpostAt}.
     */
    private static volatile BiFunction<ServerLevel, BlockPos, String> outpostAt = RaidTrigger::outpostAt;

    /** Test seam: swap the outpost lookup; the returned runnable restores the previous one. */
    public static Runnable seamOutpostAt(BiFunction<ServerLevel, BlockPos, String> lookup) {
        // The previous lookup is captured before swapping, so nested swaps restore in reverse
        // order.
        BiFunction<ServerLevel, BlockPos, String> real = outpostAt;
        outpostAt = lookup;
        return () -> outpostAt = real;
    }

    private RaidTrigger() {
    }

    private static String outpostAt(ServerLevel level, BlockPos pos) {
        var start = level.structureManager().getStructureWithPieceAt(pos, IsletChart.GHOSTS);
        Identifier id = start.isValid() ? level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(start.getStructure()) : null;
        // Anything other than a pillager outpost structure maps to the empty string.
        return id != null && id.getPath().equals("pillager_outpost") ? IsletChart.key(level, start.getChunkPos()) : "";
    }

    static void register() {
        // Tag each pillager with its outpost on its first load, then apply the captain pity.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // A pillager that already carries the attachment, even an empty one, is never
            // re-judged, so pity counts each pillager once across reloads.
            if (!(entity instanceof Pillager pillager) || !on(level.getServer()) || pillager.hasAttached(OUTPOST)) return;
            String key = outpostAt.apply(level, pillager.blockPosition());
            // The empty key is stored too, marking a pillager outside any outpost as already
            // judged.
            pillager.setAttached(OUTPOST, key);
            if (!key.isEmpty()) judgeSpawn(level.getServer(), key, pillager);
        });

        // The captain dies: the player credited with the kill gets the omen.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // A captain death only matters on a world the raids run on.
            if (entity instanceof Pillager p && p.isPatrolLeader()
                    && entity.level() instanceof ServerLevel sl && on(sl.getServer())) {
                String key = p.getAttached(OUTPOST);
                ServerPlayer killer = KillCredit.killer(p);
                // Only pillagers tagged with an outpost and a credited player killer grant the
                // omen.
                if (key != null && !key.isEmpty() && killer != null) captainKilled(sl.getServer(), killer, key);
            }
        });
    }

    private static boolean on(net.minecraft.server.MinecraftServer server) {
        return no.garnera.ultimateskyblock.SkyblockConfig.get().raidsEnabled
                && no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server);
    }

    /**
     * Pity judgement for one outpost pillager spawn: updates the outpost's counter and, when a captain
     * is guaranteed, makes the pillager a patrol leader carrying the ominous banner.
     */
    public static void judgeSpawn(net.minecraft.server.MinecraftServer server, String outpostKey, Pillager pillager) {
        RaidState state = RaidState.get(server);
        // The pillager's current captain status is fed into the pity step before the step can
        // promote it.
        Pity.Step step = Pity.afterKill(state.pity(outpostKey), pillager.isPatrolLeader(), SkyblockConfig.get().outpostCaptainPity);
        state.setPity(outpostKey, step.counter());
        if (step.guarantee()) {
            // The banner is only added when the entity is in a server level; the leader flag is
            // set regardless.
            pillager.setPatrolLeader(true);
            if (pillager.level() instanceof ServerLevel sl) {
                pillager.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                        net.minecraft.world.entity.raid.Raid.getOminousBannerInstance(sl.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BANNER_PATTERN)));
            }
        }
    }

    /** The captain death judgement: gives the killer Bad Omen only while the first-free flag is set. */
    public static void captainKilled(net.minecraft.server.MinecraftServer server, ServerPlayer killer, String outpostKey) {
        // Once the first-free flag is cleared, captain kills grant nothing.
        if (!RaidState.get(server).firstFree()) return;
        // 120000 ticks at amplifier 0; at 20 ticks per second that is 100 minutes of Bad Omen at
        // level I.
        killer.addEffect(new MobEffectInstance(MobEffects.BAD_OMEN, 120_000, 0));
        Overlay.sendQueued(killer, Component.translatable("raid.ultimateskyblock.omen_given"));
        Telemetry.note(server, "raids_omen", "captain", killer);
    }
}
