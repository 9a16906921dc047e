package technologies.next.items.client;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * <p>The read-only seam through which a bound source reports <em>moving machinery</em>
 * contacts near a position.</p>
 *
 * <p>Nothing is scanned until a source is bound. Without one {@link #present()} stays
 * {@code false} and {@link #near} returns an empty list.</p>
 *
 * <p>The {@link Contact} carrier holds no game type.</p>
 */
public final class MotionLink {

    // Private constructor, no instances ever exist of this seam facade.
    private MotionLink() { }

    /** kind code: a vessel. */
    public static final int KIND_VESSEL = 0;
    /** kind code: a mechanical contraption. */
    public static final int KIND_MECH = 1;
    /** kind code: a rail car. */
    public static final int KIND_RAIL  = 2;

    /**
     * Short list label for a {@code kind} code.
     *
     * @param kind one of the {@code KIND_*} codes on {@link Contact}
     * @return {@code "VSL"}, {@code "MECH"}, {@code "RAIL"}, or {@code "UNK"} for any
     *     out-of-range code
     */
    public static String tag(int kind) {
        // Any code outside 0 to 2, such as the -1 the bridge gives UNIT, shows as "UNK".
        return switch (kind) {
            case KIND_VESSEL -> "VSL";
            case KIND_MECH   -> "MECH";
            case KIND_RAIL   -> "RAIL";
            default          -> "UNK";
        };
    }

    /**
     * <p>One moving-machinery contact: the carrier that crosses the seam. A plain value
     * with no Minecraft or reflection types.</p>
     *
     * @param kind {@link #KIND_VESSEL}/{@link #KIND_MECH}/{@link #KIND_RAIL}
     * @param name the body's display name
     * @param x world X
     * @param y world Y
     * @param z world Z
     * @param speed speed in blocks per second, or {@link Double#NaN} when unknown
     */
    public record Contact(int kind, String name, double x, double y, double z, double speed) {

        /** @return whether {@link #speed()} is a real reading. */
        public boolean hasSpeed() { return !Double.isNaN(speed); }
    }

    /**
     * <p>The scan port: ask the bound implementation for the contacts near a
     * position.</p>
     */
    public interface Source {
        /**
         * @param w the level being drawn
         * @param from origin position
         * @param radius contact radius in blocks
         * @return contacts within radius
         */
        List<Contact> scan(Level w, Vec3 from, double radius);
    }

    // The bound source; volatile since binding and reading may happen on different threads.
    private static volatile Source source;

    /** Bind the contact source, or unbind it with null. */
    public static void bind(Source s) { source = s; }

    /** @return whether a contact source is bound. */
    public static boolean present() { return source != null; }

    /**
     * <p>Scan for moving-machinery contacts near a position, or an empty list if no source
     * is bound, an argument is null, or the scan throws.</p>
     *
     * @param w the level being drawn
     * @param from the origin position
     * @param radius the scan radius in blocks
     * @return the contacts, never {@code null}
     */
    public static List<Contact> near(Level w, Vec3 from, double radius) {
        // The volatile field is read once into a local, so a bind(null) from another thread
        // between the check and the call cannot reach a null source.
        Source s = source;
        if (s == null || w == null || from == null) return Collections.emptyList();
        try {
            // The radius is passed on unchecked. The bridge's source squares it, so -64 behaves
            // like 64 there.
            List<Contact> out = s.scan(w, from, radius);
            // A null from the source is turned into an empty list, so callers never see null.
            return out == null ? Collections.emptyList() : out;
        } catch (Throwable t) {
            // Soft-fail: a scan error yields no contacts.
            return Collections.emptyList();
        }
    }

}
