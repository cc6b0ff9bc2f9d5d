// Stand-in for the host (Minecraft): a level: the flat floor world (stone from y -64 up to y 63,
// air above, build limits -64..319) with block lookups, ray clips, collision and heightmaps, and the
// entities in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A fixed flat world and a plain entity map stand in for Minecraft's chunks and entity sections,
 * so block lookups, heights, clips and collision come from y alone, and x and z never matter.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));

    /** Lowest block y. */
    public static final int MIN_Y = -64;
    /** Number of block layers (so the highest block y is 319). */
    public static final int HEIGHT = 384;
    /** Top face of the floor: blocks below this y (down to MIN_Y) are stone. */
    public static final int FLOOR_TOP = 64;
    private static final double EPS = 1.0E-7;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final DamageSources damageSources = new DamageSources();
    private final EnvironmentAttributeSystem environment = new EnvironmentAttributeSystem();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return clientSide; }

    public DamageSources damageSources() { return damageSources; }

    public EnvironmentAttributeSystem environmentAttributes() { return environment; }

    public int getMinY() { return MIN_Y; }

    public int getMaxY() { return MIN_Y + HEIGHT - 1; }

    // ----- Blocks -----

    private static boolean solid(int y) {
        return y >= MIN_Y && y < FLOOR_TOP;
    }

    public BlockState getBlockState(BlockPos pos) {
        return (solid(pos.getY()) ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    /** Y of the first free block above the surface at (x, z). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Always FLOOR_TOP, whatever the type or column, unlike Minecraft, which reads the chunk's
        // heightmap.
        return FLOOR_TOP;
    }

    /** Traces the ray against the floor's full-cube blocks (no fluids exist). */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < EPS) {
            return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
        }
        if (solid(Mth.floor(from.y))) {
            return new BlockHitResult(from, nearest(d.scale(-1)), BlockPos.containing(from.x, from.y, from.z), true);
        }
        // Only the floor's top plane (from above) or bottom plane (from below) can be hit, so the
        // hit is solved in one step instead of Minecraft's block-by-block traversal.
        double plane = from.y >= FLOOR_TOP ? FLOOR_TOP : MIN_Y;
        boolean crosses = from.y >= FLOOR_TOP ? to.y < FLOOR_TOP : from.y < MIN_Y && to.y >= MIN_Y;
        if (crosses) {
            double t = (plane - from.y) / d.y;
            Vec3 at = new Vec3(from.x + d.x * t, plane, from.z + d.z * t);
            boolean top = plane == FLOOR_TOP;
            return new BlockHitResult(at, top ? Direction.UP : Direction.DOWN,
                    new BlockPos(Mth.floor(at.x), top ? FLOOR_TOP - 1 : MIN_Y, Mth.floor(at.z)), false);
        }
        return BlockHitResult.miss(to, nearest(d.scale(-1)), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction nearest(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ay >= ax && ay >= az) return v.y >= 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return v.x >= 0 ? Direction.EAST : Direction.WEST;
        return v.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Whether the box overlaps no solid block. */
    public boolean noCollision(AABB box) {
        return !(box.minY < FLOOR_TOP - EPS && box.maxY > MIN_Y + EPS);
    }

    public boolean noCollision(Entity entity, AABB box) {
        // The entity is ignored here; Minecraft also tests entity collisions and the world border.
        return noCollision(box);
    }

    /** Host-side: the part of a vertical move {@code dy} of {@code box} that the floor allows. */
    public double collideVertical(AABB box, double dy) {
        if (dy < 0 && box.minY >= FLOOR_TOP - EPS && box.minY + dy < FLOOR_TOP) return FLOOR_TOP - box.minY;
        if (dy > 0 && box.maxY <= MIN_Y + EPS && box.maxY + dy > MIN_Y) return MIN_Y - box.maxY;
        return dy;
    }

    /** Host-side: whether {@code box} rests on the floor's top face. */
    public boolean standsOnFloor(AABB box) {
        return Math.abs(box.minY - FLOOR_TOP) < EPS;
    }

    // ----- Entities -----

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public abstract List<? extends Player> players();

    /** Host-side: all entities in this level, in the order they were added. */
    public Collection<Entity> entities() {
        return Collections.unmodifiableCollection(entities.values());
    }

    /** Host-side: puts an entity into this level's entity list. */
    protected void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    /** Host-side: takes an entity out of this level's entity list. */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }
}
