package technologies.next.items.client;

import net.minecraft.world.phys.Vec3;

/**
 * <p>One piece of moving machinery the client can see: a Sable movable physics
 * sub-level (a craft), a Create contraption entity, or a Create rail carriage.</p>
 *
 * <p>A bridge-owned value, deliberately not a Sable or Create type, so
 * {@link MachineryBridge} speaks one vocabulary whichever modpack fed it. Built fresh
 * per scan; the live mounted body is held as an opaque handle by the bridge instead of
 * being stored here.</p>
 */
public final class MachineryTrack {

    /**
     * <p>Which kind of body the track describes.</p>
     */
    public enum Kind {
        /** A Sable sub-level. */
        CRAFT("CRAFT"),
        /** A rail carriage, a contraption riding the rail network. */
        RAIL("RAIL"),
        /** Any other contraption. */
        RIG("RIG"),
        /** Not classified; the default before a probe sets a kind. */
        UNIT("UNIT");

        // Display tag for this kind.
        private final String label;

        /**
         * The tag is kept apart from name(), so renaming a constant leaves the readout unchanged
         * unless the label is changed too.
         */
        Kind(String label) { this.label = label; }

        /** @return the short uppercase tag this kind carries on a readout. */
        public String label() { return label; }
    }

    /** Which backend produced this track; selects the displayed kind label. */
    public Kind kind = Kind.UNIT;

    /** The body's own name where it reports one, else null and a code is shown. */
    public String name;

    /** A short stable id, the sub-level UUID prefix or an entity id, or null. */
    public String id;

    /** World position, or null when the backend reports none this scan. */
    public Vec3 pos;

    /** Speed in blocks per second, or NaN when unknown. */
    public double speed = Double.NaN;

    /** World height (Y), or NaN when this track carries no altitude. */
    public double altitude = Double.NaN;

    /** Nose attitude above the horizon in degrees, or NaN when not reported. */
    public float pitchDeg = Float.NaN;

    /** Roll about the heading, degrees, or NaN when not reported. */
    public float rollDeg = Float.NaN;

    /** Nose bearing in degrees 0-360 with 0 north, or NaN when not reported. */
    public float headingDeg = Float.NaN;

    /** Living occupants seen aboard this scan, or -1 when the backend cannot count. */
    public int occupants = -1;

    /** Cargo summary, or null when none is reported. */
    public String cargo;

    /**
     * @return {@code true} when a position is known and this track can be projected
     */
    public boolean hasPos() { return pos != null; }

    /** True when a real speed was read this scan. */
    public boolean hasSpeed() { return !Double.isNaN(speed); }

    /** True when a real altitude was read this scan. */
    public boolean hasAltitude() { return !Double.isNaN(altitude); }

    /** True when real pitch and roll were read this scan. */
    public boolean hasAttitude() { return !Float.isNaN(pitchDeg) && !Float.isNaN(rollDeg); }

    /** True when a real nose bearing was read this scan. */
    public boolean hasHeading() { return !Float.isNaN(headingDeg); }

    /** @return {@code true} when a real occupant count was read this scan */
    public boolean hasOccupants() { return occupants >= 0; }

    /**
     * @return {@code true} when a cargo summary is present
     */
    public boolean hasCargo() { return cargo != null; }

    /** True when this is the body the local player is on. */
    public boolean mounted;

    /**
     * The label to show: the name when the backend reported one, otherwise the kind
     * tag with the short id, otherwise the bare tag. Never blank.
     *
     * @return a non-blank display label for this track
     */
    public String displayName() {
        // A blank name falls through, so a blank string from a backend never becomes the label.
        if (name != null && !name.isBlank()) return name;
        // Example: a rig with id "57" shows "RIG 57". With no id it shows just "RIG".
        return id != null ? kind.label() + " " + id : kind.label();
    }
}
