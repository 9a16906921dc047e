package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.items.SentryTurretBlockEntity;

/**
 * Draws the turret from static box tables: AO and mottle are baked once, then an opaque textured
 * pass, a translucent ring and beam, and a billboard label. NORMAL, LUM, LASER_MAT and worldLight
 * are shared statics, so render calls must not interleave.
 */
public class SentryTurretRenderer implements BlockEntityRenderer<SentryTurretBlockEntity> {

  /** Fixed key-light direction, dotted with each face's transformed normal. */
  private static final float[] LIGHT = {-0.2006f, 0.8026f, -0.5618f};
  /** Per-face luminance is LUM_MID plus the light term (-1..1) times LUM_AMP. */
  private static final float LUM_MID = 0.65f,
      LUM_AMP = 0.31f;

  /** Cool-light pull: faces below COOL_HI get a small blue surplus that grows as they darken. */
  private static final float COOL_SHIFT = 5f / 255f,
      COOL_HI = 0.96f,
      COOL_INV_SPAN = 1.6129032f;

  /** Mottle half-ranges: one value held across the whole piece plus a smaller per-face one. */
  private static final float MOTTLE_PART = 0.038f,
      MOTTLE_FACE = 0.017f;

  /** Hash slot used for the per-piece mottle term (faces use slots 0..5). */
  private static final int MOTTLE_PART_SLOT = 6, MOTTLE_SEED = 0x7e11;

  /** Face order: +Y, -Y, -Z, +Z, -X, +X. */
  private static final int F_YP = 0, F_YN = 1, F_ZN = 2, F_ZP = 3, F_XN = 4, F_XP = 5, FACES = 6;

  /** Outward unit normal per face, in face order. */
  private static final float[][] FACE_N = {
    {0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}
  };

  /** Per face, per corner, the two neighbouring faces whose normals meet at that corner. */
  private static final int[][][] FACE_ADJ = {
    {{4, 2}, {4, 3}, {5, 3}, {5, 2}}, // +Y
    {{4, 2}, {5, 2}, {5, 3}, {4, 3}}, // -Y
    {{4, 1}, {4, 0}, {5, 0}, {5, 1}}, // -Z
    {{4, 1}, {5, 1}, {5, 0}, {4, 0}}, // +Z
    {{1, 2}, {1, 3}, {0, 3}, {0, 2}}, // -X
    {{1, 2}, {0, 2}, {0, 3}, {1, 3}} // +X
  };

  /**
   * Probe distances in model units.
   */
  private static final float AO_PROBE_OUT = 1f, AO_PROBE_SIDE = 1.5f;

  /** Margin around other pieces when testing an AO probe point for solidity. */
  private static final float AO_PAD = 0.25f;

  /** Corner brightness by occlusion: both sides blocked gives the darkest level, otherwise each
   *  blocked probe steps one level down. */
  private static final float[] AO_LEVEL = {0.64f, 0.74f, 0.86f, 1.00f};

  /** Scratch vector for the transformed face normal. */
  private static final Vector3f NORMAL = new Vector3f();

  /** Per-face luminance of the current piece, filled by box() and read by face(). */
  private static final float[] LUM = new float[FACES];

  /** Light factor 0.22..1.0 from the packed block/sky light, set once per render(). */
  private static float worldLight = 1;

  /** Labels are only drawn within this many blocks. */
  private static final double LABEL_DIST = 24;

  /**
   * 3/64 block per model unit, so the 16-unit base spans 0.75 block.
   */
  private static final float RIG_SCALE = 0.046875f; // model units to blocks

  private static final float GUN_AXIS_Y = 11.7f, LASER_FROM_Z = 15.5f;

  /** Recoil per pulse: kick jumps to 1 on the pulse edge, is scaled by RECOIL_MAX and decays per tick. */
  private static final float RECOIL_MAX = 2f, RECOIL_DECAY = 0.72f;

  /** Gun spin per pulse: angular velocity snaps to SPIN_KICK on the pulse edge and decays per tick;
   *  the angle integrates it. */
  private static final float SPIN_KICK = 44f, SPIN_DECAY = 0.88f;

  /** Laser frame captured while walking the joints, used for the beam after the model is drawn. */
  private static final Matrix4f LASER_MAT = new Matrix4f();

  /**
   * Per-turret animation state kept across frames.
   */
  private static final class Recoil {
    private float kick, spin, spinVel, clock = Float.NaN; // NaN: no previous frame yet

    private boolean wasPulsing;
  }

  /** Recoil state per turret, keyed by block position; cleared wholesale once it holds over 64 entries. */
  private static final HashMap<Long, Recoil> RECOILS = new HashMap<>();

  /** Shared machine texture atlas. */
  private static final ResourceLocation MACHINE_TEX =
      ResourceLocation.fromNamespaceAndPath("vectoritems", "textures/block/machine.png");
  /** Number of tile rows in the atlas. */
  private static final int MAT_N = 12;

  /** Atlas tile row per skin. */
  private static final int[] SKIN_TILE = {0, 1, 2, 3, 4, 8, 8, 8};

  /** Per-skin rgb. */
  private static final int[] SKIN = {
    0x1a1d24, // 0
    0x343c50, // 1
    0x505a70, // 2
    0x788396, // 3
    0xc6c7c8, // 4
    0x1e6e96, // 5
    0x5fc8f0, // 6
    0xcfefff // 7 lens
  };

