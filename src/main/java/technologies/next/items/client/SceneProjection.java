/*
 * Projects a captured block scene as a hologram over a projector block entity, splitting it into
 * 16-cube sections whose meshes are built on a background thread and uploaded to GPU vertex
 * buffers under a per-frame time cap. Each frame `render` fetches the scene blob through
 * `SceneClient` and resets the per-projector `State` when the blob or its revision changes. It
 * then steps to a scale that fits the mount, lets `manage` collect finished meshes and schedule
 * new ones, and draws faces and lines with custom shaders or vanilla fallbacks. Per-projector
 * states live in one static map keyed by position, and all projectors share the in-flight build
 * counter and the upload time budget. The executor only computes `Kinds` and `Mesh` values;
 * `manage` reads them back and does all buffer uploads.
 */
package technologies.next.items.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import technologies.next.items.HoloOpts;
import technologies.next.items.HoloSceneBlock;
import technologies.next.items.HoloSceneBlockEntity;
import technologies.next.items.Mounts;
import technologies.next.items.SceneBlob;
import technologies.next.items.SceneSelection;
import technologies.next.items.VectorItems;

public final class SceneProjection {
    private SceneProjection() {}

    /**
     * Total quads across all sections; once every section is built and none is pending, going
     * above this raises `lodBias` by one, and going below half of it lowers it by one.
     */
    static final int QUAD_BUDGET = 200_000;
    /**
     * Upload time allowed per frame stamp, in nanoseconds (2 ms); it is checked before each
     * upload, so the last upload in a frame can overrun it.
     */
    static final long UPLOAD_NS = 2_000_000;
    /**
     * Cap on section builds in flight across every projector, tracked by `building`.
     */
    static final int MAX_BUILDS = 2;
    static final long REFRESH_MS = 60_000L;
    /**
     * Marks a section whose build returned null; it lies outside 0..2, so `manage` skips the
     * section until `reset` sets its lod back to -1.
     */
    static final int FAILED = 9;
    /** Lens housing offset and lift passed to the mount anchor. */
    static final float HOUSING = 0.3125f, LIFT = 0.5f;
    /**
     * Single daemon thread at low priority, so kinds and mesh jobs run one at a time in submission
     * order.
     */
    private static final ExecutorService MESH = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "vectoritems-scene-mesh");
        t.setDaemon(true);
        t.setPriority(2);
        return t;
    });

    private static final Map<BlockPos, State> STATES = new HashMap<>();
    /**
     * Count of sections with a pending future across all states; it drops when a result is taken
     * or a pending future is abandoned, and is clamped at zero.
     */
    private static int building;
    /**
     * When the millisecond clock differs from this on entry, `render` treats it as a new frame,
     * resets the upload budget and sweeps stale states.
     */
    private static long frameStamp;
    private static long uploadSpent;
    /**
     * Null after a failed load; `draw` then uses the vanilla position-tex-colour and
     * position-colour programs.
     */
    private static ShaderInstance face;
    private static ShaderInstance line;
    /**
     * Loading is attempted only once; a failure is not retried until the class is reloaded.
     */
    private static boolean shaderTried;

    /**
     * One 16x16x16 section; lod -1 means nothing is built yet, 0..2 is the built detail level, and
     * `FAILED` marks a failed build.
     */
    private static final class Sec {
        VertexBuffer faces, lines;
        int lod = -1;
        int quads;
        int modelOnly;
        CompletableFuture<SceneMeshBuilder.Mesh> pending;

        void close() {
            if (faces != null) { faces.close(); faces = null; }
            if (lines != null) { lines.close(); lines = null; }
            lod = -1;
        }
    }

    static final class State {
        SceneBlob blob;
        int rev = -1;
        CompletableFuture<SceneMeshBuilder.Kinds> kindsF;
        SceneMeshBuilder.Kinds kinds;
        Sec[] secs;
        /**
         * Section counts per axis; `secs` is indexed as (iy * nz + iz) * nx + ix.
         */
        int nx, ny, nz;
        /**
         * Packed 0xRRGGBB tint; `draw` splits it into the Ice uniform and each build job receives
         * it.
         */
        int ice;
        /**
         * Extra coarseness, 0..2, added to the distance-based level of every section.
         */
        int lodBias;
        /**
         * Number of cells that are non-zero and not air in the palette.
         */
        long solid;
        long seen;
        /**
         * Height of the first collidable block top below the origin, relative to the origin;
         * negative infinity if none lies within 48 blocks.
         */
        float floorY = Float.NEGATIVE_INFINITY;

        void close() {
            if (secs != null) for (Sec s : secs) s.close();
            secs = null;
        }

        /**
         * Counts sections with lod 0 or more, which includes `FAILED`, so progress can reach the
         * total even when some builds failed.
         */
        int built() {
            int n = 0;
            if (secs != null) for (Sec s : secs) n += s.lod >= 0 ? 1 : 0;
            return n;
        }

        /**
         * True while any buffer is uploaded, which lets `render` keep drawing the old mesh while
         * kinds are recomputed after a same-size reset.
         */
        boolean hasMesh() {
            if (secs != null) for (Sec s : secs) if (s.faces != null || s.lines != null) return true;
            return false;
        }

        int modelOnly() {
            int n = 0;
            if (secs != null) for (Sec s : secs) n += s.modelOnly;
            return n;
        }
    }

    private static void shaders() {
        if (shaderTried) return;
        shaderTried = true;
        Minecraft mc = Minecraft.getInstance();
        try {
            face = new ShaderInstance(mc.getResourceManager(), "vectoritems_holo_scene", DefaultVertexFormat.POSITION_TEX_COLOR);
            line = new ShaderInstance(mc.getResourceManager(), "vectoritems_holo_scene_line", DefaultVertexFormat.POSITION_COLOR);
        } catch (Exception ex) {
            VectorItems.LOGGER.warn("[SCENE] holo shader unavailable, vertex-colour fallback: {}", ex.toString());
            face = null;
            line = null;
        }
    }

    /**
     * Draws one projector per call; `pwr` scales the projection and becomes its alpha.
     */
    public static void render(HoloSceneBlockEntity be, float pwr, PoseStack poseStack, MultiBufferSource bufferSource) {
        Minecraft mc = Minecraft.getInstance();
        Level level = be.getLevel();
        SceneSelection sel = be.scene();
        if (level == null || sel == null || mc.player == null) return;
        long now = Util.getMillis();
        // A new frame begins when the millisecond value changes, so only the first projector
        // rendered in that millisecond resets the budget and sweeps.
        if (now != frameStamp) {
            frameStamp = now;
            uploadSpent = 0;
            sweepStale(now);
        }
        BlockPos origin = be.getBlockPos();
        SceneClient.Entry entry = SceneClient.get(origin, sel, REFRESH_MS);
        // Calls `immutable()` so a mutable position passed in cannot change the map key later.
        State st = STATES.computeIfAbsent(origin.immutable(), k -> new State());
        st.seen = now;
        st.ice = HoloOpts.M_RGB[be.mono()];
        SceneBlob blob = entry.blob;
        if (blob == null) {
            HoloCardsLayer.waiting(poseStack, bufferSource, entry, sel, origin);
            return;
        }
        if (st.blob != blob || st.rev != entry.rev) reset(st, blob, entry.rev, level, origin);
        if (st.kinds == null) {
            // Picks up the kinds result once its future completes; until then no section builds
            // are scheduled.
            if (st.kindsF != null && st.kindsF.isDone()) st.kinds = st.kindsF.getNow(null);
            // Waiting cards show only when there is neither kinds data nor a leftover mesh to
            // draw.
            if (st.kinds == null && !st.hasMesh()) {
                HoloCardsLayer.waiting(poseStack, bufferSource, entry, sel, origin);
                return;
            }
        }
        Direction lens = be.getBlockState().hasProperty(HoloSceneBlock.FACING)
                ? be.getBlockState().getValue(HoloSceneBlock.FACING) : Direction.UP;
        int scaleIdx = sel.scaleIdx();
        Mounts.Anchor anchor;
        // Step to coarser scales until the projection fits the mount.
        for (;;) {
            float scaleAt = SceneSelection.SCALES[scaleIdx];
            float height = blob.sy / scaleAt;
            float radius = (float) Math.sqrt(blob.sx * blob.sx + blob.sz * blob.sz) / (2f * scaleAt);
            anchor = Mounts.anchor(lens, HOUSING, LIFT, height, radius, st.floorY);
            if (!anchor.squeezed() || scaleIdx >= SceneSelection.SCALES.length - 1) break;
            scaleIdx++;
        }
        float scale = SceneSelection.SCALES[scaleIdx];
        float inv = 1f / scale;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // World position of the blob's minimum corner, centred horizontally on the anchor, used by
        // `manage` for camera distances.
        double ox = origin.getX() + anchor.cx() - blob.sx * 0.5 * inv;
        double oy = origin.getY() + anchor.baseY();
        double oz = origin.getZ() + anchor.cz() - blob.sz * 0.5 * inv;
        manage(st, blob, cam, ox, oy, oz, inv, scale, st.kinds != null);
        int total = st.secs.length;
        int done = st.built();
        // Scan height in blob cells grows with build progress: 3 of 12 sections built with sy 48
        // gives 12; once all are built, -9999 puts it below any geometry.
        float scanY = done < total ? (float) done / total * blob.sy : -9999f;
        poseStack.pushPose();
        poseStack.translate(anchor.cx(), anchor.baseY(), anchor.cz());
        if (pwr < 0.999f) poseStack.scale(pwr, pwr, pwr);
        poseStack.pushPose();
        // Model space becomes blob cells, with the blob centred on the anchor horizontally and its
        // base at the anchor height.
        poseStack.scale(inv, inv, inv);
        poseStack.translate(-blob.sx * 0.5f, 0f, -blob.sz * 0.5f);
        draw(st, poseStack.last().pose(), scanY, pwr);
        poseStack.popPose();
        // The flag tells the cards layer that the scale was stepped away from the selected one to
        // fit the mount.
        HoloCardsLayer.render(poseStack, bufferSource, blob, sel, st.solid, st.modelOnly(), scale, scale != sel.scale(), lens, cam,
                origin, anchor, done, total, entry);
        poseStack.popPose();
    }

    /**
     * Starts over for a new blob or revision; abandoned futures still run on `MESH`, but they are
     * released from `building` and their results are never read.
     */
    private static void reset(State st, SceneBlob blob, int rev, Level level, BlockPos origin) {
        if (st.secs != null) {
            for (Sec sec : st.secs) if (sec.pending != null) {
                building--;
                sec.pending = null;
            }
            building = Math.max(0, building);
        }
        // Ceiling division into 16-cell sections: sx 40 gives 3.
        int nx = (blob.sx + 16 - 1) / 16;
        int ny = (blob.sy + 16 - 1) / 16;
        int nz = (blob.sz + 16 - 1) / 16;
        // With unchanged section counts the old `Sec` objects and their buffers stay, so the
        // previous mesh remains visible until replaced; lod -1 forces every section to rebuild.
        boolean keep = st.secs != null && st.nx == nx && st.ny == ny && st.nz == nz;
        if (!keep) st.close();
        st.blob = blob;
        st.rev = rev;
        st.kinds = null;
        st.kindsF = CompletableFuture.supplyAsync(() -> new SceneMeshBuilder.Kinds(blob), MESH);
        st.nx = nx;
        st.ny = ny;
        st.nz = nz;
        if (keep) for (Sec s : st.secs) s.lod = -1;
        else {
            st.secs = new Sec[nx * ny * nz];
            for (int i = 0; i < st.secs.length; i++) st.secs[i] = new Sec();
        }
        long n = 0;
        // The mask reads the short as an unsigned palette index; index 0 counts as empty.
        for (short cell : blob.cells) n += (cell != 0 && !blob.palette[cell & 0xFFFF].isAir()) ? 1 : 0;
        st.solid = n;
        st.lodBias = 0;
        st.floorY = Float.NEGATIVE_INFINITY;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dy = 1; dy <= 48; dy++) {
            p.set(origin.getX(), origin.getY() - dy, origin.getZ());
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                // A collidable block directly below (dy = 1) gives 0, the origin block's bottom
                // face; in general this is that block's top relative to the origin.
                st.floorY = 1 - dy;
                break;
            }
        }
    }

    /**
     * Takes finished meshes first and then schedules builds, but only when `canBuild` is true,
     * which means kinds data exists.
     */
    private static void manage(State st, SceneBlob blob, Vec3 cam, double ox, double oy, double oz, float inv, float scale, boolean canBuild) {
        int quads = 0;
        for (Sec sec : st.secs) quads += sec.quads;
        boolean idle = true;
        for (Sec sec : st.secs) idle &= sec.pending == null;
        // Bias only moves when every section is built and idle; the gap between the budget and
        // half of it stops oscillation.
        if (idle && st.built() == st.secs.length) {
            if (quads > QUAD_BUDGET && st.lodBias < 2) st.lodBias++;
            else if (quads < QUAD_BUDGET / 2 && st.lodBias > 0) st.lodBias--;
        }
        for (int iy = 0; iy < st.ny; iy++) {
            for (int iz = 0; iz < st.nz; iz++) {
                for (int ix = 0; ix < st.nx; ix++) {
                    Sec sec = st.secs[(iy * st.nz + iz) * st.nx + ix];
                    if (sec.pending != null && sec.pending.isDone()) {
                        // Over budget, the finished future stays pending and still counts in
                        // `building`, to be uploaded on a later frame.
                        if (uploadSpent < UPLOAD_NS) {
                            long t0 = System.nanoTime();
                            SceneMeshBuilder.Mesh m = sec.pending.getNow(null);
                            sec.pending = null;
                            building--;
                            if (m != null) {
                                // Old buffers are released before new ones replace them.
                                sec.close();
                                sec.faces = upload(m.faces, true);
                                sec.lines = upload(m.lines, false);
                                sec.lod = m.lod;
                                sec.quads = m.quads();
                                sec.modelOnly = m.modelOnly;
                            }
                            // A null result means the build threw, so the section is marked
                            // `FAILED` and is not retried.
                            if (m == null) {
                                sec.close();
                                sec.lod = FAILED;
                            }
                            uploadSpent += System.nanoTime() - t0;
                        }
                        // A section that just finished is not rescheduled in the same call.
                        continue;
                    }
                    if (!canBuild || sec.pending != null || sec.lod == FAILED) continue;
                    double cx = ox + (ix * 16 + 8) * inv;
                    double cy = oy + (iy * 16 + 8) * inv;
                    double cz = oz + (iz * 16 + 8) * inv;
                    // Distance from the camera to the section's centre in world space, using the
                    // current inverse scale.
                    double d = cam.distanceTo(new Vec3(cx, cy, cz));
                    int want = lodFor(d, sec.lod);
                    want = Math.min(2, want + st.lodBias);
                    // Skips a section already at its target, or any section when the global build
                    // cap is reached.
                    if (sec.lod == want || building >= MAX_BUILDS) continue;
                    // Dot and line widths grow for coarser levels and are scaled to world size;
                    // line width never falls below 0.012.
                    float[] dotW = {0.022f, 0.036f, 0.055f};
                    float[] lineW = {0.010f, 0.015f, 0.022f};
                    SceneMeshBuilder.Job job = new SceneMeshBuilder.Job(blob, st.kinds, ix, iy, iz, want,
                            dotW[want] * scale, Math.max(0.012f, lineW[want] * scale), st.ice);
                    building++;
                    sec.pending = CompletableFuture.supplyAsync(() -> {
                        try {
                            return SceneMeshBuilder.build(job);
                        } catch (RuntimeException ex) {
                            VectorItems.LOGGER.warn("[SCENE] mesh failed: {}", ex.toString());
                            return null;
                        }
                    }, MESH);
                }
            }
        }
    }

    /**
     * Maps distance to level 0 below 24, level 1 below 64, otherwise 2; e.g. d = 62 with cur 2
     * maps to 1, but it is within 4 of 64, so 2 is kept.
     */
    static int lodFor(double d, int cur) {
        double[] edge = {24, 64};
        int lod = d < edge[0] ? 0 : d < edge[1] ? 1 : 2;
        if (cur < 0 || cur == lod) return lod;
        // Hysteresis: keep the current level near a boundary.
        for (double e : edge) if (Math.abs(d - e) < 4) return cur;
        return lod;
    }

    /**
     * Returns null below 4 vertices; QUADS mode needs whole quads, so extra vertices are dropped
     * (10 become 8).
     */
    private static VertexBuffer upload(SceneMeshBuilder.Geo geo, boolean tex) {
        if (geo.verts < 4) return null;
        VertexFormat fmt = tex ? DefaultVertexFormat.POSITION_TEX_COLOR : DefaultVertexFormat.POSITION_COLOR;
        try (ByteBufferBuilder alloc = new ByteBufferBuilder(geo.verts * fmt.getVertexSize() + 64)) {
            BufferBuilder bb = new BufferBuilder(alloc, VertexFormat.Mode.QUADS, fmt);
            int n = geo.verts - (geo.verts & 3);
            for (int i = 0; i < n; i++) {
                // `stride` is floats per vertex: position at offsets 0..2 and, for faces, UV at
                // 3..4; colours come from `c` by vertex index.
                int o = i * geo.stride;
                if (tex) bb.addVertex(geo.f[o], geo.f[o + 1], geo.f[o + 2]).setUv(geo.f[o + 3], geo.f[o + 4]).setColor(geo.c[i]);
                else bb.addVertex(geo.f[o], geo.f[o + 1], geo.f[o + 2]).setColor(geo.c[i]);
            }
            MeshData built = bb.build();
            // A null mesh from the builder yields no buffer, and `draw` skips that section.
            if (built == null) return null;
            VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vb.bind();
            vb.upload(built);
            VertexBuffer.unbind();
            return vb;
        }
    }

    private static void draw(State st, Matrix4f model, float scanY, float pwr) {
        shaders();
        // Combines the current model-view matrix with the pose, so buffers in blob cells land at
        // the projector.
        Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(model);
        Matrix4f proj = RenderSystem.getProjectionMatrix();
        ShaderInstance faceProgram = face != null ? face : GameRenderer.getPositionTexColorShader();
        ShaderInstance lineProgram = line != null ? line : GameRenderer.getPositionColorShader();
        if (faceProgram == null || lineProgram == null) return;
        float ir = ((st.ice >>> 16) & 0xFF) / 255f;
        float ig = ((st.ice >>> 8) & 0xFF) / 255f;
        float ib = (st.ice & 0xFF) / 255f;
        uniforms(faceProgram, scanY, ir, ig, ib);
        uniforms(lineProgram, scanY, ir, ig, ib);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        // Depth writes are off so overlapping translucent sections don't hide each other, and
        // culling is off so quads show from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1, 1, 1, pwr);
        // Face UVs sample the block atlas.
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        // Faces use ordinary alpha blending, while lines below use additive blending.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        for (Sec sec : st.secs) if (sec.faces != null) {
            sec.faces.bind();
            sec.faces.drawWithShader(mv, proj, faceProgram);
        }
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        for (Sec sec : st.secs) if (sec.lines != null) {
            sec.lines.bind();
            sec.lines.drawWithShader(mv, proj, lineProgram);
        }
        // Restores the shared render state so later renderers see the defaults.
        VertexBuffer.unbind();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Missing uniforms are skipped, so a program without ScanY or Ice still draws.
     */
    private static void uniforms(ShaderInstance program, float scanY, float r, float g, float b) {
        Uniform u = program.getUniform("ScanY");
        if (u != null) u.set(scanY);
        u = program.getUniform("Ice");
        if (u != null) u.set(r, g, b);
    }

    /**
     * Drops states not rendered for over 10 seconds, closing their buffers and releasing their
     * pending builds from the counter.
     */
    private static void sweepStale(long now) {
        Iterator<Map.Entry<BlockPos, State>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            State state = it.next().getValue();
            if (now - state.seen > 10_000) {
                for (Sec sec : state.secs == null ? new Sec[0] : state.secs)
                    if (sec.pending != null) {
                        building--;
                        sec.pending = null;
                    }
                state.close();
                it.remove();
            }
        }
        building = Math.max(0, building);
    }

    /**
     * Closes every buffer and zeroes the build counter; pending results are dropped along with
     * their states.
     */
    static void clearAll() {
        for (State state : STATES.values()) state.close();
        STATES.clear();
        building = 0;
    }
}
