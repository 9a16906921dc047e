package technologies.next.items.client;

/**
 * Shared spatial, frame and opacity numbers for the in-world hologram panels, plus their
 * distance fade.
 */
public final class ScanStyle {
    private ScanStyle() {}

    // ── Spatial ────────────────
    public static final double RANGE = 32.0;
    public static final int    DWELL = 6;
    public static final float  STAND_OFF    = 1.2f;
    public static final float  ENTITY_LIFT = 0.35f;
    public static final float  SCALE = 0.01f;
    public static final float  PAD_X = 5f;
    public static final float  PAD_TOP = -8f;
    public static final float  LINE_H = 10f;
    public static final float  TITLE_Y = -5f;
    public static final float  BODY_Y = 6f;
    public static final float  PAD_BOTTOM = 5f;
    public static final float  BONE_W = 1.1f;
    public static final float  CORNER_W = 0.9f;
    public static final float  CORNER_LEN = 0.28f;
    public static final float  EDGE_H = 1.2f;
    public static final float  GLOW_H = 0.9f;
    public static final float  LEADER_W = 0.6f;
    public static final float  LEADER_LEN = 7f;
    // Opacity ladder.
    public static final float  A_GLASS = 0.52f;
    public static final float  A_EDGE = 0.85f;
    public static final float  A_BONE = 0.45f;
    public static final float  A_GLOW = 0.22f;
    public static final float  A_LEADER = 0.35f;
    public static final float  A_TEXT = 0.95f;

    // ── Distance fade ──
    public static final double FADE_NEAR = 6.0;
    public static final double FADE_FAR = 28.0;
    public static final float  FADE_MIN = 0.30f;

    /** Distance fade factor: 1.0 at {@link #FADE_NEAR} or closer, {@link #FADE_MIN} at
     *  {@link #FADE_FAR} or beyond, linear in between. */
    public static float depth(double d) {
        // The fade is continuous at both ends: 1.0 at 6 blocks, falling to 0.30 at 28 blocks.
        if (d <= FADE_NEAR) return 1.0f;
        if (d >= FADE_FAR) return FADE_MIN;
        // e.g. d = 17 gives t = 0.5 and a factor of 1 - 0.5 × 0.7 = 0.65.
        double t = (d - FADE_NEAR) / (FADE_FAR - FADE_NEAR);
        return (float) (1.0 - t * (1.0 - FADE_MIN));
    }
}