  /** Joint groups, walked in this order. */
  private static final int G_BASE = 0, G_PEDESTAL_YAW = 1, G_HEAD_PITCH = 2;

  private static final int G_GUN_ROTOR = 3, JOINTS = 4;

  /** Pivot per joint in model units, and each joint's resting rotation (degrees). */
  private static final float[][] PIVOT = {
    {0f, 0f, 0f}, // G_BASE
    {0f, 1.9f, 0f}, // G_PEDESTAL_YAW
    {0f, GUN_AXIS_Y, 0f}, // G_HEAD_PITCH
    {0f, GUN_AXIS_Y, 0f} // G_GUN_ROTOR
  };

  /**
   * A joint's driven axis in joint() replaces its rest value on that axis.
   */
  private static final float[][] REST = {
    {0f, 0f, 0f},
    {0f, 22f, 0f},
    {0f, 0f, 0f},
    {0f, 0f, 0f}
  };

  /** Model boxes {x0, y0, z0, x1, y1, z1} in model units. */
  private static final float[][] BOX = {
    {-8, 0.0000f, -8, 8, 1.8000f, 8},
    {-5.6f, 1.9f, -5.6f, 5.6f, 3.4f, 5.6f},
    {-3, 3.0000f, -3, 3, 8.6000f, 3},
    {-5, 7.8000f, -4.4f, 5, 15.6000f, 4.8f},
    {-3, 15.4000f, -0.6f, 3, 18.6000f, 4.7f},
    {-3, 17.9000f, 4.4f, 3, 18.6000f, 5.7f},
    {-1.8f, 16.3000f, 4.55f, 1.8f, 17.8000f, 4.78f},
    {-1.2f, 16.5000f, 4.62f, 1.2f, 17.6000f, 4.84f}, // lens
    {-2.4f, 9.4000f, 4.2f, 2.4f, 14.0000f, 6.6f},
    {-3.6f, 9.6000f, -6.4f, 3.6f, 13.8000f, -4.4f},
    {-0.7f, 12.4000f, 6.0f, 0.7f, 13.8000f, 15.4f},
    {-0.7f, 9.6000f, 6.0f, 0.7f, 11.0000f, 15.4f},
    {-2.1f, 11.0000f, 6.0f, -0.7f, 12.4000f, 15.4f},
    {0.7f, 11.0000f, 6.0f, 2.1f, 12.4000f, 15.4f},
    {-2.4f, 9.3000f, 8.8f, 2.4f, 14.1000f, 9.9f},
    {-2.4f, 9.3000f, 12.4f, 2.4f, 14.1000f, 13.5f},
    {-0.6f, 14.1000f, 12.4f, 0.6f, 14.9000f, 13.5f}
  };

  /** Joint group per box. */
  private static final int[] BOX_JOINT = {
    0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3
  };

  /** Skin per box (split boxes take the skin from their pieces instead). */
  private static final int[] BOX_SKIN = {
    2, 1, 2, 3, 3, 1, 5, 7, 1, 1, 4, 4, 4, 4, 1, 1, 4
  };

  private static final int BOX_LENS = 7;

  /** Per box: null, or {rx, ry, rz, px, py, pz}, a rotation in degrees about the given pivot. */
  private static final float[][] BOX_ROT = {
    null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
    null
  };

  /**
   * Split records: the first 6 floats match the BOX row they replace, followed by one 7-float
   * record per piece, {x0, y0, z0, x1, y1, z1, skin}.
   */
  private static final int SPLIT_KEY = 6,
      SPLIT_STRIDE = 7;

