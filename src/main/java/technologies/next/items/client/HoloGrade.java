package technologies.next.items.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import technologies.next.items.AtlasSampler;
import technologies.next.items.HoloOpts;

/**
 * Colour grading of terrain holograms from the atlas kind code ({@link AtlasSampler#kind}: the map colour id, or
 * the fluid kind). Pure functions, safe off the render thread.
 */
public final class HoloGrade {

    private HoloGrade() {}

    /** Fixed-point scale of {@link #relief}: a relief of {@code UNIT} leaves the colour as graded. */
    public static final float UNIT = 1000f;

    /** Light direction: from the north-west, 45° up, so flat ground gets cos 45°. */
    private static final float LX = -0.5f, LY = 0.70711f, LZ = -0.5f;

    /** Atlas kind of a block (the position is only read, never kept). */
    public static byte kindAt(Level level, BlockPos pos, BlockState state) {
        return AtlasSampler.kind(state, level, pos);
    }

    public static boolean isWater(byte kind) {
        return kind == AtlasSampler.WATER;
    }

    /**
     * Colour for a kind at height {@code t} (0 low .. 1 high): the theme's ice colour drifting toward its hot
     * colour with height; water deepest, nature dimmer, built ground brightest. Writes r, g, b (0..1) and alpha 1.
     */
    public static void grade(byte kind, float t, float[] ice, float[] hot, float[] rgbaOut) {
        int cat = HoloOpts.category(kind);
        float k = cat == HoloOpts.CAT_WATER ? 0.55f : cat == HoloOpts.CAT_NATURE ? 0.82f : 1.0f;
        for (int i = 0; i < 3; i++) rgbaOut[i] = (ice[i] + (hot[i] - ice[i]) * t) * k;
        rgbaOut[3] = 1f;
    }

    /** Lambert term (0..1) of the surface with these slopes (height per block along x and z). */
    public static float lambert(float slopeX, float slopeZ) {
        float nx = -slopeX, ny = 1f, nz = -slopeZ;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        return Math.max(0f, (nx * LX + ny * LY + nz * LZ) / len);
    }

    /** Height band of a surface: {@code height} posterised to {@code bandBlocks}-block steps. */
    public static int band(int height, int bandBlocks) {
        return Math.floorDiv(height, Math.max(1, bandBlocks));
    }

    /** Sheen of a kind, per mille: built surfaces catch the light, water and nature do not. */
    public static int gloss(byte kind) {
        return HoloOpts.category(kind) == HoloOpts.CAT_BUILT ? 60 : 0;
    }

    /** Shading in {@link #UNIT}s: the Lambert term, the kind's sheen, and every other height band dimmed a little
     *  so the bands read as contours. */
    public static int relief(float lambert, int gloss, int band) {
        float shade = (0.45f + 0.75f * lambert) * (UNIT + gloss);
        if ((band & 1) != 0) shade *= 0.93f;
        return Math.round(shade);
    }
}
