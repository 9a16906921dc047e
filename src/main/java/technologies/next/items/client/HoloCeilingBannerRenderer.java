package technologies.next.items.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

import technologies.next.items.HoloCeilingBannerBlock;
import technologies.next.items.HoloCeilingBannerBlockEntity;

/**
 * Ceiling-hung holo banner: a {@link HoloCeilingBannerBlock#SCREEN_W} x {@link HoloCeilingBannerBlock#SCREEN_H}
 * glass board hanging from the hanger pivot with its top on the display plate's top edge. Both faces carry the
 * same board (header with link status, a 4x1 row of live data cells, a scale strip, corner brackets); each face
 * names the direction it looks. Only the face turned to the camera is drawn, so neither reads mirrored.
 * Only drawn within {@link #RANGE} blocks of the player.
 */
public class HoloCeilingBannerRenderer implements BlockEntityRenderer<HoloCeilingBannerBlockEntity> {

    private static final float SW = HoloCeilingBannerBlock.SCREEN_W, SH = HoloCeilingBannerBlock.SCREEN_H;
    /** Pivot → board centre, blocks: the rods reach down to the plate top, the board hangs below it. */
    private static final float DROP = (HoloCeilingBannerBlock.PIVOT_Y - HoloCeilingBannerBlock.PLATE_TOP) / 16f + SH / 2f;
    /** Half the display plate's thickness (7.2..8.8 px). */
    private static final float HT = 0.05f;
    private static final float MARGIN = 0.028f, HEAD = 0.070f, FOOT = 0.030f, GAP = 0.016f;
    private static final int COLS = 4;
    private static final float TXT = 0.0036f, LINE = 10.5f;
    private static final int RANGE = 40;

    // Layer depths out from the board's mid-plane, for either face.
    private static final float Z_GLASS = HT + 0.0015f;
    private static final float Z_BASE = Z_GLASS + 0.0025f;
    private static final float Z_RULE = Z_BASE + 0.003f;
    private static final float Z_TEXT = Z_RULE + 0.004f;
    private static final float Z_PROUD = Z_GLASS + 0.030f;

    @Override
    public void render(HoloCeilingBannerBlockEntity be, float tickDelta, PoseStack ms, MultiBufferSource vcp, int light, int overlay) {
        var mc = Minecraft.getInstance();
        var pl = mc.player;
        var w = be.getLevel();
        if (pl == null || w == null) return;
        BlockPos at = be.getBlockPos();
        if (pl.blockPosition().distSqr(at) > RANGE * (double) RANGE) return;

        Direction dir = be.getBlockState().getValue(HoloCeilingBannerBlock.FACING);
        float clock = pl.tickCount + tickDelta;
        int[] pal = HoloScreenDraw.palette(be.theme());

        ms.pushPose();
        ms.translate(0.5f, HoloCeilingBannerBlock.PIVOT_Y / 16f, 0.5f); // the hanger pivot
        ms.mulPose(Axis.YP.rotationDegrees(-dir.toYRot()));             // +Z out of the front face
        ms.translate(0f, -DROP, 0f);                                     // down to the board centre

        BufferBuilder b = HoloScreenDraw.begin();
        HoloScreenDraw.glass(b, ms.last().pose(), SW / 2f, SH / 2f, HT, Z_GLASS, pal);
        HoloScreenDraw.end(b);

        for (int side = 0; side < 2; side++) {
            ms.pushPose();
            if (side == 1) ms.mulPose(Axis.YP.rotationDegrees(180f));   // the rear face, read unmirrored
            if (HoloScreenDraw.facingCamera(ms)) {
                face(ms, vcp, mc, pl, w, at, side == 0 ? dir : dir.getOpposite(), clock, pal);
            }
            ms.popPose();
        }
        ms.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(HoloCeilingBannerBlockEntity be) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return RANGE;
    }