  /**
   * A row applies only when its first six floats equal a BOX row exactly, compared with ==. A BOX
   * row with no matching key is drawn whole. Row 0 holds 6 + 3*7 = 27 floats, so it becomes three
   * pieces. The skin is stored as a float and truncated to int.
   */
  private static final float[][] SPLIT = {
    {
      -8.0f, 0.0f, -8.0f, 8.0f, 1.8f, 8.0f,
      -8.0f, 0.0f, -8.0f, 8.0f, 0.8f, 8.0f, 2.0f,
      -7.0f, 0.5f, -7.0f, 7.0f, 1.5f, 7.0f, 1.0f,
      -5.9f, 1.1f, -5.9f, 5.9f, 2.0f, 5.9f, 2.0f
    },
    {
      -5.6f, 1.9f, -5.6f, 5.6f, 3.4f, 5.6f,
      -5.6f, 1.9f, -5.6f, 5.6f, 2.7f, 5.6f, 1.0f,
      -4.4f, 2.3f, -4.4f, 4.4f, 3.1f, 4.4f, 2.0f,
      -3.6f, 2.7f, -3.6f, 3.6f, 3.4f, 3.6f, 1.0f
    },
    {
      -3.0f, 3.0f, -3.0f, 3.0f, 8.6f, 3.0f,
      -3.0f, 3.0f, -3.0f, 3.0f, 5.8f, 3.0f, 2.0f,
      -2.6f, 5.4f, -2.6f, 2.6f, 8.6f, 2.6f, 1.0f
    },
    {
      -5.0f, 7.8f, -4.4f, 5.0f, 15.6f, 4.8f,
      -5.0f, 7.8f, -4.4f, 5.0f, 10.6f, 4.8f, 2.0f,
      -5.0f, 10.6f, -4.4f, 5.0f, 13.6f, 4.8f, 3.0f,
      -5.0f, 13.6f, -4.4f, -3.0f, 15.6f, 4.8f, 2.0f,
      -3.0f, 13.6f, -4.4f, 3.0f, 15.6f, 4.8f, 1.0f,
      3.0f, 13.6f, -4.4f, 5.0f, 15.6f, 4.8f, 2.0f
    },
    {
      -3.0f, 15.4f, -0.6f, 3.0f, 18.6f, 4.7f,
      -3.0f, 15.4f, -0.6f, 3.0f, 18.6f, 1.8f, 2.0f,
      -3.0f, 15.4f, 1.4f, 3.0f, 18.2f, 3.2f, 1.0f,
      -3.0f, 15.4f, 2.8f, 3.0f, 18.6f, 4.7f, 3.0f
    },
    {
      -3.0f, 17.9f, 4.4f, 3.0f, 18.6f, 5.7f,
      -3.0f, 17.9f, 4.4f, 3.0f, 18.6f, 5.2f, 2.0f,
      -2.6f, 18.0f, 5.0f, 2.6f, 18.6f, 5.7f, 1.0f
    },
    {
      -1.8f, 16.3f, 4.55f, 1.8f, 17.8f, 4.78f,
      -1.8f, 16.3f, 4.55f, 1.8f, 17.8f, 4.7f, 5.0f,
      -1.5f, 16.45f, 4.62f, 1.5f, 17.65f, 4.82f, 6.0f
    },
    {
      -2.4f, 9.4f, 4.2f, 2.4f, 14.0f, 6.6f,
      -2.4f, 9.4f, 4.2f, 2.4f, 14.0f, 5.6f, 1.0f,
      -2.2f, 9.6f, 5.2f, 2.2f, 13.8f, 6.6f, 0.0f
    },
    {
      -3.6f, 9.6f, -6.4f, 3.6f, 13.8f, -4.4f,
      -3.6f, 9.6f, -5.4f, 3.6f, 13.8f, -4.4f, 1.0f,
      -3.2f, 9.9f, -6.4f, 3.2f, 13.5f, -4.8f, 0.0f
    },
    {
      -0.7f, 12.4f, 6.0f, 0.7f, 13.8f, 15.4f,
      -0.7f, 12.4f, 6.0f, 0.7f, 13.8f, 9.6f, 1.0f,
      -0.8f, 12.3f, 9.4f, 0.8f, 13.9f, 14.6f, 4.0f,
      -0.7f, 12.4f, 14.4f, 0.7f, 13.8f, 15.4f, 0.0f
    },
    {
      -0.7f, 9.6f, 6.0f, 0.7f, 11.0f, 15.4f,
      -0.7f, 9.6f, 6.0f, 0.7f, 11.0f, 9.6f, 1.0f,
      -0.8f, 9.5f, 9.4f, 0.8f, 11.1f, 14.6f, 4.0f,
      -0.7f, 9.6f, 14.4f, 0.7f, 11.0f, 15.4f, 0.0f
    },
    {
      -2.1f, 11.0f, 6.0f, -0.7f, 12.4f, 15.4f,
      -2.1f, 11.0f, 6.0f, -0.7f, 12.4f, 9.6f, 1.0f,
      -2.2f, 10.9f, 9.4f, -0.6f, 12.5f, 14.6f, 4.0f,
      -2.1f, 11.0f, 14.4f, -0.7f, 12.4f, 15.4f, 0.0f
    },
    {
      0.7f, 11.0f, 6.0f, 2.1f, 12.4f, 15.4f,
      0.7f, 11.0f, 6.0f, 2.1f, 12.4f, 9.6f, 1.0f,
      0.6f, 10.9f, 9.4f, 2.2f, 12.5f, 14.6f, 4.0f,
      0.7f, 11.0f, 14.4f, 2.1f, 12.4f, 15.4f, 0.0f
    },
    {
      -2.4f, 9.3f, 8.8f, 2.4f, 14.1f, 9.9f,
      -2.4f, 9.3f, 8.8f, 2.4f, 14.1f, 9.5f, 1.0f,
      -2.2f, 9.5f, 9.2f, 2.2f, 13.9f, 9.9f, 2.0f
    },
    {
      -2.4f, 9.3f, 12.4f, 2.4f, 14.1f, 13.5f,
      -2.4f, 9.3f, 12.4f, 2.4f, 14.1f, 13.1f, 1.0f,
      -2.2f, 9.5f, 12.8f, 2.2f, 13.9f, 13.5f, 2.0f
    }
  };

  /** Drawn pieces: unsplit boxes plus the pieces of split boxes, in BOX order. */
  private static final float[][] PIECE;

  private static final int[] PIECE_JOINT, PIECE_SKIN;

  /** Rotation per piece, inherited from its BOX row. */
  private static final float[][] PIECE_ROT;

  /**
   * Runs before the static block because static initializers run in textual order, so lensPiece()
   * may only read fields declared above this line. With the tables as given, the lens is piece 20
   * of 42.
   */
  private static final int PIECE_LENS = lensPiece();

  // ---- baked geometry: built once, read every frame ----

  /** Baked ambient occlusion per piece and face, in face order. */
  private static final float[][] AO;

  /** Baked mottle multiplier per piece and face: 1 + part term + face term. */
  private static final float[][] MOTTLE;

  /** Texels per atlas tile. */
  private static final int TILE_TEX = 16;

  private static final float UNIT_BLOCK = 0.046875f;

