// Stand-in for net.minecraft.world.level.Level: holds only what vectoritems calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One dimension's blocks, block entities and entities, on the server or the client side. The stand-in also keeps
 * a record of the sounds, level events and particles it was asked for, so a run can read what happened.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules;
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime, dayTime;
    protected boolean raining, thundering;
    private final Map<Integer, Entity> entities = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile List<long[]> emitters;

    /** What this level was asked to play or show (the stand-in's record). */
    public record Sound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public record Event(Player except, int type, BlockPos pos, int data) {}
    public record Particle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {}
    public final List<Sound> sounds = Collections.synchronizedList(new ArrayList<>());
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public final List<Particle> particles = Collections.synchronizedList(new ArrayList<>());

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, GameRules gameRules) {
        this.dimension = dimension; this.isClientSide = isClientSide; this.gameRules = gameRules;
    }

    public abstract ChunkSource getChunkSource();
    public abstract List<? extends Player> players();
    public abstract RecipeManager getRecipeManager();
    /** Tells clients about a changed block (and its block entity data); a client level does nothing. */
    public abstract void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags);
    public void onChunkLoaded(LevelChunk c) { emitters = null; }
    public void onChunkUnloading(LevelChunk c) { emitters = null; }

    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * Fixed to RegistryAccess.EMPTY for every level, where the public class answers the level's
     * full registry access.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public GameRules getGameRules() { return gameRules; }
    public DamageSources damageSources() { return damageSources; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public void setWeather(boolean rain, boolean thunder) { raining = rain; thundering = rain && thunder; }
    public int getMoonPhase() { return (int) (dayTime / 24000L % 8L + 8L) % 8; }
    /** How many light levels the sky loses: 0 at noon, 11 at midnight, more in bad weather. */
    public int getSkyDarken() {
        double t = (dayTime % 24000L) / 24000.0;
        double sun = Math.cos((t - 0.25) * 2 * Math.PI) * 0.5 + 0.5;
        int d = (int) Math.round((1.0 - sun) * 11);
        if (raining) d += 3;
        if (thundering) d += 2;
        return Math.min(11, d);
    }

    /**
     * The bottom (-64) and top (320) are fixed for every dimension, where the public class reads
     * them from the dimension type, so a nether level here spans the overworld's range.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public int getHeight() { return getMaxBuildHeight() - getMinBuildHeight(); }
    public int getSeaLevel() { return 63; }
    public boolean isOutsideBuildHeight(BlockPos p) { return p.getY() < getMinBuildHeight() || p.getY() >= getMaxBuildHeight(); }

    // ---- chunks and blocks --------------------------------------------------------------------------------

    public boolean hasChunk(int x, int z) { return getChunkSource().hasChunk(x, z); }
    public boolean hasChunkAt(BlockPos p) { return hasChunk(p.getX() >> 4, p.getZ() >> 4); }
    public boolean isLoaded(BlockPos p) { return hasChunkAt(p); }
    /** The chunk; the server loads or generates it, a client answers an empty chunk for one it does not hold. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk c = getChunkSource().getChunk(x, z, !isClientSide);
        return c != null ? c : new LevelChunk(this, new ChunkPos(x, z));
    }
    public LevelChunk getChunkAt(BlockPos p) { return getChunk(p.getX() >> 4, p.getZ() >> 4); }
    private LevelChunk chunkFor(BlockPos p) { return getChunkSource().getChunk(p.getX() >> 4, p.getZ() >> 4, !isClientSide); }

    @Override public BlockState getBlockState(BlockPos p) {
        if (isOutsideBuildHeight(p)) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunk c = chunkFor(p);
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(p);
    }
    @Override public FluidState getFluidState(BlockPos p) { return getBlockState(p).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos p) {
        if (isOutsideBuildHeight(p)) return null;
        LevelChunk c = chunkFor(p);
        return c == null ? null : c.getBlockEntity(p);
    }
    public void setBlockEntity(BlockEntity be) {
        LevelChunk c = chunkFor(be.getBlockPos());
        if (c != null) c.setBlockEntity(be);
    }
    public void removeBlockEntity(BlockPos p) {
        LevelChunk c = chunkFor(p);
        if (c != null) c.removeBlockEntity(p);
    }

    public boolean setBlockAndUpdate(BlockPos p, BlockState s) { return setBlock(p, s, Block.UPDATE_ALL); }
    public boolean setBlock(BlockPos p, BlockState s, int flags) {
        if (isOutsideBuildHeight(p)) return false;
        LevelChunk c = chunkFor(p);
        if (c == null) return false;
        BlockState old = c.setBlockState(p, s, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        emitters = null;
        BlockState now = getBlockState(p);
        if ((flags & Block.UPDATE_CLIENTS) != 0 && !isClientSide) sendBlockUpdated(p, old, now, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && !isClientSide) blockUpdated(p, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && now == s)
            s.updateNeighbourShapes(this, p, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS));
        return true;
    }
    public boolean removeBlock(BlockPos p, boolean moved) {
        return setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (moved ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }
    /** Breaks a block with its particles; the stand-in has no loot tables, so nothing drops. */
    public boolean destroyBlock(BlockPos p, boolean drop) {
        BlockState s = getBlockState(p);
        if (s.isAir()) return false;
        levelEvent(null, LevelEvent.PARTICLES_DESTROY_BLOCK, p, Block.getId(s));
        // Always leaves air, where the public method leaves the block's fluid behind, so a
        // waterlogged block turns to water there but to air here.
        return setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
    /** Tells the six neighbours that the block at {@code p} changed. */
    public void blockUpdated(BlockPos p, Block from) {
        for (Direction d : Direction.values()) {
            BlockPos n = p.relative(d);
            getBlockState(n).handleNeighborChanged(this, n, from, p, false);
        }
    }

    /** One above the highest block of the column that counts for {@code type} (the level bottom when there is none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // On the server this loads or generates a missing chunk, where the public method answers
        // the level bottom for any chunk that is not already loaded, without loading it.
        LevelChunk c = getChunkSource().getChunk(x >> 4, z >> 4, !isClientSide);
        return c == null ? getMinBuildHeight() : c.getHeight(type, x & 15, z & 15) + 1;
    }

    /** Walks the blocks along the segment and answers the first shape (or fluid) it enters. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        double len = d.length();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int steps = (int) Math.ceil(len * 4) + 1;
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(d.scale(Math.min(1.0, i / (double) steps)));
            BlockPos here = BlockPos.containing(at.x, at.y, at.z);
            for (BlockPos c : cellsBetween(last, here)) {
                BlockState s = getBlockState(c);
                VoxelShape shape = ctx.getBlockShape(s, this, c);
                BlockHitResult best = shape.clip(from, to, c);
                BlockHitResult fluid = ctx.getFluidShape(s.getFluidState()).clip(from, to, c);
                if (fluid != null && (best == null || fluid.getLocation().distanceToSqr(from) < best.getLocation().distanceToSqr(from))) best = fluid;
                if (best != null) return best;
            }
            last = here;
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to.x, to.y, to.z));
    }
    private static List<BlockPos> cellsBetween(BlockPos a, BlockPos b) {
        if (a == null || a.equals(b)) return a == null ? List.of(b) : List.of();
        List<BlockPos> out = new ArrayList<>();
        if (a.distManhattan(b) > 1) {
            for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
                for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
                    for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) {
                        BlockPos c = new BlockPos(x, y, z);
                        if (!c.equals(a) && !c.equals(b)) out.add(c);
                    }
        }
        out.add(b);
        return out;
    }

    // ---- light --------------------------------------------------------------------------------------------

    /** Sky light: 15 where the sky is open above, else 0. Block light: the strongest emitter minus its step distance. */
    public int getBrightness(LightLayer layer, BlockPos p) {
        // Far simpler than the public class's light engine. Sky light is all or nothing by the
        // heightmap, with no falloff under overhangs, and block light drops by Manhattan distance
        // with no blocking by opaque blocks. For example, a torch of 14 three steps away gives 11
        // here even through solid stone. Only emitters in loaded chunks count, read from the cache
        // that chunk loads, unloads and block changes clear.
        if (layer == LightLayer.SKY) return p.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, p.getX(), p.getZ()) ? 15 : 0;
        int best = 0;
        for (long[] e : lightEmitters()) {
            int dist = (int) (Math.abs(e[0] - p.getX()) + Math.abs(e[1] - p.getY()) + Math.abs(e[2] - p.getZ()));
            best = Math.max(best, (int) e[3] - dist);
        }
        return best;
    }
    public int getRawBrightness(BlockPos p, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, p) - skyDarken, getBrightness(LightLayer.BLOCK, p));
    }
    public int getMaxLocalRawBrightness(BlockPos p) { return getRawBrightness(p, getSkyDarken()); }
    private List<long[]> lightEmitters() {
        List<long[]> e = emitters;
        if (e != null) return e;
        e = new ArrayList<>();
        for (LevelChunk c : getChunkSource().loadedChunks()) {
            for (int si = 0; si < c.getSectionsCount(); si++) {
                PalettedContainer<BlockState> s = c.getSection(si);
                if (s == null || !s.maybeHas(st -> st.getLightEmission() > 0)) continue;
                int by = (si + c.getMinSection()) << 4;
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    int l = s.get(x, y, z).getLightEmission();
                    if (l > 0) e.add(new long[]{c.getPos().getMinBlockX() + x, by + y, c.getPos().getMinBlockZ() + z, l});
                }
            }
        }
        emitters = e;
        return e;
    }

    /**
     * Always plains, where the public class reads the biome stored in the chunk.
     */
    public Holder<Biome> getBiome(BlockPos p) { return Biome.PLAINS; }

    // ---- effects ------------------------------------------------------------------------------------------

    public void playSound(Player except, BlockPos p, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, sound, source, volume, pitch);
    }
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new Sound(except, x, y, z, sound, source, volume, pitch));
    }
    public void levelEvent(Player except, int type, BlockPos p, int data) { events.add(new Event(except, type, p, data)); }
    /**
     * The public class's Level.addParticle does nothing, and only the client level spawns
     * particles. This one records the particle and, once more than 4096 are kept, drops the oldest
     * first, so the list holds at most 4097.
     */
    public void addParticle(ParticleOptions o, double x, double y, double z, double dx, double dy, double dz) {
        if (particles.size() > 4096) particles.remove(0);
        particles.add(new Particle(o, x, y, z, dx, dy, dz));
    }

    // ---- entities -----------------------------------------------------------------------------------------

    public boolean addFreshEntity(Entity e) {
        e.setLevel(this);
        entities.put(e.getId(), e);
        return true;
    }
    public void removeEntity(Entity e) { entities.remove(e.getId()); }
    public Entity getEntity(int id) { return entities.get(id); }
    public List<Entity> getAllEntities() { synchronized (entities) { return new ArrayList<>(entities.values()); } }
    public int getEntityCount() { return entities.size(); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && (filter == null || filter.test(e))) out.add(e);
        return out;
    }
    /**
     * Applies no filter, so spectators are included, where the public class's overload passes a
     * filter that leaves spectators out.
     */
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, null); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (cls.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && (filter == null || filter.test(cls.cast(e))))
                out.add(cls.cast(e));
        return out;
    }
    /**
     * Includes spectators, where the public class's overload leaves them out.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, null); }

    /** Nearest player within {@code dist} (negative = any distance); {@code creative=false} leaves out creative players. */
    public Player getNearestPlayer(double x, double y, double z, double dist, boolean creative) {
        Player best = null; double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p.isSpectator() || (!creative && p.isCreative())) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((dist < 0 || d < dist * dist) && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }
    public Player getNearestPlayer(Entity e, double dist) { return getNearestPlayer(e.getX(), e.getY(), e.getZ(), dist, true); }
    public boolean hasNearbyAlivePlayer(double x, double y, double z, double dist) {
        for (Player p : players())
            if (!p.isSpectator() && p.isAlive() && p.distanceToSqr(x, y, z) < dist * dist) return true;
        return false;
    }

    // ---- ticking ------------------------------------------------------------------------------------------

    /** Runs every block entity's ticker, then every entity's tick (a player only counts the tick: the host moves it),
     *  and drops removed entities. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntitiesAndEntities() {
        for (LevelChunk c : getChunkSource().loadedChunks()) {
            for (BlockEntity be : c.getBlockEntities().values()) {
                if (be.isRemoved()) continue;
                BlockState s = c.getBlockState(be.getBlockPos());
                if (!(s.getBlock() instanceof EntityBlock eb) || !be.getType().isValid(s)) continue;
                BlockEntityTicker t = eb.getTicker(this, s, be.getType());
                if (t != null) t.tick(this, be.getBlockPos(), s, be);
            }
        }
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved()) { if (e instanceof Player) e.baseTick(); else e.tick(); }
            if (e.isRemoved()) removeEntity(e);
        }
    }

    /**
     * Does nothing, where the public class closes its chunk source here.
     */
    @Override public void close() {}
}
