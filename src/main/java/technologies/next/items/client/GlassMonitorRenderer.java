/*
 * Draws each glass monitor block entity on the client and runs the camera-frame baking that its
 * camera cells show. render() gates on player distance, draws the swing arm, places the panel at
 * the arm's end joint, then, when nearer, draws the glass and a grid of text cells. The cell ids
 * come from pool() and are dealt across every monitor in the matching run that dualRun() finds.
 * Two static maps hold shared state: LINKS caches nearby devices per run middle and FEEDS holds
 * per-camera summaries and frames, and both are emptied when the client level changes. Asking for
 * a camera's frame or summary sets its want deadline; the END_CLIENT_TICK handler then ray-casts a
 * few rows per tick for one wanted, recording camera in turn and swaps in each finished frame,
 * which content() draws as a texture or as a quad grid.
 */
package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.items.GlassMonitorArms;
import technologies.next.items.GlassMonitorBlock;
import technologies.next.items.GlassMonitorBlockEntity;
import technologies.next.items.HoloMatBlockEntity;
import technologies.next.items.HoloWorkbenchBlockEntity;
import technologies.next.items.ServoArmBlockEntity;
import technologies.next.items.VectorItems;

/** Renderer for the glass monitors: the swing arm model, the translucent glass panel and a grid
 *  of live readout cells on it. Monitors in a straight run of the same kind, mount and swivel
 *  share their cells between them. Camera cells show frames baked from a recording servo-arm
 *  camera; each camera's frame is scanned a few rows per client tick and shared by every
 *  monitor that shows it. */
public class GlassMonitorRenderer implements BlockEntityRenderer<GlassMonitorBlockEntity> {
  /**
   * One model pixel in metres; joint positions from GlassMonitorArms are in pixels and are turned
   * into metres with this factor.
   */
  private static final float V = 1f / 16f;
  private static final float HT = 0.0094f;    // half glass depth (m)
  private static final float TXT = 0.0032f;   // base text scale px -> m
  private static final float LINE = 10f;      // font line height px
  /**
   * Squared player distance is compared against these: within 48 blocks the glass and readout are
   * drawn, from 48 to 64 only the arm, beyond 64 nothing.
   */
  private static final int SCREEN_RANGE = 48;
  private static final int RIG_RANGE = 64;
  // depth layers in front of the glass
  private static final float Z_GLASS = 0.0109f;
  /**
   * Each layer sits a little further in front of the glass than the one before (glass, base, rule,
   * text), so a later layer is always nearer the viewer than an earlier one.
   */
  private static final float Z_BASE  = 0.0134f;
  private static final float Z_RULE  = 0.0164f;
  private static final float Z_TEXT  = 0.020399999f;

  // Palette roles per theme: ICE, WHITE, INK, HOT.
  private static final int R_ICE = 0, R_WHITE = 1, R_INK = 2, R_HOT = 3;
  /**
   * Rows are indexed by the block entity's theme and columns by the R_ role constants; palette()
   * falls back to row 0 for a theme outside 0..3.
   */
  private static final int[][] THEMES = {
      { 0xecf2f6, 0xf6f8fa, 0xb9c6d0, 0xffb03c },
      { 0xff6a46, 0xffe8dc, 0xc89b62, 0xffc23c },
      { 0x5ce096, 0xe2f8ea, 0x78aa8e, 0xe8de5e },
      { 0x6abce8, 0xdceef8, 0x6e96b0, 0xe871c8 } };
  private static final int[] MATERIAL = { // part colours, indexed by the part id in the rig data
      0x3a3f46, 0x24282e,
      0xaeb6be,
      0xaeb6be,
      0x1a1d21,
      0x1a1d21,
      0x808890 };
  private static final float[] LIGHT = { // directional light for face()
      -0.3491f, 0.8479f, -0.399f };
  private static final float AMBIENT = 0.52f;
  private static final Vector3f NORMAL = new Vector3f(); // face() scratch; render thread only

  // ---- cell ids
  // ---- base cells
  private static final int CELL_NAV = 0, CELL_CHRONO = 1, CELL_VITALS = 2, CELL_THREAT = 3,
      CELL_STORAGE = 4, CELL_SYSTEM = 5, CELL_LINK = 6, CELL_MOTION = 7, CELL_GEAR = 8,
      CELL_ENV = 9, CELL_CREW = 10, CELL_PERF = 11, CELL_COUNT = 12;
  // ---- linked-device cells
  private static final int LINK_CRAFT = 12, LINK_MAT = 13, LINK_HUD = 14, LINK_CAM = 15,
      LINK_MACHINE = 16;
  // ---- detail cells
  private static final int DETAIL_BASE = 17;
  /**
   * 29 is the most pool() can write: the camera, up to four other linked-device cells, the 12 base
   * cells and the 12 detail cells.
   */
  private static final int POOL_MAX = 29;
  /**
   * content() also turns a cell quiet when its builder returns null, for example a workbench cell
   * whose bench has been removed.
   */
  private static final int CELL_QUIET = -1;             // empty cell
  private static final int LINK_RADIUS = 24;            // device discovery radius (blocks)
  /**
   * Compared against System.nanoTime(), so it counts wall-clock time rather than game ticks.
   */
  private static final long LINK_PERIOD = 1_000_000_000L; // device rescan period (1s)

  // longest run of matching monitors scanned on each side
  private static final int RUN_MAX = 24;

  // ---- machinery contacts from MotionLink
  private static final double MACHINE_RANGE = 64.0;
  /**
   * Machinery contacts are refreshed at most every 250 ms of nanoTime, separately from the device
   * rescan.
   */
  private static final long MACHINE_PERIOD = 250_000_000L;
  /**
   * How many of the nearest machinery contacts machineryCell() lists by name.
   */
  private static final int MACHINE_SHOWN = 2;

  // ---- camera feeds
  private static final double CAM_RANGE = 16.0;
  private static final double CAM_REACH = 48.0;               // ray length of the baked camera view
  private static final long CAM_WANT_KEEP = 40L;              // ~2s: keep baking frames this long after
                                                              //   a screen last asked for them
  private static final double CAM_SELF_SKIP = 0.75;           // start rays a little out from the lens
  private static final int PIX_HOT = 0xff5440;                // hostile contact
  private static final int PIX_MAN = 0xf2f6fa;                // player contact
  private static final int SKY_NIGHT = 0x0b1118, SKY_DAY = 0x87a8c4, WATER_BLUE = 0x3f76e4;

  /** Devices found near one run of linked monitors, keyed by the run's middle block. */
  private static final class LinkSet {
    private BlockPos bench;
    private BlockPos mat;
    private BlockPos cam;
    /**
     * Unlike bench, mat and cam, this is not reset by scanLinks(), so the camera cell can keep
     * showing the last frame after the camera leaves the scan.
     */
    private BlockPos lastCam;
    /**
     * Radius used by the last scan; a different radius (the run length changed) forces an
     * immediate rescan in links().
     */
    private int radius;
    /**
     * nanoTime deadline for the next device rescan; a new entry starts with the current time so
     * its first lookup scans at once.
     */
    private long expires;
    /**
     * Result of MotionLink.present() at the last machinery refresh; pool() only offers the
     * machinery cell when it is set.
     */
    private boolean motion;
    private List<MotionLink.Contact> machines = Collections.emptyList();
    /**
     * nanoTime deadline for the next machinery refresh.
     */
    private long machinesAt;
  }

  /**
   * Keyed by BlockPos.asLong() of the run's middle block, so every monitor of one run reads and
   * refreshes the same entry.
   */
  private static final java.util.Map<Long, LinkSet> LINKS = new java.util.HashMap<>();

  /**
   * Level the caches were filled for; held weakly so the cache does not keep an old level
   * reachable. A different level empties LINKS and FEEDS.
   */
  private static java.lang.ref.WeakReference<Level> linkWorld = new java.lang.ref.WeakReference<>(null);

  private static int[] palette(GlassMonitorBlockEntity be) {
    // Themes outside 0..3 use theme 0.
    int t = be.theme();
    return THEMES[t >= 0 && t < THEMES.length ? t : 0];
  }

