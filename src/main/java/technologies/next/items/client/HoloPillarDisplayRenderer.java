/*
 * Draws a two-sided holographic pillar for a block entity within 56 blocks of the local player.
 * render moves the pose to the block centre, turns it by the block's FACING and shifts it onto the
 * glass centre. It then draws the glass and rising scan line for both sides. Next it asks
 * HoloScreenDraw whether the front faces the camera, and draws either the full console through
 * board or, after a half turn, the short service face through rear. Each face draws its geometry
 * in one begin/end batch before its text, and every size comes from the shared layout constants.
 */
package technologies.next.items.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

import technologies.next.items.HoloPillarDisplayBlock;
import technologies.next.items.HoloPillarDisplayBlockEntity;

/**
 * VX holographic <b>floor pillar display</b>: a tall glass panel with a scan line rising
 * through it, a header / 2x6 data grid / vitals-rail board on the front, and a quiet
 * service face on the back.
 */
public class HoloPillarDisplayRenderer implements BlockEntityRenderer<HoloPillarDisplayBlockEntity> {

    private static final float SW = 0.85F;                 // glass width
    private static final float SH = 1.55F;                 // glass height
    private static final float HT = 0.025F;
    private static final float CY = 0.5875F, CZ = 0.09375F;
    private static final float MARGIN = 0.034F, HEAD = 0.090F, FOOT = 0.070F, GAP = 0.014F;
    private static final int COLS = 2, ROWS = 6;
    /**
     * TXT is the text scale used for cell text, and LINE is the line spacing passed to every text
     * call in this class.
     */
    private static final float TXT = 0.0032F, LINE = 10F;
    /**
     * Serves both as the draw cutoff in render and as the view distance, so the two stay equal
     * when this changes.
     */
    private static final int RANGE = 56;

    /**
     * The depths rise strictly from glass to scan line, rules and text, so each layer sits in
     * front of the one before it instead of sharing a depth with it.
     */
    private static final float Z_GLASS = 0.0265F, Z_BASE = 0.029000001F, Z_RULE = 0.032F, Z_TEXT = 0.036F;

