package technologies.next.items;

import java.util.Arrays;

/**
 * Pure-data render-option flags for the holo field, packed into a single {@code int}.
 *
 * <p>Layout: bit 0 shape · bits 1-4 layer cull (water / nature / built / entities) ·
 * bit 5 ruler · bits 6-7 quality (ECO/STD/FINE) · bits 8-9 cutout depth (0 = off) ·
 * bit 10 link · bits 11-12 the tint model (NATURAL/CATEGORY/HEIGHT/MONO) · bit 13 power ·
 * bits 14-15 the mono hue (only meaningful once the model is MONO).
 */
public final class HoloOpts {

    /**
     * Static helpers only; never instantiated.
     */
    private HoloOpts() {
    }

    /** Shape toggle. */
    public static final int SQUARE = 1 << 0;

    /** Layer cull: hide water, nature, built blocks or entities. */
    public static final int HIDE_WATER = 1 << 1;
    public static final int HIDE_NATURE = 1 << 2;
    public static final int HIDE_BUILT = 1 << 3;
    public static final int HIDE_ENTS = 1 << 4;

    /** The ruler overlay. */
    public static final int RULER = 1 << 5;

    /** Quality tier << 6 (two bits: 0 ECO, 1 STD, 2 FINE). */
    public static final int Q_SHIFT = 6;
    /**
     * Every two-bit field reads 0–3 after its shift and mask, so each fits a four-entry table.
     */
    public static final int Q_MASK = 0b11;
    public static final int Q_ECO = 0;
    public static final int Q_STD = 1;
    public static final int Q_FINE = 2;
    public static final String[] Q_NAME = {"ECO", "STD", "FINE"};

    /** Cutout depth << 8 (two bits, index into {@link #CUT_M} meters, 0 = off). */
    public static final int CUT_SHIFT = 8;
    public static final int CUT_MASK = 0b11;
    public static final int[] CUT_M = {0, 8, 24, 64};
    public static final String[] CUT_NAME = {"OFF", "+8M", "+24M", "+64M"};

    /** Link flag. */
    public static final int LINK = 1 << 10;

    /** Tint model << 11 (two bits) — how materials are colored. */
    public static final int TINT_SHIFT = 11;
    public static final int TINT_MASK = 0b11;
    public static final int T_NATURAL = 0;
    public static final int T_CATEGORY = 1;
    public static final int T_HEIGHT = 2;
    /** Every material one tone, chosen by the mono hue. */
    public static final int T_MONO = 3;
    public static final String[] T_NAME = {"NATURAL", "CATEGORY", "HEIGHT", "MONO"};

    public static int tint(int opts) {
        // Two bits give 0–3 and all four are models, so the clamp never changes the value.
        return Math.min(T_MONO, (opts >>> TINT_SHIFT) & TINT_MASK);
    }

    public static int withTint(int opts, int t) {
        // Clears the old field before OR-ing; t is masked to two bits, so 4 wraps to 0 instead of
        // spilling into bit 13.
        return (opts & ~(TINT_MASK << TINT_SHIFT)) | ((t & TINT_MASK) << TINT_SHIFT);
    }

    /** Mono hue << 14 (two bits) — the chosen tone while the model is {@link #T_MONO}. Values
     * are 0xRRGGBB. */
    public static final int MONO_SHIFT = 14;
    public static final int MONO_MASK = 0b11;
    public static final int M_CYAN = 0;
    public static final int M_WHITE = 1;
    public static final int M_RED = 2;
    public static final String[] M_NAME = {"CYAN", "WHITE", "RED"};
    public static final int[] M_RGB = {0x8FD8F2, 0xEEF7FC, 0xE0392E};

    public static int mono(int opts) {
        // Two bits can read 3, but only three hues exist; the clamp folds 3 into RED so M_NAME and
        // M_RGB stay in range.
        return Math.min(M_RED, (opts >>> MONO_SHIFT) & MONO_MASK);
    }

    public static int withMono(int opts, int m) {
        return (opts & ~(MONO_MASK << MONO_SHIFT)) | ((m & MONO_MASK) << MONO_SHIFT);
    }

    /** The power base flag. */
    public static final int POWER = 1 << 13;

    /** The defaults a fresh field boots with (STD quality, ruler, power, square). */
    public static final int DEFAULT = Q_STD << Q_SHIFT | RULER | POWER | SQUARE;

    /**
     * With a multi-bit mask this is true if any one of those bits is set.
     */
    public static boolean on(int opts, int bit) {
        return (opts & bit) != 0;
    }

    public static int quality(int opts) {
        // Bits value 3 has no tier; the clamp reads it as FINE so Q_NAME stays in range.
        return Math.min(Q_FINE, (opts >>> Q_SHIFT) & Q_MASK);
    }

    public static int cut(int opts) {
        // All four values are valid CUT_M and CUT_NAME indices, so no clamp is needed.
        return (opts >>> CUT_SHIFT) & CUT_MASK;
    }

    public static int cutMeters(int opts) {
        return CUT_M[cut(opts)];
    }

    public static int withQuality(int opts, int q) {
        return (opts & ~(Q_MASK << Q_SHIFT)) | ((q & Q_MASK) << Q_SHIFT);
    }

    public static int withCut(int opts, int c) {
        return (opts & ~(CUT_MASK << CUT_SHIFT)) | ((c & CUT_MASK) << CUT_SHIFT);
    }

    /**
     * Flips only the bits given; a multi-bit value flips each of them.
     */
    public static int toggle(int opts, int bit) {
        return opts ^ bit;
    }

    /* ───── block kind → render category ───── */

    public static final int CAT_WATER = 0;
    public static final int CAT_NATURE = 1;
    public static final int CAT_BUILT = 2;

    /** Category per block kind. Anything the table misses falls BUILT. */
    private static final byte[] CAT = new byte[64];

    static {
        // Fill first so unlisted kinds stay BUILT; water is set last, so it wins over any nature
        // entry.
        java.util.Arrays.fill(CAT, (byte) CAT_BUILT);
        int[] nature = {1, 2, 5, 7, 8, 10, 11, 13, 28, 34, 59, 61, 62};
        for (int k : nature) {
            CAT[k] = CAT_NATURE;
        }
        CAT[12] = CAT_WATER; // water
    }

    public static int category(byte kind) {
        // Read the byte unsigned: negative kinds become 128–255, exceed the 64-entry table and
        // fall back to BUILT.
        int k = kind & 0xFF;
        return k < CAT.length ? CAT[k] : CAT_BUILT;
    }

    /** True = voxel of this kind passes the layer-cull gate. */
    public static boolean visible(int opts, byte kind) {
        // category only yields water, nature or built, so these three gates cover every kind.
        return switch (category(kind)) {
            case CAT_WATER -> !on(opts, HIDE_WATER);
            case CAT_NATURE -> !on(opts, HIDE_NATURE);
            default -> !on(opts, HIDE_BUILT);
        };
    }
}
