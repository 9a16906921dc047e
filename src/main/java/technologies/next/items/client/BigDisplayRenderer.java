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

import technologies.next.items.BigDisplayBlock;
import technologies.next.items.BigDisplayBlockEntity;
import technologies.next.items.HoloDisplayBlockEntity;

/**
 * THE LARGE DISPLAY — one host block, ONE flat frosted-glass panel spanning two blocks,
 * with a 4×3 grid of data modules on the front and a service face on the back.
 */
public class BigDisplayRenderer implements BlockEntityRenderer<BigDisplayBlockEntity> {

    // Single screen footprint. The panel occupies the full 2×1 block face.
    private static final float SW = 1.85f, SH = 1.0f;     // screen width / height (blocks)
    /**
     * HT is not read anywhere in this renderer.
     */
    private static final float HT = 0.031f;                // nominal board height
    private static final float CY = 0.16250002f;           // screen center height
    private static final float CZ = -0.07499999f;          // screen depth offset
    private static final float MARGIN = 0.045f, HEAD = 0.118f, GAP = 0.022f;
    private static final int COLS = 4, ROWS = 3;           // 4×3 = 12 module tiles
    private static final float TXT = 0.004f;               // module text scale
    private static final float LINE = 10f;                 // text line height per scale unit

    /**
     * Index into cellText, which is laid out row-major, so 2 is row 0, column 2, where vitalsCell
     * sits. Reordering the cells moves the metering rails with this index, not with the vitals
     * text.
     */
    private static final int VITALS_AT = 2;
    /**
     * The same value drives the squared distance cull in render() and getViewDistance(), so the
     * two limits stay in step.
     */
    private static final int RANGE = 56;                   // render distance (blocks)
    /**
     * Depth layers must stay in this order: glass, then base, then rule, then text, each slightly
     * nearer the viewer. Equal values would make the layers z-fight.
     */
    private static final float Z_GLASS = 0.0325f;
    private static final float Z_BASE  = 0.0350f;
    private static final float Z_RULE  = 0.0380f;
    private static final float Z_TEXT  = 0.0420f;

    @Override
    public void render(BigDisplayBlockEntity be, float partialTick, PoseStack poseStack,
        MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        Level level = be.getLevel();
        if (player == null || level == null) return;
        BlockPos pos = be.getBlockPos();
        // distSqr is compared against 56 * 56 = 3136, which avoids a square root.
        if (player.blockPosition().distSqr(pos) > RANGE * RANGE) return;

        BlockState bs = be.getBlockState();
        Direction facing = bs.getValue(BigDisplayBlock.FACING);
        // Animation clock is the local player's tick count plus the frame fraction, not level
        // time.
        float pulse = player.tickCount + partialTick;
        int theme = be.theme();
        int[] pal = HoloScreenDraw.palette(theme);

        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);          // block center = host axis position
        // Rotate before the half-block shift so that the shift follows the facing and always lands
        // on the second block of the footprint.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot())); // north-local -> facing
        // centre the panel across the 2-block footprint
        poseStack.translate(0.5, 0.0, 0.0);
        poseStack.translate(0f, CY, CZ);

        // Glass is drawn before the camera-side test, so it shows from both faces.
        glass(poseStack, pulse, pos, pal);           // glass + sweep (both faces)
        // The side test uses the pose before any flip. Moving it below the 180° turn would invert
        // the result.
        boolean front = HoloScreenDraw.facingCamera(poseStack); // which face the camera is on
        poseStack.pushPose();
        if (!front) { // turn the content to face a viewer behind the panel
            // Without this half turn, the rear text would read mirrored.
            poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        }
        if (!front) {
            rear(poseStack, bufferSource, mc.font, pos, facing, pal); // service face
        } else {
            board(poseStack, bufferSource, mc, player, level, pos, facing, pulse, theme, pal);
        }
        poseStack.popPose();
        // Closes the pose pushed at the start of render(). Pushes and pops must stay paired.
        poseStack.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(BigDisplayBlockEntity be) { return true; }

    public int getViewDistance() { return RANGE; }

