/*
 * Generates 3D triangle meshes for a ring-shaped instrument display and projects their points to
 * screen coordinates. style turns a preset key into tuning numbers, and instrument feeds them to a
 * Builder that turns arcs, bars, ticks and polygon plates into extruded quads, kept in a faces
 * list and an edges list that build freezes into a HoloPanelMesh.Mesh. The key "raptor" takes a
 * separate rectangular layout in military instead of the circular one. The Builder's origin is
 * shared state that every drawing call offsets by, so code that draws around another centre resets
 * it to 0, 0 afterwards. View, or pilotView for the mirrored inner side, maps mesh points through
 * a slight bend, yaw, pitch, perspective and roll.
 */
package technologies.next.items.client;

import java.util.ArrayList;
import java.util.List;

public final class OmegaMesh {
  private OmegaMesh() {
  }

  /**
   * yaw and roll are radians, as View feeds them to sin and cos, while Builder angles are degrees;
   * depth scales extrusion and z offsets, rings counts the concentric inner rings, sides snaps
   * inner radii to a polygon when above 0, glass is the fill alpha of sectors and plates, open
   * leaves a gap in the rings, and beads adds a dotted arc.
   */
  public record Style(float yaw, float roll, float depth, int rings, int sides, float glass, boolean open, boolean beads,
      String title) {
  }

  /**
   * Unmatched keys, including ones differing only in case, get the default preset; a null key
   * makes the string switch throw a NullPointerException.
   */
  public static Style style(String key) {
    return switch (key) {
      // Arguments follow the record order, so this row has depth 12, rings 5, sides 0 and glass
      // 0.025.
      case "plain" -> new Style(0.64F, -0.10F, 12, 5, 0, 0.025F, false, false, "OMEGA / MK III");
      case "clean" -> new Style(0.30F, -0.08F, 15, 4, 0, 0.018F, false, false, "ORBIT / MK VI");
      case "apex" -> new Style(0.43F, -0.10F, 28, 5, 0, 0.070F, false, false, "OMEGA / MK VII");
      case "ginsu" -> new Style(0.23F, -0.06F, 12, 2, 12, 0.035F, false, false, "GINSU / MK XXXIII");
      case "shotgun" -> new Style(0.31F, -0.08F, 22, 3, 6, 0.025F, false, false, "SHOTGUN / MK XL");
      case "draft" -> new Style(0.48F, -0.12F, 32, 4, 0, 0.090F, true, false, "DIAGNOSTICS / MK XLII");
      case "relay" -> new Style(0.42F, -0.10F, 30, 4, 0, 0.070F, true, true, "RELAY / MK XLIII");
      case "scan" -> new Style(0.38F, -0.08F, 35, 7, 0, 0.025F, false, true, "SCAN / MK XLV");
      case "mini" -> new Style(0.36F, -0.10F, 25, 3, 6, 0.045F, false, true, "AEGIS / MK XLVI");
      case "nano" -> new Style(0.24F, -0.07F, 18, 3, 0, 0.018F, true, true, "NANO / MK L");
      case "ghost" -> new Style(0.20F, -0.05F, 13, 2, 0, 0.009F, true, true, "SYSTEMS / MK LXXXV");
      case "raptor" -> new Style(0.20F, -0.05F, 16, 3, 8, 0.025F, false, false, "WAR MACHINE / SYSTEMS");
      default -> new Style(0.32F, -0.08F, 20, 3, 0, 0.040F, false, false, "OMEGA / SYSTEMS");
    };
  }

  /**
   * All trig values are computed once in the constructor, so a change of yaw, pitch or roll needs
   * a new View.
   */
  public static final class View {
    public final float cx;
    public final float cy;
    public final float u;
    private final float sy;
    private final float cyaw;
    private final float sp;
    private final float cp;
    private final float sr;
    private final float cr;
    /**
     * Bend strength: z gains curve*x*x plus a quarter of that times y*y, so positive values push
     * off-centre points to larger z and negative ones to smaller z.
     */
    private final float curve;

    /**
     * Default bend of 0.0028: a point at x = 100 gains 28 in z, one at y = 100 gains 7.
     */
    public View(float cx, float cy, float u, Style s, float yaw, float pitch) {
      this(cx, cy, u, s, yaw, pitch, 0.0028F);
    }

    private View(float cx, float cy, float u, Style s, float yaw, float pitch, float curve) {
      this.cx = cx;
      this.cy = cy;
      this.u = u;
      this.curve = curve;
      // Style yaw and caller yaw add into one rotation, while roll comes only from the style,
      // which is why pilotView folds its extra roll into a copied Style.
      sy = (float) Math.sin(s.yaw + yaw);
      cyaw = (float) Math.cos(s.yaw + yaw);
      sp = (float) Math.sin(pitch);
      cp = (float) Math.cos(pitch);
      sr = (float) Math.sin(s.roll);
      cr = (float) Math.cos(s.roll);
    }

    /**
     * Distance along the view axis after bend, yaw and pitch, offset by 65; x and y scale by 560 /
     * (560 + this value).
     */
    public float depth(float x, float y, float z) {
      float zz = z + curve * x * x + curve * 0.25F * y * y;
      float rz = x * sy + zz * cyaw;
      return 65 + rz * cp + y * sp;
    }

    public float cameraX(float x, float y, float z) {
      return x * cyaw - (z + curve * x * x + curve * 0.25F * y * y) * sy;
    }