    @Override
    public void render(HoloPillarDisplayBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Level level = blockEntity.getLevel();
        if (player == null || level == null) return;
        BlockPos pos = blockEntity.getBlockPos();
        // Compares squared distances to avoid a square root; RANGE 56 gives a limit of 3136.
        if (player.blockPosition().distSqr(pos) > (double) (RANGE * RANGE)) return;

        BlockState state = blockEntity.getBlockState();
        Direction facing = state.getValue(HoloPillarDisplayBlock.FACING);
        // Uses the player's tick count plus the partial tick, so animation is smooth between ticks
        // and runs even when the level time is frozen.
        float gameTime = (float) player.tickCount + partialTick;
        int[] palette = HoloScreenDraw.palette(blockEntity.theme());

        poseStack.pushPose();
        poseStack.translate(0.5D, 0.5D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(0.0F, CY, CZ); // centre on the glass

        glass(poseStack, gameTime, pos, palette);

        // Asked after all transforms are applied, so the test sees the panel's final orientation.
        boolean sideFacing = HoloScreenDraw.facingCamera(poseStack);
        poseStack.pushPose();
        // The extra push and pop keep this half turn from leaking back into the outer pose.
        if (!sideFacing) poseStack.mulPose(Axis.YP.rotationDegrees(180.0F)); // so the rear text reads unmirrored
        if (sideFacing) board(poseStack, buffer, minecraft, player, level, pos, facing, gameTime, palette);
        else rear(poseStack, buffer, minecraft.font, pos, facing, palette);
        poseStack.popPose();

        poseStack.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(HoloPillarDisplayBlockEntity blockEntity) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return RANGE;
    }

    /**
     * The glass panel and a scan line rising through it, phased by block position.
     */
    private static void glass(PoseStack pose, float gameTime, BlockPos pos, int[] palette) {
        BufferBuilder buffer = HoloScreenDraw.begin();
        Matrix4f matrix = pose.last().pose();
        float hw = SW * 0.5F, hh = SH * 0.5F;
        float[] glassColor = HoloScreenDraw.palF(palette, HoloScreenDraw.R_ICE);
        HoloScreenDraw.glass(buffer, matrix, hw, hh, Z_GLASS, Z_GLASS, palette);

        float lift = 0.002F;
        // One pass takes 1 / 0.0022 ≈ 455 ticks. The position hash shifts the start, and the
        // modulo keeps the phase below 1 for the non-negative sums seen here.
        float scanT = ((gameTime * 0.0022F) + HoloScreenDraw.hash01(pos, 0x51ED270B)) % 1.0F;
        // Maps the phase onto the full glass height, so a phase of 0.5 puts the line at the panel
        // centre.
        float scanY = -hh + scanT * (2.0F * hh);
        HoloScreenDraw.quad(buffer, matrix, -hw, scanY - lift, hw, scanY + lift, Z_BASE, glassColor[0], glassColor[1], glassColor[2], 0.16F);
        // A faint 0.028-high band just below the bright line trails it as it rises.
        HoloScreenDraw.quad(buffer, matrix, -hw, scanY - 0.030F, hw, scanY - lift, Z_BASE, glassColor[0], glassColor[1], glassColor[2], 0.05F);
        HoloScreenDraw.end(buffer);
    }

    /** The front-face console. */
    private static void board(PoseStack pose, MultiBufferSource buffer, Minecraft minecraft,
                              LocalPlayer player, Level level, BlockPos pos, Direction facing,
                              float gameTime, int[] palette) {
        Font font = minecraft.font;
        float hw = SW * 0.5F, hh = SH * 0.5F;
        // Derived from the layout: width (0.85 − 2·0.034 − 0.014) / 2 = 0.384, and height (1.55 −
        // 0.068 − 0.090 − 0.070 − 5·0.014) / 6 ≈ 0.2087. Recompute both when any layout constant
        // changes.
        float cellW = 0.384F, cellH = 0.20866664F;
        float[] glassColor = HoloScreenDraw.palF(palette, HoloScreenDraw.R_ICE);
        float[] hotColor = HoloScreenDraw.palF(palette, HoloScreenDraw.R_HOT);
        boolean linked = HoloLink.online();
        // The 16-block search radius matches the "AREA 16M" line in signageCell.
        List<Monster> foes = HoloScreenDraw.foesAround(level, pos, 16.0D);

        // Twelve entries fill the COLS × ROWS grid row by row, left cell first, so their order
        // here fixes where each panel appears.
        String[][][] cells = {
                HoloScreenDraw.navCell(player, level), HoloScreenDraw.chronoCell(level),
                HoloScreenDraw.vitalsCell(player), HoloScreenDraw.threatCell(player, foes),
                HoloScreenDraw.storageCell(linked, 2), HoloScreenDraw.systemCell(pos, "FLOOR PILLAR", linked),
                HoloScreenDraw.envCell(level, pos, player), HoloScreenDraw.motionCell(player),
                HoloScreenDraw.gearCell(player), HoloScreenDraw.crewCell(player),
                HoloScreenDraw.perfCell(minecraft), signageCell(facing, foes.size(), linked)
        };

        BufferBuilder builder = HoloScreenDraw.begin();
        Matrix4f m = pose.last().pose();

        // Puts the header rule 0.016 above the top of the first cell row; at the default sizes
        // that is y = 0.667.
        float ruleY = (hh - MARGIN) - HEAD + 0.016F;
        HoloScreenDraw.quad(builder, m, -hw + MARGIN, ruleY, hw - MARGIN, ruleY + 0.0028F, Z_RULE, glassColor[0], glassColor[1], glassColor[2], 0.55F);
        HoloScreenDraw.ticks(builder, m, -hw + MARGIN, hw - MARGIN, ruleY - 0.01F, Z_RULE, 21, 0.008F, glassColor, 0.30F);

        // Live status dot.
        float pulse = 0.45F + 0.35F * Mth.sin(gameTime * 0.06F + HoloScreenDraw.hash01(pos, 0x27D4EB2F) * 6.283F);
        // Pulsing alpha swings between 0.10 and 0.80 while linked, with its phase offset by a
        // per-position hash; unlinked, the dot holds at 0.18.
        HoloScreenDraw.quad(builder, m, hw - MARGIN - 0.022F, hh - MARGIN - 0.030F, hw - MARGIN, hh - MARGIN - 0.008F, Z_RULE, hotColor[0], hotColor[1], hotColor[2], linked ? pulse : 0.18F);

        for (int i = 0; i < cells.length; i++) {
            // Example: i = 5 gives column 1, row 2, with its top at 0.651 − 2·(0.2087 + 0.014) ≈
            // 0.206.
            int col = i % COLS, row = i / COLS;
            float cx0 = -hw + MARGIN + col * (cellW + GAP);
            float cyTop = (hh - MARGIN) - HEAD - row * (cellH + GAP);
            float cyBot = cyTop - cellH;
            HoloScreenDraw.corners(builder, m, cx0, cyBot, cx0 + cellW, cyTop, Z_RULE, 0.026F, 0.0030F, 0.62F, glassColor);
        }

        float railTop = (-hh + MARGIN) + FOOT;
        HoloScreenDraw.quad(builder, m, -hw + MARGIN, railTop, hw - MARGIN, railTop + 0.0025F, Z_RULE, glassColor[0], glassColor[1], glassColor[2], 0.45F);

        // Dividing by at least 1 guards against a zero max health; 14 of 20 health gives 0.7.
        float frac0 = Mth.clamp(player.getHealth() / Math.max(1.0F, player.getMaxHealth()), 0.0F, 1.0F);
        // Food and armour are scaled against 20; armour above 20 clamps to a full bar.
        float frac1 = Mth.clamp(player.getFoodData().getFoodLevel() / 20.0F, 0.0F, 1.0F);
        float frac2 = Mth.clamp(player.getArmorValue() / 20.0F, 0.0F, 1.0F);
        // (0.782 − 2·0.014) / 3, so three rails and two gaps fill the inner width.
        float railW = 0.25133333F;
        float railY = (-hh + MARGIN) + 0.012F;
        float[] fracs = {frac0, frac1, frac2};
        for (int i = 0; i < 3; i++) {
            float rx = -hw + MARGIN + i * (railW + GAP);
            // Each bar starts 0.030 in from the rail's left edge, leaving room for the HP/FD/AR
            // label drawn at rx.
            HoloScreenDraw.bar(builder, m, rx + 0.030F, rx + railW, railY, 0.0060F, Z_RULE, fracs[i], palette);
        }
        HoloScreenDraw.end(builder);

        // Header: wordmark left, unit code right.
        HoloScreenDraw.text(pose, buffer, font, -hw + MARGIN, hh - MARGIN, Z_TEXT, 0.0044F, 0.56100005F, LINE, new String[][]{{"VX PILLAR DISPLAY", "ice"}}, palette);
        // The same seed is used on the rear face, so both sides show one unit code.
        String unit = "UNIT " + HoloScreenDraw.unitCode(pos, 0x2545F491);
        float unitW = HoloScreenDraw.widthOf(font, unit, 0.0028F);
        // Right-aligned by measured width, with 0.028 extra clearance for the status dot in the
        // corner.
        HoloScreenDraw.line(pose, buffer, font, hw - MARGIN - unitW - 0.028F, hh - MARGIN - 0.034F, Z_TEXT, 0.0028F, unit, linked ? "ice" : "ink", palette);

        for (int i = 0; i < cells.length; i++) {
            int col = i % COLS, row = i / COLS;
            float cx0 = -hw + MARGIN + col * (cellW + GAP);
            float cyTop = (hh - MARGIN) - HEAD - row * (cellH + GAP);
            // The text width is the cell width less 0.012 padding on each side.
            HoloScreenDraw.text(pose, buffer, font, cx0 + 0.012F, cyTop - 0.010F, Z_TEXT, TXT, cellW - 0.024F, LINE, cells[i], palette);
        }

        String[] meters = {"HP", "FD", "AR"};
        for (int i = 0; i < 3; i++) {
            float rx = -hw + MARGIN + i * (railW + GAP);
            HoloScreenDraw.line(pose, buffer, font, rx, railY + 0.0125F, Z_TEXT, 0.0026F, meters[i], "ink", palette);
        }
    }

    /** A cell showing which way the display faces and what it is detecting. */
    private static String[][] signageCell(Direction facing, int foes, boolean linked) {
        // The colour depends only on the foe count, so an unlinked display with contacts shows
        // STANDBY in the hot colour.
        return new String[][]{
                {"SIGNAGE", "ice"},
                {"FACE " + facing.getSerializedName().toUpperCase(), "white"},
                {"AREA 16M", "white"},
                {linked ? (foes == 0 ? "CLEAR" : foes + " CONTACT") : "STANDBY", foes == 0 ? "ink" : "hot"},
        };
    }

    /** The rear service face — kept quiet; full detail is on the front. */
    private static void rear(PoseStack pose, MultiBufferSource buffer, Font font, BlockPos pos,
                             Direction facing, int[] palette) {
        BufferBuilder builder = HoloScreenDraw.begin();
        Matrix4f m = pose.last().pose();
        float hw = SW * 0.5F, hh = SH * 0.5F;
        float[] glassColor = HoloScreenDraw.palF(palette, HoloScreenDraw.R_ICE);
        HoloScreenDraw.corners(builder, m, -hw + MARGIN, -hh + MARGIN, hw - MARGIN, hh - MARGIN, Z_RULE, 0.040F, 0.0030F, 0.40F, glassColor);
        HoloScreenDraw.end(builder);

        // The width 0.758 is the inner width 0.782 less 0.012 padding on each side, matching the
        // left offset.
        HoloScreenDraw.text(pose, buffer, font, -hw + MARGIN + 0.012F, 0.07F, Z_TEXT, 0.003F, 0.758F, LINE,
                new String[][]{
                        {"SERVICE FACE", "ice"},
                        {"UNIT " + HoloScreenDraw.unitCode(pos, 0x2545F491), "white"},
                        {"TYPE SI-PLR-1550", "ink"},
                        {"FACE " + facing.getSerializedName().toUpperCase(), "ink"},
                }, palette);
    }
}
