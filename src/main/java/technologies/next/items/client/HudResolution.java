package technologies.next.items.client;

final class HudResolution {
    private HudResolution() {}

    // Segments for an arc so the chord error stays near 0.18 px, with at most 6 degrees per step.
    static int arcSteps(float radius, float sweepDegrees, float pixelsPerUnit) {
        // Zero, negative or NaN inputs give a single segment. The negated test also catches NaN.
        if (!(radius > 0f && sweepDegrees > 0f && pixelsPerUnit > 0f)) return 1;
        // The radius in pixels is held to at least 1, so 0.18 / rp ≤ 0.18 and acos stays in range.
        double rp = Math.max(1f, radius * pixelsPerUnit);
        // A chord over angle θ bows out by r(1 - cos(θ/2)); setting that to 0.18 px and solving
        // gives this. For example, rp = 100 gives about 6.9°, which is capped to 6°.
        double step = Math.min(Math.toRadians(6d), 2d * Math.acos(1d - 0.18d / rp));
        // The result is clamped to 1..2048. A full 360° sweep at 6° gives 60 segments.
        return Math.max(1, Math.min(2048, (int) Math.ceil(Math.toRadians(sweepDegrees) / step)));
    }
}