  /** palette role 0..3 (ICE,WHITE,INK,HOT) as 0..1 floats */
  private static float[] palF(int[] pal, int role) {
    // Unpacks 0xRRGGBB into 0..1 floats; for 0xffb03c this gives about 1.0, 0.690 and 0.235.
    int c = pal[role];
    return new float[] { ((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f };
  }

  private static GlassMonitorBlock.Kind kindOf(BlockState st) {
    // Any other block is treated as STANDARD, so the layout still has a size.
    return st.getBlock() instanceof GlassMonitorBlock g ? g.kind() : GlassMonitorBlock.Kind.STANDARD;
  }

  /**
   * Per frame: skip without a player or level, draw the arm within 64 blocks, then the glass and
   * readout within 48 blocks.
   */
  @Override
  public void render(GlassMonitorBlockEntity be, float tickDelta, PoseStack ms, MultiBufferSource vcp,
      int light, int overlay) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer pl = mc.player;
    Level w = be.getLevel();
    if (pl == null || w == null) return;
    BlockPos at = be.getBlockPos();
    // Squared distance between the player's block and this block, compared against squared ranges
    // below.
    double d2 = pl.blockPosition().distSqr(at);
    if (d2 > RIG_RANGE * RIG_RANGE) return; // same range as getViewDistance()
    BlockState st = be.getBlockState();
    GlassMonitorBlock.Kind kind = kindOf(st);
    AttachFace face = st.getValue(GlassMonitorBlock.FACE);
    Direction dir = st.getValue(GlassMonitorBlock.FACING);
    // Animation clock in ticks with the partial tick, so the scan line, status pulse and record
    // dot move smoothly between ticks.
    float clock = pl.tickCount + tickDelta;

    int[] pal = palette(be);
    float sw = be.swivelDegrees();
    GlassMonitorBlock.ArmSide armSide = st.getValue(GlassMonitorBlock.ARM);
    GlassMonitorBlock.ArmStyle armStyle = st.getValue(GlassMonitorBlock.ARM_STYLE);
    // Joint positions in model pixels; row 0 is the base joint the arm swivels about and row 2 is
    // the end joint that carries the panel.
    float[][] j = GlassMonitorArms.joints(face, armSide, armStyle);
    // Mount tilt applied to the panel only, after the swivel.
    float tilt = GlassMonitorBlock.tiltUpDegrees(face);
    // linked monitors line up along this axis
    Direction axis = dir.getClockWise();
    // run[0] is this monitor's index in the run, run[1] the run length; both decide the headline
    // and which pooled cells this screen gets.
    int[] run = dualRun(w, at, kind, face, dir, axis);
    int index = run[0];
    int count = run[1];

    // --- swing arm model, drawn in model pixel space
    ms.pushPose();
    // Rotations below turn about the block centre; the negative facing yaw turns block space into
    // the mount's local frame.
    ms.translate(0.5, 0.5, 0.5);
    ms.mulPose(Axis.YP.rotationDegrees(-dir.toYRot())); // block space -> mount space
    ms.pushPose();                                      // model pixels -> metres
    // The arm model is drawn turned 180 degrees, in pixel units, with its origin moved from the
    // block centre to the corner that pixel coordinates start from.
    ms.mulPose(Axis.YP.rotationDegrees(180f));
    ms.scale(V, V, V);
    ms.translate(-8f, -8f, -8f);
    swingArm(ms, vcp, st, face, armSide, armStyle, j, pal, sw, light, overlay);
    // Popping returns to mount space in metres, so the panel placement below is relative to the
    // block centre.
    ms.popPose();

    // --- the panel sits at the arm's end joint, swung about the base joint
    float swRad = (float) Math.toRadians(sw);
    // rx and rz rotate the base-to-end joint offset by the swivel about the base joint. With sw =
    // 0, cs = 1 and sn = 0, so rx and rz are just the end joint's x and z; at sw = 90 the offset
    // (dx, dz) becomes (dz, -dx).
    float cs = Mth.cos(swRad), sn = Mth.sin(swRad);
    float rx = j[0][0] + (j[2][0] - j[0][0]) * cs + (j[2][2] - j[0][2]) * sn;
    float rz = j[0][2] - (j[2][0] - j[0][0]) * sn + (j[2][2] - j[0][2]) * cs;
    // Because the arm was drawn under the 180 degree turn, x and z are mirrored as 8 - value
    // before scaling; an end joint at pixel x = 12 lands (8 - 12) / 16 = -0.25 m from the centre.
    ms.translate((8f - rx) * V, (j[2][1] - 8f) * V, (8f - rz) * V);
    if (sw != 0f) ms.mulPose(Axis.YP.rotationDegrees(sw));     // swivel yaw
    if (tilt != 0f) ms.mulPose(Axis.XP.rotationDegrees(-tilt)); // mount tilt
    // Moves the panel 0.15 m along its own +Z after swivel and tilt, so the offset follows the
    // panel's orientation.
    ms.translate(0f, 0f, 0.15f);

    if (d2 <= SCREEN_RANGE * SCREEN_RANGE) {
      // The glass is drawn before the readout; it leaves the depth buffer untouched so the cells
      // behind it are not hidden.
      glass(ms, clock, at, pal, kind);

      ms.pushPose(); // face the readout toward the camera so it reads from either side
      // When the panel's +Z points away from the camera, a half turn flips the readout so text is
      // never seen mirrored.
      if (!facingCamera(ms)) {
        ms.mulPose(Axis.YP.rotationDegrees(180f));
      }
      // A fresh context per frame carries everything the cell builders need, so they take one
      // argument.
      Ctx cx = new Ctx();
      cx.mc = mc;
      cx.pl = pl;
      cx.w = w;
      cx.at = at;
      cx.face = face;
      cx.dir = dir;
      cx.kind = kind;
      cx.index = index;
      cx.count = count;
      cx.swivel = sw;
      cx.online = HoloLink.online();
      // Devices near the run's middle, shared by every monitor in the run and rescanned on their
      // own timers.
      cx.link = links(w, at, axis, index, count);
      content(ms, vcp, cx, clock, pal);
      ms.popPose();
    }

    // Pops the outer pose pushed before the arm; every push in this method is matched before
    // return.
    ms.popPose();
  }

  /** Per-frame context passed through the content layout. */
  private static final class Ctx {
    private Minecraft mc;
    private LocalPlayer pl;
    private Level w;
    private BlockPos at;
    private AttachFace face;
    private Direction dir;
    private GlassMonitorBlock.Kind kind;
    private int index; private int count; // position in the linked run and the run length
    private float swivel; // swivel angle in degrees
    private boolean online;
    private LinkSet link; // devices found near the run
  }

  /** {index in the run, run length} for this monitor along {@code axis}. */
  private static int[] dualRun(Level w, BlockPos at, GlassMonitorBlock.Kind kind, AttachFace face,
      Direction dir, Direction axis) {
    // Example: two matching monitors on the opposite side of axis and one on the axis side give
    // back = 2, fwd = 1, so this monitor is index 2 of a run of 4.
    int back = scanRun(w, at, kind, face, dir, axis.getOpposite());
    int fwd = scanRun(w, at, kind, face, dir, axis);
    return new int[] { back, back + fwd + 1 };
  }

  /**
   * Counts matching neighbours stepping along step, stopping at the first block that is not a
   * monitor, differs in kind, face or facing, or sits at another swivel step; at most 24.
   */
  private static int scanRun(Level w, BlockPos at, GlassMonitorBlock.Kind kind, AttachFace face,
      Direction dir, Direction step) {
    // Swivel step of this monitor, or 0 when its block entity is missing; neighbours without a
    // block entity also count as 0.
    int self = w.getBlockEntity(at) instanceof GlassMonitorBlockEntity x ? x.swivelStep() : 0;
    int n = 0;
    BlockPos p = at;
    for (int i = 0; i < RUN_MAX; i++) {
      p = p.relative(step);
      BlockState o = w.getBlockState(p);
      if (!(o.getBlock() instanceof GlassMonitorBlock g)) break;
      if (g.kind() != kind || o.getValue(GlassMonitorBlock.FACE) != face
          || o.getValue(GlassMonitorBlock.FACING) != dir) break;
      // only monitors at the same swivel step join the run
      int b = w.getBlockEntity(p) instanceof GlassMonitorBlockEntity y ? y.swivelStep() : 0;
      if (self != b) break;
      n++;
    }
    return n;
  }

  /** Cached devices around the middle of this monitor's run, rescanned every LINK_PERIOD. */
  private static LinkSet links(Level w, BlockPos at, Direction axis,
      int index, int count) {
    // A new client level invalidates every cached position, so both caches are emptied before use.
    if (linkWorld.get() != w) {
      LINKS.clear();
      FEEDS.clear();
      linkWorld = new java.lang.ref.WeakReference<>(w);
    }
    // head and tail are the run's two ends; with index 1 and count 3, head is one block back along
    // axis and tail one block forward.
    BlockPos head = at.relative(axis.getOpposite(), index);
    BlockPos tail = at.relative(axis, count - 1 - index);
    // Integer midpoint of the two ends; for the run of three above it is this monitor's own block,
    // and every monitor in the run computes the same block.
    BlockPos mid = new BlockPos((head.getX() + tail.getX()) / 2, (head.getY() + tail.getY()) / 2,
        (head.getZ() + tail.getZ()) / 2);
    // The search widens with the run so devices near either end are still found; a run of 5 gives
    // 24 + 2 = 26 blocks.
    int radius = LINK_RADIUS + (count - 1) / 2;
    long now = System.nanoTime();
    long key = mid.asLong();
    LinkSet ls = LINKS.get(key);
    if (ls == null) {
      ls = new LinkSet();
      LINKS.put(key, ls);
      // Starting at the current time makes the check below true, so a new entry is scanned on
      // first use.
      ls.expires = now;
      ls.radius = radius;
    }
    // Subtracting before comparing keeps the deadline test correct even if nanoTime wraps; a
    // radius change also forces a rescan.
    if (now - ls.expires >= 0 || ls.radius != radius) {
      scanLinks(w, mid, radius, ls);
      ls.radius = radius;
      ls.expires = now + LINK_PERIOD;
    }
    // Machinery contacts come from MotionLink only while it reports itself present; otherwise the
    // list is emptied.
    if (now - ls.machinesAt >= 0) {
      ls.motion = MotionLink.present();
      ls.machines = ls.motion ? MotionLink.near(w, Vec3.atCenterOf(mid), MACHINE_RANGE)
          : java.util.Collections.emptyList();
      ls.machinesAt = now + MACHINE_PERIOD;
    }
    // Bound the cache: the map cannot grow without limit as players roam.
    if (LINKS.size() > 128) LINKS.entrySet().removeIf(e -> now - e.getValue().expires > LINK_PERIOD * 20);
    // Entries are evicted only once the map passes 128 and only if their rescan deadline is more
    // than 20 periods (20 s) past.
    return ls;
  }

  /** Nearest workbench, holo mat and camera within {@code radius} of {@code mid}. */
  private static void scanLinks(Level w, BlockPos mid, int radius, LinkSet out) {
    // Clears the three nearest positions before the scan; lastCam is left as it was.
    out.bench = null; out.mat = null; out.cam = null;
    double bd = Double.MAX_VALUE, md = bd, cd = bd;
    int r2 = radius * radius;
    // Visits every chunk overlapping the square of side 2 * radius around mid; the chunk
    // coordinate is the block coordinate shifted right by 4.
    for (int cx = (mid.getX() - radius) >> 4; cx <= (mid.getX() + radius) >> 4; cx++)
      for (int cz = (mid.getZ() - radius) >> 4; cz <= (mid.getZ() + radius) >> 4; cz++) {
        net.minecraft.world.level.chunk.LevelChunk ch = w.getChunk(cx, cz);
        for (java.util.Map.Entry<BlockPos, BlockEntity> e : ch.getBlockEntities().entrySet()) {
          BlockEntity be = e.getValue();
          boolean isBench = be instanceof HoloWorkbenchBlockEntity;
          boolean isMat = be instanceof HoloMatBlockEntity;
          boolean isCam = be instanceof ServoArmBlockEntity u && u.isCamera();
          if (!isBench && !isMat && !isCam) continue;
          // The chunk square is wider than the search, so a squared-distance test trims it to a
          // sphere of radius blocks.
          double d = e.getKey().distSqr(mid);
          if (d > r2) continue;
          // Keeps the nearest of each kind; the positions are copied as immutable since they
          // outlive the iteration.
          if (isBench) { if (d < bd) { bd = d; out.bench = e.getKey().immutable(); } }
          else if (isMat) { if (d < md) { md = d; out.mat = e.getKey().immutable(); } }
          else { if (d < cd) { cd = d; out.cam = e.getKey().immutable(); } }
        }
      }
    // Remembers the last camera found so the camera cell can report a lost signal and hold its
    // frame.
    if (out.cam != null) out.lastCam = out.cam;
  }

  @Override
  public boolean shouldRenderOffScreen(GlassMonitorBlockEntity be) {
    // Returning true keeps the renderer called when the block's own box is out of view; the arm
    // and panel are drawn outside that box.
    return true;
  }

  public int getViewDistance() {
    return RIG_RANGE;
  }

  /**
   * Cosine of 50 degrees, about 0.643: an offset whose direction has a smaller cosine against the
   * camera's forward vector is outside the 100 degree cone.
   */
  private static final double CAM_COS_HALF = Math.cos(Math.toRadians(50.0)); // half-angle of the counting cone
  /**
   * Lens height above the block, used by camEyePos() when the block is not a camera.
   */
  private static final double CAM_EYE = 1.0;
  private static final long CAM_PERIOD = 1_000_000_000L;
  /**
   * An event older than 600 ticks is no longer shown as "LAST ...".
   */
  private static final long CAM_LOG_KEEP = 600L; // ~30s of ticks

  /** per-camera state shared by every monitor showing that camera */
  private static final class CamFeed {
    /**
     * nanoTime deadline for the next view summary in feed().
     */
    private long expires;
    private String subject;
    private double dist;
    private int players, hostiles, stores, furnaces;
    private String event;
    /**
     * Long.MIN_VALUE means no event has been recorded yet.
     */
    private long eventAt = Long.MIN_VALUE;
    /**
     * Game tick until which camFrameTick() keeps baking this camera; each request pushes it 40
     * ticks ahead.
     */
    private long want;
    /**
     * Game tick of the last finished frame; 0 means none has finished.
     */
    private long pixAt;
    private int[] pix;      // last complete frame
    private long frameAt;
    private int[] back;     // frame being scanned
    /**
     * Next row to ray-cast; 0 means the next slice starts a new pass.
     */
    private int scanRow;
    private float bakeYaw, bakePitch;
    private double bakeOx, bakeOy, bakeOz;
    private int bakeSky, bakeWater;
    /**
     * Game tick of the last slice, used to restart a pass left idle for more than 60 ticks.
     */
    private long sliceAt = Long.MIN_VALUE;
    /**
     * Incremented on every slice and passed to CamTexture.ensure() along with the frame.
     */
    private long pixSeq;
    private CamTexture tex;
    private int method; // 0 none, 1 texture, 2 vertex grid
  }
  /**
   * Keyed by the camera's BlockPos.asLong(), so every monitor showing one camera shares its frames
   * and summary.
   */
  private static final java.util.Map<Long, CamFeed> FEEDS = new java.util.HashMap<>();
  /**
   * Frame size and rows per tick come from HoloConfig in the static block below and are fixed for
   * the session.
   */
  static final int CAM_COLS;
  static final int CAM_ROWS;
  static final int CAM_ROWS_PER_TICK;
  static final int THUMB_STEP;
  private static final float CAM_HFOV = 70f;
  private static final float CAM_VFOV;
  /**
   * Round-robin cursor over the wanted cameras; it only grows, and floorMod keeps the index in
   * range.
   */
  private static int camCursor;
  private static boolean camLogOnce;
  /**
   * Overall brightness applied to every hit colour before face shading and light.
   */
  private static final float EXPOSURE = 0.8627451f;
  /**
   * Darkest a lit surface can get in the frame, so unlit areas are still visible.
   */
  private static final float SENSOR_FLOOR = 0.16f;
  /**
   * Darkest the whole image gets on a dark screen, applied by screenGain().
   */
  private static final float SCREEN_FLOOR = 0.34f;

  static {
    // Defaults used when the config cannot be read.
    int c = 128, r = 72, rp = 4;
    try {
      HoloConfig cfg = HoloConfig.get();
      c = Mth.clamp(cfg.camCols, 24, 256);
      r = Mth.clamp(cfg.camRows, 14, 144);
      // Rows per tick are clamped to the row count, so one slice never runs past the frame.
      rp = Mth.clamp(cfg.camRowsPerTick, 1, r);
    } catch (Throwable t) {
      VectorItems.LOGGER.warn("[CAM] config unreadable \u2192 default grid 128x72/4 ({})", t.toString());
    }
    CAM_COLS = c;
    CAM_ROWS = r;
    CAM_ROWS_PER_TICK = rp;
    // Downsampling step for the quad grid; 128 columns give 128 / 20 = 6, so about 21 by 12 quads.
    THUMB_STEP = Math.max(1, CAM_COLS / 20);
    // With the default 128 x 72 grid this is 70 * 72 / 128 = 39.375 degrees.
    CAM_VFOV = CAM_HFOV * CAM_ROWS / CAM_COLS; // vertical field of view follows the grid's aspect
    // Registered once when the class loads; from then on every client tick may bake one camera
    // slice.
    ClientTickEvents.END_CLIENT_TICK.register(GlassMonitorRenderer::camFrameTick);
  }

  static long frameAge(Level w, BlockPos camPos) {
    // -1 means no camera, no feed or no finished frame; otherwise the age in ticks of the last
    // finished frame.
    if (camPos == null) return -1;
    CamFeed f = FEEDS.get(camPos.asLong());
    return f == null || f.pixAt == 0 ? -1 : w.getGameTime() - f.pixAt;
  }

  /** the camera's last frame, or null; asking keeps the camera's feed baking */
  static int[] cameraFrame(Level w, BlockPos camPos) {
    if (camPos == null || w == null) return null;
    long key = camPos.asLong();
    CamFeed f = FEEDS.get(key);
    // A feed is created on first request, so a screen only has to ask for frames to start baking.
    if (f == null) {
      f = new CamFeed();
      f.expires = System.nanoTime();
      FEEDS.put(key, f);
    }
    // Any request keeps the camera wanted for the next 40 ticks; the frame returned may be null
    // until the first pass starts.
    f.want = w.getGameTime() + CAM_WANT_KEEP;
    return f.pix;
  }

  private static BlockPos camThumbPos(Ctx cx) {
    // Falls back to the last camera seen so a held frame can still be drawn after the camera
    // leaves the scan.
    return cx.link.cam != null ? cx.link.cam : cx.link.lastCam;
  }

  private static int[] camThumb(Ctx cx) {
    BlockPos cam = camThumbPos(cx);
    if (cam == null) return null;
    // A live camera only supplies frames while recording; an idle camera shows nothing.
    if (cx.w.getBlockEntity(cam) instanceof ServoArmBlockEntity u && u.isCamera()) {
      return u.recording() ? cameraFrame(cx.w, cam) : null;
    }
    return cameraFrame(cx.w, cam); // camera gone: keep showing the last frame
  }

  private static void clearFeeds() {
    // Textures are disposed before the map is cleared so their GPU resources are released.
    for (CamFeed f : FEEDS.values()) {
      if (f.tex != null) f.tex.dispose();
    }
    FEEDS.clear();
  }

  /** per client tick: scan a slice of one wanted camera's frame, round-robin */
  private static void camFrameTick(Minecraft mc) {
    // The recorder is ticked on every client tick with a level, even when no feed is wanted.
    if (mc.level != null) CamRecorder.tick(mc.level.getGameTime());
    Level w = mc.level;
    LocalPlayer pl = mc.player;
    if (w == null || pl == null) return;
    // Same level check as links(), so a level change empties the caches even if no monitor
    // renders.
    if (linkWorld.get() != w) {
      LINKS.clear();
      clearFeeds();
      linkWorld = new WeakReference<>(w);
    }
    long now = w.getGameTime();
    if (FEEDS.isEmpty()) return;
    List<Long> keys = new ArrayList<>();
    for (Map.Entry<Long, CamFeed> e : FEEDS.entrySet()) {
      // Only feeds asked for within the last 40 ticks are candidates.
      if (e.getValue().want >= now) keys.add(e.getKey());
    }
    if (keys.isEmpty()) return;
    // Sorting the keys gives a stable order, so the cursor visits each wanted camera in turn.
    keys.sort(null);
    // One camera per tick: with three wanted cameras and the cursor at 7, index 7 mod 3 = 1 is
    // baked. Each of k cameras then gets a slice every k ticks.
    long key = keys.get(Math.floorMod(camCursor++, keys.size()));
    BlockPos at = BlockPos.of(key);
    // A wanted camera that is gone, idle or no longer a camera gets no slice, and its current
    // frame is left as it is.
    if (w.getBlockEntity(at) instanceof ServoArmBlockEntity u && u.isCamera() && u.recording()) {
      scanSlice(w, pl, at, u, FEEDS.get(key), now);
    }
  }

  private static void scanSlice(Level w, LocalPlayer pl, BlockPos at, ServoArmBlockEntity u, CamFeed f, long now) {
    int n = CAM_COLS * CAM_ROWS;
    // The back buffer is reallocated when missing or sized for another grid, and the pass
    // restarts.
    if (f.back == null || f.back.length != n) {
      f.back = new int[n];
      f.scanRow = 0;
    }
    // a pass left idle too long restarts from the top
    if (f.scanRow > 0 && f.sliceAt != Long.MIN_VALUE && now - f.sliceAt > 60L) f.scanRow = 0;
    f.sliceAt = now;
    // The pose and sky are frozen at the start of a pass so every row of one frame shares the same
    // view.
    if (f.scanRow <= 0) {
      // new pass: freeze the camera pose and sky colour for the whole frame
      f.scanRow = 0;
      f.bakeYaw = u.camWorldYaw(1f);
      f.bakePitch = u.camWorldPitch(1f);
      Vec3 lens = u.camLensPos(1f);
      f.bakeOx = lens.x;
      f.bakeOy = lens.y;
      f.bakeOz = lens.z;
      long tod = w.getDayTime() % 24000L;
      // Daylight factor from the time of day: at noon (6000) the cosine is 1, giving 2.5, clamped
      // to 1; at 18000 it is 0; at 0 or 12000 it is 0.5.
      float dayF = Mth.clamp((float) Math.cos((tod - 6000.0) / 24000.0 * Math.PI * 2.0) * 2f + 0.5f, 0f, 1f);
      f.bakeSky = mixRgb(SKY_NIGHT, SKY_DAY, dayF);
      // Water is tinted 35% toward the current sky colour.
      f.bakeWater = mixRgb(WATER_BLUE, f.bakeSky, 0.35f);
    }
    int r0 = f.scanRow;
    // With 72 rows and 4 per tick a pass takes 18 slices for one camera.
    int r1 = Math.min(CAM_ROWS, r0 + CAM_ROWS_PER_TICK);
    scanRows(w, pl, at, f, r0, r1);
    f.scanRow = r1;
    f.pixSeq++;
    // Before any frame has finished, the back buffer itself is shown, so the first frame appears
    // row by row.
    if (f.pixAt == 0L && f.pix == null) f.pix = f.back; // the very first pass shows while it fills
    if (r1 < CAM_ROWS) return;
    // Entity dots are stamped only once the last row is done, so they are not overwritten by later
    // rows.
    stampEntities(w, at, f);
    // full pass done: swap the finished frame in
    int[] done = f.back;
    // The old front buffer is reused as the next back buffer, unless it is the same array that was
    // just finished, as on the first pass.
    f.back = f.pix != null && f.pix != done ? f.pix : new int[n];
    f.pix = done;
    f.scanRow = 0;
    f.frameAt = now;
    f.pixAt = now;
    // Commas in the subject are replaced because the metadata string uses commas between fields.
    CamRecorder.frame(at, f.pix, CAM_COLS, CAM_ROWS, now,
        String.format("yaw=%.0f,subject=%s,dist=%.1f,P%d H%d", f.bakeYaw,
            f.subject == null ? "-" : f.subject.replace(',', ' '), f.dist, f.players, f.hostiles));
    // Logs only the first finished frame of the session.
    if (!camLogOnce) {
      camLogOnce = true;
      VectorItems.LOGGER.info("[CAM] first frame baked at {} ({}x{} = {} px, {} rows/tick)",
          at.toShortString(), CAM_COLS, CAM_ROWS, f.pix.length, CAM_ROWS_PER_TICK);
    }
  }

  /** one ray per pixel for rows [row0, row1) into the back buffer */
  private static void scanRows(Level w, LocalPlayer pl, BlockPos at, CamFeed f, int row0, int row1) {
    double ox = f.bakeOx, oy = f.bakeOy, oz = f.bakeOz;
    float yaw = f.bakeYaw;
    int sky = f.bakeSky, water = f.bakeWater;
    for (int row = row0; row < row1; row++) {
      // Row 0 looks half the vertical field above the camera pitch; with the default 39.375 degree
      // field that is 19.7 degrees up. Positive pitch looks down, hence the negated sine.
      double pr = Math.toRadians(f.bakePitch + (row / (CAM_ROWS - 1.0) - 0.5) * CAM_VFOV);
      double cp = Math.cos(pr), vy = -Math.sin(pr);
      for (int c = 0; c < CAM_COLS; c++) {
        // Column 0 is half the horizontal field (35 degrees) to one side of the yaw; yaw 0 points
        // along +Z.
        double yr = Math.toRadians(yaw + (c / (CAM_COLS - 1.0) - 0.5) * CAM_HFOV);
        double vx = -Math.sin(yr) * cp, vz = Math.cos(yr) * cp;
        // Rays start 0.75 blocks out from the lens so they do not hit the camera's own block, and
        // stop at 48 blocks.
        Vec3 from = new Vec3(ox + vx * CAM_SELF_SKIP, oy + vy * CAM_SELF_SKIP, oz + vz * CAM_SELF_SKIP);
        Vec3 to = new Vec3(ox + vx * CAM_REACH, oy + vy * CAM_REACH, oz + vz * CAM_REACH);
        // Outline shapes and any fluid stop the ray, so water surfaces get the water colour.
        BlockHitResult hit = w.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY,
            pl));
        int col;
        if (hit.getType() == HitResult.Type.MISS) {
          col = sky;
        } else {
          BlockPos bp = hit.getBlockPos();
          BlockState st = w.getBlockState(bp);
          double d = Math.sqrt(hit.getLocation().distanceToSqr(ox, oy, oz));
          int base;
          if (st.getFluidState().is(FluidTags.WATER)) {
            base = water;
          } else {
            int mcol = st.getMapColor(w, bp).col;
            // A hit with a zero map colour is drawn grey.
            base = mcol == 0 ? 0x7f8489 : mcol; // blocks without a map colour read as grey
          }
          // A top face in full light gets 0.863 * 1 * 1 = 0.863; a bottom face in darkness gets
          // 0.863 * 0.5 * 0.16, about 0.069.
          float shade = EXPOSURE * faceShade(hit.getDirection()) * spotLight(w, bp, hit.getDirection());
          // Fog grows with distance: a hit 24 blocks away mixes 0.42 * 0.5^1.5, about 0.148, of
          // the sky in; a hit at 48 blocks mixes 0.42.
          float haze = 0.42f * (float) Math.pow(Mth.clamp(d / CAM_REACH, 0.0, 1.0), 1.5); // distance fog
          col = mixRgb(shadeRgb(base, shade), sky, haze);
        }
        // Pixels are stored row-major, CAM_COLS per row.
        f.back[row * CAM_COLS + c] = col;
      }
    }
  }

  /** marks players and hostiles in view as coloured dots on the back buffer */
  private static void stampEntities(Level w, BlockPos at, CamFeed f) {
    double ox = f.bakeOx, oy = f.bakeOy, oz = f.bakeOz;
    float yaw = f.bakeYaw;
    // Dot size grows with the grid; 128 columns give 128 / 48 = 2, a 2 x 2 dot.
    int dot = Math.max(1, CAM_COLS / 48);
    // Searches 48 blocks out horizontally and 24 up and down around the frozen lens position.
    AABB box = new AABB(ox - CAM_REACH, oy - 24.0, oz - CAM_REACH, ox + CAM_REACH, oy + 24.0, oz + CAM_REACH);
    for (Entity e : w.getEntities((Entity) null, box, Entity::isAlive)) {
      boolean foe = e instanceof Monster;
      if (!foe && !(e instanceof Player)) continue;
      double dx = e.getX() - ox, dy = e.getY(0.5) - oy, dz = e.getZ() - oz;
      double flat = Math.sqrt(dx * dx + dz * dz);
      double dist = Math.sqrt(flat * flat + dy * dy);
      // Entities nearer than the ray start or beyond the ray end are not marked.
      if (dist > CAM_REACH || dist < CAM_SELF_SKIP) continue;
      // Uses the same yaw and pitch conventions as scanRows(), so a dot falls on the pixel whose
      // ray points at the entity's middle.
      float dyaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)) - yaw);
      if (Math.abs(dyaw) > CAM_HFOV / 2f) continue;
      float dpit = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dy, flat)) - f.bakePitch);
      if (Math.abs(dpit) > CAM_VFOV / 2f) continue;
      // Inverts the ray mapping; an entity straight ahead lands at column (0 + 0.5) * 127, rounded
      // to 64.
      int c = Math.round((dyaw / CAM_HFOV + 0.5f) * (CAM_COLS - 1));
      int row = Math.round((dpit / CAM_VFOV + 0.5f) * (CAM_ROWS - 1));
      int col = foe ? PIX_HOT : PIX_MAN;
      // Dots at the frame edges are clamped into the frame rather than wrapping to the next row.
      for (int j = 0; j < dot; j++)
        for (int i = 0; i < dot; i++)
          f.back[Mth.clamp(row + j, 0, CAM_ROWS - 1) * CAM_COLS + Mth.clamp(c + i, 0, CAM_COLS - 1)] = col;
    }
  }

  /** draws the camera's frame as a texture; false if no frame or the texture path is unavailable */
  static boolean camImageTextured(Matrix4f m, float x0, float y0, float x1, float y1, float z, Level w, BlockPos cam,
      float alpha, float gain) {
    // Returning false makes content() draw the quad grid instead.
    if (w == null || cam == null || !CamTexture.enabled()) return false;
    CamFeed f = FEEDS.get(cam.asLong());
    if (f == null || f.pix == null) return false;
    if (f.tex == null) f.tex = new CamTexture();
    // CamTexture.ensure() gets the frame with its slice counter; a false result also falls back to
    // the quad grid.
    if (!f.tex.ensure(f.pix, CAM_COLS, CAM_ROWS, f.pixSeq)) return false;
    try {
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.disableCull();
      RenderSystem.depthMask(false);
      // Position and texture shader with the feed's texture; the gain scales all three colour
      // channels and alpha sets the opacity.
      RenderSystem.setShader(GameRenderer::getPositionTexShader);
      RenderSystem.setShaderTexture(0, f.tex.id());
      float g = Mth.clamp(gain, 0f, 1f);
      RenderSystem.setShaderColor(g, g, g, alpha);
      BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
      // v runs from 1 at the bottom edge to 0 at the top, so texture row 0 appears at the top of
      // the cell.
      b.addVertex(m, x0, y0, z).setUv(0f, 1f);
      b.addVertex(m, x1, y0, z).setUv(1f, 1f);
      b.addVertex(m, x1, y1, z).setUv(1f, 0f);
      b.addVertex(m, x0, y1, z).setUv(0f, 0f);
      Draw.flush(b);
      return true;
    } catch (Throwable t) {
      CamTexture.markUnavailable(t.toString());
      return false;
    } finally {
      // Shader colour, depth writes, culling and blending are restored even after a failure.
      RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
      RenderSystem.depthMask(true);
      RenderSystem.enableCull();
      RenderSystem.disableBlend();
    }
  }

  static void noteCamMethod(BlockPos cam, boolean textured) {
    if (cam == null) return;
    CamFeed f = FEEDS.get(cam.asLong());
    // Records how the frame was drawn (1 texture, 2 quad grid) for the camera cell's status line;
    // feeds not yet created are ignored.
    if (f != null) f.method = textured ? 1 : 2;
  }

  /** draws the frame as a grid of coloured quads, one per step x step block; returns the quad count */
  static int camImage(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float z, int[] pix,
      int step, float alpha, float gain) {
    // A null frame or a step below 1 draws nothing and reports zero quads.
    if (pix == null || step < 1) return 0;
    float gg = Mth.clamp(gain, 0f, 1f);
    // Trailing pixels that do not fill a whole step are dropped; 128 / 6 = 21 columns and 72 / 6 =
    // 12 rows give 252 quads.
    int cols = CAM_COLS / step, rows = CAM_ROWS / step;
    float cw = (x1 - x0) / cols, ch = (y1 - y0) / rows;
    // Each quad is shrunk by 12% on its right and bottom edges, leaving a thin gap between the
    // pixels.
    float gx = cw * 0.12f, gy = ch * 0.12f;
    for (int row = 0; row < rows; row++) {
      for (int c = 0; c < cols; c++) {
        int col = pix[row * step * CAM_COLS + c * step];
        // The block's top-left pixel stands for the block, but an entity dot anywhere inside it
        // replaces that colour.
        if (step > 1) {
          // keep entity markers visible when downsampling: hostile wins over player
          int pick = col;
          for (int j = 0; j < step; j++)
            for (int i = 0; i < step; i++) {
              int s = pix[(row * step + j) * CAM_COLS + c * step + i];
              if (s == PIX_HOT) pick = PIX_HOT;
              else if (s == PIX_MAN && pick != PIX_HOT) pick = PIX_MAN;
            }
          col = pick;
        }
        // Row 0 is drawn at the top edge y1 and rows go down from there.
        float px = x0 + c * cw, py = y1 - row * ch;
        quad(b, m, px, py - ch + gy, px + cw - gx, py, z, ((col >> 16) & 0xff) / 255f * gg,
            ((col >> 8) & 0xff) / 255f * gg, (col & 0xff) / 255f * gg, alpha);
      }
    }
    return cols * rows;
  }

  /**
   * Linear mix per channel, truncated; mixing 0x000000 and 0xffffff at 0.35 gives 89 in each
   * channel.
   */
  private static int mixRgb(int a, int b, float t) {
    int r = (int) (((a >> 16) & 0xff) * (1f - t) + ((b >> 16) & 0xff) * t);
    int g = (int) (((a >> 8) & 0xff) * (1f - t) + ((b >> 8) & 0xff) * t);
    int bl = (int) ((a & 0xff) * (1f - t) + (b & 0xff) * t);
    return (r << 16) | (g << 8) | bl;
  }

  private static int shadeRgb(int rgb, float k) {
    // The factor is clamped to 0..1, so shading only darkens.
    float kk = Mth.clamp(k, 0f, 1f);
    int r = (int) (((rgb >> 16) & 0xff) * kk), g = (int) (((rgb >> 8) & 0xff) * kk),
        b = (int) ((rgb & 0xff) * kk);
    return (r << 16) | (g << 8) | b;
  }

  private static float faceShade(Direction side) {
    // A hit with no face is shaded like a north or south face; east and west faces get 0.6.
    if (side == null) return 0.8f;
    return switch (side) {
      case UP -> 1f;
      case DOWN -> 0.5f;
      case NORTH, SOUTH -> 0.8f;
      default -> 0.6f;
    };
  }

  /** light level at the hit face, smoothstepped above a floor so dark areas stay visible */
  private static float spotLight(Level w, BlockPos bp, Direction side) {
    // Light at the block in front of the hit face, not inside the hit block, which is usually
    // dark.
    int lv;
    try {
      lv = w.getMaxLocalRawBrightness(side == null ? bp : bp.relative(side));
    } catch (Throwable t) {
      // A failed light lookup uses a fixed mid value.
      return 0.75f;
    }
    float f = Mth.clamp(lv / 15f, 0f, 1f);
    // Smoothstep of the light fraction: light 15 gives 1, light 0 gives 0.16, light 7.5 gives 0.16
    // + 0.84 * 0.5 = 0.58.
    float s = f * f * (3f - 2f * f);
    return SENSOR_FLOOR + (1f - SENSOR_FLOOR) * s;
  }

  /** brightness of the camera image from the light at the screen */
  static float screenGain(Level w, BlockPos screen) {
    // Missing arguments or a failed light lookup leave the image at full brightness.
    if (w == null || screen == null) return 1f;
    int lv;
    try {
      lv = w.getMaxLocalRawBrightness(screen);
    } catch (Throwable t) {
      return 1f;
    }
    float f = Mth.clamp(lv / 15f, 0f, 1f);
    float s = f * f * (3f - 2f * f);
    // Same curve as spotLight() with a higher floor: light 0 gives 0.34.
    return SCREEN_FLOOR + (1f - SCREEN_FLOOR) * s;
  }

  static Vec3 camEyePos(Level w, BlockPos at, float tickDelta) {
    // A live camera reports its own lens position; otherwise a point 1.06 blocks above the block
    // centre is used.
    if (w != null && w.getBlockEntity(at) instanceof ServoArmBlockEntity u && u.isCamera()) {
      return u.camLensPos(tickDelta);
    }
    return new Vec3(at.getX() + 0.5, at.getY() + CAM_EYE + 0.06, at.getZ() + 0.5);
  }

  static float camAxisPitch(Level w, BlockPos at, float tickDelta) {
    if (w != null && w.getBlockEntity(at) instanceof ServoArmBlockEntity u && u.isCamera()) {
      return u.camWorldPitch(tickDelta);
    }
    // Without a camera the view is level.
    return 0f;
  }

  static double camNearSkip() {
    return CAM_SELF_SKIP;
  }

  /** Renders the baked arm model for this mount and style, swung about the base joint, plus the
      glow ring at the end joint. */
  private static void swingArm(PoseStack ms, MultiBufferSource vcp, BlockState st, AttachFace face,
      GlassMonitorBlock.ArmSide side, GlassMonitorBlock.ArmStyle style, float[][] j, int[] pal,
      float sw, int light, int overlay) {
    // Rotates about the base joint only in x and z, so the arm's height is unchanged by the
    // swivel.
    Minecraft mc = Minecraft.getInstance();
    ms.pushPose();
    if (sw != 0f) {
      ms.translate(j[0][0], 0f, j[0][2]);
      ms.mulPose(Axis.YP.rotationDegrees(sw));
      ms.translate(-j[0][0], 0f, -j[0][2]);
    }
    // The arm model comes from the Fabric model manager under a path built from mount face, arm
    // side and style.
    BakedModel model = ((net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager)
        mc.getModelManager()).getModel(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
            "vectoritems", GlassMonitorArms.swingModel(face, side, style)));
    // A missing model is skipped; the glow ring is still drawn.
    if (model != null && model != mc.getModelManager().getMissingModel()) {
      ms.pushPose();
      // The pose is in model pixels; scaling by 16 gives the block units the block model renderer
      // works in.
      ms.scale(16f, 16f, 16f); // back to block units for the model renderer
      mc.getBlockRenderer().getModelRenderer().renderModel(ms.last(),
          vcp.getBuffer(RenderType.cutout()), st, model, 1f, 1f, 1f, light, overlay);
      ms.popPose();
    }

    // The ring is drawn directly with the tesselator, opaque and depth-tested, in the palette's
    // primary colour at the end joint.
    RenderSystem.disableBlend();
    RenderSystem.enableDepthTest();
    RenderSystem.depthMask(true);
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder gb =
        Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    // The ring's half height is 0.07 model pixels; its radius depends on the arm style.
    glowRing(gb, ms, j[2][0], j[2][1], j[2][2], GlassMonitorArms.ringRadius(style), 0.070f, pal[R_ICE]);
    Draw.flush(gb);
    ms.popPose();
  }

  private static void rig(PoseStack ms, AttachFace face, GlassMonitorBlock.Kind kind, int[] pal, float sw) {
    RenderSystem.disableBlend();
    RenderSystem.disableCull();
    RenderSystem.enableDepthTest();
    RenderSystem.depthMask(true);
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
        DefaultVertexFormat.POSITION_COLOR);
    for (float[] p : GlassMonitorBlock.baseBoxes(face))                // x0 y0 z0 x1 y1 z1 part
      box(b, ms.last(), p[0], p[1], p[2], p[3], p[4], p[5], MATERIAL[(int) p[6]]);
    for (float[] r : GlassMonitorBlock.baseRounds(face))               // cx cy cz r half axis part
      barrel(b, ms, r[0], r[1], r[2], (int) r[5], r[3], r[4], MATERIAL[(int) r[6]]);
    float[][] j = GlassMonitorBlock.joints(face);
    float[] h2 = GlassMonitorBlock.armHalf(0, kind);
    float[] h1 = GlassMonitorBlock.armHalf(1, kind);
    Draw.flush(b);

    // the arm swings about the base joint
    ms.pushPose();
    if (sw != 0f) {
      ms.translate(j[0][0], 0f, j[0][2]);
      ms.mulPose(Axis.YP.rotationDegrees(sw));
      ms.translate(-j[0][0], 0f, -j[0][2]);
    }
    b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    strut(b, ms, j[0], j[1], h2[0], h2[1], MATERIAL[0]);
    strut(b, ms, j[1], j[2], h1[0], h1[1], MATERIAL[0]);
    pivot(b, ms, j[0], 1, GlassMonitorBlock.pivotRadius(0, kind), h2[0] + 0.18f);
    pivot(b, ms, j[1], 1, GlassMonitorBlock.pivotRadius(1, kind), h1[0] + 0.18f);
    float wr = 0.52f * kind.gauge;
    barrel(b, ms, j[2][0], j[2][1], j[2][2], 0, wr, 0.62f * kind.gauge, MATERIAL[2]);
    Draw.flush(b);
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder gb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    glowRing(gb, ms, j[2][0], j[2][1], j[2][2], wr * 1.1f, 0.13f * kind.gauge, pal[R_ICE]);
    Draw.flush(gb);
    ms.popPose();
    RenderSystem.enableCull();
  }

  private static void head(PoseStack ms, GlassMonitorBlock.Kind kind) {
    RenderSystem.disableBlend();
    RenderSystem.disableCull();
    RenderSystem.enableDepthTest();
    RenderSystem.depthMask(true);
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    ms.pushPose();
    ms.mulPose(Axis.YP.rotationDegrees(180f));
    ms.scale(V, V, V);
    float g = kind.gauge;
    barrel(b, ms, 0f, 0f, -0.9f, 2, 0.52f * g, 0.9f, MATERIAL[2]);
    ms.popPose();
    Draw.flush(b);
    RenderSystem.enableCull();
  }

  /** box from {@code a} to {@code c}: yaw toward c, then tip +Y onto the segment */
  private static void strut(BufferBuilder b, PoseStack ms, float[] a, float[] c, float hx, float hz, int rgb) {
    float dx = c[0] - a[0], dy = c[1] - a[1], dz = c[2] - a[2];
    float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
    if (len < 1e-4f) return;
    ms.pushPose();
    ms.translate(a[0], a[1], a[2]);
    float horiz = Mth.sqrt(dx * dx + dz * dz);
    if (horiz > 1e-5f) ms.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(Math.atan2(dx, dz))));
    ms.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(Math.atan2(horiz, dy))));
    box(b, ms.last(), -hx, 0f, -hz, hx, len, hz, rgb);
    ms.popPose();
  }

  /** four-sided prism (a square turned 45 degrees) along axis 0=X, 1=Y, 2=Z, with capped ends */
  private static void barrel(BufferBuilder b, PoseStack ms, float cx, float cy, float cz, int axis, float r,
      float half, int rgb) {
    final int N = 4;
    final double PHASE = Math.PI / 4;
    Matrix4f m = ms.last().pose();
    Matrix3f nm = ms.last().normal();
    float[] px = new float[N + 1], py = new float[N + 1];
    for (int i = 0; i <= N; i++) {
      double a = PHASE + i * (Math.PI * 2 / N);
      px[i] = (float) (Math.cos(a) * r);
      py[i] = (float) (Math.sin(a) * r);
    }
    for (int i = 0; i < N; i++) {
      float u0 = px[i], v0 = py[i], u1 = px[i + 1], v1 = py[i + 1];
      float nu = (u0 + u1) * 0.5f / r, nv = (v0 + v1) * 0.5f / r;
      switch (axis) {
        case 0 -> face(b, m, nm, rgb, 0f, nu, nv, cx - half, cy + u0, cz + v0, cx + half, cy + u0, cz + v0,
            cx + half, cy + u1, cz + v1, cx - half, cy + u1, cz + v1);
        case 1 -> face(b, m, nm, rgb, nu, 0f, nv, cx + u0, cy - half, cz + v0, cx + u0, cy + half, cz + v0,
            cx + u1, cy + half, cz + v1, cx + u1, cy - half, cz + v1);
        default -> face(b, m, nm, rgb, nu, nv, 0f, cx + u0, cy + v0, cz - half, cx + u1, cy + v1, cz - half,
            cx + u1, cy + v1, cz + half, cx + u0, cy + v0, cz + half);
      }
    }
    // end caps: one degenerate quad (centre + edge) per side
    for (int side = 0; side < 2; side++) {
      float d = side == 0 ? -half : half;
      float sn = side == 0 ? -1f : 1f;
      for (int i = 0; i < N; i++) {
        float u0 = px[i], v0 = py[i], u1 = px[i + 1], v1 = py[i + 1];
        switch (axis) {
          case 0 -> face(b, m, nm, rgb, sn, 0f, 0f, cx + d, cy, cz, cx + d, cy + u0, cz + v0, cx + d, cy + u1,
              cz + v1, cx + d, cy + u1, cz + v1);
          case 1 -> face(b, m, nm, rgb, 0f, sn, 0f, cx, cy + d, cz, cx + u0, cy + d, cz + v0, cx + u1, cy + d,
              cz + v1, cx + u1, cy + d, cz + v1);
          default -> face(b, m, nm, rgb, 0f, 0f, sn, cx, cy, cz + d, cx + u0, cy + v0, cz + d, cx + u1,
              cy + v1, cz + d, cx + u1, cy + v1, cz + d);
        }
      }
    }
  }

  private static void pivot(BufferBuilder b, PoseStack ms, float[] p, int axis, float r, float half) {
    barrel(b, ms, p[0], p[1], p[2], axis, r, half, MATERIAL[2]);
  }

  /** two crossed glow boxes forming a ring around (cx, cy, cz) */
  private static void glowRing(BufferBuilder b, PoseStack ms, float cx, float cy, float cz, float r,
      float halfH, int rgb) {
    ms.pushPose();
    ms.translate(cx, cy, cz);
    // The first box is axis aligned; the second is the same box turned 45 degrees about Y,
    // together making an eight-cornered outline.
    glowBox(b, ms.last(), -r, -halfH, -r, r, halfH, r, rgb);
    ms.mulPose(Axis.YP.rotationDegrees(45f));
    glowBox(b, ms.last(), -r, -halfH, -r, r, halfH, r, rgb);
    ms.popPose();
  }

  /** bowed cable from {@code a} to {@code c} in the Y/Z plane, built from four struts */
  private static void conduit(BufferBuilder b, PoseStack ms, float[] a, float[] c, float xoff, float bow,
      boolean awayFromScreen, float r, int rgb) {
    float dy = c[1] - a[1], dz = c[2] - a[2];
    float len = Mth.sqrt(dy * dy + dz * dz);
    if (len < 1e-4f) return;
    float py = dz / len, pz = -dy / len; // perpendicular to the chord
    float sign = awayFromScreen ? (pz >= 0f ? 1f : -1f) : (py <= 0f ? 1f : -1f);
    float[] prev = null;
    for (int i = 0; i <= 4; i++) {
      float t = i / 4f;
      float k = bow * sign * 4f * t * (1f - t); // parabolic bow, peak at mid-span
      float[] p = { a[0] + xoff, a[1] + dy * t + py * k, a[2] + dz * t + pz * k };
      if (prev != null) strut(b, ms, prev, p, r, r, rgb);
      prev = p;
    }
  }

  /** six-sided box shaded by {@link #face} */
  private static void box(BufferBuilder b, PoseStack.Pose e, float x0, float y0, float z0, float x1,
      float y1, float z1, int rgb) {
    Matrix4f m = e.pose();
    Matrix3f nm = e.normal();
    face(b, m, nm, rgb,  0,  1,  0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0); // top
    face(b, m, nm, rgb,  0, -1,  0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // bottom
    face(b, m, nm, rgb,  0,  0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0); // -Z
    face(b, m, nm, rgb,  0,  0,  1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // +Z
    face(b, m, nm, rgb, -1,  0,  0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // -X
    face(b, m, nm, rgb,  1,  0,  0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1); // +X
  }

  /** six-sided box in a flat unlit colour */
  private static void glowBox(BufferBuilder b, PoseStack.Pose e, float x0, float y0, float z0, float x1,
      float y1, float z1, int rgb) {
    // Unpacks the colour once and uses it unshaded on all six faces.
    Matrix4f m = e.pose();
    float r = ((rgb >> 16) & 0xff) / 255f, g = ((rgb >> 8) & 0xff) / 255f, bl = (rgb & 0xff) / 255f;
    flat(b, m, r, g, bl, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
    flat(b, m, r, g, bl, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
    flat(b, m, r, g, bl, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
    flat(b, m, r, g, bl, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
    flat(b, m, r, g, bl, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
    flat(b, m, r, g, bl, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
  }

  /**
   * Writes one fully opaque quad in the given colour.
   */
  private static void flat(BufferBuilder b, Matrix4f m, float r, float g, float bl, float ax, float ay, float az,
      float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
    b.addVertex(m, ax, ay, az).setColor(r, g, bl, 1f);
    b.addVertex(m, bx, by, bz).setColor(r, g, bl, 1f);
    b.addVertex(m, cx, cy, cz).setColor(r, g, bl, 1f);
    b.addVertex(m, dx, dy, dz).setColor(r, g, bl, 1f);
  }

  /** one quad lit by the fixed directional light on its transformed normal */
  private static void face(BufferBuilder b, Matrix4f m, Matrix3f nm, int rgb,
      float nx, float ny, float nz, float ax, float ay, float az, float bx, float by, float bz,
      float cx, float cy, float cz, float dx, float dy, float dz) {
    NORMAL.set(nx, ny, nz);
    nm.transform(NORMAL).normalize();
    float dot = NORMAL.x * LIGHT[0] + NORMAL.y * LIGHT[1] + NORMAL.z * LIGHT[2];
    float lum = AMBIENT + (1f - AMBIENT) * Math.max(0f, dot);
    float r = ((rgb >> 16) & 255) / 255f * lum, g = ((rgb >> 8) & 255) / 255f * lum,
        bl = (rgb & 255) / 255f * lum;
    b.addVertex(m, ax, ay, az).setColor(r, g, bl, 1f);
    b.addVertex(m, bx, by, bz).setColor(r, g, bl, 1f);
    b.addVertex(m, cx, cy, cz).setColor(r, g, bl, 1f);
    b.addVertex(m, dx, dy, dz).setColor(r, g, bl, 1f);
  }

  private static void glass(PoseStack ms, float clock, BlockPos at, int[] pal,
      GlassMonitorBlock.Kind kind) {
    // Blending on and depth writes off for the translucent panes; everything is restored at the
    // end of the method.
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.disableCull();
    RenderSystem.depthMask(false);            // translucent glass must not hide the readout
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
        DefaultVertexFormat.POSITION_COLOR);
    Matrix4f m = ms.last().pose();
    // The glass overhangs the screen size by 1 mm on each side.
    float hw = kind.screenW / 2f + 0.001f, hh = kind.screenH / 2f + 0.001f;

    float ht = Z_GLASS;
    float[] ic = palF(pal, R_ICE);
    // tinted panes on both faces of the glass
    quad(b, m, -hw, -hh,  hw, hh, ht, 0.040f, 0.070f, 0.090f, 0.10f);
    quad(b, m, -hw, -hh,  hw, hh, -ht, 0.030f, 0.055f, 0.075f, 0.07f);
    // rim lines in the palette's primary colour
    edge(b, m, -hw,  hh,  hw,  hh, ht, ic[0], ic[1], ic[2], 0.50f);
    // The top rim is brightest; the bottom rim uses 70% of the colour and the sides 80%.
    edge(b, m, -hw, -hh,  hw, -hh, ht, ic[0] * 0.7f, ic[1] * 0.7f, ic[2] * 0.7f, 0.38f);
    edge(b, m, -hw, -hh, -hw,  hh, ht, ic[0] * 0.80f, ic[1] * 0.80f, ic[2] * 0.80f, 0.34f);
    edge(b, m,  hw, -hh,  hw,  hh, ht, ic[0] * 0.80f, ic[1] * 0.80f, ic[2] * 0.80f, 0.34f);
    // slow scan line sweeping down the glass
    float t = (clock * 0.0035f + hash01(at, 0x51ED270B)) % 1f;
    float sy = hh - t * kind.screenH;
    quad(b, m, -hw, sy - 0.0015f,  hw, sy + 0.0015f, Z_BASE, ic[0], ic[1], ic[2], 0.16f);
    Draw.flush(b);
    // Restores the state this method changed so the next draw starts from the usual opaque state.
    RenderSystem.depthMask(true);
    RenderSystem.enableCull();
    RenderSystem.disableBlend();
  }

  /** lays out the headline and the cell grid, including the camera image, then the text */
  private static void content(PoseStack ms, MultiBufferSource vcp, Ctx cx, float clock, int[] pal) {
    Minecraft mc = cx.mc;
    LocalPlayer pl = cx.pl;
    BlockPos at = cx.at;
    GlassMonitorBlock.Kind kind = cx.kind;
    Font tr = mc.font;

    float sw = kind.screenW, sh = kind.screenH;
    float hw = sw / 2f, hh = sh / 2f;
    // Layout fractions of the screen height; for a 1 m tall screen with two rows, ch = (1 - 0.1 -
    // 0.12 - 0.027) / 2, about 0.376 m.
    float margin = sh * 0.05f, head = sh * 0.12f, gap = sh * 0.027f;
    // Cell width leaves both margins and one gap between each pair of columns.
    float cw = (sw - margin * 2f - gap * (kind.cols - 1)) / kind.cols;
    float ch = (sh - margin * 2f - head - gap * (kind.rows - 1)) / kind.rows;

    float[] ic = palF(pal, R_ICE);
    boolean online = cx.online;

    // resolve the visible cells; a cell with no data stays quiet
    int[] pool = new int[POOL_MAX];
    // pool() always puts the camera first, so camFirst holds whenever the pool is non-empty.
    int poolSize = pool(pool, cx);
    int n = kind.cells();
    int[] ids = new int[n];
    String[][][] cells = new String[n][][];
    boolean camFirst = poolSize > 0 && pool[0] == LINK_CAM;
    for (int i = 0; i < n; i++) {
      // Cell 0 is pinned to the camera on every screen and the rest of the pool is dealt round the
      // run: with a run of 2, index 0 gets pool entries 1, 3, 5 and index 1 gets 2, 4, 6.
      int q = camFirst ? (i - 1) * cx.count + cx.index + 1 : i * cx.count + cx.index; // dealt across the linked screens, after the pinned camera
      ids[i] = camFirst && i == 0 ? LINK_CAM : q < poolSize ? pool[q] : CELL_QUIET;
      // A builder that returns null, or an index past the pool, leaves the cell quiet.
      cells[i] = ids[i] == CELL_QUIET ? null : cell(ids[i], cx);
      if (cells[i] == null) { ids[i] = CELL_QUIET; }
    }
    Matrix4f m0 = ms.last().pose();
    boolean camTex = false;
    BlockPos thumbCam = camThumbPos(cx);
    int camIdx = -1;
    for (int i = 0; i < n; i++) {
      if (ids[i] == LINK_CAM) { camIdx = i; break; }
    }
    // The textured image uses its own shader and texture, so it is drawn before the colour batch
    // is started.
    if (camIdx >= 0 && camThumb(cx) != null) {
      float tx0 = -hw + margin + (camIdx % kind.cols) * (cw + gap);
      float tyTop = hh - margin - head - (camIdx / kind.cols) * (ch + gap);
      // The image is inset 8 mm at the sides and 6 mm at the top and bottom of the cell and sits
      // on the base layer.
      camTex = camImageTextured(m0, tx0 + 0.008f, tyTop - ch + 0.006f, tx0 + cw - 0.008f, tyTop - 0.006f,
          Z_BASE, cx.w, thumbCam, 0.72f, screenGain(cx.w, cx.at));
      noteCamMethod(thumbCam, camTex);
    }

    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.disableCull();
    RenderSystem.depthMask(false);
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
        DefaultVertexFormat.POSITION_COLOR);
    Matrix4f m = m0;

    // headline rule and the link status light
    float ruleY = hh - margin - head + head * 0.19f;
    quad(b, m, -hw + margin, ruleY, hw - margin, ruleY + 0.0025f, Z_RULE,
        ic[0], ic[1], ic[2], 0.55f);
    float[] ac = palF(pal, R_HOT);
    // Pulses alpha between 0.10 and 0.80 when online, with a per-block phase; offline it stays at
    // 0.18.
    float pulse = 0.45f + 0.35f * Mth.sin(clock * 0.060f + hash01(at, 0x27D4EB2F) * 6.283f);
    quad(b, m, hw - margin - 0.020f, hh - margin - 0.028f, hw - margin,
        hh - margin - 0.008f, Z_RULE, ac[0], ac[1], ac[2], online ? pulse : 0.18f);

    // cell corners, vitals bars and the camera cell
    for (int i = 0; i < n; i++) {
      float x0 = -hw + margin + (i % kind.cols) * (cw + gap);
      float yTop = hh - margin - head - (i / kind.cols) * (ch + gap);
      // Quiet cells keep dim corners so the grid stays visible.
      corners(b, m, x0, yTop - ch, x0 + cw, yTop, ic, ids[i] == CELL_QUIET ? 0.22f : 0.62f);
      // Vitals gauges are drawn beside that cell's text.
      if (ids[i] == CELL_VITALS) bars(b, m, x0, yTop, cw, pl, pal);
      if (ids[i] == LINK_CAM) {
        // Without a texture the frame goes into the same colour batch as a quad grid.
        if (!camTex) {
          // no texture: draw the frame as a grid of coloured quads
          int q = camImage(b, m, x0 + 0.008f, yTop - ch + 0.006f, x0 + cw - 0.008f, yTop - 0.006f, Z_BASE,
              camThumb(cx), THUMB_STEP, 0.58f, screenGain(cx.w, cx.at));
          if (q > 0) noteCamMethod(thumbCam, false);
        }
        recDot(b, m, x0 + cw, yTop, clock);
      }
    }
    // All colour quads of the readout are drawn here, before the text.
    Draw.flush(b);
    RenderSystem.depthMask(true);
    RenderSystem.enableCull();
    RenderSystem.disableBlend();

    // text pass
    text(ms, vcp, tr, -hw + margin, hh - margin, head * 0.056f, sw * 0.62f,
        new String[][] { { headline(kind, cx.index, cx.count), "ice" } }, pal);
    // SMALL screens show only the headline.
    if (kind != GlassMonitorBlock.Kind.SMALL) {
      String stat = online ? "LINK ONLINE" : "LINK STANDBY";
      // Width of the status text at scale 0.003, used to right-align it against the status light.
      float sw2 = tr.width(stat) * 0.003f;
      text(ms, vcp, tr, hw - margin - sw2 - 0.024f, hh - margin, 0.003f, sw * 0.30f,
          new String[][] { { stat, online ? "ice" : "ink" } }, pal);
    }
    for (int i = 0; i < n; i++) {
      if (cells[i] == null) continue;
      float x0 = -hw + margin + (i % kind.cols) * (cw + gap);
      float yTop = hh - margin - head - (i / kind.cols) * (ch + gap);
      // Cell text starts 12 mm in from the cell edge and is shrunk if it would be wider than the
      // cell minus 24 mm.
      text(ms, vcp, tr, x0 + 0.012f, yTop - 0.01f, TXT, cw - 0.024f, cells[i], pal);
    }
  }

  private static String headline(GlassMonitorBlock.Kind kind, int index, int count) {
    // A run shows a 1-based position: the second of three WIDE monitors reads "VX CONTROL 2/3".
    String id = count > 1 ? switch (kind) {
      case SMALL -> "SIGN " + (index + 1) + "/" + count;
      case WIDE  -> "VX CONTROL " + (index + 1) + "/" + count;
      default    -> "VX MONITOR " + (index + 1) + "/" + count;
    } : switch (kind) {
      case SMALL -> "VX SIGNAGE";
      case WIDE  -> "VX CONTROL SURFACE";
      default    -> "VX GLASS MONITOR";
    };
    return id;
  }

  private static String[][] cell(int id, Ctx cx) {
    // Ids from 17 up are detail cells, looked up as detail(id - 17); an unknown id gives null,
    // which content() treats as quiet.
    return id >= DETAIL_BASE ? detail(id - DETAIL_BASE, cx) : switch (id) {
      case CELL_NAV -> navCell(cx.pl, cx.w);
      case CELL_CHRONO -> chronoCell(cx.w);
      case CELL_VITALS -> vitalsCell(cx.pl);
      case CELL_THREAT -> threatCell(cx.pl, cx.w, cx.at);
      case CELL_STORAGE -> storageCell(cx.online);
      case CELL_SYSTEM -> systemCell(cx.at, cx.face, cx.dir, cx.online);
      case CELL_LINK -> linkCell(cx.index, cx.count);
      case CELL_MOTION -> motionCell(cx.pl);
      case CELL_GEAR -> gearCell(cx.pl);
      case CELL_ENV -> envCell(cx.w, cx.at, cx.pl);
      case CELL_CREW -> xpCell(cx.pl);
      case CELL_PERF -> perfCell(cx.mc);
      case LINK_CRAFT -> craftCell(cx);
      case LINK_MAT -> matCell(cx);
      case LINK_HUD -> hudCell();
      case LINK_CAM -> camCell(cx);
      case LINK_MACHINE -> machineryCell(cx);
      default -> null;
    };
  }

  /** Cell order: camera, linked devices, then the base and detail cells. */
  private static int pool(int[] out, Ctx cx) {
    int n = 0;
    // The camera is always offered first, whether or not a camera is linked; camCell() shows the
    // missing-camera text.
    out[n++] = LINK_CAM;
    if (cx.link.bench != null) out[n++] = LINK_CRAFT;
    if (cx.link.mat != null) out[n++] = LINK_MAT;
    if (cx.link.motion) out[n++] = LINK_MACHINE;
    if (cx.online) out[n++] = LINK_HUD;
    for (int i = 0; i < CELL_COUNT; i++) out[n++] = i;      // base readouts
    for (int i = 0; i < 12; i++) out[n++] = DETAIL_BASE + i; // detail readouts
    // At most 1 + 4 + 12 + 12 = 29 entries.
    return n;
  }

  // ==== linked-device cells ================================================================

  private static String[][] craftCell(Ctx cx) {
    // A bench that is gone gives null, so the cell turns quiet.
    if (cx.link.bench == null || !(cx.w.getBlockEntity(cx.link.bench) instanceof HoloWorkbenchBlockEntity be)) return null;
    ItemStack out = be.getResult();
    int filled = be.filledSlots();
    java.util.List<String[]> lines = new java.util.ArrayList<>();
    // The header turns hot when the grid matches a recipe.
    lines.add(new String[] { "CRAFT", out.isEmpty() ? "ice" : "hot" });
    if (filled == 0) {
      lines.add(new String[] { "GRID EMPTY", "ink" });
      lines.add(new String[] { "AWAITING STOCK", "ink" });
      return lines.toArray(new String[0][]);
    }
    lines.add(new String[] { loadLabel(be, filled), "white" });
    if (out.isEmpty()) {
      lines.add(new String[] { "NO MATCH", "hot" });
    } else {
      lines.add(new String[] { "-> " + trim(name(out), 12), "white" });
      lines.add(new String[] { "READY x" + be.batchCount(), "ink" });
    }
    return lines.toArray(new String[0][]);
  }

  private static String loadLabel(HoloWorkbenchBlockEntity be, int filled) {
    for (int i = 0; i < HoloWorkbenchBlockEntity.SLOTS; i++) {
      ItemStack st = be.getItem(i);
      // Names the first filled slot and counts the others, for example "IRON INGOT +2" for three
      // filled slots.
      if (!st.isEmpty()) return trim(name(st), 12) + (filled > 1 ? " +" + (filled - 1) : "");
    }
    // Reached only when the count says slots are filled but no slot holds an item.
    return filled + " / 9";
  }

  private static String[][] matCell(Ctx cx) {
    if (cx.link.mat == null || !(cx.w.getBlockEntity(cx.link.mat) instanceof HoloMatBlockEntity be)) return null;
    ItemStack solution = be.result();
    ItemStack subject = solution;
    if (subject.isEmpty()) {
      // Without a solution the first filled slot names the subject.
      for (int i = 0; i < HoloMatBlockEntity.SLOTS && subject.isEmpty(); i++) subject = be.getItem(i);
    }
    java.util.List<String[]> lines = new java.util.ArrayList<>();
    lines.add(new String[] { "HOLO MAT", "ice" });
    lines.add(new String[] { subject.isEmpty() ? "STANDBY" : trim(name(subject), 13),
        subject.isEmpty() ? "ink" : "white" });
    lines.add(new String[] { "ROT " + be.rotationDeg() + "°", "white" });
    lines.add(new String[] { solution.isEmpty() ? be.filledSlots() + " / 9 LOADED" : "SOLUTION LOCKED",
        solution.isEmpty() ? "ink" : "ice" });
    return lines.toArray(new String[0][]);
  }

  private static String[][] hudCell() {
    HoloTheme.Def d = HoloTheme.current();
    return new String[][] { { "HOLO LINK", "ice" }, { "ONLINE", "white" },
        { trim(d.label(), 13), "white" }, { "THEME " + d.key().toUpperCase(), "ink" } };
  }

  /** Nearest machinery contacts reported by MotionLink. */
  private static String[][] machineryCell(Ctx cx) {
    // Contacts are those fetched by links() for the run's middle, not for this block.
    java.util.List<MotionLink.Contact> all = cx.link.machines;
    java.util.List<String[]> out = new java.util.ArrayList<>();
    if (all == null || all.isEmpty()) {
      out.add(new String[] { "MACHINERY", "ice" });
      out.add(new String[] { "NONE IN RANGE", "ink" });
      out.add(new String[] { "R64  SWEEPING", "ink" });
      return out.toArray(new String[0][]);
    }
    // Distances and bearings are measured from this monitor's block centre.
    double ox = cx.at.getX() + 0.5, oy = cx.at.getY() + 0.5, oz = cx.at.getZ() + 0.5;
    java.util.List<MotionLink.Contact> sorted = new java.util.ArrayList<>(all);
    sorted.sort((a, b) -> Double.compare(d2(a, ox, oy, oz), d2(b, ox, oy, oz)));
    out.add(new String[] { "MACHINERY " + sorted.size(), "ice" });
    for (int i = 0; i < Math.min(MACHINE_SHOWN, sorted.size()); i++) {
      MotionLink.Contact c = sorted.get(i);
      out.add(new String[] { contactLine(c, ox, oy, oz), "white" });
      // Only the nearest contact gets a bearing and speed line.
      if (i <= 0) {
        // bearing and speed of the nearest contact
        float yaw = (float) Math.toDegrees(Math.atan2(-(c.x() - ox), c.z() - oz));
        // A contact counts as moving above 0.05; without a known speed only the bearing is shown.
        boolean known = c.hasSpeed(), moving = known && c.speed() > 0.05;
        out.add(new String[] { "  " + compass(yaw) + (known ? String.format("  %.1fM/S", c.speed()) : ""),
            moving ? "ice" : "ink" });
      }
    }
    // A single contact also gets its altitude.
    if (sorted.size() == 1) out.add(new String[] { String.format("  ALT %.0fM", sorted.get(0).y()), "ink" });
    return out.toArray(new String[0][]);
  }

  private static String contactLine(MotionLink.Contact c, double ox, double oy, double oz) {
    // Blank or missing names read as "UNNAMED"; names are cut to six characters.
    String nm = c.name() == null || c.name().isBlank() ? "UNNAMED" : c.name();
    return MotionLink.tag(c.kind()) + " " + trim(nm, 6) + String.format("  %.0fM", Math.sqrt(d2(c, ox, oy, oz)));
  }

  private static double d2(MotionLink.Contact c, double ox, double oy, double oz) {
    double dx = c.x() - ox, dy = c.y() - oy, dz = c.z() - oz;
    return dx * dx + dy * dy + dz * dz;
  }

  // ==== camera cells =======================================================================

  public static String[][] cameraLines(Level w, BlockPos camPos) {
    // Returns null unless the position holds a camera.
    if (camPos == null || !(w.getBlockEntity(camPos) instanceof ServoArmBlockEntity u) || !u.isCamera()) return null;
    float yaw = u.camWorldYaw(1f);
    boolean rec = u.recording();
    // Reading the lines also keeps the feed wanted and refreshes its summary once per second.
    CamFeed f = feed(w, camPos, yaw, rec);
    java.util.List<String[]> lines = new java.util.ArrayList<>();
    lines.add(new String[] { rec ? "REC" : "STANDBY", rec ? "hot" : "ink" });
    lines.add(new String[] { "PAN " + (yaw >= 0f ? "+" : "") + (int) yaw + "° " + compass(yaw), "white" });
    if (!rec) {
      lines.add(new String[] { "NO SIGNAL", "ink" });
      lines.add(new String[] { "SNEAK+USE ON U", "ink" });
      return lines.toArray(new String[0][]);
    }
    if (f.subject != null) {
      lines.add(new String[] { trim(f.subject, 12) + "  " + fmt1(f.dist) + "m", "white" });
    } else if (f.event != null && w.getGameTime() - f.eventAt < CAM_LOG_KEEP) {
      // The event age is shown in whole seconds, ticks divided by 20.
      lines.add(new String[] { "LAST " + trim(f.event, 10) + "  " + (w.getGameTime() - f.eventAt) / 20L + "s",
          "ink" });
    } else {
      lines.add(new String[] { "FIELD CLEAR", "ink" });
    }
    lines.add(new String[] { "P" + f.players + "  H" + f.hostiles + "  S" + f.stores + "  F" + f.furnaces,
        f.hostiles > 0 ? "hot" : "ice" });
    return lines.toArray(new String[0][]);
  }

  public static BlockPos nearestCamera(Level w, BlockPos from, int radius) {
    // Uses a throwaway LinkSet, so the scan neither reads nor fills the cache.
    LinkSet ls = new LinkSet();
    scanLinks(w, from, radius, ls);
    return ls.cam;
  }

  private static String[][] camCell(Ctx cx) {
    // No camera in range: if a last camera left a frame, the cell says the signal is lost and
    // holds it.
    if (cx.link.cam == null) {
      if (cx.link.lastCam != null && cameraFrame(cx.w, cx.link.lastCam) != null)
        return new String[][] { { "CAM LINK", "ice" }, { "SIGNAL LOST", "hot" }, { "LAST FRAME HELD", "ink" } };
      return new String[][] { { "CAM LINK", "ice" }, { "NO CAMERA", "ink" }, { "NEED U IN 24m", "ink" } };
    }
    // The linked position still holds a camera.
    if (cx.w.getBlockEntity(cx.link.cam) instanceof ServoArmBlockEntity u && u.isCamera()) {
      float yaw = u.camWorldYaw(1f);
      boolean rec = u.recording();
      CamFeed f = feed(cx.w, cx.link.cam, yaw, rec);
      java.util.List<String[]> lines = new java.util.ArrayList<>();
      lines.add(new String[] { (rec ? "CAM U REC" : "CAM U IDLE") + camTag(cx.w, cx.link.cam, camThumb(cx)),
          rec ? "hot" : "ink" });
      lines.add(new String[] { "PAN " + (yaw >= 0f ? "+" : "") + (int) yaw + "° " + compass(yaw), "white" });
      if (!rec) {
        lines.add(new String[] { "POWER DOWN", "ink" });
        lines.add(new String[] { "NO SIGNAL", "ink" });
        return lines.toArray(new String[0][]);
      }
      if (f.subject != null) {
        lines.add(new String[] { trim(f.subject, 10) + " " + fmt1(f.dist) + "m", "white" });
      } else if (f.event != null && cx.w.getGameTime() - f.eventAt < CAM_LOG_KEEP) {
        lines.add(new String[] { "LAST " + trim(f.event, 8) + " " + (cx.w.getGameTime() - f.eventAt) / 20L + "s",
            "ink" });
      } else {
        lines.add(new String[] { "FIELD CLEAR", "ink" });
      }
      lines.add(new String[] { "P" + f.players + " H" + f.hostiles + " S" + f.stores + " F" + f.furnaces,
          f.hostiles > 0 ? "hot" : "ice" });
      return lines.toArray(new String[0][]);
    }
    // The block at the linked position is no longer a camera.
    return new String[][] { { "CAM LINK", "ice" }, { "SIGNAL LOST", "hot" },
        { cameraFrame(cx.w, cx.link.cam) != null ? "LAST FRAME HELD" : "LOST", "ink" } };
  }

  /** frame size and drawing method shown after the camera state */
  private static String camTag(Level w, BlockPos cam, int[] px) {
    if (px == null) {
      // No frame to show: the tag reports the age of the last finished frame in seconds, if any.
      long age = frameAge(w, cam);
      return age < 0 ? "  NOFRM" : "  NOFRM " + age / 20L + "s";
    }
    CamFeed f = cam == null ? null : FEEDS.get(cam.asLong());
    int method = f == null ? 0 : f.method;
    if (method == 1) return "  " + px.length + "p TEX";
    // With the default grid this reads "9216p Q252": 128 x 72 pixels and 21 x 12 quads.
    if (method == 2) return "  " + px.length + "p Q" + CAM_COLS / THUMB_STEP * (CAM_ROWS / THUMB_STEP);
    return "  " + px.length + "p";
  }

  /** the camera's feed, rescanning its view summary once per CAM_PERIOD */
  private static CamFeed feed(Level w, BlockPos at, float yaw, boolean rec) {
    long now = System.nanoTime();
    long key = at.asLong();
    CamFeed f = FEEDS.get(key);
    if (f == null) {
      f = new CamFeed();
      f.expires = now;
      FEEDS.put(key, f);
    }
    // Like cameraFrame(), each call keeps the camera wanted for 40 more ticks.
    f.want = w.getGameTime() + CAM_WANT_KEEP;
    if (now - f.expires >= 0) {
      f.expires = now + CAM_PERIOD;
      // An idle camera keeps its last counts and subject until it records again.
      if (rec) scanView(w, at, yaw, f);
    }
    // Above 64 feeds, those whose summary deadline is more than 20 s past are dropped and their
    // textures disposed.
    if (FEEDS.size() > 64) {
      FEEDS.entrySet().removeIf(e -> {
        if (now - e.getValue().expires <= CAM_PERIOD * 20) return false;
        if (e.getValue().tex != null) e.getValue().tex.dispose();
        return true;
      });
    }
    return f;
  }

  /** counts players, hostiles, containers and furnaces inside the camera's viewing cone */
  private static void scanView(Level w, BlockPos at, float yaw, CamFeed f) {
    // The summary is taken from one block above the block centre, not from the lens.
    double ox = at.getX() + 0.5, oy = at.getY() + 1.0, oz = at.getZ() + 0.5;
    double r = Math.toRadians(yaw);
    double fx = -Math.sin(r), fz = Math.cos(r);
    int players = 0, hostiles = 0;
    String subject = null;
    double best = Double.MAX_VALUE;
    boolean bestHostile = false;
    // A 32 by 32 block area from 5 below to 6 above the origin; inView() trims it to the 16 block
    // cone.
    AABB box = new AABB(ox - 16.0, oy - 5.0, oz - 16.0, ox + 16.0, oy + 6.0, oz + 16.0);
    for (Entity e : w.getEntities((Entity) null, box, Entity::isAlive)) {
      boolean foe = e instanceof Monster;
      boolean man = e instanceof Player;
      if (!foe && !man) continue;
      double d = inView(e.getX() - ox, e.getZ() - oz, fx, fz);
      if (d < 0.0) continue;
      if (foe) hostiles++;
      else players++;
      // hostiles take priority as the subject, then the nearest
      if (foe && !bestHostile || foe == bestHostile && d < best) {
        best = d;
        bestHostile = foe;
        subject = e.getName().getString().toUpperCase();
      }
    }
    int stores = 0, furnaces = 0;
    // Containers and furnaces are counted from chunks within 16 blocks, using the same horizontal
    // cone.
    int cr = 16;
    for (int cx = (at.getX() - cr) >> 4; cx <= (at.getX() + cr) >> 4; cx++)
      for (int cz = (at.getZ() - cr) >> 4; cz <= (at.getZ() + cr) >> 4; cz++) {
        LevelChunk ch = w.getChunk(cx, cz);
        for (Map.Entry<BlockPos, BlockEntity> e : ch.getBlockEntities().entrySet()) {
          BlockEntity be = e.getValue();
          boolean store = be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity
              || be instanceof ShulkerBoxBlockEntity;
          boolean fire = be instanceof AbstractFurnaceBlockEntity;
          if (!store && !fire) continue;
          BlockPos p = e.getKey();
          if (inView(p.getX() + 0.5 - ox, p.getZ() + 0.5 - oz, fx, fz) < 0.0) continue;
          if (store) stores++;
          else furnaces++;
        }
      }
    // An event is logged when hostiles or players appear after a summary with none; hostiles win
    // if both appear at once.
    if (hostiles > 0 && f.hostiles == 0) {
      f.event = "HOSTILE";
      f.eventAt = w.getGameTime();
    } else if (players > 0 && f.players == 0) {
      f.event = "PLAYER";
      f.eventAt = w.getGameTime();
    }
    f.players = players;
    f.hostiles = hostiles;
    f.stores = stores;
    f.furnaces = furnaces;
    f.subject = subject;
    f.dist = subject == null ? 0.0 : best;
  }

  /** horizontal distance if the offset lies inside the viewing cone, else -1 */
  private static double inView(double dx, double dz, double fx, double fz) {
    double d = Math.sqrt(dx * dx + dz * dz);
    // Facing yaw 0 gives forward (0, 1); an offset (5, 5) has d = 7.07 and cosine 0.707 above
    // 0.643, so it returns 7.07, while (10, 2) has cosine 0.196 and returns -1.
    if (!(d > CAM_RANGE) && !(d < 1e-4)) {
      return (dx * fx + dz * fz) / d < CAM_COS_HALF ? -1.0 : d;
    }
    // An offset within 0.0001 of the origin counts as in view at distance 0; anything beyond 16
    // blocks is out.
    return d < 1e-4 ? 0.0 : -1.0;
  }

  private static String fmt1(double v) {
    return String.format("%.1f", v);
  }

  /**
   * Detail cells 0 to 10 map in order; 11 and any larger value give the render statistics cell.
   */
  private static String[][] detail(int k, Ctx cx) {
    return switch (k) {
      case 0 -> sectorCell(cx);
      case 1 -> solarCell(cx.w);
      case 2 -> medicalCell(cx.pl);
      case 3 -> perimeterCell(cx);
      case 4 -> manifestCell(cx.online);
      case 5 -> mountCell(cx);
      case 6 -> arrayCell(cx);
      case 7 -> kineticCell(cx.pl);
      case 8 -> offhandCell(cx.pl);
      case 9 -> climateCell(cx.w, cx.at);
      case 10 -> recordCell(cx.pl);
      default -> renderCell(cx.mc);
    };
  }

  private static String[][] sectorCell(Ctx cx) {
    BlockPos p = cx.pl.blockPosition();
    // Arithmetic shifts floor negative coordinates: block x = -1 is chunk -1 and region -1.
    return new String[][] { { "SECTOR", "ice" }, { "CHUNK " + (p.getX() >> 4) + " " + (p.getZ() >> 4), "white" },
        { "REGION " + (p.getX() >> 9) + "." + (p.getZ() >> 9), "white" },
        { String.format("RANGE %.0fM", Math.sqrt(p.distSqr(cx.at))), "ink" } };
  }

  private static String[][] solarCell(Level w) {
    long tod = w.getDayTime() % 24000L;
    boolean day = tod < 13000L;
    // At 20000 ticks it is night and (23000 - 20000 + 24000) % 24000 = 3000 ticks remain, shown as
    // "DAWN 2:30".
    long left = day ? 13000L - tod : (23000L - tod + 24000L) % 24000L;
    int sec = (int) (left / 20);
    return new String[][] { { "SOLAR", "ice" }, { day ? "DAYLIGHT" : "NIGHT", day ? "white" : "hot" },
        { (day ? "DUSK " : "DAWN ") + String.format("%d:%02d", sec / 60, sec % 60), "white" },
        { "MOON " + w.getMoonPhase(), "ink" } };
  }

  private static String[][] medicalCell(LocalPlayer pl) {
    float abs = pl.getAbsorptionAmount();
    // Health turns hot below 35% of the maximum; fire takes precedence over the absorption line.
    return new String[][] { { "MEDICAL", "ice" },
        { String.format("HP %.0f / %.0f", pl.getHealth(), pl.getMaxHealth()),
            pl.getHealth() < pl.getMaxHealth() * 0.35f ? "hot" : "white" },
        { String.format("SAT %.1f", pl.getFoodData().getSaturationLevel()), "white" },
        { pl.isOnFire() ? "IGNITED" : abs > 0 ? String.format("ABS %.0f", abs) : "NO TRAUMA",
            pl.isOnFire() ? "hot" : "ink" } };
  }

  private static String[][] perimeterCell(Ctx cx) {
    java.util.List<Monster> foes = cx.w.getEntitiesOfClass(Monster.class,
        new AABB(cx.at).inflate(24), e -> e.isAlive());
    // Hostiles are searched within 24 blocks of the monitor block in every direction.
    if (foes.isEmpty()) return new String[][] { { "PERIMETER", "ice" }, { "R24  CLEAR", "ink" },
        { "NO CONTACTS", "ink" } };
    Monster near = foes.get(0);
    double best = Double.MAX_VALUE;
    for (Monster h : foes) {
      double d = h.distanceToSqr(cx.at.getX() + 0.5, cx.at.getY() + 0.5, cx.at.getZ() + 0.5);
      if (d < best) { best = d; near = h; }
    }
    // Bearing from the monitor block centre to the nearest hostile, in the same yaw convention as
    // compass().
    float yaw = (float) Math.toDegrees(Math.atan2(-(near.getX() - (cx.at.getX() + 0.5)),
        near.getZ() - (cx.at.getZ() + 0.5)));
    return new String[][] { { "PERIMETER", "hot" }, { "R24  " + foes.size() + " HOSTILE", "hot" },
        { compass(yaw) + String.format("  %.0fM", Math.sqrt(best)), "hot" },
        { trim(HoloScreenDraw.entityName(near), 13), "ink" } };
  }

  private static String[][] manifestCell(boolean online) {
    java.util.List<String[]> out = new java.util.ArrayList<>();
    out.add(new String[] { "MANIFEST", "ice" });
    if (!online) { out.add(new String[] { "SCAN LINK OFF", "ink" }); return out.toArray(new String[0][]); }
    int seen = 0;
    // items past the two shown by the storage cell
    for (RoomScan.Tag t : RoomScan.storageTags())
      for (String[] l : t.lines()) {
        // Skips the first two item lines, which the storage cell shows, and lists up to four more.
        if ("white".equals(l[1]) && ++seen > 2 && out.size() < 5)
          out.add(new String[] { trim(l[0], 16), "white" });
      }
    if (out.size() == 1) out.add(new String[] { seen > 0 ? "NO FURTHER ITEMS" : "NO CONTAINERS", "ink" });
    return out.toArray(new String[0][]);
  }

  private static String[][] mountCell(Ctx cx) {
    // Floor mounts read as a desk clamp and ceiling mounts as overhead; everything else is a wall
    // plate.
    String mount = switch (cx.face) { case FLOOR -> "DESK CLAMP"; case CEILING -> "OVERHEAD";
      default -> "WALL PLATE"; };
    return new String[][] { { "MOUNT", "ice" }, { mount, "white" },
        { cx.kind.cols + "x" + cx.kind.rows + "  GRID", "white" },
        { "SWIVEL " + (cx.swivel > 0 ? "+" : "") + (int) cx.swivel + "°" + " / 45°", "ink" } };
  }

  private static String[][] arrayCell(Ctx cx) {
    // Describes this monitor's place in the run and the total cell count across the run.
    return new String[][] { { "ARRAY", "ice" }, { "NODE " + (cx.index + 1) + " / " + cx.count, "white" },
        { "CELLS " + cx.kind.cells() + " x " + cx.count, "white" },
        { cx.count > 1 ? "SPAN " + cx.count + " BLK" : "SOLO", "ink" } };
  }

  private static String[][] kineticCell(LocalPlayer pl) {
    // Sprinting is checked before crouching.
    String gait = pl.isSprinting() ? "SPRINT" : pl.isShiftKeyDown() ? "CROUCH" : "WALK";
    return new String[][] { { "KINETIC", "ice" },
        { String.format("FALL %.1fM", pl.fallDistance), pl.fallDistance > 3 ? "hot" : "white" },
        { gait, "white" }, { String.format("PITCH %+.0f", pl.getXRot()), "ink" } };
  }

  private static String[][] offhandCell(LocalPlayer pl) {
    ItemStack off = pl.getOffhandItem();
    java.util.List<String[]> out = new java.util.ArrayList<>();
    out.add(new String[] { "OFFHAND", "ice" });
    // An empty offhand adds one line; an item adds its name and its count.
    if (off.isEmpty()) out.add(new String[] { "EMPTY", "ink" });
    else { out.add(new String[] { trim(name(off), 13), "white" }); out.add(new String[] { "x" + off.getCount(), "white" }); }
    int worn = 0;
    for (net.minecraft.world.item.ItemStack st : pl.getArmorSlots()) if (!st.isEmpty()) worn++;
    out.add(new String[] { "ARMOR " + worn + " / 4", worn == 0 ? "hot" : "ink" });
    return out.toArray(new String[0][]);
  }

  private static String[][] climateCell(Level w, BlockPos at) {
    // Biome path with underscores replaced by spaces, or "UNKNOWN" when the biome has no key.
    String biome = w.getBiome(at).unwrapKey().map(k -> k.location().getPath().replace('_', ' ').toUpperCase())
        .orElse("UNKNOWN");
    return new String[][] { { "CLIMATE", "ice" }, { trim(biome, 13), "white" },
        { w.isThundering() ? "THUNDER" : w.isRaining() ? "RAIN" : "CLEAR", w.isThundering() ? "hot" : "white" },
        { "Y " + at.getY(), "ink" } };
  }

  private static String[][] recordCell(LocalPlayer pl) {
    return new String[][] { { "RECORD", "ice" }, { "XP " + pl.totalExperience, "white" },
        { "SCORE " + pl.getScore(), "white" }, { "LVL " + pl.experienceLevel, "ink" } };
  }

  private static String[][] renderCell(Minecraft mc) {
    Runtime rt = Runtime.getRuntime();
    // Used heap in MB: total minus free, shifted right by 20.
    long used = (rt.totalMemory() - rt.freeMemory()) >> 20;
    return new String[][] { { "RENDER", "ice" },
        { (mc.level == null ? 0 : mc.level.getEntityCount()) + " ENTITIES", "white" },
        { "MEM " + used + " MB", "white" }, { "DIST " + mc.options.renderDistance().get(), "ink" } };
  }

  private static String name(net.minecraft.world.item.ItemStack st) {
    return st.getHoverName().getString().toUpperCase();
  }

  // ---- painters ---------------------------------------------------------------------------

  /** L-shaped brackets at the four corners of a cell */
  private static void corners(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
      float[] ic, float a) {
    // Bracket arms are 32% of the shorter cell side, capped at 26 mm, and 3 mm thick.
    float len = Math.min(0.026f, Math.min(x1 - x0, y1 - y0) * 0.32f), t = 0.003f;
    int[][] s = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } };
    for (int[] c : s) {
      float cx = c[0] == 0 ? x0 : x1, cy = c[1] == 0 ? y0 : y1,
          dx = c[0] == 0 ? 1 : -1, dy = c[1] == 0 ? 1 : -1;
      quad(b, m, cx, cy - t / 2, cx + dx * len, cy + t / 2, Z_RULE, ic[0], ic[1], ic[2], a);
      quad(b, m, cx - t / 2, cy, cx + t / 2, cy + dy * len, Z_RULE, ic[0], ic[1], ic[2], a);
    }
  }

  /** health, food and armour gauges beside the vitals cell's text */
  private static void bars(BufferBuilder b, Matrix4f m, float x0, float yTop, float cw, LocalPlayer pl,
      int[] pal) {
    // Fractions for health, food out of 20 and armour out of 20; max health is floored at 1 to
    // keep the division defined.
    float[] val = {
        Mth.clamp(pl.getHealth() / Math.max(1f, pl.getMaxHealth()), 0f, 1f),
        Mth.clamp(pl.getFoodData().getFoodLevel() / 20f, 0f, 1f),
        Mth.clamp(pl.getArmorValue() / 20f, 0f, 1f) };
    float[] icf = palF(pal, R_ICE);
    float[] dim = { icf[0] * 0.70f, icf[1] * 0.55f, icf[2] * 0.55f };
    // The gauges fill the right 44% of the cell, minus a 12 mm margin.
    float bx0 = x0 + cw * 0.56f, bx1 = x0 + cw - 0.012f;
    for (int i = 0; i < 3; i++) {
      // Bar i sits below text line i + 1 (one line is LINE * TXT = 0.032 m), matching the HP, FOOD
      // and ARMR lines of the vitals cell at full scale.
      float by = yTop - 0.01f - (i + 1) * LINE * TXT - 0.016f;
      quad(b, m, bx0, by, bx1, by + 0.0055f, Z_RULE, dim[0], dim[1], dim[2], 0.32f);     // track
      quad(b, m, bx0, by, bx0 + (bx1 - bx0) * val[i], by + 0.0055f, Z_RULE, icf[0], icf[1], icf[2], 0.88f);
    }
  }

  /** blinking record dot in a cell's top-right corner */
  private static void recDot(BufferBuilder b, Matrix4f m, float xr, float yTop, float clock) {
    float s = 0.0075f, x1 = xr - 0.008f, y1 = yTop - 0.008f;
    // On for 22 of every 40 ticks.
    float a = clock % 40f < 22f ? 0.95f : 0.20f;
    quad(b, m, x1 - s, y1 - s, x1, y1, Z_RULE, 1f, 0.16f, 0.13f, a);
  }

  private static String[][] linkCell(int index, int count) {
    return new String[][] { { "LINK", "ice" }, { count > 1 ? "DUAL SURFACE" : "SINGLE", "white" },
        { "SCREEN " + (index + 1) + " OF " + count, "white" },
        { count > 1 ? "EXTENDED" : "STANDALONE", "ink" } };
  }

  private static String[][] motionCell(LocalPlayer pl) {
    Vec3 v = pl.getDeltaMovement();
    // Horizontal blocks per tick times 20 gives metres per second, times 3.6 km/h; 0.28 blocks per
    // tick is about 20.2 km/h.
    double kmh = Math.sqrt(v.x * v.x + v.z * v.z) * 20 * 3.6;
    return new String[][] { { "MOTION", "ice" }, { String.format("%.1f KM/H", kmh), "white" },
        { String.format("VSI %+.1f", v.y * 20), "white" },
        { compass(pl.getYRot()) + String.format(" %03d", wrap360(pl.getYRot())), "ink" } };
  }

  private static String[][] gearCell(LocalPlayer pl) {
    net.minecraft.world.item.ItemStack held = pl.getMainHandItem();
    java.util.List<String[]> out = new java.util.ArrayList<>();
    out.add(new String[] { "GEAR", "ice" });
    if (held.isEmpty()) out.add(new String[] { "HAND EMPTY", "ink" });
    else {
      out.add(new String[] { trim(held.getHoverName().getString().toUpperCase(), 12), "white" });
      if (held.isDamageableItem()) {
        // Remaining durability in percent, truncated; it turns hot below 20%.
        int pct = (int) ((1.0 - (double) held.getDamageValue() / held.getMaxDamage()) * 100);
        out.add(new String[] { "WEAR " + pct + "%", pct < 20 ? "hot" : "white" });
      } else out.add(new String[] { "x" + held.getCount(), "white" });
    }
    out.add(new String[] { "ARMR " + pl.getArmorValue() + "  XP " + pl.experienceLevel, "ink" });
    return out.toArray(new String[0][]);
  }

  private static String[][] envCell(Level w, BlockPos at, LocalPlayer pl) {
    int block = w.getBrightness(LightLayer.BLOCK, at), sky = w.getBrightness(LightLayer.SKY, at);
    int air = pl.getAirSupply();
    // Block light below 8 at the monitor is flagged hot.
    return new String[][] { { "ENV", "ice" }, { "LGT " + block + " / SKY " + sky, block < 8 ? "hot" : "white" },
        { "MOON " + w.getMoonPhase(), "white" },
        { air >= pl.getMaxAirSupply() ? "AIR NOMINAL" : "AIR " + (air * 100 / pl.getMaxAirSupply()) + "%",
            air >= pl.getMaxAirSupply() ? "ink" : "hot" } };
  }

  private static String[][] xpCell(LocalPlayer pl) {
    return new String[][] { { "CREW", "ice" }, { "LVL " + pl.experienceLevel, "white" },
        { String.format("NEXT %.0f%%", pl.experienceProgress * 100), "white" },
        { pl.isCreative() ? "MODE CREATIVE" : "MODE SURVIVAL", "ink" } };
  }

  private static String[][] perfCell(Minecraft mc) {
    return new String[][] { { "PERF", "ice" }, { mc.getFps() + " FPS", "white" },
        { "VIEW " + mc.options.renderDistance().get(), "white" },
        { mc.isLocalServer() ? "LOCAL HOST" : "REMOTE", "ink" } };
  }

  private static int wrap360(float yaw) {
    // Rounds, then maps negative remainders up: -90 becomes 270.
    int d = Math.round(yaw) % 360;
    return d < 0 ? d + 360 : d;
  }

  private static String[][] navCell(LocalPlayer pl, Level w) {
    String dim = trim(w.dimension().location().getPath().replace('_', ' ').toUpperCase(), 11);
    // Coordinates are cast to int, which truncates toward zero: x = -0.5 shows as 0.
    return new String[][] { { "NAV", "ice" },
        { String.format("X %d  Y %d", (int) pl.getX(), (int) pl.getY()), "white" },
        { String.format("Z %d", (int) pl.getZ()), "white" },
        { dim + "  " + compass(pl.getYRot()), "ink" } };
  }

  private static String[][] chronoCell(Level w) {
    long tod = w.getDayTime() % 24000L;
    // Day time 0 is 06:00; 1500 ticks give hour 7 and minute 500 * 60 / 1000 = 30, shown as 07:30.
    int hour = (int) ((tod / 1000L + 6) % 24);
    int min = (int) (tod % 1000L * 60 / 1000L);
    String phase = tod < 6000 ? "MORNING" : tod < 12000 ? "DAY" : tod < 13000 ? "DUSK"
        : tod < 23000 ? "NIGHT" : "DAWN";
    return new String[][] { { "CHRONO", "ice" }, { String.format("%02d:%02d", hour, min), "white" },
        { "DAY " + w.getDayTime() / 24000L, "ink" },
        { phase + (w.isThundering() ? " · STORM" : w.isRaining() ? " · RAIN" : ""),
            w.isThundering() ? "hot" : "ink" } };
  }

  private static String[][] vitalsCell(LocalPlayer pl) {
    return new String[][] { { "VITALS", "ice" }, { String.format("HP %.0f", pl.getHealth()), "white" },
        { "FOOD " + pl.getFoodData().getFoodLevel(), "white" }, { "ARMR " + pl.getArmorValue(), "white" } };
  }

  private static String[][] threatCell(LocalPlayer pl, Level w, BlockPos at) {
    // Hostiles within 16 blocks of the monitor; the two listed are the first in the list, and
    // distances are measured to the player.
    java.util.List<Monster> foes = w.getEntitiesOfClass(Monster.class, new AABB(at).inflate(16),
        e -> e.isAlive());
    java.util.List<String[]> out = new java.util.ArrayList<>();
    out.add(new String[] { "THREAT", foes.isEmpty() ? "ice" : "hot" });
    if (foes.isEmpty()) {
      out.add(new String[] { "NO CONTACTS", "ink" });
      out.add(new String[] { "SECTOR CLEAR", "ink" });
      return out.toArray(new String[0][]);
    }
    out.add(new String[] { foes.size() + " CONTACT" + (foes.size() > 1 ? "S" : ""), "hot" });
    for (int i = 0; i < Math.min(2, foes.size()); i++) {
      Monster h = foes.get(i);
      out.add(new String[] { trim(HoloScreenDraw.entityName(h), 9) + " "
          + String.format("%.0fM", h.distanceTo(pl)), "hot" });
    }
    return out.toArray(new String[0][]);
  }

  private static String[][] storageCell(boolean online) {
    java.util.List<String[]> out = new java.util.ArrayList<>();
    out.add(new String[] { "STORAGE", "ice" });
    if (!online) {
      out.add(new String[] { "SCAN LINK OFF", "ink" });
      return out.toArray(new String[0][]);
    }
    java.util.List<RoomScan.Tag> ts = RoomScan.storageTags();
    if (ts.isEmpty()) {
      out.add(new String[] { "NO CONTAINERS", "ink" });
      return out.toArray(new String[0][]);
    }
    // Counts scanned containers and then lists at most two item lines from them.
    out.add(new String[] { ts.size() + " UNIT" + (ts.size() > 1 ? "S" : ""), "white" });
    // show the first two item rows from the scanned containers
    int shown = 0;
    for (RoomScan.Tag t : ts)
      for (String[] l : t.lines())
        if ("white".equals(l[1]) && shown < 2) {
          out.add(new String[] { trim(l[0], 16), "ink" });
          shown++;
        }
    return out.toArray(new String[0][]);
  }

  private static String[][] systemCell(BlockPos at, AttachFace face, Direction dir, boolean online) {
    // Four hex digits derived from the block position, so each monitor shows its own unit number.
    String unit = String.format("%04X", (int) (hash01(at, 0x2545F491) * 65535));
    String mount = switch (face) {
      case FLOOR -> "CLAMP"; case CEILING -> "OVERHEAD"; default -> "WALL"; };
    return new String[][] { { "SYSTEM", "ice" }, { "UNIT " + unit, "white" },
        { mount + " " + dir.getSerializedName().toUpperCase().charAt(0), "ink" },
        { online ? "ALL SYSTEMS NOMINAL" : "AWAITING LINK", online ? "ink" : "hot" } };
  }

  /** draws rows of {text, colour key}, scaled down if needed to fit {@code maxW} */
  private static void text(PoseStack ms, MultiBufferSource vcp, Font tr,
      float x, float y, float scale, float maxW, String[][] rows, int[] pal) {
    // Starting at 1 keeps the division below defined when every row is empty.
    int widest = 1;
    for (String[] r : rows) widest = Math.max(widest, tr.width(r[0]));
    // Text is drawn at the given scale unless the widest row would be wider than maxW; a 200 pixel
    // row with maxW 0.5 m is cut to 0.0025.
    float fit = Math.min(scale, maxW / widest);
    ms.pushPose();
    ms.translate(x, y, Z_TEXT);
    // Negative y turns the font's downward y into the panel's upward y.
    ms.scale(fit, -fit, fit);       // font pixels -> metres, y down
    Matrix4f tm = ms.last().pose();
    float yy = 0f;
    for (String[] r : rows) {
      // Drawn without shadow at full-bright light so the readout does not darken with the
      // surroundings.
      tr.drawInBatch(r[0], 0f, yy, colOf(pal, r[1]), false, tm, vcp, Font.DisplayMode.NORMAL, 0, 0xF000F0);
      yy += LINE;
    }
    ms.popPose();
  }

  private static int colOf(int[] pal, String key) {
    // ice is slightly translucent (alpha 0xF0), hot and white are opaque, and ink and any unknown
    // key use alpha 0xD0 with the ink colour.
    return switch (key) {
      case "ice" -> 0xF0000000 | pal[R_ICE];
      case "hot" -> 0xFF000000 | pal[R_HOT];
      case "white" -> 0xFF000000 | pal[R_WHITE];
      default -> 0xD0000000 | pal[R_INK];
    };
  }

  /** true if the pose's +Z points toward the camera at the origin */
  private static boolean facingCamera(PoseStack ms) {
    Matrix4f m = ms.last().pose();
    // Render positions are relative to the camera, so the camera sits at the origin.
    Vector3f o = m.transformPosition(new Vector3f(0f, 0f, 0f));
    Vector3f f = m.transformPosition(new Vector3f(0f, 0f, 1f));
    float nx = f.x - o.x, ny = f.y - o.y, nz = f.z - o.z;
    // The panel faces the camera when its +Z direction and the vector from the panel to the origin
    // have a positive dot product.
    return nx * -o.x + ny * -o.y + nz * -o.z > 0f;
  }

  private static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
      float z, float r, float g, float bl, float a) {
    // Corners go (x0,y0), (x1,y0), (x1,y1), (x0,y1) at one depth, in the given colour and alpha.
    b.addVertex(m, x0, y0, z).setColor(r, g, bl, a);
    b.addVertex(m, x1, y0, z).setColor(r, g, bl, a);
    b.addVertex(m, x1, y1, z).setColor(r, g, bl, a);
    b.addVertex(m, x0, y1, z).setColor(r, g, bl, a);
  }

  /** thin quad through the glass depth ({@code -d..d}) along a line, for the rim lines */
  private static void edge(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
      float d, float r, float g, float bl, float a) {
    // Spans from -d to d in depth, so a rim line shows from both sides of the glass.
    b.addVertex(m, x0, y0, -d).setColor(r, g, bl, a);
    b.addVertex(m, x1, y1, -d).setColor(r, g, bl, a);
    b.addVertex(m, x1, y1, d).setColor(r, g, bl, a);
    b.addVertex(m, x0, y0, d).setColor(r, g, bl, a);
  }

  /** deterministic per-position value in [0, 1) */
  private static float hash01(BlockPos p, int salt) {
    // Multiplies each coordinate by a large odd constant, mixes the bits, then keeps the low 16
    // bits; the result is at most 65535 / 65536.
    int h = p.getX() * 374761393 + p.getY() * 668265263 + p.getZ() * 1274126177 + salt;
    h = (h ^ (h >>> 13)) * -2048144789;
    h ^= h >>> 16;
    return (h & 0xffff) / 65536f;
  }

  private static String compass(float yaw) {
    // nearest of eight bearings; yaw 0 is south
    int i = Math.floorMod(Math.round(yaw / 45f), 8);
    return new String[] { "S", "SW", "W", "NW", "N", "NE", "E", "SE" }[i];
  }

  private static String trim(String s, int n) {
    // Cuts to the first n characters with no ellipsis.
    return s.length() > n ? s.substring(0, n) : s;
  }
}
