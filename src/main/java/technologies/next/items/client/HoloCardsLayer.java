/*
 * Draws the in-world overlay for a scene model. waiting shows one status line above a block while
 * data arrives. render draws a leader bar to an info panel of counts and detail lines, then red
 * leaders and labels for sign cards, with a counter for any that are left over. Every label is
 * turned toward the viewer in 90° steps. Bars and corner marks are drawn as debugQuads, and text
 * is drawn see-through at full brightness.
 */
package technologies.next.items.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import technologies.next.items.Mounts;
import technologies.next.items.SceneBlob;
import technologies.next.items.SceneSelection;

public final class HoloCardsLayer {
    /**
     * Highest number of sign cards that get their own label.
     */
    static final int OPEN = 5;
    /**
     * World size of one font unit at normal text scale: 0.0075 blocks.
     */
    static final float PX = 0.060f / 8f;
    static final int RED = 0xFFFF4848, WHITE = 0xFFEAF6FF, CYAN = 0xFF7FE6FF, LIGHT = 0xF000F0;

    private HoloCardsLayer() {}

    /**
     * A non-empty note replaces the progress line and turns it red. Otherwise the progress is
     * shown as a rounded percentage, so 0.426 shows as 43%.
     */
    static void waiting(PoseStack pose, MultiBufferSource buffers, SceneClient.Entry entry,
            SceneSelection selection, BlockPos pos) {
        String line = !entry.note.isEmpty()
                ? "SCENE  " + entry.note
                : String.format("SCENE  RECEIVING  %d%%", Math.round(entry.progress() * 100f));
        // The push and pop keep this translation and rotation out of the caller's pose.
        pose.pushPose();
        pose.translate(0.5f, 1.35f, 0.5f);
        face(pose, Minecraft.getInstance().gameRenderer.getMainCamera().getPosition(), Vec3.atCenterOf(pos));
        text(pose, buffers, line, 0f, 0f, entry.note.isEmpty() ? CYAN : RED, PX);
        pose.popPose();
    }

