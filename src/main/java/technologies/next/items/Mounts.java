package technologies.next.items;

import net.minecraft.core.Direction;

/**
 * Anchoring of a projected image relative to the lens of the block that emits it.
 */
public final class Mounts {
    /** Minimum stand-off (blocks) of the image from a lens when a floor clamp squeezes it. */
    public static final float MIN_LIFT = 0.25f;

    private Mounts() {
    }

    /**
     * @param cx image anchor x
     * @param baseY image base y
     * @param cz image anchor z
     * @param lx lens-plane origin x
     * @param ly lens-plane origin y
     * @param lz lens-plane origin z
     * @param squeezed the floor clamp pushed the lift below {@link #MIN_LIFT}
     */
    public record Anchor(float cx, float baseY, float cz, float lx, float ly, float lz, boolean squeezed) {
    }

    /**
     * The lens-plane origin and the image anchor for an emitter whose lens faces {@code lens}.
     *
     * @param housing lens inset from the block face
     * @param lift stand-off of the image from the lens (vertical lenses only)
     * @param imageH image height
     * @param imageR image half-extent along a horizontal lens axis
     * @param floorY lowest allowed image y, or {@code Float.NEGATIVE_INFINITY} if none
     */
    public static Anchor anchor(Direction lens, float housing, float lift, float imageH, float imageR,
                                float floorY) {
        // Coordinates are block-local, 0 to 1 across the emitting block. A floorY of negative
        // infinity, or NaN, fails the > test and disables the floor clamp.
        switch (lens) {
            case UP -> { // the image stands above the lens
                float ly = housing;
                // UP ignores floorY. With housing 0.125 and lift 0.5 the lens sits at 0.125 and
                // the image base at 0.625.
                return new Anchor(0.5f, ly + lift, 0.5f, 0.5f, ly, 0.5f, false);
            }
            case DOWN -> { // the image hangs below the lens, kept above the floor where possible
                float ly = 1 - housing;
                float l = lift;
                boolean sq = false;
                if (floorY > Float.NEGATIVE_INFINITY) {
                    // room is the gap left between lens and floor once the image fits. Example:
                    // housing 0.125, floorY -2 and imageH 2 give ly 0.875 and room 0.875.
                    float room = (ly - floorY) - imageH;
                    if (room < l) {
                        // The lift shrinks to fit but never below MIN_LIFT; when room is under
                        // MIN_LIFT the image reaches past the floor and squeezed reports it.
                        l = Math.max(MIN_LIFT, room);
                        sq = room < MIN_LIFT;
                    }
                }
                return new Anchor(0.5f, ly - l - imageH, 0.5f, 0.5f, ly, 0.5f, sq);
            }
            default -> {
                // Horizontal lens: image centred vertically on the block, pushed out along the lens normal.
                float fx = lens.getStepX(), fz = lens.getStepZ();
                float front = -0.5f + housing;                  // lens-plane depth (block units from centre)
                float lx = 0.5f + fx * front, lz = 0.5f + fz * front;
                // The anchor lies imageR + 0.5 beyond the lens plane along the normal. Lift is
                // unused here and squeezed is always false.
                float out = front + imageR + 0.5f;
                float base = 0.5f - imageH * 0.5f;
                // The floor only raises the base; it never lowers the image.
                if (floorY > Float.NEGATIVE_INFINITY) base = Math.max(base, floorY);
                return new Anchor(0.5f + fx * out, base, 0.5f + fz * out, lx, 0.5f, lz, false);
            }
        }
    }
}