    public float cameraY(float x, float y, float z) {
      return y * cp - (x * sy + (z + curve * x * x + curve * 0.25F * y * y) * cyaw) * sp;
    }

    /**
     * Rolls the camera pair by the style roll, then scales by u*560/(560 + depth); the origin, at
     * depth 65, lands exactly on (cx, cy), and nearby detail there is scaled by 0.896*u.
     */
    public float x(float x, float y, float z) {
      float px = cameraX(x, y, z);
      float py = cameraY(x, y, z);
      return cx + (px * cr - py * sr) * u * 560 / (560 + depth(x, y, z));
    }

    public float y(float x, float y, float z) {
      float px = cameraX(x, y, z);
      float py = cameraY(x, y, z);
      return cy + (px * sr + py * cr) * u * 560 / (560 + depth(x, y, z));
    }

    /**
     * Gives the same screen x, screen y and depth as x, y and depth combined, computing the bend
     * and rotations once; out needs at least three slots.
     */
    public void project(float x, float y, float z, float[] out) {
      float zz = z + curve * x * x + curve * 0.25F * y * y;
      float px = x * cyaw - zz * sy;
      float rz = x * sy + zz * cyaw;
      float py = y * cp - rz * sp;
      float d = 65 + rz * cp + y * sp;
      // A d of -560 would divide by zero and lower values flip the image; with the 65 offset this
      // takes rz*cp + y*sp at -625 or below.
      float k = u * 560 / (560 + d);
      out[0] = cx + (px * cr - py * sr) * k;
      out[1] = cy + (px * sr + py * cr) * k;
      out[2] = d;
    }
  }

  /**
   * Mirrors the camera for the far side: style yaw and roll are negated, the caller's roll is
   * added on top, and the bend is reversed at half strength, so off-centre points curve to smaller
   * z.
   */
  public static View pilotView(float cx, float cy, float u, Style s, float yaw, float pitch, float roll) {
    Style inward = new Style(-s.yaw(), -s.roll() + roll, s.depth(), s.rings(), s.sides(), s.glass(), s.open(),
        s.beads(), s.title());
    return new View(cx, cy, u, inward, yaw, pitch, -0.0014F);
  }

  public static final class Builder {
    /**
     * sector and plate fill into faces, while band and line go to edges; the two stay separate in
     * the built Mesh.
     */
    private final List<HoloPanelMesh.Triangle> faces = new ArrayList<>();
    private final List<HoloPanelMesh.Triangle> edges = new ArrayList<>();
    private final Style style;
    /**
     * Added to every point by v, line and plate, and kept across calls until origin is called
     * again.
     */
    private float ox;
    private float oy;

    public Builder(Style style) {
      this.style = style;
    }

    public void origin(float x, float y) {
      ox = x;
      oy = y;
    }

    /**
     * Converts a radius and a degree angle, measured from +x toward +y, into a point about the
     * origin.
     */
    private HoloPanelMesh.Vertex v(float r, float a, float z, int c) {
      double t = Math.toRadians(a);
      // Inner radii snap onto a regular polygon with style.sides edges.
      if (style.sides > 0 && r < 58) {
        // With sides = 6, s is 60°, corners fall at -30°, 30°, 90° and so on where the factor is
        // 1, and edge midpoints at 0°, 60° and so on where it is cos 30° ≈ 0.866, so r is the
        // corner radius; the floor keeps part in [0, s) for negative angles too.
        double s = (2 * Math.PI) / style.sides;
        double part = t + Math.PI / style.sides;
        part -= Math.floor(part / s) * s;
        r *= (float) (Math.cos(Math.PI / style.sides) / Math.cos(part - Math.PI / style.sides));
      }
      return new HoloPanelMesh.Vertex(ox + r * (float) Math.cos(t), oy + r * (float) Math.sin(t), z, c);
    }

    /**
     * Draws an annular arc as a chain of extruded slabs into edges, with the step count from
     * HudResolution.arcSteps; empty or inverted ranges draw nothing. Thickness is depth*0.055
     * clamped to 0.45..2.2, e.g. 0.66 for depth 12 and 1.925 for depth 35.
     */
    public void band(float inner, float outer, float start, float end, float z, int color, float alpha) {
      if (end <= start || outer <= inner) {
        return;
      }
      int n = HudResolution.arcSteps(outer, end - start, 6);
      int c = HoloPanelMesh.alpha(color, alpha);
      for (int i = 0; i < n; i++) {
        float a = start + (end - start) * i / n;
        float b = start + (end - start) * (i + 1) / n;
        HoloPanelMesh.Vertex ia = v(inner, a, z, c);
        HoloPanelMesh.Vertex oa = v(outer, a, z, c);
        HoloPanelMesh.Vertex ob = v(outer, b, z, c);
        HoloPanelMesh.Vertex ib = v(inner, b, z, c);
        solid(ia, oa, ob, ib, Math.max(0.45F, Math.min(2.2F, style.depth * 0.055F)), edges);
      }
    }

