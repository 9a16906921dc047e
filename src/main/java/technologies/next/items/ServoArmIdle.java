package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Idle gestures for servo arms and cameras. The schedule is a pure function of
 * block position and game time: each machine deals its repertoire of gesture
 * cards in shuffled windows, and each gesture adds eased joint offsets and
 * plays a few sound beats.
 */
public final class ServoArmIdle {
    private static final float TAU = (float) (Math.PI * 2.0);
    private static final float PI = (float) Math.PI;

    public static final int KIND_ARM = 0;
    public static final int KIND_CAM = 1;
    // act ids: -1 = none, else 0..8
    public static final int ACT_NONE = -1;
    public static final int ACT_LOOK   = 0;   // look-around: eased turn-scan
    public static final int ACT_STRETCH= 1;   // overhead-stretch: raise both joints
    public static final int ACT_TILT   = 2;   // tilt-scan: wrist tilt re-aims the lamp
    public static final int ACT_PEER   = 3;   // peer-and-grab (arm)
    public static final int ACT_STARE  = 4;   // a slow watching turn
    public static final int ACT_HOLD   = 5;   // pan → settle
    public static final int ACT_SNAP   = 6;   // quick orient
    public static final int ACT_LIFT   = 7;   // small wrist lift
    public static final int ACT_FOCUS  = 8;   // small focus tilts

    /** The gesture cards each kind deals from. */
    private static final int[][] REPERTOIRE = {
        { ACT_LOOK, ACT_STRETCH, ACT_TILT, ACT_PEER, ACT_STARE },
        { ACT_HOLD, ACT_SNAP, ACT_LIFT, ACT_FOCUS },
    };
    /**
     * Window length in ticks per kind, arm then camera. Every LEN of a kind's cards must stay at
     * or below its slot, or the start offset in slice goes negative.
     */
    private static final int[] SLOT = { 300, 380 };
    /**
     * Gesture length in ticks, indexed by act id. It must stay under 65536 to fit the 16-bit tick
     * field of a slice.
     */
    private static final int[] LEN = { 110, 130, 90, 100, 160, 140, 44, 110, 36 };
    /**
     * Envelope multiplier per act. The product is clamped to 1, so a gain of 2 holds full strength
     * wherever sin(πu) ≥ 0.5, i.e. for u from 1/6 to 5/6.
     */
    private static final float[] GAIN = { 1.0f, 1.7f, 2.0f, 1.8f, 3.0f, 3.0f, 1.0f, 2.0f, 1.0f };

    // ── gesture amplitudes, in degrees ──
    private static final float LOOK_TURN = 46f, LOOK_LIFT = 6f;
    private static final float STRETCH_LOWER = 22f, STRETCH_UPPER = 26f, STRETCH_WRIST = 12f;
    private static final float STRETCH_CLAW = 8f;
    private static final float TILT_TURN = 14f, TILT_WRIST = 16f, TILT_CLAW = 5f;
    private static final float PEER_TURN = 26f;
    private static final float PEER_LOWER = 10f, PEER_UPPER = 14f, PEER_WRIST = 10f, PEER_GRIP = 12f; // peaks; grip closes
    private static final float STARE_TURN = 30f, STARE_LIFT = 5f;
    private static final float HOLD_PAN = 44f;
    private static final float SNAP_TURN = 24f;
    private static final float LIFT_WRIST = 20f, LIFT_TURN = 6f;
    private static final float FOCUS_WRIST = 4f;
    private static final int FOCUS_BEATS = 3;

    // ── sound table, indexed by sfx id ──
    private static final int SFX_SERVO = 0, SFX_HYDRA = 1, SFX_CLICK = 2, SFX_TICK = 3, SFX_SET = 4;
    private static final SoundEvent[] SFX = { SoundEvents.PISTON_EXTEND, SoundEvents.PISTON_CONTRACT,
        SoundEvents.LEVER_CLICK, SoundEvents.COMPARATOR_CLICK, SoundEvents.DISPENSER_FAIL };
    private static final float[] SFX_VOL = { 0.16f, 0.20f, 0.13f, 0.10f, 0.12f };
    private static final float[] SFX_PITCH = { 1.45f, 0.95f, 1.80f, 1.55f, 1.30f };
    private static final float PITCH_UP = 0.18f;   // pitch raised for the camera kind
    private static final float PITCH_MAX = 2.0f;   // clamp after the raise