    /**
     * Model space is the scene's block size divided by sample, centred on x and z. For example,
     * scene.sx = 64 at sample 4 gives sx = 16 and right = 8. origin is the world point under the
     * model; it is used only to work out which way each label should face.
     */
    static void render(PoseStack pose, MultiBufferSource buffers, SceneBlob scene,
            SceneSelection selection, long solid, int tiles, float sample, boolean dropped,
            Direction lens, Vec3 eye, BlockPos pad, Mounts.Anchor mount, int done, int busy,
            SceneClient.Entry entry) {
        float sx = scene.sx / sample, sy = scene.sy / sample, sz = scene.sz / sample;
        float right = sx * 0.5f, back = -sz * 0.5f;
        float top = sy + 0.35f;
        var origin = new Vec3(pad.getX() + mount.cx(), pad.getY() + mount.baseY(), pad.getZ() + mount.cz());

        // The leader rises from the model's right-back top corner to 0.35 above it, then runs 0.30
        // outward to the panel.
        bar(buffers, pose, right, sy, back, right, top, back, CYAN);
        bar(buffers, pose, right, top, back, right + 0.30f, top, back, CYAN);
        pose.pushPose();
        pose.translate(right + 0.32f, top, back);
        face(pose, eye, origin.add(right, top, back));
        // Corner brackets around the panel, given in font units; the header line at y = -10 falls
        // inside them.
        corners(buffers, pose, -2f, -12f, 150f, 64f);
        // The Y range is inclusive, so it ends at ymin + sy - 1; sample is shown truncated to an
        // int.
        text(pose, buffers, String.format("SCENE  %d\u00d7%d  Y%d\u2013Y%d  1:%d",
                        scene.sx, scene.sz, scene.ymin, scene.ymin + scene.sy - 1, (int) sample),
                0f, -10f, WHITE, PX);
        // The block count is drawn at 0.0165, about 2.2× the normal text scale.
        text(pose, buffers, String.valueOf(solid), 0f, 0f, CYAN, 0.0165f);
        text(pose, buffers, "BLOCKS", 0f, 24f, WHITE, PX);
        List<String> detail = new ArrayList<>();
        detail.add(String.format("LIVE %d  DISK %d  UNGEN %d%s", scene.live, scene.disk, scene.ungen,
                scene.err > 0 ? "  ERR " + scene.err : ""));
        if (scene.containers > 0) detail.add("CONTAINERS " + scene.containers);
        if (tiles > 0) detail.add("MODEL ONLY " + tiles);
        if (dropped) detail.add("SCALE DOWN — " + (lens == Direction.DOWN ? "CEILING" : "ROOM") + " TOO LOW");
        // The scan counter appears only while done is below busy.
        if (done < busy) detail.add(String.format("SCAN %d/%d", done, busy));
        // Detail lines sit 10 font units apart from y = 36, at 0.85× the normal scale.
        for (int i = 0; i < detail.size(); i++)
            text(pose, buffers, detail.get(i), 0f, 36 + i * 10, WHITE, 0.006375f);
        pose.popPose();

        // Sign cards, highest first; only the first OPEN get a label, the rest are counted.
        List<SceneBlob.Card> cards = new ArrayList<>();
        // Only cards of kind 1 with non-blank text are kept.
        for (SceneBlob.Card card : scene.cards)
            if (card.kind() == 1 && !card.text().isBlank()) cards.add(card);
        // List.sort is stable, so cards at the same y keep their scene order.
        cards.sort(Comparator.comparingInt(SceneBlob.Card::y).reversed());
        int open = Math.min(OPEN, cards.size());
        for (int i = 0; i < open; i++) {
            SceneBlob.Card card = cards.get(i);
            // Maps a block's centre into model space; with x = 10, sample 4 and sx = 16, px = 10.5
            // / 4 - 8 = -5.375.
            float px = (card.x() + 0.5f) / sample - sx * 0.5f, py = (card.y() + 0.5f) / sample,
                    pz = (card.z() + 0.5f) / sample - sz * 0.5f;
            // Each later label is lifted 0.2 higher so the stacked labels do not overlap.
            float lift = sy + 0.2f + i * 0.2f;
            // The short arm points away from the model's centre line in x.
            float dx = px >= 0f ? 0.18f : -0.18f;
            bar(buffers, pose, px, py, pz, px, lift, pz, RED);
            bar(buffers, pose, px, lift, pz, px + dx, lift, pz, RED);
            pose.pushPose();
            pose.translate(px + dx * 1.10f, lift, pz);
            face(pose, eye, origin.add(px, lift, pz));
            text(pose, buffers, card.text().toUpperCase(Locale.ROOT), 0f, -4f, RED, PX);
            pose.popPose();
        }
        // Cards beyond OPEN become a small red cube at the model's left-back top corner plus a
        // count; 8 cards show "+3".
        if (cards.size() > open) {
            float cx = -sx * 0.5f, cy = sy + 0.25f,
                    cz = -sz * 0.5f, edge = 0.05f;
            cube(buffers, pose, cx, cy, cz, edge, RED);
            pose.pushPose();
            pose.translate(cx - 0.1f, cy, cz);
            face(pose, eye, origin.add(cx, cy, cz));
            text(pose, buffers, "+" + (cards.size() - open), 0f, -4f, RED, PX);
            pose.popPose();
        }
    }