    /**
     * Draws a strip of the given width between two origin-relative points, split into pieces no
     * longer than 12 units (a 30-unit line gives 3), each extruded by max(0.4, depth*0.045) into
     * edges.
     */
    public void line(float x, float y, float x2, float y2, float z, float width, int color, float a) {
      x += ox;
      y += oy;
      x2 += ox;
      y2 += oy;
      float dx = x2 - x;
      float dy = y2 - y;
      // The 0.001 floor keeps a zero-length line from dividing by zero; it then yields one flat,
      // degenerate piece.
      float l = Math.max(0.001F, (float) Math.hypot(dx, dy));
      // These locals shadow the origin fields: from here ox and oy are the half-width offset
      // perpendicular to the line, the origin having been added above.
      float ox = -dy / l * width / 2;
      float oy = dx / l * width / 2;
      int c = HoloPanelMesh.alpha(color, a);
      int n = Math.max(1, (int) Math.ceil(l / 12));
      for (int i = 0; i < n; i++) {
        float xa = x + dx * i / n;
        float ya = y + dy * i / n;
        float xb = x + dx * (i + 1) / n;
        float yb = y + dy * (i + 1) / n;
        solid(new HoloPanelMesh.Vertex(xa + ox, ya + oy, z, c), new HoloPanelMesh.Vertex(xb + ox, yb + oy, z, c),
            new HoloPanelMesh.Vertex(xb - ox, yb - oy, z, c), new HoloPanelMesh.Vertex(xa - ox, ya - oy, z, c),
            Math.max(0.4F, style.depth * 0.045F), edges);
      }
    }

    /**
     * A ray at angle a from r0 to r1 about the current origin; unlike band, its ends are not
     * snapped onto the polygon.
     */
    public void radial(float r0, float r1, float a, float z, float width, int c, float alpha) {
      double t = Math.toRadians(a);
      line(r0 * (float) Math.cos(t), r0 * (float) Math.sin(t), r1 * (float) Math.cos(t), r1 * (float) Math.sin(t), z,
          width, c, alpha);
    }

    /**
     * Fills a glass wedge into faces with slabs of max(1.2, depth*0.16) plus an outer wall from z
     * to z + depth whose vertex alpha drops from 0.13 to 0.025, then outlines it into edges. It
     * does not reject an empty or inverted range as band does.
     */
    public void sector(float inner, float outer, float start, float end, float z, int color, int edge) {
      int n = HudResolution.arcSteps(outer, end - start, 6);
      int c = HoloPanelMesh.alpha(color, style.glass);
      for (int i = 0; i < n; i++) {
        float a = start + (end - start) * i / n;
        float b = start + (end - start) * (i + 1) / n;
        solid(v(inner, a, z, c), v(outer, a, z, c), v(outer, b, z, c), v(inner, b, z, c),
            Math.max(1.2F, style.depth * 0.16F), faces);
        quad(v(outer, a, z, HoloPanelMesh.alpha(edge, 0.13F)), v(outer, a, z + style.depth, HoloPanelMesh.alpha(edge,
            0.025F)), v(outer, b, z + style.depth, HoloPanelMesh.alpha(edge, 0.025F)), v(outer, b, z, HoloPanelMesh.alpha(
                edge, 0.13F)), faces);
      }
      // Outlines: the inner lip, the front outer lip, and a fainter outer lip at the far end of
      // the wall; the two radials close the ends.
      band(inner, inner + 0.5F, start, end, z, edge, 0.42F);
      band(outer - 0.6F, outer, start, end, z, edge, 0.72F);
      band(outer - 0.45F, outer, start, end, z + style.depth, edge, 0.25F);
      radial(inner, outer, start, z, 0.5F, edge, 0.45F);
      radial(inner, outer, end, z, 0.5F, edge, 0.45F);
    }

    /**
     * Draws n + 1 ticks from start to end inclusive; indices divisible by 5 get the full len, the
     * rest 45%. For n = 72 over -92..92 the ticks are 2.56° apart and 15 are long.
     */
    public void ticks(float r, float len, float start, float end, int n, float z, int c, float a) {
      for (int i = 0; i <= n; i++) {
        radial(r, r + (i % 5 == 0 ? len : len * 0.45F), start + (end - start) * i / n, z, 0.45F, c, a);
      }
    }

    /**
     * Unmodifiable copies, so later calls on the builder leave an already built Mesh unchanged.
     */
    public HoloPanelMesh.Mesh build() {
      return new HoloPanelMesh.Mesh(List.copyOf(faces), List.copyOf(edges));
    }

    private HoloPanelMesh.Vertex back(HoloPanelMesh.Vertex v, float t) {
      return new HoloPanelMesh.Vertex(v.x(), v.y(), v.z() + t, v.color());
    }

    /**
     * Extrudes quad a-b-c-d by t along z into a closed box of 12 triangles: the front, a back face
     * wound in reverse (h, g, f, e) so it faces away, and four side walls.
     */
    private void solid(HoloPanelMesh.Vertex a, HoloPanelMesh.Vertex b, HoloPanelMesh.Vertex c,
        HoloPanelMesh.Vertex d, float t, List<HoloPanelMesh.Triangle> out) {
      HoloPanelMesh.Vertex e = back(a, t);
      HoloPanelMesh.Vertex f = back(b, t);
      HoloPanelMesh.Vertex g = back(c, t);
      HoloPanelMesh.Vertex h = back(d, t);
      quad(a, b, c, d, out);
      quad(h, g, f, e, out);
      quad(a, e, f, b, out);
      quad(b, f, g, c, out);
      quad(c, g, h, d, out);
      quad(d, h, e, a, out);
    }

