// Stand-in for net.minecraft.world.item.context.BlockPlaceContext: holds only what vectoritems calls.
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Placement: against the clicked block, or into it when it can be replaced. */
public class BlockPlaceContext extends UseOnContext {
    /**
     * Sorts look directions by dot product alone, leaving out the game's step that puts the
     * clicked face's opposite first when the clicked block is not replaced.
     */
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(UseOnContext ctx) {
        super(ctx.getLevel(), ctx.getPlayer(), ctx.getHand(), ctx.getItemInHand(), ctx.getHitResult());
        BlockHitResult hit = ctx.getHitResult();
        this.relativePos = hit.getBlockPos().relative(hit.getDirection());
        this.replaceClicked = ctx.getLevel().getBlockState(hit.getBlockPos()).canBeReplaced(this);
    }

    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }

    /** All six directions, most looked-toward first. */
    public Direction[] getNearestLookingDirections() {
        Vec3 look = getPlayer() == null ? new Vec3(0, -1, 0) : getPlayer().getLookAngle();
        Direction[] all = Direction.values().clone();
        Arrays.sort(all, Comparator.comparingDouble(d -> -(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
        return all;
    }
    public Direction getNearestLookingDirection() { return getNearestLookingDirections()[0]; }
}