    /** The frosted glass plate with a slow scan sweep. */
    private static void glass(PoseStack poseStack, float pulse, BlockPos pos, int[] pal) {
        BufferBuilder b = HoloScreenDraw.begin();
        Matrix4f m = poseStack.last().pose();
        float hw = SW / 2f, hh = SH / 2f;
        float[] ic = HoloScreenDraw.palF(pal, HoloScreenDraw.R_ICE);
        HoloScreenDraw.glass(b, m, hw, hh, Z_GLASS, Z_GLASS, pal);
        // scan sweep: a soft trail behind a bright leading edge, plus a base strip
        float t = (pulse * 0.0018f + HoloScreenDraw.hash01(pos, 0x51ED270B)) % 1f;
        float sx = -hw + t * SW;
        // Trail is 0.053 wide and sits behind a leading edge 0.0044 wide, centred on sx.
        HoloScreenDraw.quad(b, m, sx - 0.055f, -hh, sx - 0.0022f, hh, Z_BASE, ic[0], ic[1], ic[2], 0.045f);
        HoloScreenDraw.quad(b, m, sx - 0.0022f, -hh, sx + 0.0022f, hh, Z_BASE, ic[0], ic[1], ic[2], 0.150f);
        HoloScreenDraw.quad(b, m, -hw, -hh, hw, -hh + 0.013f, Z_BASE, ic[0], ic[1], ic[2], 0.110f);
        HoloScreenDraw.end(b);
    }

    /** The screen itself: top rule, link lamp, and the 4×3 module grid. */
    private static void board(PoseStack poseStack, MultiBufferSource bufferSource, Minecraft mc,
            LocalPlayer player, Level level, BlockPos pos, Direction facing, float pulse, int theme, int[] pal) {
        Font f = mc.font;
        float hw = SW / 2f, hh = SH / 2f;

        // Hard-coded from the formulas beside them, e.g. (1.85 − 0.09 − 0.066) / 4 = 0.4235 and
        // (1.0 − 0.09 − 0.118 − 0.044) / 3 ≈ 0.24933. Recompute both if SW, SH, MARGIN, HEAD, GAP,
        // COLS or ROWS change.
        float cw = 0.4235f;     // (SW - 2 * MARGIN - (COLS - 1) * GAP) / COLS
        float ch = 0.2493333f;  // (SH - 2 * MARGIN - HEAD - (ROWS - 1) * GAP) / ROWS
        float[] ic = HoloScreenDraw.palF(pal, HoloScreenDraw.R_ICE);
        float[] ac = HoloScreenDraw.palF(pal, HoloScreenDraw.R_HOT);
        int cands = 2;
        double range = 16;
        boolean online = HoloLink.online();
        List<Monster> foes = HoloScreenDraw.foesAround(level, pos, range);

        // Twelve entries fill the 4×3 grid in row-major order. Any extra entry would be placed
        // below the last row.
        String[][][] cellText = {
            HoloScreenDraw.navCell(player, level),       HoloScreenDraw.chronoCell(level),
            HoloScreenDraw.vitalsCell(player),           HoloScreenDraw.threatCell(player, foes),
            HoloScreenDraw.storageCell(online, cands),   HoloScreenDraw.systemCell(pos, "DESK STANDING", online),
            HoloScreenDraw.envCell(level, pos, player),  HoloScreenDraw.motionCell(player),
            HoloScreenDraw.gearCell(player),             HoloScreenDraw.crewCell(player),
            HoloScreenDraw.perfCell(mc),                 surfaceCell(facing, theme),
        };

        BufferBuilder b = HoloScreenDraw.begin();
        Matrix4f m = poseStack.last().pose();

        // separator rule + tick ribbon just beneath it.
        float ruleY = hh - MARGIN - HEAD + 0.020f;
        HoloScreenDraw.quad(b, m, -hw + MARGIN, ruleY, hw - MARGIN, ruleY + 0.0028f, Z_RULE, ic[0], ic[1], ic[2], 0.55f);
        HoloScreenDraw.ticks(b, m, -hw + MARGIN, hw - MARGIN, ruleY - 0.011f, Z_RULE,
            33, 0.009f, ic, 0.28f);

        // link lamp: pulses while online, dim on standby
        float lamp = 0.45f + 0.35f * Mth.sin(pulse * 0.06f + HoloScreenDraw.hash01(pos, 0x27D4EB2F) * 6.283f);
        HoloScreenDraw.quad(b, m, hw - MARGIN - 0.026f, hh - MARGIN - 0.034f, hw - MARGIN, hh - MARGIN - 0.008f,
            Z_RULE, ac[0], ac[1], ac[2], online ? lamp : 0.18f);

        // 12 module cells
        for (int i = 0; i < cellText.length; i++) {
            // Cell geometry here must match the text loop below, or the frames and the text drift
            // apart.
            int col = i % COLS, rowI = i / COLS;
            float x0 = -hw + MARGIN + col * (cw + GAP);
            float y1 = hh - MARGIN - HEAD - rowI * (ch + GAP);
            HoloScreenDraw.corners(b, m, x0, y1 - ch, x0 + cw, y1, Z_RULE, 0.030f, 0.003f, 0.62f, ic);
            if (i == VITALS_AT) { // VITALS cell gets three compact metering rails
                float bx0 = x0 + cw * 0.55f, bx1 = x0 + cw - 0.014f;
                float[] v = {
                    Mth.clamp(player.getHealth() / Math.max(1f, player.getMaxHealth()), 0f, 1f),
                    Mth.clamp(player.getFoodData().getFoodLevel() / 20f, 0f, 1f),
                    Mth.clamp(player.getArmorValue() / 20f, 0f, 1f),
                };
                for (int k = 0; k < 3; k++) {
                    // Rails drop one text line each below the cell top, level with the text lines
                    // they meter.
                    float by = y1 - 0.010f - (k + 1) * LINE * TXT - 0.016f;
                    HoloScreenDraw.bar(b, m, bx0, bx1, by, 0.0062f, Z_RULE, v[k], pal);
                }
            }
        }
        // Quads are flushed before any text is queued.
        HoloScreenDraw.end(b);

        // header content, module text, and link status.
        HoloScreenDraw.text(poseStack, bufferSource, f, -hw + MARGIN, hh - MARGIN, Z_TEXT, 0.0072f, 0.925f, LINE,
            new String[][] {{"VX LARGE DISPLAY", "ice"}}, pal);
        String ready = online ? "LINK ONLINE" : "LINK STANDBY";
        // Right-aligns the status text. The 0.036 gap leaves room for the 0.026-wide lamp.
        float rw = HoloScreenDraw.widthOf(f, ready, 0.0032f);
        HoloScreenDraw.line(poseStack, bufferSource, f, hw - MARGIN - rw - 0.036f, hh - MARGIN - 0.006f,
            Z_TEXT, 0.0032f, ready, online ? "ice" : "ink", pal);

        for (int i = 0; i < cellText.length; i++) {
            int col = i % COLS, rowI = i / COLS;
            float x0 = -hw + MARGIN + col * (cw + GAP);
            float y1 = hh - MARGIN - HEAD - rowI * (ch + GAP);
            HoloScreenDraw.text(poseStack, bufferSource, f, x0 + 0.014f, y1 - 0.010f, Z_TEXT, TXT,
                cw - 0.028f, LINE, cellText[i], pal);
        }

    }

