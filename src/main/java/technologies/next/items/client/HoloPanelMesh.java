/*
 * Builds depth-sorted triangle meshes for flat screen overlays: a beveled panel with a chamfered,
 * stepped outline laid on a curved surface, a set of 2D quads extruded into rotated boxes, and a
 * ring gauge whose arcs follow four fractions. Each builder works in 3D with the private vector
 * type, then projects to Vertex records that hold screen x and y, a depth z and a packed ARGB
 * colour. Lines are turned into feathered triangle strips by ribbon and kept apart from solid
 * faces in Mesh. Everything is static with no shared state, and every builder sorts its faces
 * farthest first before returning.
 */
package technologies.next.items.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HoloPanelMesh {
    private HoloPanelMesh() {}

    /**
     * z is depth, with larger meaning farther, so sort draws it first; color carries alpha in the
     * top byte, as produced by alpha.
     */
    public record Vertex(float x, float y, float z, int color) {}

    public record Triangle(Vertex a, Vertex b, Vertex c) {}

    public record Mesh(List<Triangle> faces, List<Triangle> edges) {}

    private record V(float x, float y, float z) {
        V add(V b) { return new V(x + b.x, y + b.y, z + b.z); }
        V sub(V b) { return new V(x - b.x, y - b.y, z - b.z); }
        V mul(float s) { return new V(x * s, y * s, z * s); }
        float dot(V b) { return x * b.x + y * b.y + z * b.z; }
        V cross(V b) { return new V(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x); }
        /**
         * The length is floored at 1e-4, so a zero vector stays zero instead of dividing by zero.
         */
        V unit() { return mul(1f / Math.max(1.0e-4f, (float) Math.sqrt(dot(this)))); }
    }

    private record Segment(V a, V b) {}

    /**
     * Replaces the top byte of rgb with the clamped alpha. For example, a = 0.5 gives round(127.5)
     * = 128, so 0x80; out-of-range a is clamped first, keeping the value inside 0..255.
     */
    public static int alpha(int rgb, float a) {
        return Math.round(clamp(a, 0f, 1f) * 255f) << 24 | (rgb & 0xFFFFFF);
    }

    private static float clamp(float x, float lo, float hi) { return Math.max(lo, Math.min(hi, x)); }

    /**
     * For positive bow, pulls y toward the vertical centre by up to bow*u, scaled by the square of
     * the horizontal offset, so rows stay put at the middle and curve most at the sides. Example:
     * vw = 200, vh = 100, u = 1, bow = 2, x = 200, y = 10 gives t = 1, side = 1 and y = 12. The
     * result stays 2u inside the viewport.
     */
    public static float bowY(float x, float y, float vw, float vh, float u, float bow) {
        if (vw <= 1f || vh <= 1f || bow == 0f) return y;
        float t = clamp((x - vw * 0.5f) / (vw * 0.5f), -1f, 1f);
        float side = clamp((vh * 0.5f - y) / Math.max(1f, 2f * bow * u), -1f, 1f);
        return clamp(y + side * bow * u * t * t, 2f * u, vh - 2f * u);
    }

    /**
     * Maps panel coordinates onto a shallow paraboloid with the eye at focal = 900u. point scales
     * x and y by (focal+z)/focal and project divides by the same factor, so a surface point lands
     * back on its own bowed screen position, and z only drives sorting, normals and rim light.
     */
    private static final class Surface {
        final float vw, vh, u, bow, focal;
        Surface(float vw, float vh, float u, float bow) {
            this.vw = vw; this.vh = vh; this.u = u; this.bow = bow; focal = 900f * u;
        }

        V point(float x, float y) {
            float dx = x - vw * 0.5f, dy = y - vh * 0.5f;
            // z reaches 0.20 * vw/2 at the left and right edges and 0.06 * vh/2 at the top and
            // bottom, so the surface recedes most at the corners.
            float z = 0.20f * dx * dx / Math.max(1f, vw * .5f) + 0.06f * dy * dy / Math.max(1f, vh * .5f);
            float k = (focal + z) / focal;
            return new V(dx * k, (bowY(x, y, vw, vh, u, bow) - vh * 0.5f) * k, z);
        }

        V normal(float x, float y) {
            float d = Math.max(0.1f, 0.30f * u);
            // Central differences a step d apart give two tangents, and their cross product is the
            // normal; d stays at least 0.1 so the differences do not vanish for small u.
            return point(x+d,y).sub(point(x-d,y)).cross(point(x,y+d).sub(point(x,y-d))).unit();
        }

        V point(float x, float y, float depth) { return point(x,y).add(normal(x,y).mul(depth)); }

        Vertex project(V p, int color) {
            // The denominator is floored at a tenth of focal, so strongly negative z cannot blow
            // the scale up or flip its sign.
            float k = focal / Math.max(focal * .1f, focal + p.z);
            return new Vertex(vw * .5f + p.x * k, vh * .5f + p.y * k, p.z, color);
        }

        Vertex at(float x, float y, float z, int color) { return project(point(x,y,z), color); }

        float rim(float x, float y) {
            // view runs from an eye at z = -focal to the point; the rim term goes from 0.08 facing
            // the eye to 1.0 edge-on, and abs treats both sides of the surface alike.
            V view = point(x,y).add(new V(0,0,focal)).unit();
            float cos = clamp(Math.abs(normal(x,y).dot(view)), 0f,1f);
            return 0.08f + 0.92f * (float) Math.pow(1f - cos, 5);
        }
    }

    /**
     * Corner chamfer size: 42% of the smaller side, capped at 8u.
     */
    private static float cut(float w, float h, float u) { return Math.min(Math.min(h * 0.42f, w * 0.42f), 8f * u); }
    /**
     * y of the outline's top edge at px, piecewise linear: it falls from y + cut to y along the
     * chamfer, stays at y up to 60% of the width, then falls one unit per unit of x until it is
     * step below y.
     */
    private static float top(float px, float x, float y, float w, float h, float step, float u) {
        float cut = cut(w, h, u), dx = px - x;
        if (dx < cut) return y + cut - dx;
        if (dx < w * .60f) return y;
        return y - Math.min(step, dx - w * .60f);
    }
    /**
     * Seven corners as flat x,y pairs in drawing order, starting after the chamfer; build relies
     * on the outer and inner calls giving matching order.
     */
    private static float[] outline(float x, float y, float w, float h, float u) {
        float c = cut(w, h, u), st = Math.min(h * .16f, 4f * u);
        return new float[] {x+c,y, x+w*.60f,y, x+w*.60f+st,y-st, x+w,y-st, x+w,y+h, x,y+h, x,y+c};
    }

    private static void quad(List<Triangle> out, Vertex a, Vertex b, Vertex c, Vertex d) {
        out.add(new Triangle(a,b,c)); out.add(new Triangle(a,c,d));
    }

    /**
     * Draws a→b as a soft band of six triangles across the line. The endpoints' own colours are
     * ignored, and rgb with opacity colours every vertex. Width 1 gives core 0.28 and feather
     * 0.60, so bands at ±0.28 and ±0.88. A near-zero length or opacity adds nothing.
     */
    private static void ribbon(List<Triangle> out, Vertex a, Vertex b, float width, int rgb, float opacity) {
        float dx = b.x - a.x, dy = b.y - a.y, len = (float) Math.hypot(dx, dy);
        if (len < .001f || opacity < .003f) return;
        float nx = -dy / len, ny = dx / len, core = Math.max(.14f, width * .28f), feather = Math.max(.35f, width * .60f);
        // Three strips across the line: fading edge, solid core, fading edge.
        float[] bands = {-core-feather, -core, core, core+feather};
        float[] alphas = {0f, opacity, opacity, 0f};
        for (int i = 0; i < 3; i++) {
            Vertex p = offset(a,nx,ny,bands[i],alpha(rgb,alphas[i])), q = offset(b,nx,ny,bands[i],alpha(rgb,alphas[i]));
            Vertex r = offset(b,nx,ny,bands[i+1],alpha(rgb,alphas[i+1])), s = offset(a,nx,ny,bands[i+1],alpha(rgb,alphas[i+1]));
            quad(out, p,q,r,s);
        }
    }

    private static Vertex offset(Vertex p, float nx, float ny, float d, int c) {
        return new Vertex(p.x + nx * d, p.y + ny * d, p.z, c);
    }

    /**
     * Needs w and h of at least 2 and positive u and opacity, otherwise it returns an empty mesh.
     */
    public static Mesh build(float x, float y, float w, float h, float viewportW, float viewportH, float u, float bow,
                             float fill, float bevel, float gap, int face, int edge, float opacity) {
        List<Triangle> faces = new ArrayList<>(), lines = new ArrayList<>();
        if (w < 2 || h < 2 || u <= 0 || opacity <= 0) return new Mesh(faces, lines);
        Surface s = new Surface(viewportW, viewportH, u, bow);
        // The bevel is capped at 13% of the smaller side; its outer edge is raised by depth, at
        // least 0.35u, along the surface normal.
        float bv = Math.min(bevel * u, Math.min(w, h) * .13f), depth = Math.max(.35f * u, bv * .72f);
        float ix = x + bv, iy = y + bv, iw = w - 2 * bv, ih = h - 2 * bv, step = Math.min(ih * .16f, 4f * u);
        // The cuts include every break of top (chamfer end, step start and end, right edge), so
        // each column's top edge is straight. Extra cuts make columns about 8u wide; for example,
        // iw = 40 and u = 1 add ix+8, 16, 24 and 32.
        List<Float> cuts = new ArrayList<>(List.of(ix, ix + cut(iw, ih, u), ix + iw * .60f, ix + iw * .60f + step, ix + iw));
        int cols = Math.max(1, (int) Math.ceil(iw / (8f * u)));
        for (int i = 1; i < cols; i++) cuts.add(ix + iw * i / (float) cols);
        cuts.sort(Float::compare);

        for (int k = 0; k < cuts.size() - 1; k++) {
            float xa = cuts.get(k), xb = cuts.get(k + 1);
            // Coincident cuts after sorting would give empty columns, so those are skipped.
            if (xb - xa < .001f) continue;
            float ta = top(xa, ix, iy, iw, ih, step, u), tb = top(xb, ix, iy, iw, ih, step, u);
            // Each column is split into at least two rows about 9u tall, interpolated from its top
            // edge down to iy + ih.
            int rows = Math.max(2, (int) Math.ceil(ih / (9f * u)));
            for (int j = 0; j < rows; j++) {
                float v0 = j / (float) rows, v1 = (j + 1) / (float) rows;
                float ya = ta + (iy + ih - ta) * v0, yb = tb + (iy + ih - tb) * v0, yc = tb + (iy + ih - tb) * v1, yd = ta + (iy + ih - ta) * v1;
                // Alpha fades from opacity*fill at the top to 78% of it at the bottom; the upper
                // corners use v0 and the lower corners v1.
                int ca = alpha(face, opacity * fill * (.78f + .22f * (1 - v0)));
                int cb = alpha(face, opacity * fill * (.78f + .22f * (1 - v1)));
                quad(faces, s.at(xa,ya,0,ca), s.at(xb,yb,0,ca), s.at(xb,yc,0,cb), s.at(xa,yd,0,cb));
            }
        }

        // Index i pairs each outer corner with its inner twin, and j wraps the last side back to
        // the first corner.
        float[] outer = outline(x,y,w,h,u), inner = outline(ix,iy,iw,ih,u);
        for (int i = 0; i < outer.length; i += 2) {
            int j = (i + 2) % outer.length;
            // Sides are split into pieces about 5u long, measured on the outer outline.
            int n = Math.max(1, (int) Math.ceil(Math.hypot(outer[j]-outer[i], outer[j+1]-outer[i+1]) / (5f * u)));
            for (int k = 0; k < n; k++) {
                float t0 = k / (float) n, t1 = (k + 1) / (float) n;
                float ax = lerp(outer[i],outer[j],t0), ay = lerp(outer[i+1],outer[j+1],t0);
                float bx = lerp(outer[i],outer[j],t1), by = lerp(outer[i+1],outer[j+1],t1);
                float ai = lerp(inner[i],inner[j],t0), aj = lerp(inner[i+1],inner[j+1],t0);
                float bi = lerp(inner[i],inner[j],t1), bj = lerp(inner[i+1],inner[j+1],t1);
                // Outer points sit depth above the surface along its normal and inner points lie
                // on it, which forms the sloped bevel strip.
                V va = s.point(ax, ay, depth), vb = s.point(bx, by, depth), vc = s.point(bi, bj, 0), vd = s.point(ai, aj, 0);
                V normal = vb.sub(va).cross(vd.sub(va)).unit();
                float light = .25f + .75f * Math.abs(normal.dot(new V(-.38f,-.64f,-.66f).unit()));
                float fresnel = s.rim((ax + bx) * .5f, (ay + by) * .5f);
                int outerC = alpha(edge, opacity * (.13f + .27f * light + .12f * fresnel));
                int innerC = alpha(edge, opacity * (.06f + .10f * light));
                quad(faces, s.project(va,outerC), s.project(vb,outerC), s.project(vc,innerC), s.project(vd,innerC));
                // Each piece gets a faint ribbon on the raised edge, the outer contour at surface
                // level, and the inner contour only when gap is positive.
                ribbon(lines, s.project(va,0), s.project(vb,0), .65f*u, edge, opacity*.28f);
                // i = 0, 2 and 4 are the top sides from the chamfer end to the right corner, which
                // are drawn brighter.
                float leading = i <= 4 ? .86f : .47f;
                ribbon(lines, s.at(ax,ay,0,0), s.at(bx,by,0,0), .80f*u, edge, opacity*leading);
                if (gap > 0) ribbon(lines, s.at(ai,aj,0,0), s.at(bi,bj,0,0), .55f*u, edge, opacity*.28f);
            }
        }
        // Only faces are sorted; the line ribbons keep the order they were emitted in.
        sort(faces);
        return new Mesh(faces, lines);
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    // Back to front by average depth.
    private static void sort(List<Triangle> triangles) {
        triangles.sort(Comparator.comparingDouble((Triangle t) -> (t.a.z + t.b.z + t.c.z) / 3).reversed());
    }

    /**
     * Each silhouette is a quad whose four x,y corners fill its first eight floats; slot must be 0
     * to 3, and slot 0 gets twice the depth.
     */
    public static Mesh equipment(float[][] silhouettes, int slot, float cx, float cy, float size,
                                 int rgb, float opacity) {
        List<Triangle> faces = new ArrayList<>(), edges = new ArrayList<>();
        if (silhouettes == null || silhouettes.length == 0 || slot < 0 || slot > 3) return new Mesh(faces, edges);
        // The bounding box over all silhouettes gives one shared centre, ox and oy, to extrude
        // around.
        float minX = Float.MAX_VALUE, maxX = -minX, minY = minX, maxY = -minX;
        for (float[] p : silhouettes) for (int i = 0; i < p.length; i += 2) {
            minX = Math.min(minX, p[i]); maxX = Math.max(maxX, p[i]);
            minY = Math.min(minY, p[i+1]); maxY = Math.max(maxY, p[i+1]);
        }
        float ox = (minX + maxX) * .5f, oy = (minY + maxY) * .5f;
        float depth = slot == 0 ? 11.6f : 5.8f;
        // Each extent is widened by part of the depth, which the rotation brings into view, and
        // the larger one is fitted to size.
        float scale = size / Math.max(maxX - minX + depth * .56f, maxY - minY + depth * .30f);
        float yaw = .52f, pitch = -.18f;
        // Extrude each silhouette quad into a box and rotate it by yaw and pitch.
        List<V[]> boxes = new ArrayList<>();
        for (float[] p : silhouettes) {
            V[] b = new V[8];
            for (int k = 0; k < 8; k++) {
                // Corners 0-3 take z = -depth/2 and corners 4-7 take z = +depth/2; yaw then turns
                // about y and pitch about x.
                int i = (k % 4) * 2; float xx = p[i]-ox, yy = p[i+1]-oy, zz = (k < 4 ? -1 : 1) * depth * .5f;
                float rx = xx * (float) Math.cos(yaw) + zz * (float) Math.sin(yaw);
                float rz = -xx * (float) Math.sin(yaw) + zz * (float) Math.cos(yaw);
                b[k] = new V(rx, yy * (float) Math.cos(pitch) - rz * (float) Math.sin(pitch),
                             yy * (float) Math.sin(pitch) + rz * (float) Math.cos(pitch));
            }
            boxes.add(b);
        }
        // Four corner indices for each box side, and the twelve box edges as index pairs.
        int[][] sides = {{0,3,2,1},{4,5,6,7},{0,1,5,4},{1,2,6,5},{2,3,7,6},{3,0,4,7}};
        int[][] links = {{0,1},{1,2},{2,3},{3,0},{4,5},{5,6},{6,7},{7,4},{0,4},{1,5},{2,6},{3,7}};
        Set<Segment> drawn = new HashSet<>();
        for (V[] b : boxes) {
            for (int[] f : sides) {
                V normal = b[f[1]].sub(b[f[0]]).cross(b[f[2]].sub(b[f[0]])).unit();
                // Sides whose normal points to +z face away from the eye and are culled.
                if (normal.z > .001f) continue;
                float light = .22f + .78f * Math.max(0, normal.dot(new V(-.4f,-.6f,-.7f).unit()));
                int c = alpha(rgb, opacity * (.07f + .20f * light));
                quad(faces, part(b[f[0]],cx,cy,scale,c), part(b[f[1]],cx,cy,scale,c), part(b[f[2]],cx,cy,scale,c), part(b[f[3]],cx,cy,scale,c));
            }
            for (int[] l : links) {
                // Each edge is drawn once, in either direction.
                Segment link = new Segment(b[l[0]], b[l[1]]);
                // Segment equality compares coordinates, so an edge shared by two boxes is also
                // drawn once.
                if (drawn.contains(new Segment(link.b, link.a)) || !drawn.add(link)) continue;
                // Edges whose midpoint is at z > 0 are drawn at a quarter of the near opacity.
                float z = (b[l[0]].z + b[l[1]].z) * .5f, a = opacity * (z > 0 ? .22f : .88f);
                ribbon(edges, part(b[l[0]],cx,cy,scale,0), part(b[l[1]],cx,cy,scale,0), Math.max(.5f,size*.032f), rgb, a);
            }
        }
        sort(faces); sort(edges);
        return new Mesh(faces, edges);
    }

    /**
     * Perspective with the eye 120 units away: z = 0 keeps the scale and z = 120 halves it.
     */
    private static Vertex part(V p, float cx, float cy, float scale, int color) {
        float k = 120f / (120f + p.z);
        return new Vertex(cx + p.x * scale * k, cy + p.y * scale * k, p.z, color);
    }

    /**
     * Gives a point on a circle, with the angle in degrees clockwise from straight up on a y-down
     * screen. It is lifted to z and then turned by a fixed yaw of 32° and pitch of -9°.
     */
    private static V rotor(float radius, float angle, float z) {
        double a = Math.toRadians(angle), yaw = Math.toRadians(32), pitch = Math.toRadians(-9);
        float x = (float) Math.sin(a) * radius, y = -(float) Math.cos(a) * radius;
        float rx = x * (float) Math.cos(yaw) + z * (float) Math.sin(yaw);
        float rz = -x * (float) Math.sin(yaw) + z * (float) Math.cos(yaw);
        return new V(rx, y * (float) Math.cos(pitch) - rz * (float) Math.sin(pitch),
                     y * (float) Math.sin(pitch) + rz * (float) Math.cos(pitch));
    }

    /**
     * pct needs four entries, and u doubles as the scale passed to part. A negative entry marks
     * its gauge as absent, which is drawn dim in the structure colour.
     */
    public static Mesh reactor(float cx, float cy, float u, float[] pct, int structure, int ink,
                               int warning, int danger) {
        List<Triangle> faces = new ArrayList<>(), edges = new ArrayList<>();
        if (pct == null || pct.length < 4 || u <= 0) return new Mesh(faces, edges);
        for (int layer = 0; layer < 3; layer++) {
            // Three layers at radii 35, 39 and 43 and z 8, 0 and -8; each step is a strip reaching
            // 1.1 inward and 1.8 along z.
            float r = 35 + layer * 4, z = 8 - layer * 8;
            for (int deg = 0; deg < 360; deg += 4) {
                // Skips the last two 4° steps of every 36°, which leaves ten segments of seven
                // steps each.
                if (deg % 36 >= 28) continue;
                V a = rotor(r,deg,z), b = rotor(r,deg+4,z), c = rotor(r-1.1f,deg+4,z+1.8f), d = rotor(r-1.1f,deg,z+1.8f);
                int color = alpha(structure, .09f + layer * .025f);
                quad(faces, part(a,cx,cy,u,color), part(b,cx,cy,u,color), part(c,cx,cy,u,color), part(d,cx,cy,u,color));
                ribbon(edges, part(a,cx,cy,u,0), part(b,cx,cy,u,0), .58f*u, structure, .28f + layer * .10f);
            }
        }
        // From the inside out, the rings show pct[0], pct[2] and pct[3].
        int[] slots = {0, 2, 3};
        for (int ring = 0; ring < 3; ring++) {
            float r = 19f + ring * 4.8f, z = -5 + ring * 5, value = pct[slots[ring]];
            int color = value < 0 ? structure : value < .25f ? danger : value < .5f ? warning : ink;
            // The arc spans 28° to 332°. The fill stops at 28 + 304*value, so 0.5 ends at 180°,
            // and the last piece is clipped to end, so 0.51 ends at 183.04°.
            float end = 28f + 304f * clamp(value, 0f, 1f);
            for (int deg = 28; deg < 332; deg += 4) {
                Vertex a = part(rotor(r,deg,z),cx,cy,u,0), b = part(rotor(r,deg+4,z),cx,cy,u,0);
                // The track is solid for a present value and dashed, two steps of every three, for
                // an absent one.
                if (value >= 0 || deg % 12 < 8) ribbon(edges, a, b, .66f*u, structure, value < 0 ? .28f : .18f);
                if (value >= 0 && deg < end) ribbon(edges, a, part(rotor(r,Math.min(deg+4,end),z),cx,cy,u,0), 1.22f*u, color, .92f);
            }
        }
        for (int deg = 0; deg < 360; deg += 6) {
            // Ticks every 6° reach out to radius 34 and are longer and brighter every 30°.
            float r = deg % 30 == 0 ? 30.8f : 32.4f;
            ribbon(edges, part(rotor(r,deg,4),cx,cy,u,0), part(rotor(34,deg,4),cx,cy,u,0), .52f*u, structure, deg % 30 == 0 ? .60f : .26f);
        }
        float chest = pct[1];
        int core = chest < 0 ? structure : chest < .25f ? danger : chest < .5f ? warning : ink;
        // Hexagonal core of six quads at radius 15, from z -12 to -7, whose alpha fades from 0.20
        // to 0.06.
        for (int i = 0; i < 6; i++) {
            V a = rotor(15,i*60+30,-12), b=rotor(15,(i+1)*60+30,-12), c=rotor(15,(i+1)*60+30,-7), d=rotor(15,i*60+30,-7);
            quad(faces, part(a,cx,cy,u,alpha(core,.20f)), part(b,cx,cy,u,alpha(core,.20f)),
                 part(c,cx,cy,u,alpha(core,.06f)), part(d,cx,cy,u,alpha(core,.06f)));
            ribbon(edges, part(a,cx,cy,u,0), part(b,cx,cy,u,0), .80f*u, core, chest < 0 ? .30f : .85f);
        }
        sort(faces); sort(edges);
        return new Mesh(faces, edges);
    }
}
