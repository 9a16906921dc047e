package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.items.ServoArmBlock;
import technologies.next.items.ServoArmBlockEntity;

/**
 * Servo arm. The block itself is invisible, so this draws the whole rig from textured boxes: a
 * fixed base plate, then the turntable and shoulder yoke, lower link, upper link and wrist, each
 * posed by the block entity's eased joint, and a two-finger claw opened by the claw joint. The claw
 * holds the tool from {@code heldTool()} (extinguisher, camera head, mop) or the carried item.
 * <p>
 * Pivots, rest angles, the nozzle bore and the lens follow the block entity's rig geometry (its
 * {@code nozzle()} and {@code camLensPos()}), so the spray and the camera eye sit on the drawn model.
 * An active camera adds a faint sight beam along {@code camAxis}, its stored fixed aim, and a REC
 * light while recording. Model units are pixels; gated behind a 48-block cull, label within 24.
 */
public class ServoArmBlockRenderer implements BlockEntityRenderer<ServoArmBlockEntity> {

  /** Rig geometry per variant (0 arm, 1 "U" camera), in pixels and degrees; mirrors the block entity. */
  private static final float[] PIV_LOWER = {13f, 13f}, PIV_UPPER = {28f, 27f}, PIV_WRIST = {54f, 54.4f};
  private static final float[] REST_TURN = {0f, -14f}, REST_LOWER = {-8f, -24f};
  private static final float[] REST_UPPER = {60f, 80f}, REST_WRIST = {2f, 6f};
  private static final float[] BORE_Y = {70.6f, 71f}, LENS_Y = {67.325f, 67.725f};
  private static final float LENS_Z = 3.85f;
  private static final float RIG = 1f / 16f;

  /** Claw: palm top above the wrist pivot, finger pivot offset, length, and the splay at claw 0 with
   *  its limits (negative pinches the tips inward). */
  private static final float PALM = 5.6f, FINGER_X = 2.2f, FINGER_LEN = 6f;
  private static final float FINGER_REST = 10f, FINGER_MIN = -3f, FINGER_MAX = 40f;

  /** Carried item: height above the wrist pivot and size, in pixels. */
  private static final float ITEM_Y = 8.6f, ITEM_S = 6f;

  private static final int CULL = 48;
  private static final double LABEL_DIST = 24;

  /** Sight beam of an active camera, and the stored-aim guide, in blocks. */
  private static final float BEAM_LEN = 2.6f, BEAM_W0 = 0.02f, BEAM_W1 = 0.28f, AIM_LEN = 1.4f;

  private static final ResourceLocation MACHINE_TEX =
      ResourceLocation.fromNamespaceAndPath("vectoritems", "textures/block/machine.png");
  private static final int MAT_N = 12, TILE_TEX = 16, GLOW_TILE = 8;

  /** Skins: rgb and atlas tile row. */
  private static final int S_DARK = 0, S_BODY = 1, S_MID = 2, S_LIGHT = 3, S_PALE = 4;
  private static final int S_RED = 5, S_WOOD = 6, S_CLOTH = 7;
  private static final int[] SKIN = {
    0x1a1d24, 0x343c50, 0x505a70, 0x788396, 0xc6c7c8, 0xb8322a, 0x8a6a42, 0xd9d2bd
  };
  private static final int[] SKIN_TILE = {0, 1, 2, 3, 4, 2, 3, 4};

  private static final int LENS_RGB = 0x5fc8f0, REC_RGB = 0xff2a20, SORT_RGB = 0x54e08a;

  /** Key light and per-face luminance, as on the sentry. */
  private static final float[] LIGHT = {-0.2006f, 0.8026f, -0.5618f};
  private static final float LUM_MID = 0.65f, LUM_AMP = 0.31f;
  private static final float[][] FACE_N = {
    {0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}
  };

  private static final Vector3f NORMAL = new Vector3f();
  private static final float[] LUM = new float[6];
  private static float worldLight = 1;