    // Turns the pose toward the eye, snapped to the nearest horizontal axis.
    private static void face(PoseStack pose, Vec3 eye, Vec3 block) {
        // The larger horizontal offset picks the axis, and a tie goes to z. For example, dx = 3
        // and dz = -1 gives a yaw of 90.
        double dx = eye.x - block.x, dz = eye.z - block.z;
        float yaw = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? 90f : -90f) : (dz > 0 ? 0f : 180f);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
    }

    private static void text(PoseStack pose, MultiBufferSource buffers, String text,
            float x, float y, int color, float scale) {
        Font font = Minecraft.getInstance().font;
        pose.pushPose();
        // y is negated because font coordinates grow downward while the pose's y grows upward.
        pose.scale(scale, -scale, scale);
        Matrix4f matrix = pose.last().pose();
        font.drawInBatch(text, x, y, color, false, matrix, buffers, Font.DisplayMode.SEE_THROUGH, 0, LIGHT);
        pose.popPose();
    }

    /**
     * Draws an L-shaped mark 8 font units long at each corner, with the sign columns in item
     * turning both arms inward.
     */
    private static void corners(MultiBufferSource buffers, PoseStack pose,
            float left, float top, float width, float height) {
        var line = buffers.getBuffer(RenderType.debugQuads());
        pose.pushPose();
        // Scaling by PX with y flipped puts these marks in the same units and direction as the
        // text.
        pose.scale(PX, -PX, PX);
        float mark = 8f;
        float[][] corner = {
                {left, top, 1f, 1f}, {left + width, top, -1f, 1f},
                {left, top + height, 1f, -1f}, {left + width, top + height, -1f, -1f}};
        for (float[] item : corner) {
            flat(line, pose, item[0], item[1], item[0] + item[2] * mark, item[1], CYAN);
            flat(line, pose, item[0], item[1], item[0], item[1] + item[3] * mark, CYAN);
        }
        pose.popPose();
    }

    /**
     * Draws the segment's bounding box padded by 0.6 on every side, which gives a flat strip for
     * the axis-aligned arms passed from corners.
     */
    private static void flat(VertexConsumer line, PoseStack pose,
            float ax, float ay, float bx, float by, int color) {
        float r = 0.6f;
        Matrix4f matrix = pose.last().pose();
        float x0 = Math.min(ax, bx) - r, x1 = Math.max(ax, bx) + r;
        float y0 = Math.min(ay, by) - r, y1 = Math.max(ay, by) + r;
        line.addVertex(matrix, x0, y0, 0f).setColor(color);
        line.addVertex(matrix, x0, y1, 0f).setColor(color);
        line.addVertex(matrix, x1, y1, 0f).setColor(color);
        line.addVertex(matrix, x1, y0, 0f).setColor(color);
    }

    /**
     * Draws two crossed quads along the segment, each 2 × 0.006 wide, so the bar stays visible
     * from more than one side. A segment counts as vertical when its y change exceeds its x and z
     * changes combined. Otherwise one quad is spread in y and the other across the remaining
     * horizontal axis.
     */
    private static void bar(MultiBufferSource buffers, PoseStack pose, float ax, float ay, float az,
            float bx, float by, float bz, int color) {
        var line = buffers.getBuffer(RenderType.debugQuads());
        float r = 0.006f;
        Matrix4f matrix = pose.last().pose();
        boolean vertical = Math.abs(by - ay) > Math.abs(bx - ax) + Math.abs(bz - az);
        if (vertical) {
            quad(line, matrix, ax - r, ay, az, bx - r, by, bz, bx + r, by, bz, ax + r, ay, az, color);
            quad(line, matrix, ax, ay, az - r, bx, by, bz - r, bx, by, bz + r, ax, ay, az + r, color);
        } else {
            quad(line, matrix, ax, ay - r, az, bx, by - r, bz, bx, by + r, bz, ax, ay + r, az, color);
            boolean xAxis = Math.abs(bx - ax) > Math.abs(bz - az);
            if (xAxis)
                quad(line, matrix, ax, ay, az - r, bx, by, bz - r, bx, by, bz + r, ax, ay, az + r, color);
            else
                quad(line, matrix, ax - r, ay, az, bx - r, by, bz, bx + r, by, bz, ax + r, ay, az, color);
        }
    }

    /**
     * h is half the edge length; the four edges of the bottom and top faces plus four vertical
     * edges make 12 bars.
     */
    private static void cube(MultiBufferSource buffers, PoseStack pose, float x, float y, float z,
            float h, int color) {
        for (float yy : new float[] {y - h, y + h}) {
            bar(buffers, pose, x - h, yy, z - h, x + h, yy, z - h, color);
            bar(buffers, pose, x - h, yy, z + h, x + h, yy, z + h, color);
            bar(buffers, pose, x - h, yy, z - h, x - h, yy, z + h, color);
            bar(buffers, pose, x + h, yy, z - h, x + h, yy, z + h, color);
        }
        bar(buffers, pose, x - h, y - h, z - h, x - h, y + h, z - h, color);
        bar(buffers, pose, x + h, y - h, z - h, x + h, y + h, z - h, color);
        bar(buffers, pose, x - h, y - h, z + h, x - h, y + h, z + h, color);
        bar(buffers, pose, x + h, y - h, z + h, x + h, y + h, z + h, color);
    }

    /**
     * Emits the four corners in the order given, all in one colour.
     */
    private static void quad(VertexConsumer line, Matrix4f matrix,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz, int color) {
        line.addVertex(matrix, ax, ay, az).setColor(color);
        line.addVertex(matrix, bx, by, bz).setColor(color);
        line.addVertex(matrix, cx, cy, cz).setColor(color);
        line.addVertex(matrix, dx, dy, dz).setColor(color);
    }
}