  static {
    // Split boxes expand into their pieces; each piece inherits its row's joint and rotation but
    // carries its own skin.
    var total = 0;
    // Counting pass that sizes the arrays; its per-row count must match the fill loop below. The
    // 17 BOX rows expand to 42 pieces here.
    for (var q : BOX) {
      var r = splitRow(q);
      total += r < 0 ? 1 : (SPLIT[r].length - SPLIT_KEY) / SPLIT_STRIDE;
    }
    var split = new float[total][];
    var joint = new int[total];
    var skin = new int[total];
    var rot = new float[total][];
    var w = 0;
    for (var i = 0; i < BOX.length; i++) {
      var r = splitRow(BOX[i]);
      if (r < 0) {
        // Unsplit pieces share the BOX row array.
        split[w] = BOX[i];
        joint[w] = BOX_JOINT[i];
        skin[w] = BOX_SKIN[i];
        rot[w] = BOX_ROT[i];
        w++;
        continue;
      }
      var s = SPLIT[r];
      for (var k = SPLIT_KEY; k < s.length; k += SPLIT_STRIDE) {
        split[w] = new float[] {s[k], s[k + 1], s[k + 2], s[k + 3], s[k + 4], s[k + 5]};
        joint[w] = BOX_JOINT[i];
        skin[w] = (int) s[k + 6];
        rot[w] = BOX_ROT[i];
        w++;
      }
    }
    PIECE = split;
    PIECE_JOINT = joint;
    PIECE_SKIN = skin;
    PIECE_ROT = rot;
    // AO is baked against the expanded pieces, so pieces of one split box occlude each other. It
    // must run after PIECE is built.
    AO = bakeAo(PIECE);
    MOTTLE = bakeMottle(PIECE.length);
  }

  /**
   * The first matching row wins; returns -1 when none matches.
   */
  private static int splitRow(float[] q) {
    for (var r = 0; r < SPLIT.length; r++) {
      var s = SPLIT[r];
      if (s[0] == q[0]
          && s[1] == q[1]
          && s[2] == q[2]
          && s[3] == q[3]
          && s[4] == q[4]
          && s[5] == q[5]) return r;
    }
    return -1;
  }

  /**
   * Mirrors the counting loop. If BOX_LENS is out of range it returns -1, and no piece gets the
   * lens glow.
   */
  private static int lensPiece() {
    var w = 0;
    for (var i = 0; i < BOX.length; i++) {
      if (i == BOX_LENS) return w;
      var r = splitRow(BOX[i]);
      w += r < 0 ? 1 : (SPLIT[r].length - SPLIT_KEY) / SPLIT_STRIDE;
    }
    return -1;
  }

  /** Bakes a per-piece mottle term plus a smaller per-face one into a brightness multiplier. */
  private static float[][] bakeMottle(int boxes) {
    // Keyed by piece index, so reordering BOX or SPLIT changes the pattern. The multiplier spans
    // 0.945..1.055.
    var mot = new float[boxes][FACES];
    for (var i = 0; i < boxes; i++) {
      var part = mottleHash(i, MOTTLE_PART_SLOT) * MOTTLE_PART;
      for (var f = 0; f < FACES; f++) {
        mot[i][f] = 1 + part + mottleHash(i, f) * MOTTLE_FACE;
      }
    }
    return mot;
  }

  /** Integer hash with a murmur-style finalizer, mapped to [-1, 1). */
  private static float mottleHash(int idx, int f) {
    // Integer overflow wraps here by design of the hash.
    var h = -812113079 + idx * -2048144789 + f * -1028477387;
    h ^= h >>> 15;
    h *= 625341585;
    h ^= h >>> 13;
    h *= 668265261;
    h ^= h >>> 16;
    // The top 24 bits scaled by 2^-23 give 0..2, shifted to [-1, 1).
    return (h >>> 8) * (1f / (1 << 23)) - 1;
  }

  /** Bakes corner ambient occlusion per face: for each corner, probes just outside the face
   *  towards the two neighbouring sides and the diagonal, and averages the four corner levels. */
  private static float[][] bakeAo(float[][] boxes) {
    var ao = new float[boxes.length][FACES];
    for (var i = 0; i < boxes.length; i++) {
      var p = boxes[i];
      for (var f = 0; f < FACES; f++) {
        var n = FACE_N[f];
        var sum = 0f;
        for (var c = 0; c < 4; c++) {
          var ta = FACE_N[FACE_ADJ[f][c][0]];
          var tb = FACE_N[FACE_ADJ[f][c][1]];
          // The face normal plus the two neighbour normals gives the corner's sign per axis:
          // negative picks the min coordinate, otherwise the max. For example, +Y with -X,-Z sums
          // to (-1, 1, -1), which gives corner (x0, y1, z0).
          var o0x = n[0] + ta[0] + tb[0] < 0 ? p[0] : p[3];
          var o0y = n[1] + ta[1] + tb[1] < 0 ? p[1] : p[4];
          var o0z = n[2] + ta[2] + tb[2] < 0 ? p[2] : p[5];
          // First steps AO_PROBE_OUT in front of the face, then AO_PROBE_SIDE past each edge and
          // past the diagonal corner.
          var ox = o0x + n[0] * AO_PROBE_OUT;
          var oy = o0y + n[1] * AO_PROBE_OUT;
          var oz = o0z + n[2] * AO_PROBE_OUT;
          var s1 =
              solid(boxes, i, ox + ta[0] * AO_PROBE_SIDE, oy + ta[1] * AO_PROBE_SIDE, oz + ta[2] * AO_PROBE_SIDE);
          var s2 =
              solid(boxes, i, ox + tb[0] * AO_PROBE_SIDE, oy + tb[1] * AO_PROBE_SIDE, oz + tb[2] * AO_PROBE_SIDE);
          var cr =
              solid(
                  boxes,
                  i,
                  ox + (ta[0] + tb[0]) * AO_PROBE_SIDE,
                  oy + (ta[1] + tb[1]) * AO_PROBE_SIDE,
                  oz + (ta[2] + tb[2]) * AO_PROBE_SIDE);
          // both sides occluded: darkest level regardless of the diagonal.
          var k = s1 + s2 == 2 ? 0 : 3 - s1 - s2 - cr;
          // k stays in 0..3. Nothing blocked gives 1.00. A lone side or diagonal gives 0.86. One
          // side plus the diagonal gives 0.74.
          sum += AO_LEVEL[k];
        }
        // One averaged value per face, 0.64..1.0. Corners are not interpolated across the face.
        ao[i][f] = sum * 0.25f;
      }
    }
    return ao;
  }

