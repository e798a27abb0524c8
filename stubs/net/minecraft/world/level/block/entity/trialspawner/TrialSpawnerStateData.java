// Stand-in for Minecraft's net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerStateData: which players a
// trial spawner has seen, how many mobs it has spawned and which of them are still about.
package net.minecraft.world.level.block.entity.trialspawner;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TrialSpawnerStateData {
    /** The saved form of the state. */
    public record Packed(Set<UUID> detectedPlayers, Set<UUID> currentMobs, long cooldownEndsAt, int totalMobsSpawned) {}

    private final Set<UUID> detectedPlayers = new HashSet<>();
    private final Set<UUID> currentMobs = new HashSet<>();
    private long cooldownEndsAt;
    private int totalMobsSpawned;

    public Packed pack() {
        return new Packed(Set.copyOf(detectedPlayers), Set.copyOf(currentMobs), cooldownEndsAt, totalMobsSpawned);
    }

    public void apply(Packed packed) {
        detectedPlayers.clear();
        detectedPlayers.addAll(packed.detectedPlayers());
        currentMobs.clear();
        currentMobs.addAll(packed.currentMobs());
        cooldownEndsAt = packed.cooldownEndsAt();
        totalMobsSpawned = packed.totalMobsSpawned();
    }

    /** Records a mob the spawner made. */
    public void addMob(UUID mob) {
        currentMobs.add(mob);
        totalMobsSpawned++;
    }

    public void removeMob(UUID mob) {
        currentMobs.remove(mob);
    }
}
