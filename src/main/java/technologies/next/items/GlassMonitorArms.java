/*
 * Holds hard-coded joint and box tables for the glass monitor arm, keyed by LINK or BRACKET style
 * and by floor, wall or ceiling face. joints and boxes fetch a table with pick and then pass it
 * through mirror, which flips it across x for every side except LEFT. swingModel builds the
 * matching model path, and ringRadius gives a per-style radius. Because every table is authored
 * for LEFT, mirror is the only place other sides differ.
 */
package technologies.next.items;

import net.minecraft.world.level.block.state.properties.AttachFace;

/** Arm geometry tables for GlassMonitorBlock, per attach face and arm style.
 *  Joints are [x, y, z] points and boxes are [x0, y0, z0, x1, y1, z1], in
 *  16ths of a block, authored for the LEFT side. */
public final class GlassMonitorArms {

    private GlassMonitorArms() {}

    // ---- LINK style ---------------------------------------------------

    private static final float[][] J_LINK_FLOOR    = {
        {13.2f,9.6f,12.4f}, {8f,9.6f,10f}, {8f,9.6f,10f} };
    /**
     * Ten boxes. The first lies on y 0–0.6, so the base plate rests on the floor.
     */
    private static final float[][] BOX_LINK_FLOOR  = {
        {10.4f,0f,9.8f,15.8f,0.6f,15f}, {12.6f,0.6f,11.8f,13.8f,9f,13f}, {12.3f,9f,11.5f,14.1f,10.2f,13.3f},
        {10.482f,9.25f,9.682f,13.518f,9.95f,12.718f}, {10.1f,9.1f,9.3f,11.5f,10.1f,10.7f},
        {8f,9.3f,9.6f,10.8f,9.9f,10.4f}, {7.4f,9f,9.4f,8.6f,10.2f,10.6f},
        {7.34f,9.54f,9.34f,8.66f,9.66f,10.66f}, {7.6f,9.25f,8f,8.4f,9.95f,9.45f},
        {6.2f,7.8f,7.77f,9.8f,11.4f,8.02f} };
    /**
     * Each wall joint sits 0.8 further along z than its floor counterpart.
     */
    private static final float[][] J_LINK_WALL     = {
        {13.2f,9.6f,13.2f}, {8f,9.6f,10.8f}, {8f,9.6f,10.8f} };
    /**
     * The first box ends at z 16, which puts the plate against the attached wall.
     */
    private static final float[][] BOX_LINK_WALL   = {
        {11.6f,7.2f,15.2f,14.8f,12f,16f}, {12.7f,9.1f,13.9f,13.7f,10.1f,15.2f}, {12.3f,9f,12.3f,14.1f,10.2f,14.1f},
        {10.482f,9.25f,10.482f,13.518f,9.95f,13.518f}, {10.1f,9.1f,10.1f,11.5f,10.1f,11.5f},
        {8f,9.3f,10.4f,10.8f,9.9f,11.2f}, {7.4f,9f,10.2f,8.6f,10.2f,11.4f},
        {7.34f,9.54f,10.14f,8.66f,9.66f,11.46f}, {7.6f,9.25f,8.8f,8.4f,9.95f,10.25f},
        {6.2f,7.8f,8.57f,9.8f,11.4f,8.82f} };
    /**
     * The same joints as the floor table.
     */
    private static final float[][] J_LINK_CEILING  = {
        {13.2f,9.6f,12.4f}, {8f,9.6f,10f}, {8f,9.6f,10f} };
    /**
     * The first box reaches y 16, so the plate meets the ceiling. From the third box on, the rows
     * are identical to the floor table.
     */
    private static final float[][] BOX_LINK_CEILING = {
        {10.8f,15.4f,10.2f,15.6f,16f,14.6f}, {12.6f,10.2f,11.8f,13.8f,15.4f,13f}, {12.3f,9f,11.5f,14.1f,10.2f,13.3f},
        {10.482f,9.25f,9.682f,13.518f,9.95f,12.718f}, {10.1f,9.1f,9.3f,11.5f,10.1f,10.7f},
        {8f,9.3f,9.6f,10.8f,9.9f,10.4f}, {7.4f,9f,9.4f,8.6f,10.2f,10.6f},
        {7.34f,9.54f,9.34f,8.66f,9.66f,10.66f}, {7.6f,9.25f,8f,8.4f,9.95f,9.45f},
        {6.2f,7.8f,7.77f,9.8f,11.4f,8.02f} };

    // ---- BRACKET style ------------------------------------------------