  /**
   * Returns 1 if the point lies inside any piece other than {@code self}, padded by AO_PAD.
   */
  private static int solid(float[][] boxes, int self, float x, float y, float z) {
    for (var j = 0; j < boxes.length; j++) {
      if (j == self) continue;
      var q = boxes[j];
      if (x >= q[0] - AO_PAD
          && x <= q[3] + AO_PAD
          && y >= q[1] - AO_PAD
          && y <= q[4] + AO_PAD
          && z >= q[2] - AO_PAD
          && z <= q[5] + AO_PAD) return 1;
    }
    return 0;
  }

  @Override
  public void render(
      SentryTurretBlockEntity e,
      float pt,
      PoseStack ps,
      MultiBufferSource buffers,
      int light,
      int overlay) {
    // Brighter of block and sky light, mapped into 0.22..1.0.
    worldLight = 0.22f + 0.78f * Math.max((light >> 20 & 0xf) / 15f, (light >> 4 & 0xf) / 15f);
    var mc = Minecraft.getInstance();
    var level = e.getLevel();
    if (mc.player == null || level == null) return;

    var pos = e.getBlockPos();
    var d = mc.player.blockPosition().distSqr(pos);
    // Squared distance, so the cutoff is 48 blocks.
    if (d > 48 * 48) return;

    float clock = mc.player.tickCount + pt;
    var yaw = e.renderYaw(pt);
    var rise = e.renderPitch(pt);
    var ice = HoloTheme.iceF();
    // Phase is used as a fraction of a cycle, times 2*pi or 360, to desync neighbouring turrets.
    var phase = SentryTurretBlockEntity.phase(pos);
    // Id 0 means no target. live also needs the entity loaded and alive.
    var target = e.targetEntityId() == 0 ? null : level.getEntity(e.targetEntityId());
    var live = target != null && target.isAlive();

    // Recoil spring advanced by client ticks; a negative or oversized step counts as no step.
    if (RECOILS.size() > 64) RECOILS.clear();
    // The size check runs before insertion, so the map never exceeds 65 entries. A clear resets
    // every turret to a fresh Recoil with spin 0.
    var m = RECOILS.computeIfAbsent(pos.asLong(), k -> new Recoil());
    // The first frame for a turret has no previous clock and takes no step.
    var dt = Float.isNaN(m.clock) ? 0f : clock - m.clock;
    // A backwards clock or a gap over 40 ticks skips decay for that frame instead of applying one
    // huge step.
    if (dt < 0 || dt > 40) dt = 0;
    m.clock = clock;
    var pulsing = e.pulsing();
    // Rising edge only, so holding a pulse does not re-kick.
    if (pulsing && !m.wasPulsing) {
      m.kick = 1;
      m.spinVel = SPIN_KICK;
    }
    m.wasPulsing = pulsing;
    if (dt > 0) {
      // Decay is per tick and independent of frame rate: kick is 0.72 after one tick and 0.518
      // after two. Recoil slides up to 2 model units, 0.094 block.
      m.kick *= (float) Math.pow(RECOIL_DECAY, dt);
      if (m.kick < 0.02f) m.kick = 0;
      // Spin velocity decays between pulses; the angle integrates it.
      m.spin = (m.spin + m.spinVel * dt) % 360f;
      m.spinVel *= (float) Math.pow(SPIN_DECAY, dt);
      // spinVel is never negative, so spin stays in [0, 360).
      if (m.spinVel < 0.05f) m.spinVel = 0;
    }
    // Lens is fully lit while tracking, otherwise it pulses slowly.
    var lensGlow = live ? 1f : 0.3f + 0.22f * Mth.sin(clock * 0.1f + phase * 6.283f);
    ps.pushPose();
    ps.translate(0.5, 0, 0.5);
    ps.pushPose();
    ps.scale(RIG_SCALE, RIG_SCALE, RIG_SCALE);

    // Opaque textured model pass.
    RenderSystem.disableBlend();
    // Culling stays off for the model so face winding does not matter; it is re-enabled after the
    // translucent pass.
    RenderSystem.disableCull();
    RenderSystem.enableDepthTest();
    RenderSystem.depthMask(true);
    RenderSystem.setShaderTexture(0, MACHINE_TEX);
    RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
    var b =
        Tesselator.getInstance()
            .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

    // Joints are nested: each group's transform stays pushed while the later groups are drawn.
    for (var g = 0; g < JOINTS; g++) {
      // Pushed once per joint and popped only in the loop after this one, so any early exit added
      // here must pop JOINTS times.
      ps.pushPose();
      joint(ps, g, yaw, rise, m.kick * RECOIL_MAX, m.spin);
      if (g == G_HEAD_PITCH) {
        // Laser frame: head pitch applied, before gun recoil and spin; beam +y runs along the bore.
        ps.pushPose();
        // Captured after head pitch but before the rotor joint, so the beam follows yaw and pitch
        // but not recoil or spin. The +90 degree X rotation turns +Y onto model +Z, the barrel
        // direction. The matrix still carries RIG_SCALE, so beam lengths are in model units.
        ps.translate(0, GUN_AXIS_Y, LASER_FROM_Z);
        ps.mulPose(Axis.XP.rotationDegrees(90));
        LASER_MAT.set(ps.last().pose());
        ps.popPose();
      }
      for (var i = 0; i < PIECE.length; i++) if (PIECE_JOINT[i] == g) part(b, ps, i, lensGlow);
    }
    for (var g = 0; g < JOINTS; g++) ps.popPose();
    // Emitted while the opaque state is still set, before the blend changes.
    Draw.flush(b);
    ps.popPose();

    // Translucent pass: target ring and laser.
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    b =
        Tesselator.getInstance()
            .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    if (live) {
      // Rotating dashed ring on the floor.
      ps.pushPose();
      // Lifts the ring 0.05 block off the floor plane.
      ps.translate(0, 0.05, 0);
      ps.mulPose(Axis.XP.rotationDegrees(90));
      var rm = ps.last().pose();
      ring(b, rm, 0.62f, 12, -clock * 1.1f - phase * 360f, ice, 0.62f, 0.045f);
      ps.popPose();
    }

    if (live) {
      var mu = SentryTurretBlockEntity.muzzle(pos);
      // Beam length is the distance from the muzzle to the target's centre, capped at 16 blocks.
      var tc = target.getBoundingBox().getCenter();
      var rangeTo = (float) Math.sqrt(tc.distanceToSqr(mu));
      // Converts blocks to model units for the scaled LASER_MAT; for example, 16 blocks / 0.046875
      // = 341.3. The beam starts at the laser frame origin; mu only sets its length.
      var len = Math.min(rangeTo, 16) / RIG_SCALE;
      // Beam alpha factor swings 0.1..1.0.
      var ba = 0.55f + 0.45f * Mth.sin(clock * 0.35f);
      WorldPanel.bar(b, LASER_MAT, 0, 0, 0, len, 0.128f, ice[0], ice[1], ice[2], 0.26f * ba);
      if (e.pulsing()) {
        // Muzzle flash fades quadratically over the 4-tick pulse.
        var p = 1 - (e.pulseLeft() - pt) / SentryTurretBlockEntity.PULSE_TICKS;
        p = Mth.clamp(p, 0, 1);
        var x = 1 - p;
        var f = x * x;
        if (f > 0.02f) {
          WorldPanel.bar(b, LASER_MAT, 0, -2.1333334f, 0, 5.5466666f, 1.8133334f, 1, 1, 1, 0.75f * f);
        }
      }
    }
    Draw.flush(b);
    // Restores cull and blend for whatever renders next.
    RenderSystem.enableCull();
    RenderSystem.disableBlend();
    // Squared, so the cutoff is 24 blocks.
    if (d <= LABEL_DIST * LABEL_DIST) {
      // Billboarded status label above the turret.
      {
        var font = mc.font;
        ps.pushPose();
        ps.translate(0, 1.4, 0);
        ps.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // Negative x and y flip the font's y-down, mirrored space upright; 0.008 block per font
        // pixel.
        ps.scale(-0.008f, -0.008f, 0.008f);
        var fm = ps.last().pose();
        var head = "SENTRY";
        font.drawInBatch(
            head,
            -font.width(head) / 2f,
            0,
            0xe8000000 | HoloTheme.themeIce(),
            false,
            fm,
            buffers,
            Font.DisplayMode.NORMAL,
            0,
            0xf000f0);
        var sub = live ? "TRACKING" : "STANDBY";
        font.drawInBatch(
            sub,
            -font.width(sub) / 2f,
            11,
            0xcc000000 | HoloTheme.themeInk2(),
            false,
            fm,
            buffers,
            Font.DisplayMode.NORMAL,
            0,
            0xf000f0);
        ps.popPose();
      }
    }
    ps.popPose();
  }

