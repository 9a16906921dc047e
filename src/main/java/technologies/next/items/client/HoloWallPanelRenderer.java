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

import org.joml.Matrix4f;

import technologies.next.items.HoloWallPanelBlock;
import technologies.next.items.HoloWallPanelBlockEntity;

/**
 * Wall-mounted holo panel: an emissive glass plate with a sweeping scan bar, a header
 * with link status, a 3x2 grid of live data cells and a vitals rail, all framed by
 * corner brackets. Only drawn within {@link #RANGE} blocks of the player.
 */
public class HoloWallPanelRenderer implements BlockEntityRenderer<HoloWallPanelBlockEntity> {

    /** Screen width, height and plate thickness in block units. */
    private static final float SW = 1.35f, SH = 0.75f, HT = 0.012f;
    /** Offset from the block centre to the screen plane. */
    private static final float CZ = -0.3625f;
    // Layout: edge margin, header height, vitals-rail height and gap between cells.
    private static final float MARGIN = 0.032f, HEAD = 0.078f, RAIL = 0.062f, GAP = 0.016f;
    private static final int COLS = 3, ROWS = 2;
    private static final float TXT = 0.0032f;                 // body glyph px → plate metres
    private static final float LINE = 10f;                    // body glyph line advance
    private static final int RANGE = 40;

    // Layer depths from the screen plane outward.
    private static final float Z_GLASS = 0.0135f;             // glass sheet
    /**
     * Each layer must sit further out than the one before it, or coplanar quads would z-fight.
     * Z_RULE comes to 0.019.
     */
    private static final float Z_BASE = 0.016f;               // scan bar
    private static final float Z_RULE = Z_BASE + 0.003f;      // dividers / bars
    private static final float Z_TEXT = 0.023f;               // the glyphs
    private static final float Z_PROUD = 0.067f;              // corner brackets

