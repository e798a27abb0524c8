package no.garnera.ultimateskyblock.boss.encounter;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.boss.BossRules;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.callback.IsletRef;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The Ghast Matron: every {@link #PASS_TICKS} ticks, if a crew player in the Nether is near a soul sand
 * valley islet and the boss's roll, alive check and holder gate allow it, she is spawned in clear air
 * above the islet and raised through {@link BossRise}.
 */
public final class GhastMatron {
    /** The boss id that rises here. */
    public static final String ID = "ghast_matron";
    /** How often, in ticks, a pass runs. */
    static final int PASS_TICKS = 100;
    /** The islet kind she rises over. */
    static final String KIND = "soul_sand_valley";

    private static final int RISE = 6;
    private static final int ROOM = 10;

    private GhastMatron() {}

    /** Registers the shared kit and the periodic pass. */
    public static void register() {
        EncounterKit.register();
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs on one tick in 100, about every five seconds; nothing is timed when bosses are
            // off.
            if (server.getTickCount() % PASS_TICKS != 0 || !SkyblockConfig.get().bossesEnabled) return;
            try (no.garnera.ultimateskyblock.core.Perf.Timer t =
                    no.garnera.ultimateskyblock.core.Perf.time("bosses.tick")) {
                pass(server);
            }
        });
    }

    /**
     * One pass: if every gate allows and a valley islet is near the crew, raise her there. Returns the
     * risen mob, or null.
     */
    public static @Nullable Mob pass(MinecraftServer server) {
        Bosses.Def def = Bosses.def(ID).filter(Bosses.Def::live).orElse(null);
        var cfg = SkyblockConfig.get();
        if (def == null || !cfg.bossesEnabled || !SkyblockState.isSkyblock(server)) return null;
        ServerLevel nether = server.getLevel(Level.NETHER);
        // An empty Nether skips the roll, so no chance is spent with nobody there.
        if (nether == null || nether.players().isEmpty() || !Bosses.rolls(server, ID)
                || EncounterKit.alive(server, ID)) return null;
        IsletRef valley = qualifying(server, nether, cfg.matronRangeBlocks);
        if (valley == null) return null;
        String holder = Threat.holder(server).orElse(null);
        // A blocked rise is reported once per holder and the pass retries on the next cycle.
        if (!BossRules.mayRise(holder, def.ownEvent())) {
            EncounterKit.waited(server, ID, holder);
            return null;
        }
        EncounterKit.notWaiting(ID);
        return rise(nether, def, valley);
    }

    /** A soul sand valley islet within {@code range} blocks of a crew player in the Nether. */
    static @Nullable IsletRef qualifying(MinecraftServer server, ServerLevel nether, int range) {
        return EncounterKit.isletNear(server, nether, KIND, range);
    }

    /** The centre of the islet box's top layer, where the search for her spot starts. */
    private static BlockPos centre(IsletRef ref) {
        BoundingBox b = ref.box();
        return new BlockPos(b.getCenter().getX(), b.maxY(), b.getCenter().getZ());
    }

    /**
     * Spawns and raises her in the first clear airspace 6 to 16 blocks above the valley's top, below the
     * build limit. No clear spot, or a vetoed raise, removes her.
     */
    static @Nullable Mob rise(ServerLevel level, Bosses.Def def, IsletRef valley) {
        // A row naming no mob, or one the registry lacks, stops the rise; unlike the fishing
        // bosses there is no fallback type.
        EntityType<?> type = def.mob() == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(def.mob())).orElse(null);
        if (type == null) {
            // Her row names no mob this game knows: she does not rise. Logged once.
            if (!loggedMob) {
                loggedMob = true;
                no.garnera.ultimateskyblock.UltimateSkyblock.LOGGER.warn(
                        "The Ghast Matron's row names the mob '{}', which this game does not know: she does not rise",
                        def.mob());
            }
            return null;
        }
        if (!(type.create(level, EntitySpawnReason.TRIGGERED) instanceof Mob ghast)) return null;
        BlockPos top = centre(valley);
        BlockPos spot = null;
        // Tries heights 6 to 16 above the top in order and stops at the first clear one, so she
        // rises as low as room allows.
        for (int up = RISE; up <= 16 && spot == null; up++) {
            BlockPos at = top.above(up);
            // The body is scaled by the row's scale, so a larger boss needs more open air to fit.
            AABB body = ghast.getDimensions(ghast.getPose()).scale((float) def.scale())
                    .makeBoundingBox(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            // The build limit check keeps her from being placed above the world.
            if (at.getY() < level.getMaxY() && level.noCollision(body)) {
                spot = at;
            }
        }
        if (spot == null) {
            // No clear airspace over the valley: discard the unspawned mob.
            ghast.discard();
            return null;
        }
        ghast.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                level.getRandom().nextFloat() * 360f, 0f);
        ghast.setPersistenceRequired();
        // She is added before raise so the raise acts on a live entity; a veto then discards her
        // from the world.
        level.addFreshEntity(ghast);
        BossRise.raise(level, def, ghast);
        if (Bosses.of(ghast).isEmpty()) {
            ghast.discard();
            return null;
        }
        return ghast;
    }

    /** Whether the unknown-mob warning has been logged. */
    private static boolean loggedMob = false;
}
