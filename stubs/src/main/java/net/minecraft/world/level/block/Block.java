// Stand-in for net.minecraft.world.level.block.Block: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds each block's state definition, default state and the shared state id table; several static
 * helpers behave more simply than the game's.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    /** Block → its item; filled as block items register. */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8,
            UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32, UPDATE_MOVE_BY_PISTON = 64, UPDATE_NONE = 4,
            UPDATE_ALL = 3, UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(b);
        stateDefinition = b.create(BlockState::new);
        stateDefinition.getPossibleStates().forEach(BLOCK_STATE_REGISTRY::add);
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.box(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }
    public static int getId(BlockState state) { return state == null ? 0 : Math.max(0, BLOCK_STATE_REGISTRY.getId(state)); }
    public static BlockState stateById(int id) {
        BlockState s = BLOCK_STATE_REGISTRY.byId(id);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    /** True when the neighbour's face toward {@code face} has a solid centre (a 2×2 px patch around the face centre). */
    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction face) {
        // Reads the collision shape and needs one box alone to cover the centre patch, while the
        // game tests the support shape and lets boxes cover it together.
        VoxelShape s = level.getBlockState(pos).getCollisionShape(level, pos);
        double lo = 7 / 16.0, hi = 9 / 16.0;
        for (AABB b : s.toAabbs()) {
            boolean touches = switch (face) {
                case DOWN -> b.minY <= 0; case UP -> b.maxY >= 1; case NORTH -> b.minZ <= 0;
                case SOUTH -> b.maxZ >= 1; case WEST -> b.minX <= 0; case EAST -> b.maxX >= 1;
            };
            if (!touches) continue;
            boolean covers = switch (face.getAxis()) {
                case Y -> b.minX <= lo && b.maxX >= hi && b.minZ <= lo && b.maxZ >= hi;
                case Z -> b.minX <= lo && b.maxX >= hi && b.minY <= lo && b.maxY >= hi;
                case X -> b.minY <= lo && b.maxY >= hi && b.minZ <= lo && b.maxZ >= hi;
            };
            if (covers) return true;
        }
        return false;
    }

    /** Sets {@code updated} in place of {@code old}, or breaks the block if it became air. */
    public static void updateOrDestroy(BlockState old, BlockState updated, LevelAccessor level, BlockPos pos, int flags) {
        // Does nothing unless the level is a Level, whereas the game applies this to any
        // LevelAccessor.
        if (updated == old || !(level instanceof Level l)) return;
        if (updated.isAir()) {
            if (!l.isClientSide) l.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0);
        } else {
            l.setBlock(pos, updated, flags & ~UPDATE_SUPPRESS_DROPS);
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Drops at the exact block centre, with no random offset and no doTileDrops game-rule
        // check as in the game.
        if (level.isClientSide || stack.isEmpty()) return;
        ItemEntity e = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
    }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState(); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Sends only the break-particle event, without the game's block-destroy game event.
        level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, pos, getId(state));
        return state;
    }
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {}

    public boolean isAirBlock() { return false; }
    @Override public Item asItem() { Item i = BY_BLOCK.get(this); return i != null ? i : Items.AIR; }
    /** What a middle-click on the block picks. */
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
            descriptionId = "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