    @Override
    public void render(HoloWallPanelBlockEntity be, float tickDelta, PoseStack ms, MultiBufferSource vcp, int light, int overlay) {
        var mc = Minecraft.getInstance();
        var pl = mc.player;
        var w = be.getLevel();
        if (pl == null || w == null) return;
        BlockPos at = be.getBlockPos();
        // distSqr is a squared distance, so it is compared with 40 * 40 = 1600, multiplied in
        // double.
        if (pl.blockPosition().distSqr(at) > RANGE * (double) RANGE) return;

        var st = be.getBlockState();
        Direction dir = st.getValue(HoloWallPanelBlock.FACING);
        // Adding tickDelta keeps the animations smooth between ticks.
        float clock = pl.tickCount + tickDelta;
        int[] pal = HoloScreenDraw.palette(be.theme());

        ms.pushPose();
        ms.translate(0.5, 0.5, 0.5);
        // Rotating about the block centre keeps the CZ offset on the wall side for every facing.
        ms.mulPose(Axis.YP.rotationDegrees(-dir.toYRot()));   // turn to the block's facing
        ms.translate(0, 0, CZ);                                // move out to the screen plane

        glass(ms, clock, at, pal);
        content(ms, vcp, mc, pl, w, at, dir, clock, pal);

        // Must pair with the push above, or these transforms stay on the shared stack for whatever
        // renders next.
        ms.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(HoloWallPanelBlockEntity be) {
        // The plate is 1.35 blocks wide and overhangs its own block, so culling by the block's
        // bounds would drop it while part of it is still on screen.
        return true;
    }

    public int getViewDistance() {
        return RANGE;
    }

    // ------------------------------------------------------------------ glass

    private static void glass(PoseStack ms, float clock, BlockPos at, int[] pal) {
        BufferBuilder b = HoloScreenDraw.begin();
        Matrix4f m = ms.last().pose();
        float hw = SW / 2f, hh = SH / 2f;
        float[] ic = HoloScreenDraw.palF(pal, HoloScreenDraw.R_ICE);

        HoloScreenDraw.glass(b, m, hw, hh, Z_GLASS, Z_GLASS, pal);

        // One faint bar sweeps across the pane, phase-offset per block position.
        float t = (clock * 0.0026f + HoloScreenDraw.hash01(at, 1374496523)) % 1f;
        // For non-negative input, t stays in [0, 1) and wraps about every 385 ticks (1 / 0.0026),
        // so the bar crosses left to right and then jumps back.
        float sx = -hw + t * SW;
        HoloScreenDraw.quad(b, m, sx - 0.002f, -hh, sx + 0.002f, hh, Z_BASE, ic[0], ic[1], ic[2], 0.14f);
        // A dimmer trail 0.038 wide sits on the left, behind the bar's direction of travel.
        HoloScreenDraw.quad(b, m, sx - 0.040f, -hh, sx - 0.002f, hh, Z_BASE, ic[0], ic[1], ic[2], 0.045f);
        HoloScreenDraw.end(b);
    }

    // ---------------------------------------------------------------- content

    private static void content(PoseStack ms, MultiBufferSource vcp, Minecraft mc, LocalPlayer pl,
                                Level w, BlockPos at, Direction dir, float clock, int[] pal) {
        Font tr = mc.font;
        float hw = SW / 2f, hh = SH / 2f;
        // With the current constants: (1.35 - 0.064 - 0.032) / 3 = 0.418 wide.
        float cw = (SW - 2f * MARGIN - (COLS - 1) * GAP) / COLS;
        // (0.75 - 0.064 - 0.078 - 0.062 - 0.016) / 2 = 0.265 tall.
        float ch = (SH - 2f * MARGIN - HEAD - RAIL - (ROWS - 1) * GAP) / ROWS;
        float[] ic = HoloScreenDraw.palF(pal, HoloScreenDraw.R_ICE);
        float[] ac = HoloScreenDraw.palF(pal, HoloScreenDraw.R_HOT);
        boolean online = HoloLink.online();

        List<Monster> foes = HoloScreenDraw.foesAround(w, at, 16);
        String[][][] cells = {
                HoloScreenDraw.navCell(pl, w),
                HoloScreenDraw.chronoCell(w),
                HoloScreenDraw.envCell(w, at, pl),
                HoloScreenDraw.threatCell(pl, foes),
                HoloScreenDraw.storageCell(online, 2),
                HoloScreenDraw.systemCell(at, "WALL FLUSH " + dir.getSerializedName().toUpperCase(), online),
        };

        BufferBuilder b = HoloScreenDraw.begin();
        Matrix4f m = ms.last().pose();

        // Separator rule just under the header.
        float ruleY = hh - MARGIN - HEAD + 0.014f;
        HoloScreenDraw.quad(b, m, -hw + MARGIN, ruleY, hw - MARGIN, ruleY + 0.0025f, Z_RULE, ic[0], ic[1], ic[2], 0.52f);

        // Link pad — pulses while the link is online, dim otherwise.
        float pulse = 0.45f + 0.35f * Mth.sin(clock * 0.06f + HoloScreenDraw.hash01(at, 0x27D4EB2F) * 6.283f);
        // Alpha swings between 0.10 and 0.80 over about 105 ticks. The per-position phase keeps
        // neighbouring panels out of step.
        HoloScreenDraw.quad(b, m, hw - MARGIN - 0.020f, hh - MARGIN - 0.028f, hw - MARGIN, hh - MARGIN - 0.008f, Z_RULE,
                ac[0], ac[1], ac[2], online ? pulse : 0.18f);

        // Column separators spanning the whole data block.
        float bodyTop = hh - MARGIN - HEAD, bodyBot = -hh + MARGIN + RAIL;
        for (int c = 1; c < COLS; c++) {
            // Centred in the gap. For c = 1, x = -0.675 + 0.032 + 0.434 - 0.008 = -0.217.
            float x = -hw + MARGIN + c * (cw + GAP) - GAP / 2f;
            HoloScreenDraw.quad(b, m, x - 0.0012f, bodyBot + 0.006f, x + 0.0012f, bodyTop - 0.006f, Z_RULE, ic[0], ic[1], ic[2], 0.24f);
        }
        // A short bright tick opening each cell's key line.
        for (int i = 0; i < cells.length; i++) {
            // Cells fill row-major, so index 4 lands in column 1, row 1. More than COLS * ROWS
            // cells would put rows below the body and over the vitals rail.
            float x0 = -hw + MARGIN + (i % COLS) * (cw + GAP);
            float yTop = bodyTop - (i / COLS) * (ch + GAP);
            HoloScreenDraw.quad(b, m, x0, yTop, x0 + 0.030f, yTop + 0.0025f, Z_RULE, ic[0], ic[1], ic[2], 0.60f);
        }
        // Vitals-rail top separator.
        float railTop = -hh + MARGIN + RAIL;
        HoloScreenDraw.quad(b, m, -hw + MARGIN, railTop, hw - MARGIN, railTop + 0.0022f, Z_RULE, ic[0], ic[1], ic[2], 0.40f);
        // Vitals readouts: HP / Food / Armour level bars.
        float[] val = {
                Mth.clamp(pl.getHealth() / Math.max(1f, pl.getMaxHealth()), 0f, 1f),
                Mth.clamp(pl.getFoodData().getFoodLevel() / 20f, 0f, 1f),
                Mth.clamp(pl.getArmorValue() / 20f, 0f, 1f),
        };
        // Same split as the cells: three slots, each 0.418 wide.
        float railW = (SW - 2f * MARGIN - 2f * GAP) / 3f;
        float barY = -hh + MARGIN + 0.014f;
        for (int i = 0; i < 3; i++) {
            float x0 = -hw + MARGIN + i * (railW + GAP);
            // Bars start 0.032 into each slot to leave room for the tag drawn at x0. Values arrive
            // clamped to 0..1, and health is divided by at least 1.
            HoloScreenDraw.bar(b, m, x0 + 0.032f, x0 + railW, barY, 0.0058f, Z_RULE, val[i], pal);
        }
        // Corner brackets over the whole plate.
        HoloScreenDraw.corners(b, m, -hw + MARGIN * 0.5f, -hh + MARGIN * 0.5f, hw - MARGIN * 0.5f, hh - MARGIN * 0.5f,
                Z_PROUD, 0.052f, 0.0034f, 0.85f, ic);
        HoloScreenDraw.end(b);

        // Header, link status, cell text and rail tags.
        float z = Z_TEXT;
        HoloScreenDraw.text(ms, vcp, tr, -hw + MARGIN, hh - MARGIN, z, 0.004f, 0.594f, LINE,
                new String[][] {{"VX WALL PANEL", "ice"}}, pal);
        String stat = online ? "LINK ONLINE" : "LINK STANDBY";
        float statW = HoloScreenDraw.widthOf(tr, stat, 0.003f);
        // Right-aligned: the text is measured at the same 0.003 scale it is drawn at, then pushed
        // 0.026 further left to clear the link pad.
        HoloScreenDraw.line(ms, vcp, tr, hw - MARGIN - statW - 0.026f, hh - MARGIN, z, 0.003f, stat, online ? "ice" : "ink", pal);

        for (int i = 0; i < cells.length; i++) {
            float x0 = -hw + MARGIN + (i % COLS) * (cw + GAP);
            float yTop = bodyTop - (i / COLS) * (ch + GAP);
            // Inset 0.010 on each side, leaving 0.398 for the text.
            HoloScreenDraw.text(ms, vcp, tr, x0 + 0.010f, yTop - 0.012f, z, TXT, cw - 0.020f, LINE, cells[i], pal);
        }
        String[] tags = {"HP", "FD", "AR"};
        for (int i = 0; i < 3; i++) {
            float x0 = -hw + MARGIN + i * (railW + GAP);
            HoloScreenDraw.line(ms, vcp, tr, x0, barY + 0.0135f, z, 0.0026f, tags[i], "ink", pal);
        }
    }
}