  @Override
  public void render(
      ServoArmBlockEntity be, float pt, PoseStack ps, MultiBufferSource buffers, int light, int overlay) {
    worldLight = 0.22f + 0.78f * Math.max((light >> 20 & 0xf) / 15f, (light >> 4 & 0xf) / 15f);
    var mc = Minecraft.getInstance();
    var level = be.getLevel();
    if (mc.player == null || level == null) return;
    var pos = be.getBlockPos();
    var d = mc.player.blockPosition().distSqr(pos);
    if (d > CULL * CULL) return;

    int v = be.variant() == ServoArmBlock.V_U ? 1 : 0;
    float clock = mc.player.tickCount + pt;
    boolean off = be.mode() == ServoArmBlockEntity.MODE_OFF;
    boolean camOn = be.isCamera() && !off;
    var carried = be.carried();
    // A carried item takes the claw; otherwise the held tool, and a U always wears its camera head.
    int tool = carried.isEmpty() ? be.heldTool() : ServoArmBlockEntity.TOOL_NONE;
    if (carried.isEmpty() && tool == ServoArmBlockEntity.TOOL_NONE && v == 1) tool = ServoArmBlockEntity.TOOL_CAM;
    float open = Mth.clamp(FINGER_REST + be.renderJoint(ServoArmBlockEntity.J_CLAW, pt), FINGER_MIN, FINGER_MAX);
    float face = be.getBlockState().getValue(ServoArmBlock.FACING).toYRot();
    var led = ledColour(be);

    var root = new Matrix4f(ps.last().pose()).invert();
    var top = new Vector3f();
    ps.pushPose();
    ps.translate(0.5, 0, 0.5);
    ps.scale(RIG, RIG, RIG);

    RenderSystem.disableBlend();
    RenderSystem.disableCull();
    RenderSystem.enableDepthTest();
    RenderSystem.depthMask(true);
    RenderSystem.setShaderTexture(0, MACHINE_TEX);
    RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
    var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

    // Fixed base plate, matching the block's outline.
    box(b, ps, -6.6f, 0f, -7.4f, 6.6f, 2.2f, 7.4f, S_BODY, -1);
    box(b, ps, -5.9f, 2.2f, -6.7f, 5.9f, 3.4f, 6.7f, S_MID, -1);
    // Station bearings while sorting: source green, destination in the theme's hot colour.
    if (be.mode() == ServoArmBlockEntity.MODE_SORT && be.isWorking()) {
      for (var src : new boolean[] {true, false}) {
        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(REST_TURN[v] + be.stationYaw(src) - face));
        glowBox(b, ps, -0.6f, 3.4f, 6.0f, 0.6f, 3.6f, 6.6f, src ? SORT_RGB : HoloTheme.themeHot(), 0.9f);
        ps.popPose();
      }
    }

    // Joints are nested: each stays pushed while the links beyond it are drawn.
    ps.pushPose();
    joint(ps, be, v, ServoArmBlockEntity.J_TURN, pt);
    box(b, ps, -5.8f, 3.4f, -5.8f, 5.8f, 5.6f, 5.8f, S_MID, -1); // turntable
    box(b, ps, -4.8f, 5.6f, -4.8f, 4.8f, 7.2f, 4.8f, S_BODY, -1);
    box(b, ps, -3.4f, 7.2f, -3.0f, -2.3f, 16f, 3.0f, S_LIGHT, -1); // yoke cheeks
    box(b, ps, 2.3f, 7.2f, -3.0f, 3.4f, 16f, 3.0f, S_LIGHT, -1);
    box(b, ps, -2.3f, 7.2f, -3.0f, 2.3f, 9.0f, 3.0f, S_MID, -1);
    box(b, ps, -2.3f, 9.0f, -4.8f, 2.3f, 12.8f, -3.0f, S_BODY, -1); // drive housing
    float pl = PIV_LOWER[v];
    box(b, ps, -3.9f, pl - 1.2f, -1.2f, -3.4f, pl + 1.2f, 1.2f, S_PALE, -1); // axle caps
    box(b, ps, 3.4f, pl - 1.2f, -1.2f, 3.9f, pl + 1.2f, 1.2f, S_PALE, -1);
    glowBox(b, ps, -1.0f, 10.2f, -5.0f, 1.0f, 11.0f, -4.8f, led, off ? 0.25f : 0.95f); // mode light

