/*
 * Keeps every player's skill progress as one saved-data object: a map from UUID strings to
 * PlayerSkills records, encoded by CODEC and loaded through LazyData with TYPE. Readers call of(),
 * which returns the stored record or a detached default that is never stored. Every mutator goes
 * through edit(), which marks the data dirty and creates the record on demand. Decoding runs each
 * record's one-time perk migration and marks the data dirty if any record changed. Levels are
 * never stored; they are derived from xp and the cap that follows from the oath.
 */
package no.garnera.ultimateskyblock.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

import org.jspecify.annotations.Nullable;

/**
 * Everyone's skills, one saved map keyed by player UUID. Levels are computed at call time from the
 * stored xp and the cap of the player's oath.
 */
public class SkillState extends LazyData {

    /** One player's skill data. XP is keyed by skill id, legacy kills by entity type. */
    public static final class PlayerSkills {
        /**
         * Every field is optional, so absent keys load as empty maps or lists, an empty oath and
         * false flags. perk_version defaults to PerkMigration.OLD, so a record saved without a
         * version is migrated on load, while records created in memory start at VERSION. Sets are
         * written as list copies in their insertion order.
         */
        static final Codec<PlayerSkills> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("xp", Map.of()).forGetter(p -> p.xp),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("kills", Map.of()).forGetter(p -> p.legacyKills),
                Codec.STRING.optionalFieldOf("oath", "").forGetter(p -> p.oath),
                Codec.BOOL.optionalFieldOf("forsworn", false).forGetter(p -> p.forsworn),
                Codec.STRING.listOf().optionalFieldOf("perks", java.util.List.of()).forGetter(p -> java.util.List.copyOf(p.perks)),
                Codec.STRING.listOf().optionalFieldOf("honed", java.util.List.of()).forGetter(p -> java.util.List.copyOf(p.honed)),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("deeds", Map.of()).forGetter(p -> p.deeds),
                // Capstone charges and the progress toward the next charge, per skill
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("charges", Map.of()).forGetter(p -> p.charges),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("units", Map.of()).forGetter(p -> p.units),
                // Free tier picks: "<skill id>:<tier id>"
                Codec.STRING.listOf().optionalFieldOf("free_picks", java.util.List.of()).forGetter(p -> java.util.List.copyOf(p.freePicks)),
                Codec.BOOL.optionalFieldOf("wide", false).forGetter(p -> p.wide),
                Codec.INT.optionalFieldOf("perk_version", PerkMigration.OLD).forGetter(p -> p.perkVersion),
                // Pending one-time migration notice
                Codec.BOOL.optionalFieldOf("perk_notice", false).forGetter(p -> p.perkNotice),
                Codec.STRING.listOf().optionalFieldOf("perks_off", java.util.List.of()).forGetter(p -> java.util.List.copyOf(p.off)),
                // Milestone firsts already paid, by key
                Codec.STRING.listOf().optionalFieldOf("firsts", java.util.List.of()).forGetter(p -> java.util.List.copyOf(p.firsts))
        ).apply(instance, (x, k, o, f, perks, honed, deeds, charges, units, picks, wide, version, notice, off, firsts) -> new PlayerSkills(
                x, k, o, f, perks, honed, deeds, charges, units, picks, wide, version, notice, off, firsts)));
        /**
         * XP per skill id; setXp clamps stored values to zero or more.
         */
        private final Map<String, Long> xp;
        /**
         * Kill counts per entity type; only legacyKills(), clearLegacyKills and setLegacyKills
         * touch them.
         */
        private final Map<String, Integer> legacyKills;
        /**
         * Oath id, where an empty string means no oath; holderOf never matches the empty string.
         */
        private String oath;
        private boolean forsworn;
        /**
         * Owned perk ids in insertion order; may hold ids that Perk.byId does not resolve, which
         * clearTier removes.
         */
        private final java.util.Set<String> perks;
        private final java.util.Set<String> honed;
        /** Deed progress, by deed key */
        private final Map<String, Integer> deeds;
        /** Capstone charges held, per skill */
        private final Map<String, Integer> charges;
        /** Progress toward the next charge, per skill */
        private final Map<String, Integer> units;
        /** Free tier picks: "<skill>:<tier>" */
        private final java.util.Set<String> freePicks;
        /**
         * Sent to the client in the perk-state payload.
         */
        private boolean wide;
        /**
         * Compared against PerkMigration.VERSION by migrate(), which raises it to VERSION after
         * running.
         */
        private int perkVersion;
        /**
         * Raised by migration, or set directly through setPerkNotice.
         */
        private boolean perkNotice;
        /**
         * Ids of perks the player has switched off.
         */
        private final java.util.Set<String> off;
        /**
         * Keys of milestone firsts already paid; addFirst reports whether a key was new.
         */
        private final java.util.Set<String> firsts;

        /**
         * A fresh record starts at the current perk version, so migrate() leaves it alone.
         */
        PlayerSkills() { this(Map.of(), Map.of(), "", false, java.util.List.of(), java.util.List.of(),
                Map.of(), Map.of(), Map.of(), java.util.List.of(), false, PerkMigration.VERSION, false,
                java.util.List.of(), java.util.List.of()); }

        /**
         * Each collection is copied into a mutable HashMap or LinkedHashSet because the codec may
         * pass immutable ones (the Map.of and List.of defaults are), and the mutators change them
         * in place. Duplicate list entries collapse into one set entry.
         */
        private PlayerSkills(Map<String, Long> xp, Map<String, Integer> legacyKills, String oath,
                             boolean forsworn, java.util.List<String> perks, java.util.List<String> honed,
                             Map<String, Integer> deeds, Map<String, Integer> charges,
                             Map<String, Integer> units, java.util.List<String> freePicks,
                             boolean wide, int perkVersion, boolean perkNotice,
                             java.util.List<String> off, java.util.List<String> firsts) {
            this.xp = new HashMap<>(xp);
            this.legacyKills = new HashMap<>(legacyKills);
            this.oath = oath;
            this.forsworn = forsworn;
            this.perks = new java.util.LinkedHashSet<>(perks);
            this.honed = new java.util.LinkedHashSet<>(honed);
            this.deeds = new HashMap<>(deeds);
            this.charges = new HashMap<>(charges);
            this.units = new HashMap<>(units);
            this.freePicks = new java.util.LinkedHashSet<>(freePicks);
            this.wide = wide;
            this.perkVersion = perkVersion;
            this.perkNotice = perkNotice;
            this.off = new java.util.LinkedHashSet<>(off);
            this.firsts = new java.util.LinkedHashSet<>(firsts);
        }

        /**
         * A skill with no entry reads as 0 xp.
         */
        public long xp(Skill skill) { return xp.getOrDefault(skill.id(), 0L); }
        public String oath() { return oath; }

        public boolean forsworn() { return forsworn; }

        /**
         * These are read-only views of the live sets, so they reflect later edits; SkillSync
         * copies them before sending.
         */
        public java.util.Set<String> perks() { return Collections.unmodifiableSet(perks); }

        public java.util.Set<String> honed() { return Collections.unmodifiableSet(honed); }

        public Map<String, Integer> deeds() { return Collections.unmodifiableMap(deeds); }

        /**
         * A deed with no progress reads as 0.
         */
        public int deed(String key) { return deeds.getOrDefault(key, 0); }

        public int charges(Skill skill) { return charges.getOrDefault(skill.id(), 0); }

        public int units(Skill skill) { return units.getOrDefault(skill.id(), 0); }

        public java.util.Set<String> freePicks() { return Collections.unmodifiableSet(freePicks); }

        /**
         * Looks up the key built by freeKey, e.g. skill id "a" and tier id "b" give "a:b".
         */
        public boolean freePick(Skill skill, Perk.Tier tier) {
            return freePicks.contains(SkillState.freeKey(skill, tier));
        }

        public boolean wide() { return wide; }

        public boolean perkNotice() { return perkNotice; }

        public boolean off(Perk perk) { return off.contains(perk.id()); }

        public java.util.Set<String> offPerks() { return Collections.unmodifiableSet(off); }

        public boolean first(String key) { return firsts.contains(key); }

        /**
         * Package-private: only migrate() reads it from outside the setters.
         */
        int perkVersion() { return perkVersion; }

        /**
         * One-time perk migration up to version 3. Below version 2 the owned set is re-graded
         * first, which may add free picks; both steps may raise the notice flag.
         * Returns whether anything was migrated.
         */
        boolean migrate() {
            // Records already at the current version are skipped, so migration runs once per
            // record.
            if (perkVersion >= PerkMigration.VERSION) return false;
            if (perkVersion < PerkMigration.V23) {
                // The owned set is copied before it is cleared; the level callback grades perks
                // from this record's own xp and oath.
                PerkMigration.Result result = PerkMigration.migrate(java.util.List.copyOf(perks), this::level);
                perks.clear();
                perks.addAll(result.perks());
                freePicks.addAll(result.freePicks());
                perkNotice |= result.notice();
            }
            // This step runs for every record below VERSION, including ones just re-graded above.
            PerkMigration.Result retired = PerkMigration.migrate30(java.util.List.copyOf(perks));
            perks.clear();
            perks.addAll(retired.perks());
            perkNotice |= retired.notice();
            // Setting the version last makes a later call return false.
            perkVersion = PerkMigration.VERSION;
            return true;
        }

        /**
         * The cap comes from the skill favoured by the stored oath, so changing the oath changes
         * the computed level without touching xp.
         */
        private int level(Skill skill) {
            return SkillCurve.level(xp(skill), Skills.cap(Skills.favoured(oath), skill));
        }
    }

    /** Key of a free tier pick in the free-pick set */
    public static String freeKey(Skill skill, Perk.Tier tier) {
        // The skill id and tier id joined by a colon, e.g. "a" and "b" give "a:b".
        return skill.id() + ":" + tier.id();
    }

    /**
     * Decoding goes through the private constructor, so migration runs on load; encoding hands out
     * the live players map.
     */
    public static final Codec<SkillState> CODEC = Codec.unboundedMap(Codec.STRING, PlayerSkills.CODEC)
            .xmap(SkillState::new, state -> state.players);
    /**
     * Saved as "ultimateskyblock:skills", created empty through the no-argument constructor when
     * no data exists.
     */
    public static final SavedDataType<SkillState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "skills"),
            SkillState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * Keys are UUID.toString() values, parsed back with UUID.fromString by legacyKills and
     * holderOf.
     */
    private final Map<String, PlayerSkills> players;

    public SkillState() { this(Map.of()); }

    /**
     * Any record that migrated makes setDirty run, so the upgraded form is written back on the
     * next save.
     */
    private SkillState(Map<String, PlayerSkills> players) {
        this.players = new HashMap<>(players);
        boolean migrated = false;
        for (PlayerSkills builds : this.players.values()) migrated |= builds.migrate();
        if (migrated) setDirty();
    }

    public static SkillState get(MinecraftServer server) { return lazy(server, TYPE); }
    public static SkillState peek(MinecraftServer server) { return lazyPeek(server, TYPE); }

    public PlayerSkills of(UUID player) {
        // A player with no record gets a new default that is not stored, so changes to it are
        // lost; mutate through the setters instead.
        PlayerSkills stored = players.get(player.toString());
        return stored != null ? stored : new PlayerSkills();
    }

    private PlayerSkills edit(UUID player) {
        // The data is marked dirty before anything changes, so every setter marks it even when the
        // stored value stays the same.
        setDirty();
        return players.computeIfAbsent(player.toString(), k -> new PlayerSkills());
    }

    public void setXp(UUID player, Skill skill, long xp) {
        // Negative totals clamp to zero, e.g. setXp with -5 stores 0.
        edit(player).xp.put(skill.id(), Math.max(0L, xp));
    }

    /** Legacy kill counts of every player that still has any. */
    public Map<UUID, Map<String, Integer>> legacyKills() {
        Map<UUID, Map<String, Integer>> out = new HashMap<>();
        players.forEach((id, builds) -> {
            // Players with no counts are skipped, and each returned map is a copy.
            if (!builds.legacyKills.isEmpty()) out.put(UUID.fromString(id), Map.copyOf(builds.legacyKills));
        });
        return out;
    }

    public void clearLegacyKills(UUID player) {
        PlayerSkills builds = players.get(player.toString());
        // The data is marked dirty only when counts were actually cleared; an absent player
        // creates no record.
        if (builds != null && !builds.legacyKills.isEmpty()) {
            builds.legacyKills.clear();
            setDirty();
        }
    }

    public void setLegacyKills(UUID player, String entityType, int kills) {
        edit(player).legacyKills.put(entityType, kills);
    }

    public void setOath(UUID player, String oath) { edit(player).oath = oath; }

    public void setForsworn(UUID player, boolean forsworn) { edit(player).forsworn = forsworn; }

    public void addPerk(UUID player, Perk perk) { edit(player).perks.add(perk.id()); }

    /** Drops the perks counted in one tier of one skill, along with unknown perk ids */
    public void clearTier(UUID player, Skill skill, Perk.Tier tier) {
        // The snapshot in before is taken before removeIf, so countedTier judges each perk against
        // the set as it was, not as it shrinks.
        java.util.Set<String> perks = edit(player).perks;
        java.util.List<String> before = java.util.List.copyOf(perks);
        perks.removeIf(id -> {
            // Ids that Perk.byId does not resolve are removed whatever the skill or tier.
            Perk perk = Perk.byId(id);
            return perk == null || (perk.skill() == skill && PerkChoices.countedTier(before, perk,
                    Perk::tier) == tier);
        });
    }

    /** Spends a free pick, if the player holds it */
    public void useFreePick(UUID player, Skill skill, Perk.Tier tier) {
        // Checking through of() first means a player without the pick gets no new record and no
        // dirty mark.
        if (of(player).freePick(skill, tier)) edit(player).freePicks.remove(freeKey(skill, tier));
    }

    public void hone(UUID player, String id) { edit(player).honed.add(id); }

    /** Deed progress; returns the new total */
    public int addDeed(UUID player, String key, int amount) {
        // An absent key starts at amount, otherwise amounts add, e.g. progress 3 plus 2 returns 5.
        return edit(player).deeds.merge(key, amount, Integer::sum);
    }

    /** Set (not add) a deed's progress */
    public void setDeed(UUID player, String key, int count) {
        edit(player).deeds.put(key, count);
    }

    public void setCharges(UUID player, Skill skill, int charges, int units) {
        // Charges and progress are written together for the skill's id.
        PlayerSkills builds = edit(player);
        builds.charges.put(skill.id(), charges);
        builds.units.put(skill.id(), units);
    }

    public void setWide(UUID player, boolean wide) { edit(player).wide = wide; }

    /** Turns one perk off, or back on */
    public void setOff(UUID player, Perk perk, boolean off) {
        // Both branches go through edit(), so toggling marks the data dirty even when the state is
        // unchanged.
        if (off) edit(player).off.add(perk.id());
        else edit(player).off.remove(perk.id());
    }

    /** Sets the one-time migration notice flag */
    public void setPerkNotice(UUID player, boolean notice) { edit(player).perkNotice = notice; }

    /** Mark a milestone first as paid; false if it already was */
    public boolean addFirst(UUID player, String key) {
        // An already-paid key short-circuits to false without edit(), so it neither creates a
        // record nor marks the data dirty; otherwise the key is added and true returned.
        return !of(player).first(key) && edit(player).firsts.add(key);
    }

    /** Who holds an oath, from the saved state (offline players included); null for an empty oath */
    public @Nullable UUID holderOf(String oath) {
        // A linear scan over saved records returns the first match in HashMap order.
        for (Map.Entry<String, PlayerSkills> entry : players.entrySet()) {
            if (!oath.isEmpty() && oath.equals(entry.getValue().oath)) return UUID.fromString(entry.getKey());
        }
        return null;
    }

    /** Wipes everyone's skills. */
    public void reset() {
        // Clears every record; later reads through of() return defaults.
        players.clear();
        setDirty();
    }
}