    // ── per act: pairs of (position in thousandths of the gesture length, sfx id) ──
    private static final int[][] BEATS = new int[][] {
        { 0, 0, 330, 0, 660, 0 },   // LOOK
        { 40, 1, 700, 1 },          // STRETCH
        { 60, 3, 820, 3 },          // TILT
        { 40, 0, 480, 2, 800, 0 },  // PEER
        { 30, 0, 930, 4 },          // STARE
        { 40, 3, 900, 3 },          // HOLD
        { 0, 0 },                   // SNAP
        { 60, 0, 850, 0 },          // LIFT
        { 0, 3, 330, 3, 660, 3 },   // FOCUS
    };

    private ServoArmIdle() {}

    // ───────────────────────── schedule ─────────────────────────

    /**
     * The gesture slice at {@code gameTime}, packed into one long: act + 1 in
     * bits 0–7, the tick within the gesture in bits 8–23 and the seed from
     * bit 24. Zero = between gestures.
     */
    public static long slice(BlockPos pos, long gameTime, int kind) {
        // Any kind other than the camera is treated as an arm.
        int k = (kind == KIND_CAM) ? KIND_CAM : KIND_ARM;
        int slot = SLOT[k];
        // the grid is offset per machine so neighbours do not move in unison
        long gt = gameTime + (long) (SentryTurretBlockEntity.phase(pos) * slot);
        // floorDiv and floorMod keep t in 0..slot-1 even when gt is negative.
        long i = Math.floorDiv(gt, (long) slot);
        int t = (int) Math.floorMod(gt, (long) slot);
        int[] cards = REPERTOIRE[k];
        int act = cards[cardIndex(pos, i, cards.length)];
        int h = hash(pos, i);
        int len = LEN[act];
        // Hash bits 8–23 place the gesture inside the slot. For example, LOOK (110 ticks) in a
        // 300-tick arm slot with those bits at 32768 starts at 0.5 × 190 = 95 and runs ticks
        // 95–204.
        int start = (int) (((h >>> 8) & 0xFFFF) / 65536f * (slot - len));
        int local = t - start;
        if (local < 0 || local >= len) return 0L;   // settled
        // The act is stored plus one so that ACT_LOOK (0) still gives a non-zero slice. The hash
        // is masked to 32 unsigned bits so its sign does not spill into the fields below.
        return (act + 1L) | ((long) local << 8) | ((h & 0xFFFFFFFFL) << 24);
    }

    /**
     * A zero slice decodes to ACT_NONE.
     */
    public static int act(long slice)  { return (int) (slice & 0xFF) - 1; }
    public static int tick(long slice) { return (int) ((slice >>> 8) & 0xFFFF); }
    /**
     * Recovers the full 32-bit hash.
     */
    public static int seed(long slice) { return (int) (slice >>> 24); }
    public static float progress(long slice) {
        int a = act(slice);
        // u runs from 0 to just under 1, since tick < LEN.
        return (a < 0) ? 0f : tick(slice) / (float) LEN[a];
    }

    // ── deal without replacement: each gesture appears once per window,
    //    and a window never opens on the gesture that closed the one before ──

    private static int cardIndex(BlockPos pos, long i, int n) {
        // Window w covers n consecutive slots, one per card. floorDiv keeps negative slot indices
        // in the right window.
        long w = Math.floorDiv(i, (long) n);
        int slot = (int)  Math.floorMod(i, (long) n);
        int h = hash(pos, w);
        // if this window's first card matches the previous window's last,
        // swap the first two positions
        int first = deal(h, n, 0);
        // Both windows' permutations are recomputed from their own hashes, so no state is kept
        // between calls. Swapping positions 0 and 1 puts a different card first, because a
        // permutation holds each card once; this needs n ≥ 2.
        boolean swap = first == deal(hash(pos, w - 1), n, n - 1);
        int r = slot;
        if (swap) {
            if (slot == 0) r = 1; else if (slot == 1) r = 0;
        }
        return deal(h, n, r);
    }

