// Stand-in for net.minecraft.world.level.block.state.BlockState: holds only what vectoritems calls.
package net.minecraft.world.level.block.state;

import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    /** A state as {@code namespace:block[prop=value,...]}. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        // Reads one string of the form that toString gives, whereas Minecraft's own BlockState
        // codec uses a map with Name and Properties entries.
        @Override public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(BlockState::fromString);
        }
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState value) {
            return DataResult.success(ops.createString(value.toString()));
        }
    };

    public BlockState(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataResult<BlockState> fromString(String s) {
        int b = s.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(b < 0 ? s : s.substring(0, b));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return DataResult.error("Unknown block " + s);
        BlockState st = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        if (b >= 0) {
            for (String kv : s.substring(b + 1, s.length() - 1).split(",")) {
                String[] p = kv.split("=", 2);
                var prop = st.getBlock().getStateDefinition().getProperty(p[0]);
                if (prop == null || p.length < 2) return DataResult.error("Unknown property " + kv + " of " + id);
                var v = prop.getValue(p[1]);
                if (v.isEmpty()) return DataResult.error("Bad value " + kv + " of " + id);
                st = st.setValue((net.minecraft.world.level.block.state.properties.Property) prop, (Comparable) v.get());
            }
        }
        return DataResult.success(st);
    }

    /**
     * Gives the registry id followed by the bracketed properties, such as minecraft:stone for a
     * state with none, where Minecraft prints the block as Block{…} before the brackets.
     */
    @Override public String toString() {
        String full = super.toString();
        return BuiltInRegistries.BLOCK.getKey(owner) + full.substring(owner.toString().length());
    }

    public Block getBlock() { return owner; }
    public boolean is(Block b) { return owner == b; }
    public boolean is(TagKey<Block> tag) { return tag.contains(owner); }
    public boolean isAir() { return owner.isAirBlock(); }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().mapColor.apply(this); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getCollisionShape(this, level, pos, ctx); }
    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getVisualShape(this, level, pos, ctx); }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return owner.properties().canOcclude && BlockBehaviour.isFull(getShape(level, pos)); }
    public boolean canOcclude() { return owner.properties().canOcclude; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }
    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }
    public boolean isSignalSource() { return owner.isSignalSource(this); }
    public int getSignal(BlockGetter level, BlockPos pos, Direction dir) { return owner.getSignal(this, level, pos, dir); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public boolean canBeReplaced() { return owner.properties().replaceable; }
    public boolean canBeReplaced(BlockPlaceContext ctx) { return owner.canBeReplaced(this, ctx); }
    public BlockState rotate(Rotation r) { return owner.rotate(this, r); }
    public BlockState mirror(Mirror m) { return owner.mirror(this, m); }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    public float getShadeBrightness(BlockGetter level, BlockPos pos) { return owner.getShadeBrightness(this, level, pos); }
    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(this, level, pos); }
    public boolean skipRendering(BlockState neighbour, Direction dir) { return owner.skipRendering(this, neighbour, dir); }
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return owner.properties().isRedstoneConductor.test(this, level, pos); }
    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties().isSuffocating.test(this, level, pos); }
    public boolean isViewBlocking(BlockGetter level, BlockPos pos) { return owner.properties().isViewBlocking.test(this, level, pos); }

    public BlockState updateShape(Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.updateShape(this, dir, neighbour, level, pos, neighbourPos);
    }
    /** Asks each neighbour to adapt to this state (the game's shape update). */
    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
        // Visits neighbours in Direction.values() order with no depth limit on chained updates,
        // unlike Minecraft, which uses west, east, north, south, down, up and caps the recursion.
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            BlockState n = level.getBlockState(np);
            BlockState updated = n.updateShape(d.getOpposite(), this, level, np, pos);
            Block.updateOrDestroy(n, updated, level, np, flags);
        }
    }
    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }
    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) { owner.onRemove(this, level, pos, newState, moved); }
    public void handleNeighborChanged(Level level, BlockPos pos, Block from, BlockPos fromPos, boolean moved) {
        owner.neighborChanged(this, level, pos, from, fromPos, moved);
    }
}
