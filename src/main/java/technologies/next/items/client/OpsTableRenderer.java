package technologies.next.items.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

import technologies.next.items.OpsTableBlock;

/**
 * The Operations Table: the hologram map above a round table disc. It reuses the projector's
 * rendering and overrides only two things:
 *
 *  <ul>
 *    <li>{@link #posture}: the map is offset toward the table's back corner;</li>
 *    <li>{@link #plinth}: a compass-ringed disc with glowing wall segments below it instead of the
 *        projector's deck.</li>
 *  </ul>
 */
public class OpsTableRenderer extends HoloMapProjectorRenderer {

    private static final float DECK_TOP = 0.125f; // disc plane
    private static final float HOVER    = 0.28f;  // gap between the map's deck and the table disc
    private static final float EDGE     = 0.995f; // visible rim radius
    private static final int   TICKS    = 72;     // compass ticks around the rim

    @Override
    protected Posture posture(BlockState st) {
        // Blocks without a FACING property keep the projector's posture unchanged.
        if (!st.hasProperty(OpsTableBlock.FACING)) return super.posture(st);
        Direction facing = st.getValue(OpsTableBlock.FACING);
        Direction right = facing.getCounterClockWise();
        Direction back  = facing.getOpposite();
        // Half-block step toward the corner between right and back; e.g. facing NORTH gives right
        // WEST (-1,0) and back SOUTH (0,+1), so dx = -0.5 and dz = 0.5.
        float dx = (right.getStepX() + back.getStepX()) * 0.5f;
        float dz = (right.getStepZ() + back.getStepZ()) * 0.5f;
        // Deck height is 0.28 + 0.125 = 0.405 above the block base.
        return new Posture(dx, dz, HOVER + DECK_TOP, 0.5f);
    }

    @Override
    protected void plinth(BufferBuilder b, Matrix4f m, Posture ps,
                          int offX, int offZ, float[] ic, HoloTableRenderer.Blockage cl) {
        // Raised 0.008 off the disc plane so the rim marks sit just above it rather than at the
        // same depth.
        final float ry = DECK_TOP + 0.008f;
        // recessed well
        disc(b, m, 0.979f, 0.989f, 0f, 360f, ry, 64, ic[0], ic[1], ic[2], 0.26f);

        // fine compass hairline ring; long card ticks every 90
        float step = 360f / TICKS;
        for (int i = 0; i < TICKS; i++) {
            // 72 ticks at 5 degrees each: i % 18 marks every 90 degrees (cardinal), i % 3 every 15
            // degrees (major).
            boolean card = (i % 18) == 0;
            boolean major = (i % 3) == 0;
            float rIn = card ? 0.920f : (major ? 0.943f : 0.965f);
            float a = card ? 0.55f : (major ? 0.30f : 0.16f);
            // Tick widths stay well under the 5-degree step, so neighbouring ticks never touch.
            float w = card ? 1.1f : (major ? 0.8f : 0.5f); // degrees
            disc(b, m, rIn, EDGE, i * step, i * step + w, ry, 2, ic[0], ic[1], ic[2], a);
        }

        // bright marker at the bearing of the map offset
        if (offX != 0 || offZ != 0) {
            // Bearing is measured from +Z toward +X, e.g. offX 1, offZ 0 gives 90. Skipped at zero
            // offset, where atan2 has no direction.
            float brg = (float) Math.toDegrees(Math.atan2(offX, offZ));
            disc(b, m, 0.885f, 0.999f, brg - 0.7f, brg + 0.7f, ry, 2, ic[0], ic[1], ic[2], 0.72f);
        }

        // Wall segments between the disc and the map's deck, each skipped where it is blocked.
        float y0 = DECK_TOP + 0.004f;
        float y1 = ps.deck() - 0.15f;
        // Walls are drawn only when the deck sits more than 0.004 above their base.
        if (y1 > y0 + 0.004f) {
            int segs = 40;
            float sd = 360f / segs;
            float ym = (y0 + y1) * 0.5f;
            for (int i = 0; i < segs; i++) {
                float mid = i * sd + sd * 0.5f;
                // Each 9-degree segment is tested at its centre angle, at both top and mid height.
                if (barred(ps, cl, mid, EDGE, y1) || barred(ps, cl, mid, EDGE, ym)) continue;
                skin(b, m, i * sd, (i + 1) * sd, y0, EDGE, y1, EDGE, ic, 0.10f, 0.02f);
                disc(b, m, 0.983f, EDGE, i * sd, (i + 1) * sd, y1, 2, ic[0], ic[1], ic[2], 0.34f);
            }
            // 4 bright wedges at the cardinal points
            for (int i = 0; i < 4; i++) {
                float d = i * 90f;
                // Tested at the centre of the 1.8-degree wedge.
                if (barred(ps, cl, d + 0.9f, EDGE, y1) || barred(ps, cl, d + 0.9f, EDGE, ym)) continue;
                skin(b, m, d, d + 1.8f, y0, EDGE, y1, EDGE, ic, 0.30f, 0.07f);
            }
        }
    }

}