    ps.pushPose();
    joint(ps, be, v, ServoArmBlockEntity.J_LOWER, pt);
    float pu = PIV_UPPER[v];
    box(b, ps, -2.2f, pl - 2.0f, -2.0f, 2.2f, pu - 1.6f, 2.0f, S_LIGHT, -1);
    box(b, ps, -0.8f, pl + 2.0f, 2.0f, 0.8f, pu - 3.0f, 2.9f, S_PALE, -1); // piston
    box(b, ps, -2.6f, pu - 1.6f, -1.6f, 2.6f, pu + 1.6f, 1.6f, S_MID, -1); // elbow
    up(top, root, ps, pu);

    ps.pushPose();
    joint(ps, be, v, ServoArmBlockEntity.J_UPPER, pt);
    float pw = PIV_WRIST[v];
    box(b, ps, -1.7f, pu + 1.6f, -1.7f, 1.7f, pw - 1.5f, 1.7f, S_PALE, -1);
    box(b, ps, -1.8f, pu + 6.0f, -1.8f, 1.8f, pu + 8.0f, 1.8f, S_BODY, -1); // band
    box(b, ps, -2.1f, pw - 1.5f, -1.5f, 2.1f, pw + 1.5f, 1.5f, S_MID, -1); // wrist knuckle
    up(top, root, ps, pw);

    ps.pushPose();
    joint(ps, be, v, ServoArmBlockEntity.J_WRIST, pt);
    box(b, ps, -2.2f, pw + 1.5f, -2.0f, 2.2f, pw + 4.0f, 2.0f, S_LIGHT, -1);
    box(b, ps, -3.0f, pw + 4.0f, -1.6f, 3.0f, pw + PALM, 1.6f, S_MID, -1); // palm
    for (int s = -1; s <= 1; s += 2) {
      ps.pushPose();
      ps.translate(s * FINGER_X, pw + PALM, 0);
      ps.mulPose(Axis.ZP.rotationDegrees(-s * open));
      box(b, ps, -0.5f, 0f, -1.0f, 0.5f, FINGER_LEN, 1.0f, S_BODY, -1);
      float in = -s * 0.5f, pad = -s * 1.2f; // fingertip pad on the inner side
      box(b, ps, Math.min(in, pad), FINGER_LEN - 1.2f, -0.9f, Math.max(in, pad), FINGER_LEN, 0.9f, S_DARK, -1);
      ps.popPose();
    }
    switch (tool) {
      case ServoArmBlockEntity.TOOL_EXT -> extinguisher(b, ps, pw, BORE_Y[v]);
      case ServoArmBlockEntity.TOOL_MOP -> mop(b, ps, pw);
      case ServoArmBlockEntity.TOOL_CAM -> {
        float rec = be.recording() ? 0.8f + 0.2f * Mth.sin(clock * 0.3f) : -1;
        cameraHead(b, ps, pw, LENS_Y[v], camOn ? 0.95f : 0.3f, rec);
      }
      default -> {}
    }
    if (!carried.isEmpty()) {
      ps.pushPose();
      ps.translate(0, pw + ITEM_Y, 0);
      ps.scale(ITEM_S, ITEM_S, ITEM_S);
      mc.getItemRenderer().renderStatic(carried, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
          ps, buffers, level, (int) pos.asLong());
      ps.popPose();
    }
    up(top, root, ps, BORE_Y[v]);
    for (int i = 0; i < 4; i++) ps.popPose();
    Draw.flush(b);
    ps.popPose();

