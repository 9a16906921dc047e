// Stand-in host: the record of what was drawn. Rendering is recorded, not drawn: buffers, fonts and GUI calls
// add entries here, attributed to the section (a renderer, a callback, a screen) that was drawing.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RenderLog {
    private RenderLog() {}

    /** kind: "mesh" (vertices of one render type or shader), "text" (a string), "fill" (a GUI rectangle), "state". */
    public record Entry(String section, String kind, String what, int vertices) {}

    private static final List<Entry> ENTRIES = Collections.synchronizedList(new ArrayList<>());
    private static volatile String section = "";

    public static void section(String name) { section = name; }
    public static String section() { return section; }
    public static void clear() { ENTRIES.clear(); MESHES.clear(); }

    public static void mesh(String what, int vertices) { if (vertices > 0) ENTRIES.add(new Entry(section, "mesh", what, vertices)); }
    /** A drawn mesh with its vertices (position as written, after the pose; colour ARGB), kept until {@link #clear()}. */
    public record Mesh(String section, String what, List<com.mojang.blaze3d.vertex.BufferBuilder.Vertex> vertices) {}
    private static final List<Mesh> MESHES = Collections.synchronizedList(new ArrayList<>());
    public static void mesh(String what, List<com.mojang.blaze3d.vertex.BufferBuilder.Vertex> vertices) {
        mesh(what, vertices.size());
        if (!vertices.isEmpty()) MESHES.add(new Mesh(section, what, vertices));
    }
    public static List<Mesh> meshes(String section) { synchronized (MESHES) { return MESHES.stream().filter(m -> m.section().equals(section)).toList(); } }
    public static void text(String s) { ENTRIES.add(new Entry(section, "text", s, 0)); }
    public static void fill(String what) { ENTRIES.add(new Entry(section, "fill", what, 0)); }
    public static void state(String what) { ENTRIES.add(new Entry(section, "state", what, 0)); }

    public static List<Entry> entries() { synchronized (ENTRIES) { return new ArrayList<>(ENTRIES); } }
    public static List<Entry> of(String section) { return entries().stream().filter(e -> e.section().equals(section)).toList(); }
    public static int vertices(String section) { return of(section).stream().mapToInt(Entry::vertices).sum(); }
    public static List<String> texts(String section) {
        return of(section).stream().filter(e -> e.kind().equals("text")).map(Entry::what).toList();
    }
}