    /** Cell: the panel's own surface identity — footprint, grid, theme. */
    private static String[][] surfaceCell(Direction facing, int theme) {
        return new String[][] {
            {"SURFACE", "ice"},
            {"1850 x 1000", "white"},
            {"GRID 4 x 3", "white"},
            {"THEME " + HoloDisplayBlockEntity.themeName(theme) + "  " + facing.getSerializedName().toUpperCase().charAt(0), "ink"},
        };
    }

    /** Back side — service face with unit data. */
    private static void rear(PoseStack poseStack, MultiBufferSource bufferSource, Font font,
        BlockPos pos, Direction facing, int[] pal) {
        float hw = SW / 2f, hh = SH / 2f;
        BufferBuilder b = HoloScreenDraw.begin();
        Matrix4f m = poseStack.last().pose();
        float[] ic = HoloScreenDraw.palF(pal, HoloScreenDraw.R_ICE);
        HoloScreenDraw.corners(b, m, -hw + MARGIN, -hh + MARGIN, hw - MARGIN, hh - MARGIN, Z_RULE, 0.046f, 0.003f, 0.40f, ic);
        HoloScreenDraw.end(b);
        HoloScreenDraw.text(poseStack, bufferSource, font, -hw + MARGIN + 0.014f, 0.10f, Z_TEXT, 0.0034f, 0.777f, LINE,
            new String[][] {
                {"SERVICE FACE", "ice"},
                {"UNIT " + HoloScreenDraw.unitCode(pos, 0x2545F491), "white"},
                {"TYPE SI-BIG-1850", "ink"},
                {"SPAN 2 BLOCKS  ·  FACE " + facing.getSerializedName().toUpperCase(), "ink"}
            }, pal);
    }
}