    /** The slot-th card dealt for this window's seed — a keyed Fisher-Yates. */
    private static int deal(int h, int n, int slot) {
        long freePos = 0;
        // Starts from the identity permutation, one 4-bit nibble per position, so n must not
        // exceed 16.
        for (int p = 0; p < n; p++) freePos |= ((long) p) << (p * 4);
        int hh = h;
        // Each call redoes the whole shuffle, so every slot asked for with the same h and n reads
        // from the same permutation.
        for (int rem = n; rem > 1; rem--) {
            hh = mix(hh);
            // hh >>> 8 is non-negative, so j is in 0..rem-1. When j equals pSlot, the swap leaves
            // the nibble unchanged.
            int j = (hh >>> 8) % rem;
            int pSlot = rem - 1;
            int a = (int) ((freePos >>> (pSlot * 4)) & 0xF);
            int b = (int) ((freePos >>> (j * 4)) & 0xF);
            freePos = freePos & ~(((long) 0xF << (pSlot * 4)) | ((long) 0xF << (j * 4)))
                    | ((long) b << (pSlot * 4)) | ((long) a << (j * 4));
        }
        // The result is an index into the repertoire, not an act id.
        return (int) ((freePos >>> (slot * 4)) & 0xF);
    }

    /**
     * Depends only on position and window index, so any side computing it gets the same schedule
     * without syncing. Integer products wrap, which does no harm to the hash.
     */
    private static int hash(BlockPos pos, long i) {
        int h = pos.getX() * 73856093 ^ pos.getY() * 19349663 ^ pos.getZ() * 83492791;
        h ^= (int) (i * 2654435769L);
        h = mix(h);
        return h;
    }

    /**
     * Spreads every input bit across the output, so neighbouring inputs give unrelated results.
     */
    private static int mix(int h) {
        h ^= h >>> 16; h *= 0x7FEB352D; h ^= h >>> 15; h *= 0x846CA68B; h ^= h >>> 16;
        return h;
    }

    // ───────────────────────── motion ─────────────────────────

    /** Activation weight: 0 at the gesture's edges, 1 at its middle. */
    public static float envelope(float u) {
        // Expects u in 0..1; outside that range the sine turns negative.
        return Mth.sin(PI * u);
    }

    /**
     * Adds the arm gesture's offsets to joints 0–3, and to the claw (joint 4)
     * only when {@code clawFree}.
     *
     * @param seed the slice's packed seed, varying direction and aim
     */
    public static void applyArm(float[] goal, int act, float u, int seed, boolean clawFree) {
        // x is the raw envelope, used by the oscillating gestures. env is gain-scaled and clamped,
        // and is used by the reaching ones.
        float x = envelope(u);
        float env = Mth.clamp(x * GAIN[act], 0f, 1f);
        // Seed bit 0 picks the direction. PEER aims with bits 1–8 and STARE with bits 9–16, so
        // these choices vary independently.
        float side = ((seed & 1) == 0) ? 1f : -1f;
        switch (act) {
            case ACT_LOOK -> {
                // A full sine cycle under the envelope swings out to one side, across to the
                // other, and back to zero at both ends.
                goal[0] += LOOK_TURN * side * Mth.sin(u * TAU) * x; // turn out, across, back
                goal[3] -= LOOK_LIFT * x;
            }
            case ACT_STRETCH -> { // both joints reach up+out, wrist shallows, claw flares
                goal[1] += STRETCH_LOWER * env;
                goal[2] -= STRETCH_UPPER * env;
                goal[3] -= STRETCH_WRIST * env;
                // goal needs at least five entries when clawFree, and four otherwise.
                if (clawFree) goal[4] += STRETCH_CLAW * env;
            }
            case ACT_TILT -> { // small turn + wrist tilts the lamp down onto a surface
                goal[0] += TILT_TURN * side * env;
                goal[3] -= TILT_WRIST * env;
                if (clawFree) goal[4] += TILT_CLAW * env;
            }
            case ACT_PEER -> { // reach forward and grab
                float h = (seed >>> 1) & 0xFF;
                float aim = (h / 255f) * 2f - 1f;   // seeded pan direction
                goal[0] += PEER_TURN * aim * env;
                goal[1] += PEER_LOWER * env;
                goal[2] += PEER_UPPER * env;
                goal[3] += PEER_WRIST * env;
                // the grip closes briefly mid-gesture
                if (clawFree && u > 0.40f && u < 0.62f) {
                    // The grip offset is not scaled by the envelope, so the claw snaps shut for u
                    // between 0.40 and 0.62.
                    goal[4] -= PEER_GRIP;
                }
            }
            case ACT_STARE -> {
                // a slow watching turn toward a seeded bearing
                float h = (seed >>> 9) & 0xFF;
                float aim = (h / 255f) * 2f - 1f;
                goal[0] += STARE_TURN * aim * env;
                goal[3] -= STARE_LIFT * env;
            }
            default -> {} // HOLD / SNAP / LIFT / FOCUS belong to the cam
        }
    }