    // Translucent pass: the camera's sight beam and its stored fixed aim.
    if (camOn && tool == ServoArmBlockEntity.TOOL_CAM) {
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.depthMask(false);
      RenderSystem.setShader(GameRenderer::getPositionColorShader);
      b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
      var m = ps.last().pose();
      var lens = be.camLensPos(pt).subtract(pos.getX(), pos.getY(), pos.getZ());
      var ax = be.camAxis(pt);
      var c = be.recording() ? rgb(REC_RGB) : HoloTheme.iceF();
      beam(b, m, lens, ax, BEAM_LEN, BEAM_W0, BEAM_W1, c, 0.2f);
      if (be.camMode() == ServoArmBlockEntity.CAM_FIXED && be.hasCamFix()) {
        float yr = be.camFixYaw() * Mth.DEG_TO_RAD, pr = be.camFixPitch() * Mth.DEG_TO_RAD;
        var aim = new Vec3(-Mth.sin(yr) * Mth.cos(pr), -Mth.sin(pr), Mth.cos(yr) * Mth.cos(pr));
        beam(b, m, lens, aim, AIM_LEN, 0.008f, 0.008f, HoloTheme.hotF(), 0.45f);
      }
      Draw.flush(b);
      RenderSystem.depthMask(true);
      RenderSystem.disableBlend();
    }
    RenderSystem.enableCull();

