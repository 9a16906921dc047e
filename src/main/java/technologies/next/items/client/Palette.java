package technologies.next.items.client;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Shared colour palette for the hologram renderers.
 */
public final class Palette {
    // ARGB literals for the palette.
    public static final int N_ICE  = 0xFF8FD8FF;
    /**
     * Every palette literal carries a full 0xFF alpha byte.
     */
    public static final int N_HOT  = 0xFFFFB067;
    public static final int N_INK1 = 0xFFEFF6FF;
    public static final int N_INK2 = 0xFFA8C4D8;
    public static final int N_INK3 = 0xFF5E7386;

    private Palette() {}


    // RGB (no alpha) variants of the palette.
    public static int themeIce()  { return 0x8FD8FF; }
    /**
     * Same RGB as the matching N_ constant, with the alpha byte dropped.
     */
    public static int themeHot()  { return 0xFFB067; }
    public static int themeInk1() { return 0xEFF6FF; }
    public static int themeInk2() { return 0xA8C4D8; }

    /** Ice and hot tones as 0-1 floats. */
    public static float[] iceF() { return toF(N_ICE); }
    public static float[] hotF() { return toF(N_HOT); }
    /** Quiet structure tone (INK3) as 0-1 floats. */
    public static float[] ink3F() { return toF(N_INK3); }
    /** ICE as 0-1 floats, scaled per channel. */
    public static float[] iceScaledF(float rs, float gs, float bs) {
        float[] c = toF(N_ICE);
        // Factors are not clamped, so a factor above 1 can push a channel past 1.0.
        return new float[]{ c[0] * rs, c[1] * gs, c[2] * bs };
    }
    private static float[] toF(int argb) {
        // Alpha is dropped; e.g. N_ICE gives 143/255 ≈ 0.561, 216/255 ≈ 0.847, 1.0.
        return new float[]{ ((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f };
    }

    /** Always reports online. */
    public static boolean isOnline() { return true; }

    /** Upper-cased display name of an entity; falls back to its registry id when the name is missing
     *  or looks like an untranslated key. */
    public static String entityName(Entity e) {
        String s = "";
        // Any failure while reading the display name leaves s empty and takes the registry
        // fallback.
        try { s = e.getDisplayName() == null ? "" : e.getDisplayName().getString().trim(); } catch (Throwable ignored) {}
        // Names that look like translation keys or unfilled format placeholders count as missing.
        boolean bad = s.isEmpty() || s.equalsIgnoreCase("sample") || s.startsWith("entity.")
                || s.contains("%s") || s.startsWith("block.") || s.startsWith("item.");
        if (!bad) return s.toUpperCase();
        // Fall back to the registered entity id, with _ -> spaces.
        try {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            String path = id.getPath();
            if (path.isEmpty()) return "UNKNOWN";
            // e.g. id path "zombie_villager" becomes "ZOMBIE VILLAGER"; any lookup failure yields
            // "UNKNOWN".
            return path.replace('_', ' ').toUpperCase();
        } catch (Throwable ignored) { return "UNKNOWN"; }
    }
}