    /** Adds the camera gesture's offsets to the pan (joint 0) and tilt (joint 3). */
    public static void applyCam(float[] goal, int act, float u, int seed) {
        float x = envelope(u);
        float env = Mth.clamp(x * GAIN[act], 0f, 1f);
        float side = ((seed & 1) == 0) ? 1f : -1f;
        switch (act) {
            case ACT_HOLD -> { // pan to a seeded bearing and settle there
                float aim = (((seed >>> 1) & 0xFF) / 255f) * 2f - 1f;
                float pan = HOLD_PAN * aim;
                // This moves goal[0] toward an absolute bearing rather than adding to it, so at
                // env = 1 the incoming pan is fully replaced. With GAIN 3.0 that happens wherever
                // sin(πu) ≥ 1/3.
                goal[0] += (pan - goal[0]) * env;   // retarget toward the new bearing
            }
            case ACT_SNAP -> { // a quick glance out and back
                goal[0] -= SNAP_TURN * side * Mth.sin(u * TAU) * x;
            }
            case ACT_LIFT -> { // a small wrist lift
                goal[3] -= LIFT_WRIST * env;
                goal[0] += LIFT_TURN * side * env;
            }
            case ACT_FOCUS -> { // small tilt oscillations
                // Runs FOCUS_BEATS full sine cycles across the gesture.
                goal[3] += FOCUS_WRIST * Mth.sin(u * TAU * FOCUS_BEATS) * x;
            }
            default -> {}
        }
    }

    // ───────────────────────── sound ─────────────────────────

    /** Plays the gesture's sound if the slice's tick falls on one of its beats. */
    public static void playBeat(Level world, BlockPos pos, long slice, int kind) {
        int a = act(slice);
        // Guards against a slice whose act byte is outside the tables.
        if (a < 0 || a >= LEN.length) return;
        int t = tick(slice), len = LEN[a];
        int[] beats = BEATS[a];
        for (int i = 0; i + 1 < beats.length; i += 2) {
            // Beat ticks use integer division: LOOK (110 ticks) sounds at ticks 0, 36 and 72. A
            // beat plays only on an exact tick match, so a skipped tick loses its sound. Where
            // beats share a tick, only the first plays.
            if (t == beats[i] * len / 1000) {
                play(world, pos, beats[i + 1], kind);
                return;
            }
        }
    }

    public static void play(Level world, BlockPos pos, int sfx, int kind) {
        float pitch = SFX_PITCH[sfx] + ((kind == KIND_CAM) ? PITCH_UP : 0f);
        // With a null player, no nearby listener is excluded.
        world.playSound(null, pos, SFX[sfx], SoundSource.BLOCKS, SFX_VOL[sfx], Math.min(pitch, PITCH_MAX));
    }

    /** SFX ids for code that fires a specific cue. */
    public static int sfxServo() { return SFX_SERVO; }
    public static int sfxHydraulic() { return SFX_HYDRA; }
    public static int sfxClaw() { return SFX_CLICK; }
}