    private static final float[][] J_BRACKET_FLOOR   = {
        {13.2f,9.6f,12.4f}, {8.026f,9.6f,10.257f}, {8.026f,9.6f,10.257f} };
    /**
     * Eight boxes, compared with the link style's ten. As in the link tables, the base plate
     * starts at y 0.
     */
    private static final float[][] BOX_BRACKET_FLOOR = {
        {10.2f,0f,9.8f,15.8f,0.8f,15.2f}, {12f,0.8f,11.8f,14.4f,8.8f,13f}, {11.9f,8.8f,11.1f,14.5f,10.4f,13.7f},
        {7.835f,8.9f,9.795f,13.391f,10.3f,12.861f}, {7.226f,8.6f,9.457f,8.826f,10.6f,11.057f},
        {7.156f,9.54f,9.387f,8.896f,9.66f,11.127f}, {7.526f,9f,8.307f,8.526f,10.2f,9.507f},
        {5.826f,7.4f,8.027f,10.226f,11.8f,8.307f} };
    /**
     * Wall joints are 1.2 further along z than on the floor.
     */
    private static final float[][] J_BRACKET_WALL    = {
        {13.2f,9.6f,13.6f}, {8.026f,9.6f,11.457f}, {8.026f,9.6f,11.457f} };
    /**
     * Seven boxes: the floor's upright y 0.8–8.8 box has no counterpart here, and the plate ending
     * at z 16 comes first.
     */
    private static final float[][] BOX_BRACKET_WALL  = {
        {11.6f,4f,15f,14.8f,14.6f,16f}, {11.9f,8.8f,12.3f,14.5f,10.4f,14.9f}, {7.835f,8.9f,10.995f,13.391f,10.3f,14.061f},
        {7.226f,8.6f,10.657f,8.826f,10.6f,12.257f}, {7.156f,9.54f,10.587f,8.896f,9.66f,12.327f},
        {7.526f,9f,9.507f,8.526f,10.2f,10.707f}, {5.826f,7.4f,9.227f,10.226f,11.8f,9.507f} };
    private static final float[][] J_BRACKET_CEILING = {
        {13.2f,9.6f,12.4f}, {8.026f,9.6f,10.257f}, {8.026f,9.6f,10.257f} };
    /**
     * The plate and upright flip vertically to hang from y 16. From the third box on, the rows
     * match the floor table.
     */
    private static final float[][] BOX_BRACKET_CEILING = {
        {10.4f,15.2f,9.8f,16f,16f,15f}, {12f,10.4f,11.8f,14.4f,15.2f,13f}, {11.9f,8.8f,11.1f,14.5f,10.4f,13.7f},
        {7.835f,8.9f,9.795f,13.391f,10.3f,12.861f}, {7.226f,8.6f,9.457f,8.826f,10.6f,11.057f},
        {7.156f,9.54f,9.387f,8.896f,9.66f,11.127f}, {7.526f,9f,8.307f,8.526f,10.2f,9.507f},
        {5.826f,7.4f,8.027f,10.226f,11.8f,8.307f} };

    // ---- selection + orientation ---------------------------------------

    /** Joint points ([x,y,z]) of the arm for this (face, side, style). */
    public static float[][] joints(AttachFace face, GlassMonitorBlock.ArmSide side,
            GlassMonitorBlock.ArmStyle style) { return mirror(pick(style, face, false), side, false); }

    /** Boxes ([x0,y0,z0,x1,y1,z1]) of the arm for this (face, side, style). */
    public static float[][] boxes(AttachFace face, GlassMonitorBlock.ArmSide side,
            GlassMonitorBlock.ArmStyle style) { return mirror(pick(style, face, true), side, true); }

    /**
     * LINK selects the link tables and every other style the bracket ones; the box flag chooses
     * boxes over joints.
     */
    private static float[][] pick(GlassMonitorBlock.ArmStyle style, AttachFace face, boolean box) {
        boolean link = style == GlassMonitorBlock.ArmStyle.LINK;
        return switch (face) {
            case FLOOR -> link
                ? (box ? BOX_LINK_FLOOR : J_LINK_FLOOR)
                : (box ? BOX_BRACKET_FLOOR : J_BRACKET_FLOOR);
            case CEILING -> link
                ? (box ? BOX_LINK_CEILING : J_LINK_CEILING)
                : (box ? BOX_BRACKET_CEILING : J_BRACKET_CEILING);
            // Every face other than FLOOR and CEILING uses the wall tables.
            default -> link
                ? (box ? BOX_LINK_WALL : J_LINK_WALL)
                : (box ? BOX_BRACKET_WALL : J_BRACKET_WALL);
        };
    }

    /** Sides other than LEFT are mirrored across x; LEFT returns the table as-is. */
    private static float[][] mirror(float[][] t, GlassMonitorBlock.ArmSide side, boolean box) {
        // For LEFT the static table itself is returned, so writing into the result would change it
        // for later calls.
        if (side == GlassMonitorBlock.ArmSide.LEFT) return t;
        float[][] m = new float[t.length][];
        for (int i = 0; i < t.length; i++) {
            // Other sides get fresh row copies, which leaves the shared tables untouched.
            m[i] = t[i].clone();
            // Mirroring x as 16−x swaps a box's x bounds so that x0 ≤ x1 still holds. For example,
            // the link floor plate x 10.4–15.8 becomes 0.2–5.6, and a joint at x 13.2 becomes 2.8.
            if (box) { m[i][0] = 16f - t[i][3]; m[i][3] = 16f - t[i][0]; }
            else m[i][0] = 16f - t[i][0];
        }
        return m;
    }

    /** Path of the swing model for this (face, side, style). */
    public static String swingModel(AttachFace face, GlassMonitorBlock.ArmSide side,
            GlassMonitorBlock.ArmStyle style) {
        String faceKey = switch (face) {
            case FLOOR -> "floor"; case CEILING -> "ceiling"; default -> "wall";
        };
        // A LEFT arm on the floor gives block/glass_monitor_arm_<style name>_l_floor_swing. Any
        // other side uses r, and any other face uses wall.
        return "block/glass_monitor_arm_" + style.getSerializedName() + "_"
            + (side == GlassMonitorBlock.ArmSide.LEFT ? "l" : "r") + "_" + faceKey + "_swing";
    }

    /** Radius of the arm-joint ring for this style. */
    public static float ringRadius(GlassMonitorBlock.ArmStyle style) {
        // LINK gets 0.68 and every other style gets 0.89.
        return style == GlassMonitorBlock.ArmStyle.LINK ? 0.68f : 0.89f;
    }
}
