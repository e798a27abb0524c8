// Stand-in for Minecraft's net.minecraft.core.BlockPos: a block position, with packing, neighbours and box iteration.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /**
     * This codec reads and writes a plain list of three ints, while the game's codec uses an int
     * stream, which NBT stores as an int array rather than a list.
     */
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 3 ? com.mojang.serialization.DataResult.success(new BlockPos(l.get(0), l.get(1), l.get(2)))
                    : com.mojang.serialization.DataResult.error(() -> "Block position needs 3 ints, got " + l),
            p -> List.of(p.getX(), p.getY(), p.getZ()));
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = new StreamCodec<>() {
        @Override public BlockPos decode(ByteBuf buf) { return BlockPos.of(buf.readLong()); }
        @Override public void encode(ByteBuf buf, BlockPos pos) { buf.writeLong(pos.asLong()); }
    };

    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int X_SHIFT = Y_BITS + XZ_BITS, Z_SHIFT = Y_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }
    public static int getX(long packed) { return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }
    public static int getY(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }
    public static int getZ(long packed) { return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }

    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }

    @Override public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }
    @Override public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    @Override public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
    @Override public BlockPos multiply(int k) { return new BlockPos(getX() * k, getY() * k, getZ() * k); }
    @Override public BlockPos above() { return relative(Direction.UP); }
    @Override public BlockPos above(int n) { return relative(Direction.UP, n); }
    @Override public BlockPos below() { return relative(Direction.DOWN); }
    @Override public BlockPos below(int n) { return relative(Direction.DOWN, n); }
    public BlockPos north() { return relative(Direction.NORTH); }
    public BlockPos north(int n) { return relative(Direction.NORTH, n); }
    public BlockPos south() { return relative(Direction.SOUTH); }
    public BlockPos south(int n) { return relative(Direction.SOUTH, n); }
    public BlockPos west() { return relative(Direction.WEST); }
    public BlockPos west(int n) { return relative(Direction.WEST, n); }
    public BlockPos east() { return relative(Direction.EAST); }
    public BlockPos east(int n) { return relative(Direction.EAST, n); }
    public BlockPos relative(Direction d) { return relative(d, 1); }
    @Override public BlockPos relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }
    public BlockPos relative(Direction.Axis axis, int n) {
        return offset(axis == Direction.Axis.X ? n : 0, axis == Direction.Axis.Y ? n : 0, axis == Direction.Axis.Z ? n : 0);
    }
    public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }
    @Override public BlockPos cross(Vec3i o) { return new BlockPos(super.cross(o)); }

    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }

    public Vec3 getCenter() { return new Vec3(getX() + 0.5, getY() + 0.5, getZ() + 0.5); }
    public Vec3 getBottomCenter() { return new Vec3(getX() + 0.5, getY(), getZ() + 0.5); }

    /** Every position in the box between the two corners (inclusive), x fastest, then y, then z. */
    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        int minX = Math.min(x0, x1), minY = Math.min(y0, y1), minZ = Math.min(z0, z1);
        int maxX = Math.max(x0, x1), maxY = Math.max(y0, y1), maxZ = Math.max(z0, z1);
        // Each step yields a new immutable position here, while the game reuses one mutable
        // position, so callers that keep positions there must call immutable().
        return () -> new java.util.Iterator<>() {
            int x = minX, y = minY, z = minZ;
            boolean done = false;
            @Override public boolean hasNext() { return !done; }
            @Override public BlockPos next() {
                if (done) throw new java.util.NoSuchElementException();
                BlockPos out = new BlockPos(x, y, z);
                if (++x > maxX) { x = minX; if (++y > maxY) { y = minY; if (++z > maxZ) done = true; } }
                return out;
            }
        };
    }

    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    public static Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) {
        return java.util.stream.StreamSupport.stream(betweenClosed(a, b).spliterator(), false);
    }

    public static Iterable<BlockPos> withinManhattan(BlockPos centre, int reach) {
        return withinManhattan(centre, reach, reach, reach);
    }

    /** Positions within the given horizontal/vertical manhattan reach of the centre, nearest first. */
    public static Iterable<BlockPos> withinManhattan(BlockPos centre, int rx, int ry, int rz) {
        // The whole box is built and sorted up front here, each position a distinct object, while
        // the game walks the same positions lazily through one reused mutable position.
        List<BlockPos> out = new ArrayList<>();
        for (int dx = -rx; dx <= rx; dx++)
            for (int dy = -ry; dy <= ry; dy++)
                for (int dz = -rz; dz <= rz; dz++)
                    out.add(centre.offset(dx, dy, dz));
        out.sort(Comparator.comparingInt(p -> p.distManhattan(centre)));
        return out;
    }

    /**
     * With zero steps, offset, relative and above return this mutable object itself here, because
     * BlockPos.offset returns this; the game's mutable position overrides them to return immutable
     * copies.
     */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

        public MutableBlockPos set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        public MutableBlockPos set(double x, double y, double z) { return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
        public MutableBlockPos set(long packed) { return set(getX(packed), getY(packed), getZ(packed)); }
        public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) { return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz); }
        public MutableBlockPos setWithOffset(Vec3i v, Vec3i d) { return setWithOffset(v, d.getX(), d.getY(), d.getZ()); }
        public MutableBlockPos setWithOffset(Vec3i v, Direction d) { return setWithOffset(v, d.getStepX(), d.getStepY(), d.getStepZ()); }
        public MutableBlockPos setX(int x) { this.x = x; return this; }
        public MutableBlockPos setY(int y) { this.y = y; return this; }
        public MutableBlockPos setZ(int z) { this.z = z; return this; }
        public MutableBlockPos move(Direction d) { return move(d, 1); }
        public MutableBlockPos move(Direction d, int n) { return set(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n); }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(x + dx, y + dy, z + dz); }
        public MutableBlockPos move(Vec3i v) { return move(v.getX(), v.getY(), v.getZ()); }
        @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