    /** One face of the board; {@code look} is the direction that face looks toward. */
    private static void face(PoseStack ms, MultiBufferSource vcp, Minecraft mc, LocalPlayer pl, Level w,
                             BlockPos at, Direction look, float clock, int[] pal) {
        Font tr = mc.font;
        float hw = SW / 2f, hh = SH / 2f;
        float cw = (SW - 2f * MARGIN - (COLS - 1) * GAP) / COLS;
        float[] ic = HoloScreenDraw.palF(pal, HoloScreenDraw.R_ICE);
        float[] ac = HoloScreenDraw.palF(pal, HoloScreenDraw.R_HOT);
        boolean online = HoloLink.online();
        String lookName = look.getSerializedName().toUpperCase();

        String[][][] cells = {
                HoloScreenDraw.chronoCell(w),
                HoloScreenDraw.envCell(w, at, pl),
                HoloScreenDraw.threatCell(pl, HoloScreenDraw.foesAround(w, at, 16)),
                HoloScreenDraw.systemCell(at, "FACE " + lookName, online),
        };

        BufferBuilder b = HoloScreenDraw.begin();
        Matrix4f m = ms.last().pose();

        // A faint bar sweeping across the board, phased per block.
        float t = (clock * 0.0030f + HoloScreenDraw.hash01(at, 0x6A09E667)) % 1f;
        float sx = -hw + t * SW;
        HoloScreenDraw.quad(b, m, sx - 0.002f, -hh, sx + 0.002f, hh, Z_BASE, ic[0], ic[1], ic[2], 0.14f);
        HoloScreenDraw.quad(b, m, sx - 0.040f, -hh, sx - 0.002f, hh, Z_BASE, ic[0], ic[1], ic[2], 0.045f);

        // Header rule and the link pad, pulsing while the link is online.
        float ruleY = hh - MARGIN - HEAD + 0.012f;
        HoloScreenDraw.quad(b, m, -hw + MARGIN, ruleY, hw - MARGIN, ruleY + 0.0025f, Z_RULE, ic[0], ic[1], ic[2], 0.52f);
        float pulse = 0.45f + 0.35f * Mth.sin(clock * 0.06f + HoloScreenDraw.hash01(at, 0x27D4EB2F) * 6.283f);
        HoloScreenDraw.quad(b, m, hw - MARGIN - 0.020f, hh - MARGIN - 0.028f, hw - MARGIN, hh - MARGIN - 0.008f, Z_RULE,
                ac[0], ac[1], ac[2], online ? pulse : 0.18f);

        // Column separators and a bright tick opening each cell.
        float bodyTop = hh - MARGIN - HEAD, bodyBot = -hh + MARGIN + FOOT;
        for (int c = 0; c < COLS; c++) {
            float x0 = -hw + MARGIN + c * (cw + GAP);
            HoloScreenDraw.quad(b, m, x0, bodyTop, x0 + 0.030f, bodyTop + 0.0025f, Z_RULE, ic[0], ic[1], ic[2], 0.60f);
            if (c == 0) continue;
            float x = x0 - GAP / 2f;
            HoloScreenDraw.quad(b, m, x - 0.0012f, bodyBot + 0.006f, x + 0.0012f, bodyTop - 0.006f, Z_RULE, ic[0], ic[1], ic[2], 0.24f);
        }
        // Scale strip along the foot, and corner brackets over the whole board.
        HoloScreenDraw.ticks(b, m, -hw + MARGIN, hw - MARGIN, -hh + MARGIN, Z_RULE, 41, 0.014f, ic, 0.30f);
        HoloScreenDraw.corners(b, m, -hw + MARGIN * 0.5f, -hh + MARGIN * 0.5f, hw - MARGIN * 0.5f, hh - MARGIN * 0.5f,
                Z_PROUD, 0.048f, 0.0034f, 0.85f, ic);
        HoloScreenDraw.end(b);

        // Header, link status and cell text.
        HoloScreenDraw.text(ms, vcp, tr, -hw + MARGIN, hh - MARGIN, Z_TEXT, 0.0042f, 0.60f, LINE,
                new String[][]{{"VX CEILING BANNER", "ice"}}, pal);
        String stat = online ? "LINK ONLINE" : "LINK STANDBY";
        float sw = HoloScreenDraw.widthOf(tr, stat, 0.003f);
        HoloScreenDraw.line(ms, vcp, tr, hw - MARGIN - sw - 0.026f, hh - MARGIN, Z_TEXT, 0.003f, stat, online ? "ice" : "ink", pal);
        for (int i = 0; i < cells.length; i++) {
            float x0 = -hw + MARGIN + i * (cw + GAP);
            HoloScreenDraw.text(ms, vcp, tr, x0 + 0.010f, bodyTop - 0.014f, Z_TEXT, TXT, cw - 0.020f, LINE, cells[i], pal);
        }
    }
}