  /** Applies joint g: pedestal yaw, head pitch, or gun recoil slide plus spin about the bore,
   *  each rotated about the joint's pivot. */
  private static void joint(PoseStack ps, int g, float yaw, float pitch, float recoil, float spin) {
    // Recoil is translated before the pivot rotation, so the slide follows the head frame's -Z and
    // ignores spin. Spin is about Z through (0, GUN_AXIS_Y, 0), the centre of the barrel pieces.
    var piv = PIVOT[g];
    float rx = REST[g][0], ry = REST[g][1], rz = REST[g][2];
    switch (g) {
      case G_PEDESTAL_YAW -> ry = -yaw;
      case G_HEAD_PITCH -> rx = pitch;
      case G_GUN_ROTOR -> {
        ps.translate(0, 0, -recoil); // recoil slides the gun back along -Z
        rz = spin; // gun spins about its own bore
      }
      default -> {}
    }
    ps.translate(piv[0], piv[1], piv[2]);
    rotate(ps, rx, ry, rz);
    ps.translate(-piv[0], -piv[1], -piv[2]);
  }

  /**
   * Applied X, then Y, then Z; zero angles are skipped.
   */
  private static void rotate(PoseStack ps, float rx, float ry, float rz) {
    if (rx != 0) ps.mulPose(Axis.XP.rotationDegrees(rx));
    if (ry != 0) ps.mulPose(Axis.YP.rotationDegrees(ry));
    if (rz != 0) ps.mulPose(Axis.ZP.rotationDegrees(rz));
  }

