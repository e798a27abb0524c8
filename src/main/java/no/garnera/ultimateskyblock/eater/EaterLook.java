package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * The eater's look: which parts exist and where each stands for a given fight state.
 */
public final class EaterLook {

    /** A render slot — a body segment or a named part. */
    public record Slot(FightRules.Part part, int index) {}

    /** Where a slot stands this tick, and whether it shows at all. */
    public record Pose(Vec3 at, boolean shown) {}

    /** The world as it is right now — everything {@link #pose} reads. */
    public record State(FightRules.Phase phase, boolean revealed, boolean perched,
                        boolean mouthOpen, long tick) {}

    /** Body segments. */
    public static final int SEGMENTS = 6;

    /** How far below the deck hidden pieces wait. */
    static final double HIDDEN_DEPTH = 10.0;

    /** Half the body's arc around the deck side, radians. */
    private static final double ARC = 0.9;

    private EaterLook() {}

    /** Every slot for the given eye count: body segments, eyes, jaw and mouth. */
    public static List<Slot> slots(int eyes) {
        List<Slot> out = new ArrayList<>();
        // Order is fixed: segments, then eyes, then jaw, then mouth.
        for (int i = 0; i < SEGMENTS; i++) out.add(new Slot(FightRules.Part.BODY, i));
        for (int i = 0; i < eyes; i++) out.add(new Slot(FightRules.Part.EYE, i));
        out.add(new Slot(FightRules.Part.JAW, 0));
        out.add(new Slot(FightRules.Part.MOUTH, 0));
        return out;
    }

    /**
     * Present-tense position for a slot.
     *
     * <p>Outside the drag phase the body arcs around the deck's given side; while dragging it
     * circles the deck centre. Eyes sit one block above a body segment and show only when the
     * body is revealed below.
     */
    public static Pose pose(Slot slot, int eyes, BoundingBox deck, int side, State state) {
        // Centre of the block span: minX 0, maxX 9 gives cx 5.0.
        double cx = (deck.minX() + deck.maxX() + 1) / 2.0;
        double cz = (deck.minZ() + deck.maxZ() + 1) / 2.0;
        double y = deck.minY();
        double half = Math.max(deck.getXSpan(), deck.getZSpan()) / 2.0;
        // Side picks a quarter turn: 0 is +X, 1 is +Z, 2 is -X, 3 is -Z.
        double base = side * Math.PI / 2.0;
        FightRules.Phase phase = state.phase();
        double bob = 0.6 * Math.sin(state.tick() * 0.1);
        switch (slot.part()) {
            case BODY -> {
                // While dragging the ring shrinks but never below 1.5 blocks; otherwise it sits
                // 3.5 blocks past the rim.
                double radius = phase == FightRules.Phase.DRAG ? Math.max(1.5, half * 0.35) : half + 3.5;
                double angle = phase == FightRules.Phase.DRAG
                        ? slot.index() * (Math.PI * 2.0 / SEGMENTS)
                        : base - ARC + (2.0 * ARC) * slot.index() / (SEGMENTS - 1);
                double height = switch (phase) {
                    case BELOW -> state.revealed() ? 0.5 : -4.0;
                    case EDGE -> -0.5;
                    case DRAG -> -3.0;
                };
                // Each segment is phase-shifted by 0.8 so the body ripples rather than bobbing as
                // one.
                double wave = 1.2 * Math.sin(state.tick() * 0.08 + slot.index() * 0.8);
                boolean shown = phase != FightRules.Phase.BELOW || state.revealed();
                return new Pose(new Vec3(cx + radius * Math.cos(angle), y + height + wave,
                        cz + radius * Math.sin(angle)), shown);
            }
            case EYE -> {
                // Eyes spread across segments 0..5: three eyes land on 0, 3 (2.5 rounded up) and
                // 5; a single eye sits on segment 3.
                int along = eyes <= 1 ? SEGMENTS / 2 : (int) Math.round(slot.index() * (SEGMENTS - 1.0) / (eyes - 1));
                Pose body = pose(new Slot(FightRules.Part.BODY, along), eyes, deck, side, state);
                boolean shown = phase == FightRules.Phase.BELOW && state.revealed();
                // Hidden eyes are parked by index so they do not stack on one point.
                return new Pose(shown ? body.at().add(0, 1, 0) : hidden(cx, y, cz, slot.index()), shown);
            }
            case JAW -> {
                boolean shown = phase == FightRules.Phase.EDGE && state.perched();
                Vec3 edge = jawEdge(deck, side).add(0, bob * 0.3, 0);
                // Jaw and mouth use fixed hidden offsets 7 and 8, beyond the eye indices used by
                // small eye counts.
                return new Pose(shown ? edge : hidden(cx, y, cz, 7), shown);
            }
            case MOUTH -> {
                // The mouth shows only while dragging with the maw open.
                boolean shown = phase == FightRules.Phase.DRAG && state.mouthOpen();
                return new Pose(shown ? new Vec3(cx, y - 0.5, cz) : hidden(cx, y, cz, 8), shown);
            }
        }
        throw new IllegalStateException("unknown part " + slot.part());
    }

    /** The jaw's catch point: just beyond the deck rim on the given side. */
    public static Vec3 jawEdge(BoundingBox deck, int side) {
        double cx = (deck.minX() + deck.maxX() + 1) / 2.0;
        double cz = (deck.minZ() + deck.maxZ() + 1) / 2.0;
        double half = Math.max(deck.getXSpan(), deck.getZSpan()) / 2.0;
        double base = side * Math.PI / 2.0;
        return new Vec3(cx + (half + 1.0) * Math.cos(base), deck.minY() + 0.5,
                cz + (half + 1.0) * Math.sin(base));
    }

    /** Well below the floor — hidden pieces wait out of sight. */
    private static Vec3 hidden(double cx, double y, double cz, int n) {
        // Hidden pieces spread along X by n and wait HIDDEN_DEPTH below the deck floor.
        return new Vec3(cx + n - 4.0, y - HIDDEN_DEPTH, cz);
    }
}
