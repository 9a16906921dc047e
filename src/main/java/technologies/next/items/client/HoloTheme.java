/*
 * Keeps an ordered, fixed set of colour themes and caches the active one, chosen by HoloConfig's
 * theme key with "ice" as the fallback. Every accessor goes through current(), so the first read
 * resolves the cache. apply() re-reads the config, and cycle() moves to the next key in insertion
 * order, writes it to the config, saves it and refreshes the cache.
 */
package technologies.next.items.client;

import java.util.LinkedHashMap;
import java.util.Map;

/** Colour theme presets for the hologram renderers; the active theme is read from HoloConfig. */
public final class HoloTheme {
    private HoloTheme() {}

    public record Def(String key, String label, String desc,
                      int ice, int hot, int ink1, int ink2) {}

    /** All themes, in cycle order. */
    public static final Map<String, Def> REGISTRY = new LinkedHashMap<>();
    static {
        REGISTRY.put("ice",   new Def("ice",   "ICE BLUE", "Workshop default — cyan & amber",
            0x33A9F2, 0xFFAE3C, 0xD6EDF5, 0x8FB4C2));
        REGISTRY.put("amber", new Def("amber", "AMBER", "Warm gold rig — vector orb tone",
            0xD8A24A, 0xE04A22, 0xF6ECD8, 0xC2A97E));
        REGISTRY.put("white", new Def("white", "WHITE", "Drafting white — silver & amber",
            0xECF2F6, 0xFFB03C, 0xF6F8FA, 0xB9C6D0));
        REGISTRY.put("green", new Def("green", "GREEN", "Lab bench — sulphur warnings",
            0x5CE096, 0xE8DE5E, 0xE2F8EA, 0x78AA8E));
        REGISTRY.put("red",   new Def("red",   "RED", "Suit interior — red & gold",
            0xFF6A46, 0xFFC23C, 0xFFE8DC, 0xC89B62));
    }

    /**
     * Null until first resolved; volatile so a Def cached on one thread is seen by others.
     */
    private static volatile Def cur;

    public static Def current() {
        Def d = cur;
        if (d == null) { d = resolve(); cur = d; }
        return d;
    }

    private static Def resolve() {
        String k = HoloConfig.get().theme;
        Def d = REGISTRY.get(k);
        // A missing or unregistered config key falls back to the "ice" entry.
        return d != null ? d : REGISTRY.get("ice");
    }

    public static void apply() {
        cur = resolve();
    }

    /** Cycle to the next theme, save, return new key. */
    public static String cycle() {
        String[] keys = REGISTRY.keySet().toArray(new String[0]);
        String c = current().key();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(c)) {
                // The modulo wraps the last key back to the first: from "red" at index 4 of 5 it
                // returns "ice".
                String next = keys[(i + 1) % keys.length];
                HoloConfig.get().theme = next;
                HoloConfig.get().save();
                apply();
                return next;
            }
        }
        return c;
    }

    public static int themeIce()  { return current().ice(); }
    public static int themeHot()  { return current().hot(); }
    public static int themeInk1() { return current().ink1(); }
    public static int themeInk2() { return current().ink2(); }

    /** ICE as [r,g,b] 0-1 for raw setColor calls. */
    public static float[] iceF() { return toF(current().ice()); }
    public static float[] hotF() { return toF(current().hot()); }

    /**
     * Each channel is masked to 0–255 and divided by 255, so 0x33A9F2 gives about {0.20, 0.66,
     * 0.95}.
     */
    private static float[] toF(int rgb) {
        return new float[]{ ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f };
    }
}