  /** Draws piece i, applying its own rotation if it has one; the lens piece is drawn unshaded
   *  at the given glow. */
  private static void part(BufferBuilder b, PoseStack ps, int i, float lensGlow) {
    var rgb = SKIN[PIECE_SKIN[i]];
    var glow = -1f;
    // Any glow >= 0 makes box() skip shading.
    if (i == PIECE_LENS) glow = lensGlow;
    var r = PIECE_ROT[i];
    if (r == null) {
      box(b, ps.last(), i, rgb, glow, PIECE_SKIN[i]);
      return;
    }
    ps.pushPose();
    ps.translate(r[3], r[4], r[5]);
    rotate(ps, r[0], r[1], r[2]);
    ps.translate(-r[3], -r[4], -r[5]);
    box(b, ps.last(), i, rgb, glow, PIECE_SKIN[i]);
    ps.popPose();
  }

  /** Emits the six faces of a piece; shaded pieces (glow < 0) first compute per-face luminance. */
  private static void box(BufferBuilder b, PoseStack.Pose pose, int idx, int rgb, float glow, int skin) {
    var p = PIECE[idx];
    var m = pose.pose();
    // LUM is only filled for shaded pieces; lit pieces take glow in face() and never read it.
    if (glow < 0) {
      var nm = pose.normal();
      var mot = MOTTLE[idx];
      var ao = AO[idx];
      for (var f = 0; f < FACES; f++) {
        var n = FACE_N[f];
        NORMAL.set(n[0], n[1], n[2]);
        // Uses the normal matrix so shading follows joint rotations. Before mottle, AO and light,
        // luminance spans 0.34..0.96.
        nm.transform(NORMAL).normalize();
        var l =
            (LUM_MID + LUM_AMP * (NORMAL.x * LIGHT[0] + NORMAL.y * LIGHT[1] + NORMAL.z * LIGHT[2]))
                * mot[f]
                * ao[f]
                * worldLight;
        LUM[f] = l < 0 ? 0 : l > 1 ? 1 : l;
      }
    }
    var x0 = p[0];
    var y0 = p[1];
    var z0 = p[2];
    var x1 = p[3];
    var y1 = p[4];
    var z1 = p[5];
    var tile = SKIN_TILE[skin];
    // In each face, a to b is the u edge and a to d is the v edge. Reordering corners rotates the
    // texture and changes tiling.
    face(b, m, rgb, glow, tile, F_YP, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
    face(b, m, rgb, glow, tile, F_YN, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
    face(b, m, rgb, glow, tile, F_ZN, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
    face(b, m, rgb, glow, tile, F_ZP, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
    face(b, m, rgb, glow, tile, F_XN, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
    face(b, m, rgb, glow, tile, F_XP, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
  }

  /** Blue channel: lit value plus a cool surplus that grows as luminance falls below COOL_HI. */
  private static float cool(float bl, float l) {
    // With COOL_HI 0.96 and COOL_INV_SPAN 1/0.62, t runs from 0 at l = 0.96 to 1 at l = 0.34. That
    // matches the unmodulated range LUM_MID +/- LUM_AMP.
    var t = (COOL_HI - l) * COOL_INV_SPAN;
    var v = bl * l + COOL_SHIFT * (t <= 0 ? 0 : t >= 1 ? 1 : t);
    return v > 1 ? 1 : v;
  }

  /** Emits one face, tiling it across several atlas tiles when it spans more than one tile. */
  private static void face(
      BufferBuilder b,
      Matrix4f m,
      int rgb,
      float glow,
      int tile,
      int f,
      float ax,
      float ay,
      float az,
      float bx,
      float by,
      float bz,
      float cx,
      float cy,
      float cz,
      float dx,
      float dy,
      float dz) {
    var bl0 = (rgb & 0xff) / 255f;
    var lit = glow >= 0;
    var l = lit ? glow : LUM[f];
    // Shaded faces flatten the skin colour to 0.8..1.2 per channel with tintOf. Lit faces use the
    // raw colour times glow.
    var r = lit ? (rgb >> 16 & 0xff) / 255f * l : tintOf(rgb >> 16 & 0xff) * l;
    var g = lit ? (rgb >> 8 & 0xff) / 255f * l : tintOf(rgb >> 8 & 0xff) * l;
    var bl = lit ? bl0 * glow : cool(tintOf(rgb & 0xff), l);
    // Face size in texels, and a position-derived texel offset within the tile.
    var wt = len(bx - ax, by - ay, bz - az) * RIG_SCALE * TILE_TEX;
    var ht = len(dx - ax, dy - ay, dz - az) * RIG_SCALE * TILE_TEX;
    // Position- and face-derived offset, so repeated pieces sample different texels. Moving a
    // piece changes its offset.
    var ut = snapTexel(frac(ax * 0.37f + az * 0.21f + f * 0.13f), wt);
    var vt = snapTexel(frac(ay * 0.29f + ax * 0.11f + f * 0.17f), ht);
    var nu = tiles(wt);
    var nv = tiles(ht);
    if (nu == 1 && nv == 1) {
      var u0 = ut / TILE_TEX;
      var u1 = (ut + wt) / TILE_TEX;
      // Tiles are stacked vertically, MAT_N rows, each spanning the full atlas width. For example,
      // tile 8 with vt 0 and ht 12 gives v from 8/12 to 8.75/12.
      var v0 = (tile + vt / TILE_TEX) / MAT_N;
      var v1 = (tile + (vt + ht) / TILE_TEX) / MAT_N;
      b.addVertex(m, ax, ay, az).setUv(u0, v0).setColor(r, g, bl, 1f);
      b.addVertex(m, bx, by, bz).setUv(u1, v0).setColor(r, g, bl, 1f);
      b.addVertex(m, cx, cy, cz).setUv(u1, v1).setColor(r, g, bl, 1f);
      b.addVertex(m, dx, dy, dz).setUv(u0, v1).setColor(r, g, bl, 1f);
      return;
    }
    var wx = bx - ax;
    var wy = by - ay;
    var wz = bz - az;
    var hx = dx - ax;
    var hy = dy - ay;
    var hz = dz - az;
    for (var iu = 0; iu < nu; iu++) {
      // The last sub-tile is clipped to the remainder; for example, 20 texels gives spans 0..16
      // and 16..20. wt exceeds 16 here, so the division is safe.
      float su = iu * TILE_TEX;
      var eu = Math.min(su + TILE_TEX, wt);
      var s0 = su / wt;
      var s1 = eu / wt;
      var u0 = ut / TILE_TEX;
      var u1 = (ut + (eu - su)) / TILE_TEX;
      for (var iv = 0; iv < nv; iv++) {
        float sv = iv * TILE_TEX;
        var ev = Math.min(sv + TILE_TEX, ht);
        var t0 = sv / ht;
        var t1 = ev / ht;
        var v0 = (tile + vt / TILE_TEX) / MAT_N;
        var v1 = (tile + (vt + (ev - sv)) / TILE_TEX) / MAT_N;
        b.addVertex(m, ax + wx * s0 + hx * t0, ay + wy * s0 + hy * t0, az + wz * s0 + hz * t0)
            .setUv(u0, v0)
            .setColor(r, g, bl, 1f);
        b.addVertex(m, ax + wx * s1 + hx * t0, ay + wy * s1 + hy * t0, az + wz * s1 + hz * t0)
            .setUv(u1, v0)
            .setColor(r, g, bl, 1f);
        b.addVertex(m, ax + wx * s1 + hx * t1, ay + wy * s1 + hy * t1, az + wz * s1 + hz * t1)
            .setUv(u1, v1)
            .setColor(r, g, bl, 1f);
        b.addVertex(m, ax + wx * s0 + hx * t1, ay + wy * s0 + hy * t1, az + wz * s0 + hz * t1)
            .setUv(u0, v1)
            .setColor(r, g, bl, 1f);
      }
    }
  }

  /** Whole-texel offset into the slack left in a tile, or 0 if the span fills it. */
  private static float snapTexel(float j, float spanTex) {
    // Example: slack 4.5 gives offsets 0..4.
    var slack = TILE_TEX - spanTex;
    if (slack <= 0) return 0;
    return (float) Math.floor(j * slack);
  }

  private static int tiles(float spanTex) {
    // !(x > 16) also sends NaN to one tile. The epsilon stops float error just past a multiple of
    // 16 from adding a sliver tile.
    if (!(spanTex > TILE_TEX)) return 1;
    return (int) Math.ceil(spanTex / TILE_TEX - 0.0001f);
  }

  /** Softened channel tint around 1.0. */
  private static float tintOf(int c) {
    return 1 + (c / 255f - 0.5f) * 0.4f;
  }

  private static float len(float x, float y, float z) {
    return (float) Math.sqrt(x * x + y * y + z * z);
  }

  private static float frac(float v) {
    var r = v - (float) Math.floor(v);
    return r < 0 ? r + 1 : r;
  }

  /** Dashed ring of radius r; the first dash is drawn brighter. */
  private static void ring(
      BufferBuilder b, Matrix4f m, float r, int dashes, float spin, float[] c, float a, float w) {
    // 12 dashes give a 30 degree step and a 16.5 degree dash, each drawn as a straight chord.
    // 0.017453292 is pi/180.
    var step = 360f / dashes;
    for (var i = 0; i < dashes; i++) {
      var d0 = (i * step + spin) * 0.017453292f;
      var d1 = d0 + step * 0.55f * 0.017453292f;
      // The first dash is alpha 0.62 * 2.4, capped at 1.
      var aa = Math.min(1f, a * (i == 0 ? 2.4f : 1f));
      WorldPanel.bar(
          b, m, Mth.cos(d0) * r, Mth.sin(d0) * r, Mth.cos(d1) * r, Mth.sin(d1) * r, w, c[0], c[1], c[2], aa);
    }
  }

  @Override
  public boolean shouldRenderOffScreen(SentryTurretBlockEntity e) {
    // Draws even when the block is off screen, so the beam and ring stay visible; render() still
    // stops beyond 48 blocks.
    return true;
  }

  public int getViewDistance() {
    return 64;
  }
}