    /**
     * xy holds flattened x, y pairs relative to the origin. The polygon is filled as a fan from
     * its vertex average, each fan triangle split into 64, mirrored at z + thickness, walled in
     * strips of at most 12 units, and outlined front and back.
     */
    public void plate(float[] xy, float z, float thickness, int color, float alpha, int edge) {
      int n = xy.length / 2;
      float cx = 0;
      float cy = 0;
      for (int i = 0; i < n; i++) {
        cx += xy[i * 2];
        cy += xy[i * 2 + 1];
      }
      // With an empty xy, n is 0 and the average is NaN, but the loop below then draws nothing.
      cx /= n;
      cy /= n;
      int c = HoloPanelMesh.alpha(color, alpha);
      HoloPanelMesh.Vertex centre = new HoloPanelMesh.Vertex(cx + ox, cy + oy, z, c);
      for (int i = 0; i < n; i++) {
        int j = (i + 1) % n;
        HoloPanelMesh.Vertex a = new HoloPanelMesh.Vertex(xy[2 * i] + ox, xy[2 * i + 1] + oy, z, c);
        HoloPanelMesh.Vertex b = new HoloPanelMesh.Vertex(xy[2 * j] + ox, xy[2 * j + 1] + oy, z, c);
        surface(centre, a, b, 3);
        // a and b are swapped so the back triangle winds opposite to the front.
        surface(back(centre, thickness), back(b, thickness), back(a, thickness), 3);
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(a.x() - b.x(), a.y() - b.y()) / 12));
        for (int k = 0; k < steps; k++) {
          HoloPanelMesh.Vertex left = lerp(a, b, (float) k / steps);
          HoloPanelMesh.Vertex right = lerp(a, b, (k + 1F) / steps);
          quad(left, back(left, thickness), back(right, thickness), right, faces);
        }
        // Raw xy is passed because line adds the origin itself; passing the shifted vertices would
        // apply it twice.
        line(xy[i * 2], xy[i * 2 + 1], xy[j * 2], xy[j * 2 + 1], z, 0.6F, edge, 0.62F);
        line(xy[i * 2], xy[i * 2 + 1], xy[j * 2], xy[j * 2 + 1], z + thickness, 0.45F, edge, 0.23F);
      }
    }

    /**
     * Colour comes from a only, so interpolated points keep the first vertex's colour.
     */
    private HoloPanelMesh.Vertex lerp(HoloPanelMesh.Vertex a, HoloPanelMesh.Vertex b, float t) {
      return new HoloPanelMesh.Vertex(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t,
          a.z() + (b.z() - a.z()) * t, a.color());
    }

    /**
     * Splits at edge midpoints into four triangles and recurses, emitting 4^level triangles into
     * faces; level 3 gives 64.
     */
    private void surface(HoloPanelMesh.Vertex a, HoloPanelMesh.Vertex b, HoloPanelMesh.Vertex c, int level) {
      if (level == 0) {
        faces.add(new HoloPanelMesh.Triangle(a, b, c));
        return;
      }
      HoloPanelMesh.Vertex ab = lerp(a, b, 0.5F);
      HoloPanelMesh.Vertex bc = lerp(b, c, 0.5F);
      HoloPanelMesh.Vertex ca = lerp(c, a, 0.5F);
      surface(a, ab, ca, level - 1);
      surface(ab, b, bc, level - 1);
      surface(ca, bc, c, level - 1);
      surface(ab, bc, ca, level - 1);
    }

    /**
     * Two triangles sharing diagonal a-c, keeping the a-b-c-d winding.
     */
    private void quad(HoloPanelMesh.Vertex a, HoloPanelMesh.Vertex b, HoloPanelMesh.Vertex c,
        HoloPanelMesh.Vertex d, List<HoloPanelMesh.Triangle> list) {
      list.add(new HoloPanelMesh.Triangle(a, b, c));
      list.add(new HoloPanelMesh.Triangle(a, c, d));
    }
  }

  /**
   * Passes null meters and trace and -1 for speed, threat and mode, which make the optional layers
   * draw nothing.
   */
  public static HoloPanelMesh.Mesh instrument(Style s, String key, int count, float[] ratios, int ice, int muted,
      int rim, int warn, int crit) {
    return instrument(s, key, count, ratios, ice, muted, rim, warn, crit, null, null, -1, -1, -1);
  }

  /**
   * ratios sets how many equal slices the -84..84 arc gets and count the number of info rows; tint
   * picks crit or warn for low ratios, muted marks unlit segments and rim draws most outlines.
   */
  public static HoloPanelMesh.Mesh instrument(Style s, String key, int count, float[] ratios, int ice,
      int muted, int rim, int warn, int crit, float[] meters, float[] trace, float speed01,
      int threat, int mode) {
    if ("raptor".equals(key)) {
      return military(s, count, ratios, ice, muted, rim, warn, crit, meters, trace, speed01, threat,
          mode);
    }
    Builder b = new Builder(s);
    // Closed rings span 360° from -270 to 90; open ones run -258 to 78, leaving a 24° gap centred
    // on 90°.
    float end = s.open() ? 78 : 90;
    float start = s.open() ? -258 : -270;
    // Outermost ring first; radius is 47 + 2.1k and z climbs from 0 at k = 0 to depth at the
    // outermost, e.g. rings 5 and depth 12 put k = 2 at radius 51.2 and z 6. Max(1, ...) keeps a
    // single ring from dividing by zero.
    for (int k = s.rings() - 1; k >= 0; k--) {
      float r = 47 + k * 2.1F;
      b.band(r, r + (k == 0 ? 1.2F : 0.45F), start, end, s.depth() * k / Math.max(1, s.rings() - 1),
          rim, k == 0 ? 0.82F : 0.34F);
    }
    // nano and ghost skip the outer arcs and ticks and use fainter markings below.
    boolean sparse = "nano".equals(key) || "ghost".equals(key);
    if (!sparse) {
      b.band(148, 148.6F, -93, 93, s.depth(), muted, 0.40F);
      b.band(152, 152.5F, -88, 88, s.depth() + 6, rim, 0.23F);
      b.ticks(144, 3, -92, 92, "scan".equals(key) ? 144 : 72, 0, ice, 0.45F);
    }
    // Info panel: a back plate, a rule and a five-line marker per row placed by infoY, infoX and
    // infoWidth, a second plate below, and a small dial.
    if (count > 0) {
      b.plate(new float[]{-47, -26, -172, -118, -218, -92, -240, -14, -226, 87, -167, 118, -47, 28}, 8,
          Math.max(2, s.depth() * 0.25F), ice, s.glass(), rim);
      for (int i = 0; i < count; i++) {
        float y = infoY(i, count);
        float x = infoX(y);
        float w = infoWidth(y);
        b.line(x - w / 2, y + 14, x + w / 2, y + 14, 8, 0.35F, muted, sparse ? 0.18F : 0.36F);
        for (int j = 0; j < 5; j++) {
          b.line(x - w / 2 - 5, y - 7 + j * 3, x - w / 2 - 2, y - 7 + j * 3, 8, 0.45F, ice, 0.50F);
        }
      }
      b.plate(new float[]{-55, 55, -145, 117, -119, 178, -37, 169, -10, 58}, 2,
          Math.max(2, s.depth() * 0.30F), ice, s.glass(), rim);
      b.line(-48, 45, -55, 55, 2, 0.7F, rim, 0.65F);
      b.line(-38, 50, -44, 60, s.depth(), 0.5F, ice, 0.35F);
      // The dial is drawn around a moved origin; the reset to 0, 0 afterwards keeps every later
      // call from being shifted too.
      b.origin(-78, 133);
      b.band(23, 23.6F, -270, 90, 2, rim, 0.65F);
      b.band(26, 26.5F, -250, 60, s.depth() * 0.45F, ice, 0.30F);
      b.ticks(20, 2, -270, 90, 24, 2, ice, 0.50F);
      b.origin(0, 0);
      b.line(-113, 165, -52, 159, 2, 0.6F, rim, 0.6F);
    }
    for (int i = 0; i < ratios.length; i++) {
      // The 168° is split evenly, e.g. 3 ratios give slices -84..-28, -28..28 and 28..84.
      float lo = -84 + i * 168F / ratios.length;
      float hi = -84 + (i + 1) * 168F / ratios.length;
      float ratio = ratios[i];
      int color = tint(ratio, ice, warn, crit);
      if ("apex".equals(key) || "draft".equals(key)) {
        b.sector(64, 139, lo + 2.5F, hi - 2.5F, 0, ice, rim);
      } else if ("relay".equals(key) || "mini".equals(key) || "shotgun".equals(key)) {
        float angle = (lo + hi) / 2;
        // A small ring sits at radius 89 on the slice's centre angle.
        b.origin(polarX(89, angle), polarY(89, angle));
        b.band(18, 18.7F, -260, 70, 0, rim, 0.65F);
        b.band(20, 20.5F, -230, 40, s.depth() * 0.45F, ice, 0.36F);
        b.origin(0, 0);
        b.band(136, 137, lo + 4, hi - 4, 0, ice, 0.60F);
      } else {
        b.band(134, 135, lo + 4, hi - 4, 0, rim, sparse ? 0.30F : 0.55F);
        if (!sparse) {
          b.radial(64, 78, (lo + hi) / 2, 0, 0.6F, rim, 0.55F);
        }
      }
      // A 20-segment bar at radius 140.5..143, inset 3° per end; each segment fills 65% of its
      // slot and the first round(ratio*20) are lit. A 56° slice with ratio 0.3 has 2.5° slots,
      // 1.625° segments and 6 lit in warn; a negative ratio lights none.
      for (int t = 0; t < 20; t++) {
        float a = lo + 3 + (hi - lo - 6) * t / 20F;
        b.band(140.5F, 143, a, a + (hi - lo - 6) / 20F * 0.65F, 0,
            ratio >= 0 && t < Math.round(ratio * 20) ? color : muted, ratio >= 0
                && t < Math.round(ratio * 20) ? 0.9F : 0.18F);
      }
    }
    // Nine short dots at radius 151, every 20° from 97° to 257°.
    if (s.beads()) {
      for (int i = 0; i < 9; i++) {
        float angle = 97 + i * 20;
        float x = polarX(151, angle);
        float y = polarY(151, angle);
        b.line(x - 1, y, x + 1, y, s.depth() / 2, 1.4F, rim, 0.7F);
      }
    }
    // These presets use sides = 6, whose corners sit at 30° + 60i, so the spokes meet the snapped
    // inner rings at their corners.
    if ("shotgun".equals(key) || "mini".equals(key)) {
      for (int i = 0; i < 6; i++) {
        b.radial(49, 57, 30 + i * 60, 0, 1, ice, 0.8F);
      }
    }
    // Nine rings stepping out by 1.1 and back by 3 in z each, with 96 ticks just inside them.
    if ("scan".equals(key)) {
      for (int i = 0; i < 9; i++) {
        b.band(42 + i * 1.1F, 42.35F + i * 1.1F, -270, 90, i * 3, rim, 0.28F);
      }
      b.ticks(41, 5, -270, 90, 96, 0, ice, 0.55F);
      b.band(147, 149, -165, -70, 12, warn, 0.48F);
    } else if ("apex".equals(key)) {
      b.ticks(55, 7, 100, 260, 50, 12, crit, 0.6F);
      // Three 65° arcs spaced 120° apart.
      for (int a = 0; a < 360; a += 120) {
        b.band(42, 44, a, a + 65, 0, rim, 0.72F);
      }
    } else if ("ginsu".equals(key) || "raptor".equals(key)) {
      b.line(-43, 0, -29, 0, 0, 0.65F, ice, 0.7F);
      b.line(29, 0, 43, 0, 0, 0.65F, ice, 0.7F);
      b.line(0, -44, 0, -36, 0, 0.65F, ice, 0.7F);
      b.line(0, 37, 0, 44, 0, 0.65F, ice, 0.7F);
    } else if (sparse) {
      b.band(64, 65, -60, 10, 14, ice, 0.45F);
      b.band(68, 69, 130, 175, 22, ice, 0.35F);
    }
    // Optional layers; each draws nothing for null arrays or the -1 values.
    core(b, s, key, ice, muted, rim, warn, crit, speed01, threat, mode);
    environmentals(b, s, ice, muted, rim, warn, crit, meters);
    traces(b, s, ice, muted, rim, trace);
    return b.build();
  }

  /**
   * Centre dial: two rings, 37 and 5 ticks, four chevrons at -90, 0, 90 and 180 with the -90 one
   * highlighted, then the mode arc, speed needle and threat segments. Nothing is drawn unless
   * mode, threat or speed01 is non-negative.
   */
  private static void core(Builder b, Style s, String key, int ice, int muted, int rim, int warn,
      int crit, float speed01, int threat, int mode) {
    if (mode < 0 && threat < 0 && speed01 < 0) {
      return;
    }
    float d = s.depth();
    b.band(17, 17.5F, -180, 180, d * 0.15F, rim, 0.55F);
    b.band(33, 33.6F, -180, 180, d * 0.30F, muted, 0.34F);
    b.ticks(29, 3.4F, -180, 180, 36, d * 0.30F, rim, 0.42F);
    b.ticks(29, 6, -180, 180, 4, d * 0.30F, ice, 0.75F);
    for (int q = 0; q < 4; q++) {
      float a = -90 + q * 90;
      float[] tip = polar(40, a),
          l = polar(31, a - 7),
          r = polar(31, a + 7);
      b.line(l[0], l[1], tip[0], tip[1], d * 0.22F, 0.85F, q == 0 ? ice : rim, q == 0 ? 0.85F : 0.5F);
      b.line(tip[0], tip[1], r[0], r[1], d * 0.22F, 0.85F, q == 0 ? ice : rim, q == 0 ? 0.85F : 0.5F);
    }
    if (mode >= 0) {
      // mode is capped at 3 and picks a quarter: the 68° arc centres on -90 + 90*mode, so mode 2
      // centres it on 90°.
      float lo = -90 + Math.min(3, mode) * 90;
      b.band(21, 25, lo - 34, lo + 34, d * 0.22F, ice, 0.62F);
    }
    if (speed01 >= 0) {
      // speed01 is clamped to 0..1 and swept over -90..90 degrees, so 0.5 points the needle at 0°.
      float a = -90 + Math.max(0, Math.min(1, speed01)) * 180;
      float[] tip = polar(15, a);
      b.line(0, 0, tip[0], tip[1], d * 0.4F, 1.5F, ice, 0.92F);
      b.band(6, 7, -180, 180, d * 0.4F, ice, 0.8F);
    }
    if (threat >= 0) {
      // Segments at 142..160, 164..182 and 186..204 degrees; the first threat of them light, in
      // crit once threat reaches 3 and warn below, so threat 2 lights two warn segments.
      for (int t = 0; t < 3; t++) {
        b.band(37, 39.4F, 142 + t * 22, 160 + t * 22, d * 0.18F,
            t < threat ? threat >= 3 ? crit : warn : muted, t < threat ? 0.9F : 0.16F);
      }
    }
  }

  /**
   * Up to four meters as 16-segment arcs from radius 100 in steps of 8.4; extra entries are
   * ignored and values clamped to 0..1.
   */
  private static void environmentals(Builder b, Style s, int ice, int muted, int rim, int warn,
      int crit, float[] meters) {
    if (meters == null) {
      return;
    }
    float d = s.depth();
    for (int i = 0; i < meters.length && i < 4; i++) {
      float r = 100 + i * 8.4F;
      float v = Math.max(0, Math.min(1, meters[i]));
      b.band(r, r + 0.5F, -78, 78, d * 0.22F, muted, 0.20F);
      // Each 9.5° slot holds a 6.27° segment; round(v*16) light, in crit below 0.25, warn below
      // 0.5, else ice, so v = 0.4 lights 6 in warn.
      for (int t = 0; t < 16; t++) {
        float lo = -76 + t * 152F / 16;
        float hi = lo + 152F / 16 * 0.66F;
        boolean on = t < Math.round(v * 16);
        b.band(r + 1.1F, r + 5.4F, lo, hi, d * 0.22F,
            on ? v < 0.25F ? crit : v < 0.5F ? warn : ice : muted, on ? 0.82F : 0.14F);
      }
      b.radial(r, r + 6.6F, -78, d * 0.22F, 0.55F, rim, 0.55F);
    }
  }

  /**
   * Two small line graphs: the first half of trace at y -103 in ice, the second at y 90 in rim.
   * Fewer than four values draw nothing, and an odd length drops the last value.
   */
  private static void traces(Builder b, Style s, int ice, int muted, int rim, float[] trace) {
    if (trace == null || trace.length < 4) {
      return;
    }
    int half = trace.length / 2;
    for (int row = 0; row < 2; row++) {
      float y0 = row == 0 ? -103F : 90F;
      float x0 = -192, x1 = -156, h = 13;
      b.line(x0, y0 + h, x1, y0 + h, 8, 0.35F, muted, 0.30F);
      b.line(x0, y0, x0, y0 + h, 8, 0.35F, muted, 0.22F);
      for (int i = 0, n = half; i < n - 1; i++) {
        // Clamped values plot between the baseline at y0 + h for 0 and y0 for 1.
        float v0 = Math.max(0, Math.min(1, trace[row * half + i]));
        float v1 = Math.max(0, Math.min(1, trace[row * half + i + 1]));
        float ax = x0 + (x1 - x0) * i / (n - 1F);
        float bx = x0 + (x1 - x0) * (i + 1) / (n - 1F);
        b.line(ax, y0 + h - v0 * h, bx, y0 + h - v1 * h, 8, 0.5F, row == 0 ? ice : rim, 0.78F);
      }
      // Five ticks at quarter steps below the baseline.
      for (int t = 0; t < 5; t++) {
        b.line(x0 + (x1 - x0) * t / 4F, y0 + h, x0 + (x1 - x0) * t / 4F, y0 + h + 2.2F, 8, 0.3F,
            muted, 0.30F);
      }
    }
  }

  /**
   * Rectangular layout for "raptor": corner brackets round the info rows, a vertical speed tape,
   * ratio bars, meter rows, trace graphs, a centre reticle, and mode and threat cells, with the
   * same null and -1 skips as the circular layers.
   */
  private static HoloPanelMesh.Mesh military(Style s, int count, float[] ratios, int ice, int muted,
      int rim, int warn, int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
    Builder b = new Builder(s);
    float d = s.depth();
    float lx = -236, rx = -52, ty = -104, by = 110;
    // Bit 0 of q picks left or right and bit 1 top or bottom; sx and sy turn each bracket's legs
    // inward.
    for (int q = 0; q < 4; q++) {
      float x = (q & 1) == 0 ? lx : rx;
      float y = (q & 2) == 0 ? ty : by;
      float sx = (q & 1) == 0 ? 1 : -1;
      float sy = (q & 2) == 0 ? 1 : -1;
      b.line(x, y, x + sx * 26, y, d * 0.20F, 1, ice, 0.8F);
      b.line(x, y, x, y + sy * 20, d * 0.20F, 1, ice, 0.8F);
    }
    b.line(lx, ty - 8, rx, ty - 8, d * 0.20F, 0.6F, muted, 0.35F);
    for (int i = 0; i < count; i++) {
      float y = infoY(i, count);
      b.line(lx + 8, y + 14, rx - 8, y + 14, 8, 0.35F, muted, 0.30F);
      b.line(lx + 2, y + 6, lx + 2, y + 14, 8, 0.5F, ice, 0.42F);
    }
    float tx = -34;
    b.line(tx, -112, tx, 118, d * 0.30F, 0.7F, ice, 0.55F);
    for (int i = 0; i < 24; i++) {
      // 24 ticks 9.6 apart from -108, every fourth longer and brighter.
      float y = -108 + i * 9.6F;
      boolean major = i % 4 == 0;
      b.line(tx, y, tx + (major ? 11 : 6), y, d * 0.30F, major ? 0.7F : 0.5F, major ? ice : muted,
          major ? 0.7F : 0.35F);
    }
    if (speed01 >= 0) {
      // Clamped speed maps linearly to y: 0 gives 110 and 1 gives -108.
      float y = 110 - Math.max(0, Math.min(1, speed01)) * 218;
      b.line(tx - 9, y, tx + 2, y - 5, d * 0.34F, 1, ice, 0.95F);
      b.line(tx - 9, y, tx + 2, y + 5, d * 0.34F, 1, ice, 0.95F);
      b.line(tx + 2, y - 5, tx + 2, y + 5, d * 0.34F, 1, ice, 0.95F);
    }
    // One row per ratio, 34 apart from y -72, with no cap on the row count; 20 cells 5.2 apart
    // from x 44, lit as in the circular layout.
    for (int i = 0; i < ratios.length; i++) {
      float y = -72 + i * 34;
      float ratio = ratios[i];
      int color = tint(ratio, ice, warn, crit);
      b.line(40, y - 7, 40, y + 7, d * 0.25F, 0.8F, muted, 0.45F);
      b.line(150, y - 7, 150, y + 7, d * 0.25F, 0.8F, muted, 0.45F);
      for (int t = 0; t < 20; t++) {
        float x0 = 44 + t * 5.2F;
        boolean on = ratio >= 0 && t < Math.round(ratio * 20);
        b.line(x0, y, x0 + 4, y, d * 0.25F, 4.4F, on ? color : muted, on ? 0.85F : 0.14F);
      }
      b.line(40, y + 11, 110, y + 11, d * 0.25F, 0.4F, muted, 0.30F);
    }
    if (meters != null) {
      for (int i = 0; i < meters.length && i < 4; i++) {
        // Up to four rows 11 apart from y 86, 12 cells each, with the colour thresholds of
        // environmentals.
        float y = 86 + i * 11;
        float v = Math.max(0, Math.min(1, meters[i]));
        b.line(40, y, 106, y, d * 0.20F, 0.4F, muted, 0.20F);
        for (int t = 0; t < 12; t++) {
          boolean on = t < Math.round(v * 12);
          float x0 = 40 + t * 5.6F;
          b.line(x0, y, x0 + 4.2F, y, d * 0.20F, 2.6F,
              on ? v < 0.25F ? crit : v < 0.5F ? warn : ice : muted, on ? 0.80F : 0.12F);
        }
      }
    }
    if (trace != null && trace.length >= 4) {
      int half = trace.length / 2;
      for (int row = 0; row < 2; row++) {
        // Graphs at y -112 and -92 spanning x 40..146, fed by the two halves of trace as in
        // traces.
        float y0 = -112 + row * 20;
        float x0 = 40, x1 = 146, hh = 13;
        b.line(x0, y0 + hh, x1, y0 + hh, d * 0.20F, 0.35F, muted, 0.28F);
        for (int i = 0; i < half - 1; i++) {
          float v0 = Math.max(0, Math.min(1, trace[row * half + i]));
          float v1 = Math.max(0, Math.min(1, trace[row * half + i + 1]));
          b.line(x0 + (x1 - x0) * i / (half - 1F), y0 + hh - v0 * hh,
              x0 + (x1 - x0) * (i + 1) / (half - 1F), y0 + hh - v1 * hh, d * 0.20F, 0.5F,
              row == 0 ? ice : rim, 0.8F);
        }
      }
    }
    // Reticle arms with an 8-unit gap at the centre, then corner brackets at ±26.
    b.line(-20, 0, -8, 0, 0, 0.8F, ice, 0.85F);
    b.line(8, 0, 20, 0, 0, 0.8F, ice, 0.85F);
    b.line(0, -20, 0, -8, 0, 0.8F, ice, 0.85F);
    b.line(0, 8, 0, 20, 0, 0.8F, ice, 0.85F);
    for (int q = 0; q < 4; q++) {
      float sx = (q & 1) == 0 ? -1 : 1;
      float sy = (q & 2) == 0 ? -1 : 1;
      b.line(sx * 26, sy * 26, sx * 16, sy * 26, 0, 0.7F, rim, 0.6F);
      b.line(sx * 26, sy * 26, sx * 26, sy * 16, 0, 0.7F, rim, 0.6F);
    }
    if (mode >= 0) {
      // Four cells at y 56; only the one at min(3, mode) is lit.
      for (int i = 0; i < 4; i++) {
        b.line(-20 + i * 13, 56, -20 + i * 13 + 9, 56, d * 0.20F, 2.4F,
            i == Math.min(3, mode) ? ice : muted, i == Math.min(3, mode) ? 0.9F : 0.16F);
      }
    }
    if (threat >= 0) {
      for (int t = 0; t < 3; t++) {
        b.line(-20 + t * 13, -56, -20 + t * 13 + 9, -56, d * 0.20F, 2.4F,
            t < threat ? threat >= 3 ? crit : warn : muted, t < threat ? 0.9F : 0.16F);
      }
    }
    return b.build();
  }

  private static float[] polar(float r, float deg) {
    double a = Math.toRadians(deg);
    return new float[]{r * (float) Math.cos(a), r * (float) Math.sin(a)};
  }

  /**
   * Centres count rows evenly over -74..74; count 4 gives -55.5, -18.5, 18.5 and 55.5, and max(1,
   * count) avoids dividing by zero.
   */
  public static float infoY(int i, int count) {
    return -74 + (i + 0.5F) * 148 / Math.max(1, count);
  }

  /**
   * Rows away from 0 shift left and narrow: at y = 55.5 the centre is -162.55 and infoWidth gives
   * 106.69.
   */
  public static float infoX(float y) {
    return -157 - Math.abs(y) * 0.10F;
  }

  public static float infoWidth(float y) {
    return 130 - Math.abs(y) * 0.42F;
  }

  /**
   * Below 0.25 gives crit, below 0.5 warn, otherwise ice; negative ratios also get ice.
   */
  private static int tint(float r, int ice, int warn, int crit) {
    return r >= 0 && r < 0.25F ? crit : r >= 0 && r < 0.5F ? warn : ice;
  }

  private static float polarX(float r, float deg) {
    return r * (float) Math.cos(Math.toRadians(deg));
  }

  private static float polarY(float r, float deg) {
    return r * (float) Math.sin(Math.toRadians(deg));
  }
}