    if (d <= LABEL_DIST * LABEL_DIST) {
      // Billboarded status just above the arm's highest joint.
      var font = mc.font;
      ps.pushPose();
      ps.translate(0.5, Math.max(top.y, 1f) + 0.45f, 0.5);
      ps.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
      ps.scale(-0.008f, -0.008f, 0.008f);
      var fm = ps.last().pose();
      var head = v == 1 ? "U" : "SERVO ARM";
      var sub = status(be);
      font.drawInBatch(head, -font.width(head) / 2f, 0, 0xe8000000 | HoloTheme.themeIce(), false, fm, buffers,
          Font.DisplayMode.NORMAL, 0, 0xf000f0);
      font.drawInBatch(sub, -font.width(sub) / 2f, 11, 0xcc000000 | HoloTheme.themeInk2(), false, fm, buffers,
          Font.DisplayMode.NORMAL, 0, 0xf000f0);
      ps.popPose();
    }
  }

  /** Applies joint j: the turn about the block's vertical axis ({@code restTurn + J_TURN - FACING}),
   *  or a hinge about x at the joint's pivot by rest + joint angle, as the block entity's kinematics. */
  private static void joint(PoseStack ps, ServoArmBlockEntity be, int v, int j, float pt) {
    float a = be.renderJoint(j, pt);
    if (j == ServoArmBlockEntity.J_TURN) {
      float face = be.getBlockState().getValue(ServoArmBlock.FACING).toYRot();
      ps.mulPose(Axis.YP.rotationDegrees(REST_TURN[v] + a - face));
      return;
    }
    float piv, rest;
    switch (j) {
      case ServoArmBlockEntity.J_LOWER -> { piv = PIV_LOWER[v]; rest = REST_LOWER[v]; }
      case ServoArmBlockEntity.J_UPPER -> { piv = PIV_UPPER[v]; rest = REST_UPPER[v]; }
      default -> { piv = PIV_WRIST[v]; rest = REST_WRIST[v]; }
    }
    ps.translate(0, piv, 0);
    ps.mulPose(Axis.XP.rotationDegrees(rest + a));
    ps.translate(0, -piv, 0);
  }

  /** Raises {@code top} to the block-space height of the rig point (0, y, 0) in the current frame. */
  private static void up(Vector3f top, Matrix4f root, PoseStack ps, float y) {
    var p = new Matrix4f(root).mul(ps.last().pose()).transformPosition(0, y, 0, new Vector3f());
    if (p.y > top.y) top.y = p.y;
  }

  /** Extinguisher in the claw: red canister, valve and a horn whose mouth is the spray bore. */
  private static void extinguisher(BufferBuilder b, PoseStack ps, float pw, float bore) {
    box(b, ps, -1.5f, pw + 5.0f, -1.5f, 1.5f, pw + 11.6f, 1.5f, S_RED, -1);
    box(b, ps, -1.0f, pw + 11.6f, -1.0f, 1.0f, pw + 12.8f, 1.0f, S_DARK, -1);
    box(b, ps, -0.5f, pw + 12.8f, -0.5f, 0.5f, bore - 1.6f, 0.5f, S_MID, -1);
    box(b, ps, -0.9f, bore - 1.6f, -0.9f, 0.9f, bore, 0.9f, S_DARK, -1);
  }

  /** Mop: a wooden handle along the wrist axis, a ferrule, a head and four cloth strands. */
  private static void mop(BufferBuilder b, PoseStack ps, float pw) {
    box(b, ps, -0.45f, pw + 4.0f, -0.45f, 0.45f, pw + 16.4f, 0.45f, S_WOOD, -1);
    box(b, ps, -1.0f, pw + 16.4f, -1.0f, 1.0f, pw + 17.6f, 1.0f, S_MID, -1);
    box(b, ps, -2.6f, pw + 17.6f, -1.3f, 2.6f, pw + 18.6f, 1.3f, S_CLOTH, -1);
    for (int i = 0; i < 4; i++) {
      float x = -2.5f + i * 1.35f;
      box(b, ps, x, pw + 18.6f, -1.1f, x + 0.9f, pw + 21.4f, 1.1f, S_CLOTH, -1);
    }
  }

  /** Camera head held forward of the claw, looking along the wrist axis; the lens glass face lies at
   *  {@code lensY}, centred {@link #LENS_Z} forward. {@code rec} < 0 leaves the tally light dark. */
  private static void cameraHead(BufferBuilder b, PoseStack ps, float pw, float lensY, float lensGlow, float rec) {
    box(b, ps, -2.2f, pw + 4.6f, 1.0f, 2.2f, lensY - 0.9f, 6.7f, S_BODY, -1);
    box(b, ps, -1.4f, lensY - 0.9f, LENS_Z - 1.4f, 1.4f, lensY - 0.1f, LENS_Z + 1.4f, S_DARK, -1);
    glowBox(b, ps, -1.0f, lensY - 0.1f, LENS_Z - 1.0f, 1.0f, lensY, LENS_Z + 1.0f, LENS_RGB, lensGlow);
    if (rec >= 0) glowBox(b, ps, 1.5f, lensY - 0.9f, 5.4f, 2.1f, lensY - 0.4f, 6.2f, REC_RGB, rec);
    else box(b, ps, 1.5f, lensY - 0.9f, 5.4f, 2.1f, lensY - 0.4f, 6.2f, S_DARK, -1);
  }

  /** Mode light: ice while idle or greeting, green while sorting, hot while sort waits, dim when off. */
  private static int ledColour(ServoArmBlockEntity be) {
    return switch (be.mode()) {
      case ServoArmBlockEntity.MODE_SORT -> be.isWorking() ? SORT_RGB : HoloTheme.themeHot();
      case ServoArmBlockEntity.MODE_OFF -> REC_RGB;
      default -> HoloTheme.themeIce();
    };
  }

  /** Label sub-line: the mode (an idle camera shows its camera mode), the moved count while
   *  sorting, and REC while recording. */
  private static String status(ServoArmBlockEntity be) {
    var s = switch (be.mode()) {
      case ServoArmBlockEntity.MODE_OFF -> "OFF";
      case ServoArmBlockEntity.MODE_SORT -> be.isWorking() ? "SORTING  " + be.workPhase() : "SORT  STANDBY";
      case ServoArmBlockEntity.MODE_GREET -> "GREET";
      default -> !be.isCamera() ? "IDLE" : switch (be.camMode()) {
        case ServoArmBlockEntity.CAM_FIXED -> "CAM FIXED";
        case ServoArmBlockEntity.CAM_TRACK -> "CAM TRACK";
        default -> "CAM SWEEP";
      };
    };
    return be.recording() ? s + "  REC" : s;
  }

  /** Two crossed quads from {@code from} along the unit direction {@code dir}, widening from w0 to
   *  w1 and fading from alpha a to nothing. */
  private static void beam(
      BufferBuilder b, Matrix4f m, Vec3 from, Vec3 dir, float len, float w0, float w1, float[] c, float a) {
    var u = Math.abs(dir.y) > 0.99 ? new Vec3(1, 0, 0) : dir.cross(new Vec3(0, 1, 0)).normalize();
    var w = dir.cross(u).normalize();
    var to = from.add(dir.scale(len));
    for (var s : new Vec3[] {u, w}) {
      b.addVertex(m, (float) (from.x - s.x * w0), (float) (from.y - s.y * w0), (float) (from.z - s.z * w0))
          .setColor(c[0], c[1], c[2], a);
      b.addVertex(m, (float) (from.x + s.x * w0), (float) (from.y + s.y * w0), (float) (from.z + s.z * w0))
          .setColor(c[0], c[1], c[2], a);
      b.addVertex(m, (float) (to.x + s.x * w1), (float) (to.y + s.y * w1), (float) (to.z + s.z * w1))
          .setColor(c[0], c[1], c[2], 0f);
      b.addVertex(m, (float) (to.x - s.x * w1), (float) (to.y - s.y * w1), (float) (to.z - s.z * w1))
          .setColor(c[0], c[1], c[2], 0f);
    }
  }

  private static float[] rgb(int c) {
    return new float[] {(c >> 16 & 0xff) / 255f, (c >> 8 & 0xff) / 255f, (c & 0xff) / 255f};
  }

  private static void glowBox(
      BufferBuilder b, PoseStack ps, float x0, float y0, float z0, float x1, float y1, float z1, int rgb, float glow) {
    boxRgb(b, ps, x0, y0, z0, x1, y1, z1, rgb, GLOW_TILE, glow);
  }

  private static void box(
      BufferBuilder b, PoseStack ps, float x0, float y0, float z0, float x1, float y1, float z1, int skin, float glow) {
    boxRgb(b, ps, x0, y0, z0, x1, y1, z1, SKIN[skin], SKIN_TILE[skin], glow);
  }

  /** Emits the six faces of a box; shaded boxes (glow < 0) take per-face luminance from the key
   *  light on the transformed normal, glowing ones are drawn unshaded at the glow level. */
  private static void boxRgb(
      BufferBuilder b, PoseStack ps, float x0, float y0, float z0, float x1, float y1, float z1,
      int rgb, int tile, float glow) {
    var pose = ps.last();
    for (var f = 0; f < 6; f++) {
      if (glow >= 0) {
        LUM[f] = glow;
        continue;
      }
      var n = FACE_N[f];
      pose.normal().transform(NORMAL.set(n[0], n[1], n[2])).normalize();
      var l = (LUM_MID + LUM_AMP * (NORMAL.x * LIGHT[0] + NORMAL.y * LIGHT[1] + NORMAL.z * LIGHT[2])) * worldLight;
      LUM[f] = Mth.clamp(l, 0f, 1f);
    }
    var m = pose.pose();
    face(b, m, rgb, tile, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
    face(b, m, rgb, tile, 1, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
    face(b, m, rgb, tile, 2, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
    face(b, m, rgb, tile, 3, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
    face(b, m, rgb, tile, 4, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
    face(b, m, rgb, tile, 5, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
  }

  /** One face a-b-c-d, textured from its skin's tile row by its size in pixels (capped at a tile). */
  private static void face(
      BufferBuilder b, Matrix4f m, int rgb, int tile, int f,
      float ax, float ay, float az, float bx, float by, float bz,
      float cx, float cy, float cz, float dx, float dy, float dz) {
    var l = LUM[f];
    float r = (rgb >> 16 & 0xff) / 255f * l, g = (rgb >> 8 & 0xff) / 255f * l, bl = (rgb & 0xff) / 255f * l;
    var u1 = Math.min(len(bx - ax, by - ay, bz - az), TILE_TEX) / TILE_TEX;
    var v0 = (float) tile / MAT_N;
    var v1 = (tile + Math.min(len(dx - ax, dy - ay, dz - az), TILE_TEX) / TILE_TEX) / MAT_N;
    b.addVertex(m, ax, ay, az).setUv(0, v0).setColor(r, g, bl, 1f);
    b.addVertex(m, bx, by, bz).setUv(u1, v0).setColor(r, g, bl, 1f);
    b.addVertex(m, cx, cy, cz).setUv(u1, v1).setColor(r, g, bl, 1f);
    b.addVertex(m, dx, dy, dz).setUv(0, v1).setColor(r, g, bl, 1f);
  }

  private static float len(float x, float y, float z) {
    return (float) Math.sqrt(x * x + y * y + z * z);
  }

  @Override
  public boolean shouldRenderOffScreen(ServoArmBlockEntity be) {
    return true; // the arm reaches out of its block; gated by our own distance cull
  }

  public int getViewDistance() {
    return 64;
  }
}
