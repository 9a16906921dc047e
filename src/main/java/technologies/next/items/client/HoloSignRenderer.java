package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.items.HoloSignBlock;
import technologies.next.items.HoloSignBlockEntity;

/**
 * Draws the hologram: a projection beam from the emitter lens to a translucent panel, animated
 * interface figures on the panel, and a readout rebuilt client-side from the synced block-entity
 * state whenever its signature changes.
 *
 * Rendering stops past 26 blocks and fades out between 12 and 26.
 */
public class HoloSignRenderer implements BlockEntityRenderer<HoloSignBlockEntity> {
	// Fade distances, padding and row spacing, in blocks.
	private static final float NEAR = 12.0f;
	private static final float FAR = 26.0f;
	private static final float PAD = 0.03f;
	private static final float ROW = 0.03f;
	private static final float LENS = 0.3375f;
	// Depth offsets off the panel plane: the wash sits on the plane, lines just in front, text furthest out.
	private static final float Z_WASH = 0f;
	private static final float Z_LINE = 0.0015f;
	private static final float Z_TEXT = 0.004f;
	// Line and accent colours per context.
	private static final float[][] LINE = {
		{0.36f, 0.85f, 0.93f},
		{0.42f, 0.90f, 0.74f},
		{0.32f, 0.72f, 0.98f},
		{0.36f, 0.85f, 0.93f},
		{0.46f, 0.82f, 0.88f},
		{0.74f, 0.86f, 0.72f},
		{0.60f, 0.74f, 0.98f}
	};
	private static final float[][] ACC = {
		{0.52f, 0.76f, 0.98f},
		{0.62f, 0.98f, 0.56f},
		{0.55f, 0.90f, 1.00f},
		{0.52f, 0.76f, 0.98f},
		{1.00f, 0.62f, 0.24f},
		{0.98f, 0.94f, 0.62f},
		{0.86f, 0.66f, 1.00f}
	};
	// Samples kept per panel for the trend.
	private static final int TRACE = 16;

	// Per-panel client cache: the readout is rebuilt whenever the synced signature changes, and the
	// trend samples the percent every 10 ticks. Entries age out off game time so the map cannot grow
	// without bound.
	private static final class View {
		/**
		 * MIN_VALUE marks a readout that was never built. view() also rebuilds while face is null.
		 */
		private int sig = Integer.MIN_VALUE;
		private int ctx = -1;
		private Object dim;
		private Face face;
		/**
		 * Right-aligned history of 0..1 samples; only the last `filled` entries are valid.
		 */
		private final float[] trace = new float[TRACE];
		private int filled;
		private long sampled = Long.MIN_VALUE;
		/**
		 * Game time of the last view() call; sweepCache() ages the entry out by it.
		 */
		private long seen;
	}

	private static final Map<BlockPos, View> CACHE = new HashMap<>();

	/** The reconstructed readout: a title, one large live value, a few small lines. */
	private static final class Face {
		private String head = "";
		private String value = "";
		private String[] notes = new String[0];
	}

	@Override
	public void render(HoloSignBlockEntity sign, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		var mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		Level level = sign.getLevel();
		if (player == null || level == null) return;

		BlockPos blockPos = sign.getBlockPos();
		// Distance is measured to the block centre.
		double dist = Math.sqrt(player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5));
		if (dist > FAR) return;
		// Linear fade from NEAR to FAR: at 19 blocks, fade = 1 - 7/14 = 0.5. The 0.02 cutoff below
		// stops drawing at about 25.7 blocks, just short of FAR.
		float fade = dist <= NEAR ? 1f : 1f - (float) ((dist - NEAR) / (FAR - NEAR));
		if (fade <= 0.02f) return;

		// Contexts outside the colour tables are clamped to 0..6. The clamped value also drives
		// the sizes, glyph and readout.
		int variant = Mth.clamp(sign.context(), 0, LINE.length - 1);
		View view = view(level, blockPos, sign, variant);
		Face face = view.face;

		BlockState state = sign.getBlockState();
		AttachFace af = state.getValue(HoloSignBlock.FACE);
		Direction dir = state.getValue(HoloSignBlock.FACING);

		float t = player.tickCount + partialTick;
		boolean ambient = variant == 0;
		float panelW = panelW(variant);
		float panelH = panelH(variant);
		float[] line = LINE[variant];
		float[] acc = ACC[variant];

		float percent = Mth.clamp(sign.percent() / 100f, 0f, 1f);
		// Context 4 with a positive va() is what the readout shows as SMELTING. Here it only
		// speeds up the core spinner.
		boolean alarm = variant == 4 && sign.va() > 0;

		float lensOffY = lensY(af);
		float lensOffZ = lensZ(af);
		float centreY = panelY(af);
		float centreZ = panelZ(af);
		// The beam ends at the panel edge facing the lens: the top edge on the ceiling, the bottom edge otherwise.
		float nearEdge = af == AttachFace.CEILING ? centreY + panelH / 2f : centreY - panelH / 2f;

		pose.pushPose();
		pose.translate(0.5, 0.5, 0.5);
		// Rotates the frame to follow the block's facing, so the lens and panel offsets below are
		// relative to the facing.
		pose.mulPose(Axis.YP.rotationDegrees(-dir.toYRot()));

		// 1. Projection beam first so the panel sits in front of it.
		beam(pose, blockPos, lensOffY, lensOffZ, nearEdge, centreZ, t, fade, line, acc);

		// 2. Interface plane.
		pose.pushPose();
		pose.translate(0f, centreY, centreZ);
		// Turn the pane around when its back faces the camera so text and glyphs never read mirrored.
		boolean mirrored = !facingCamera(pose);
		// `mirrored` is passed on so the flow arrow swaps its screen axes to match the turned
		// pane.
		if (mirrored) pose.mulPose(Axis.YP.rotationDegrees(180f));
		// A locked() value of 0 or more lights the lock marker.
		figures(pose, blockPos, panelW / 2f, panelH / 2f, percent, t, fade, ambient, alarm, sign.locked() >= 0, line, acc);
		extras(pose, sign, variant, panelW / 2f, panelH / 2f, t, fade, line, acc, dir, mirrored, view);
		letters(pose, buffers, mc.font, panelW / 2f, panelH / 2f, face, fade, ambient, line, acc);
		pose.popPose();
		pose.popPose();
	}

	@Override
	public boolean shouldRenderOffScreen(HoloSignBlockEntity sign) {
		// The panel centre sits 0.56 from the block centre, so beam and panel extend past the
		// block's own box. They keep drawing while the block itself is off screen.
		return true;
	}

	@Override
	public int getViewDistance() {
		// 32 blocks, past FAR, so the renderer is still called across the whole fade range and
		// returns early beyond it.
		return (int) FAR + 6;
	}

	// ---------- Geometry helpers ----------

	private static float panelW(int variant) {
		// Context 0 uses the small ambient pane; every other context shares the wider one.
		return variant == 0 ? 0.46f : 0.68f;
	}

	private static float panelH(int variant) {
		return switch (variant) {
			case 0 -> 0.22f;
			case 2 -> 0.34f;
			case 3, 5 -> 0.42f;
			default -> 0.3f;
		};
	}

	/**
	 * Lens centre, block-local. Only the axis perpendicular to the attached face is offset
	 * (FLOOR -y, CEILING +y, WALL -z); the other axes are 0.
	 */
	private static float lensY(AttachFace face) {
		return face == AttachFace.FLOOR ? -LENS : face == AttachFace.CEILING ? LENS : 0f;
	}

	private static float lensZ(AttachFace face) {
		return face == AttachFace.WALL ? -LENS : 0f;
	}

	/**
	 * Panel centre, block-local. The pane sits past the lens and is projected outwards
	 * (FLOOR -> +y, CEILING -> -y).
	 */
	private static float panelY(AttachFace face) {
		return face == AttachFace.FLOOR ? 0.56f : face == AttachFace.CEILING ? -0.56f : 0.36f;
	}

	private static float panelZ(AttachFace face) {
		return face == AttachFace.WALL ? 0.16f : 0.1f;
	}

	/** Emitter light column + a single bright pulse travelling out to the panel. */
	private static void beam(PoseStack pose, BlockPos pos, float y0, float z0, float y1, float z1, float t, float fade, float[] line, float[] acc) {
		float dy = y1 - y0;
		float dz = z1 - z0;
		float len = (float) Math.sqrt(dy * dy + dz * dz);
		// Prevents dividing by len below when the lens and the panel edge coincide.
		if (len < 1e-4f) return;
		float ux = dy / len;
		float uz = dz / len;
		// (px, pz) is the beam direction turned 90 degrees in the y-z plane. The slit below is
		// offset along it so it stands across the ribbon.
		float px = -uz;
		float pz = ux;
		float wNear = 0.006f;
		float aNear = fade * 0.55f;
		float aFar = fade * 0.06f;

		begin();
		// Each helper opens and flushes its own buffer between begin() and end(), so vertices
		// never mix across helpers.
		BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		Matrix4f mat = pose.last().pose();
		// Ribbon bright at the lens, fading toward the panel so the line reads as projected light.
		buf.addVertex(mat, -wNear, y0, z0).setColor(line[0], line[1], line[2], aNear);
		buf.addVertex(mat, wNear, y0, z0).setColor(line[0], line[1], line[2], aNear);
		buf.addVertex(mat, wNear, y1, z1).setColor(line[0], line[1], line[2], aFar);
		buf.addVertex(mat, -wNear, y1, z1).setColor(line[0], line[1], line[2], aFar);
		// Thin vertical slit from the same lens so the beam has structure.
		buf.addVertex(mat, 0f, y0 + px * wNear, z0 + pz * wNear).setColor(line[0], line[1], line[2], aNear);
		buf.addVertex(mat, 0f, y0 - px * wNear, z0 - pz * wNear).setColor(line[0], line[1], line[2], aNear);
		buf.addVertex(mat, 0f, y1 - px * wNear, z1 - pz * wNear).setColor(line[0], line[1], line[2], aFar);
		buf.addVertex(mat, 0f, y1 + px * wNear, z1 + pz * wNear).setColor(line[0], line[1], line[2], aFar);

		// Bright bead travelling lens -> panel, phase shifted per block.
		float ph = (t * 0.011f + hash01(pos, 461845907)) % 1f;
		// The tail trails 0.09 behind the head and is clipped at the lens while the bead is just
		// starting.
		float tail = Math.max(0f, ph - 0.09f);
		float bw = 0.011f;
		// Tail vertices have zero alpha, so the bead brightens from tail to head.
		buf.addVertex(mat, -bw, y0 + dy * tail, z0 + dz * tail).setColor(acc[0], acc[1], acc[2], 0f);
		buf.addVertex(mat, bw, y0 + dy * tail, z0 + dz * tail).setColor(acc[0], acc[1], acc[2], 0f);
		buf.addVertex(mat, bw, y0 + dy * ph, z0 + dz * ph).setColor(acc[0], acc[1], acc[2], fade * 0.80f);
		buf.addVertex(mat, -bw, y0 + dy * ph, z0 + dz * ph).setColor(acc[0], acc[1], acc[2], fade * 0.80f);
		Draw.flush(buf);
		end();
	}

	/** Self-animating interface furniture: ghost field, corners, rule, scanline, lock marker, core, gauge. */
	private static void figures(PoseStack pose, BlockPos pos, float hw, float hh, float percent, float t, float fade, boolean ambient, boolean alarm, boolean attention, float[] line, float[] acc) {
		begin();
		BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		Matrix4f mat = pose.last().pose();

		// Ghost field (barely there body) on the panel plane, behind the lines.
		quad(buf, mat, -hw, -hh, hw, hh, Z_WASH, line[0] * 0.50f, line[1] * 0.60f, line[2] * 0.70f, fade * (ambient ? 0.03f : 0.05f));

		// Corner brackets, the main "hard-edged projection" read.
		corner(buf, mat, -hw, hh, 1, -1, fade, line);
		corner(buf, mat, hw, -hh, -1, 1, fade, line);

		// Divider rule under where the large line sits.
		float ruleY = hh - PAD - (ambient ? 0.026f : 0.030f);
		line(buf, mat, -hw + PAD, ruleY, -hw + PAD + (hw * 2f - PAD * 2f) * 0.45f, ruleY, 0.0024f, line, fade * 0.60f);

		// Scanline: a faint bar sweeping top -> bottom, phased per block.
		float speed = 0.0042f;
		// Sweep fraction: one top-to-bottom pass about every 238 ticks (1 / 0.0042). scanY then
		// runs from hh down to -hh.
		float sweep = (t * speed + hash01(pos, 1374496523)) % 1f;
		float scanY = hh - sweep * (hh * 2f);
		quad(buf, mat, -hw, scanY - 0.0014f, hw, scanY + 0.0014f, Z_LINE, acc[0], acc[1], acc[2], fade * 0.13f);

		// Lock marker: a small square in the top-right corner.
		if (attention) {
			float px = hw - PAD - 0.012f;
			float py = hh - PAD - 0.012f;
			quad(buf, mat, px, py, px + 0.012f, py + 0.012f, Z_LINE, acc[0], acc[1], acc[2], fade * 0.7f);
		}

		if (!ambient) {
			// Throughput core in the top-right.
			float cx = hw - PAD - 0.038f;
			float cy = hh - PAD - 0.08f;
			float spin = t * (alarm ? 0.09f : 0.035f);
			ring(buf, mat, cx, cy, 0.034f, spin, fade, line, acc);

			// Thin capacity gauge along the bottom edge.
			float gx0 = -hw + PAD;
			float gx1 = hw - PAD;
			float gy = -hh + PAD + 0.006f;
			gaugeBar(buf, mat, gx0, gx1, gy, percent, fade, line, acc);
		}
		Draw.flush(buf);
		end();
	}

	/**
	 * Context-specific drawing: a per-context accent glyph and, for context 2, the trend plus a flow
	 * arrow drawn only when a horizontal flow direction is known.
	 */
	private static void extras(PoseStack pose, HoloSignBlockEntity sign, int variant, float hw, float hh, float t, float fade, float[] line, float[] acc, Direction facing, boolean mirrored, View view) {
		begin();
		BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		Matrix4f mat = pose.last().pose();

		// Glyph, bottom-right.
		float gr = 0.030f;
		float gx = hw - PAD - gr;
		float gy = -hh + PAD + 0.052f;
		glyph(buf, mat, variant, gx, gy, 0.02f, t, fade, line, acc);

		if (variant == 2) {
			float trendX = -hw + PAD;
			float trendY = -hh + PAD + 0.032f;
			float trendW = 0.26f;
			float trendH = 0.042f;
			trend(buf, mat, trendX, trendY, trendW, trendH, view, fade, line, acc);

			int vc = sign.vc();
			// A negative vc() means no flow direction. Otherwise it is read as a 3D direction
			// index.
			Direction flow = vc < 0 ? null : Direction.from3DDataValue(vc);
			// Up and down flow have no horizontal component, so only horizontal directions get an
			// arrow.
			if (flow != null && flow.getAxis() != Direction.Axis.Y) {
				arrow(buf, mat, -hw + PAD + trendW + 0.040f, -hh + PAD + 0.053f, 0.018f, flow, facing, mirrored, fade, acc);
			}
		}
		Draw.flush(buf);
		end();
	}

	/** A per-context accent glyph - schematic, not decorative. */
	private static void glyph(BufferBuilder buf, Matrix4f mat, int variant, float cx, float cy, float r, float t, float fade, float[] line, float[] acc) {
		float w = 0.0026f;
		float a = fade * 0.85f;
		switch (variant) {
			case 1 -> {
				// A plant: stem with three pairs of leaves.
				line(buf, mat, cx, cy - r, cx, cy + r * 0.85f, w, line, a);
				for (int i = 0; i < 3; i++) {
					float y = cy - r * 0.15f + i * (r * 0.35f);
					line(buf, mat, cx, y, cx - r * 0.55f, y + r * 0.30f, w, acc, a);
					line(buf, mat, cx, y, cx + r * 0.55f, y + r * 0.30f, w, acc, a);
				}
			}
			case 2 -> {
				// Horizontal streamlines: two counter-flowing bands, body + brighter accent alternate.
				float sh = Mth.sin(t * 0.03f) * (r * 0.22f);
				for (int band = 0; band < 2; band++) {
					float y = cy + (band == 0 ? r * 0.30f : -r * 0.30f);
					float off = band == 0 ? sh : -sh;
					float[] c = band == 0 ? acc : line;
					for (int i = 0; i < 4; i++) {
						float x0 = cx - r + i * (r * 0.5f) + off;
						float x1 = x0 + r * 0.5f;
						float wave = (i % 2 == 0) ? -r * 0.13f : r * 0.13f;
						float wave1 = (i % 2 == 0) ? r * 0.13f : -r * 0.13f;
						line(buf, mat, x0, y + wave, x1, y + wave1, w, c, a);
					}
				}
			}
			case 3 -> {
				// A box outline: body + rim accent.
				line(buf, mat, cx - r, cy - r * 0.8f, cx + r, cy - r * 0.8f, w, line, a);
				line(buf, mat, cx - r, cy + r * 0.8f, cx + r, cy + r * 0.8f, w, line, a);
				line(buf, mat, cx - r, cy - r * 0.8f, cx - r, cy + r * 0.8f, w, line, a);
				line(buf, mat, cx + r, cy - r * 0.8f, cx + r, cy + r * 0.8f, w, line, a);
				line(buf, mat, cx - r, cy + r * 0.28f, cx + r, cy + r * 0.28f, w, acc, a);
			}
			case 4 -> {
				// A flame: outer teardrop + a flickering inner tongue.
				float flick = 1f + Mth.sin(t * 0.22f) * 0.12f;
				line(buf, mat, cx, cy + r, cx - r * 0.60f, cy - r * 0.10f, w, acc, a);
				line(buf, mat, cx, cy + r, cx + r * 0.60f, cy - r * 0.10f, w, acc, a);
				line(buf, mat, cx - r * 0.60f, cy - r * 0.10f, cx, cy - r, w, acc, a);
				line(buf, mat, cx + r * 0.60f, cy - r * 0.10f, cx, cy - r, w, acc, a);
				line(buf, mat, cx, cy + r * 0.35f * flick, cx - r * 0.26f, cy - r * 0.35f, w, line, a);
				line(buf, mat, cx, cy + r * 0.35f * flick, cx + r * 0.26f, cy - r * 0.35f, w, line, a);
			}
			case 5 -> {
				// A body block with three small blocks above it.
				quad(buf, mat, cx - r * 0.42f, cy - r * 0.85f, cx + r * 0.42f, cy + r * 0.10f, Z_LINE, acc[0], acc[1], acc[2], a * 0.8f);
				for (int i = -1; i <= 1; i++) {
					float px = cx + i * (r * 0.42f);
					quad(buf, mat, px - r * 0.16f, cy + r * 0.34f, px + r * 0.16f, cy + r * 0.78f, Z_LINE, line[0], line[1], line[2], a * 0.8f);
				}
			}
			case 6 -> {
				// A flask: neck, sloped sides, base and a rising bubble.
				line(buf, mat, cx - r * 0.28f, cy + r, cx - r * 0.28f, cy + r * 0.25f, w, line, a);
				line(buf, mat, cx + r * 0.28f, cy + r, cx + r * 0.28f, cy + r * 0.25f, w, line, a);
				line(buf, mat, cx - r * 0.28f, cy + r * 0.25f, cx - r * 0.85f, cy - r * 0.80f, w, line, a);
				line(buf, mat, cx + r * 0.28f, cy + r * 0.25f, cx + r * 0.85f, cy - r * 0.80f, w, line, a);
				line(buf, mat, cx - r * 0.85f, cy - r * 0.80f, cx + r * 0.85f, cy - r * 0.80f, w, line, a);
				// The bubble rises over 50 ticks (1 / 0.02) and fades to zero as it nears the top
				// of its travel.
				float bub = (t * 0.02f) % 1f;
				float bub0 = cy - r * 0.70f + bub * (r * 1.1f);
				quad(buf, mat, cx - 0.0022f, bub0 - 0.0022f, cx + 0.0022f, bub0 + 0.0022f, Z_LINE, acc[0], acc[1], acc[2], a * (1f - bub));
			}
			default -> {
				// Status: a small stable reticle.
				int seg = 12;
				for (int i = 0; i < seg; i++) {
					float ang0 = i * 6.2831855f / seg;
					float ang1 = (i + 1) * 6.2831855f / seg;
					line(buf, mat, cx + Mth.cos(ang0) * r * 0.5f, cy + Mth.sin(ang0) * r * 0.5f, cx + Mth.cos(ang1) * r * 0.5f, cy + Mth.sin(ang1) * r * 0.5f, w, line, a * 0.7f);
				}
				for (int i = 0; i < 4; i++) {
					// Ticks sit at 45, 135, 225 and 315 degrees, running from 0.72r out to r.
					float ang = i * 1.5707964f + 0.7853982f;
					line(buf, mat, cx + Mth.cos(ang) * r * 0.72f, cy + Mth.sin(ang) * r * 0.72f, cx + Mth.cos(ang) * r, cy + Mth.sin(ang) * r, w, acc, a * 0.8f);
				}
			}
		}
	}

	/**
	 * The trend of the recent percent samples, oldest to newest, with a small tick scale on the left.
	 * Nothing is drawn until at least two samples exist.
	 */
	private static void trend(BufferBuilder buf, Matrix4f mat, float x, float y, float w, float h, View view, float fade, float[] line, float[] acc) {
		for (int i = 0; i <= 4; i++) {
			float yy = y + h * i / 4f;
			line(buf, mat, x - 0.008f, yy, x, yy, 0.0018f, line, fade * (i % 2 == 0 ? 0.34f : 0.18f));
		}
		if (view.filled < 2) return;
		float step = w / (TRACE - 1);
		// The trace is right-aligned: the newest sample sits at TRACE - 1 and the filled samples
		// occupy the last `filled` slots. With filled = 5, start = 11 and segments 11-12 through
		// 14-15 are drawn.
		int start = TRACE - view.filled;
		for (int i = start; i < TRACE - 1; i++) {
			float x0 = x + step * i;
			float x1 = x + step * (i + 1);
			float y0 = y + h * Mth.clamp(view.trace[i], 0f, 1f);
			float y1 = y + h * Mth.clamp(view.trace[i + 1], 0f, 1f);
			// Opacity ramps from old to new. With filled = 5, k runs 0.25, 0.5, 0.75, 1, so alpha
			// rises from about 0.33 to 0.80 of the fade.
			float k = (i - start + 1) / (float) Math.max(1, view.filled - 1);
			line(buf, mat, x0, y0, x1, y1, 0.0022f, acc, fade * (0.18f + 0.62f * k));
		}
	}

	/**
	 * Flow arrow with a head. The direction is a world face; it is projected onto the panel's local
	 * right/up axes, so it stays correct whatever way the block faces.
	 */
	private static void arrow(BufferBuilder buf, Matrix4f mat, float cx, float cy, float r, Direction world, Direction facing, boolean mirrored, float fade, float[] acc) {
		// Panel right/up axes as world directions; a turned-around panel swaps both.
		Direction screenRight = mirrored ? facing.getCounterClockWise().getOpposite() : facing.getCounterClockWise();
		Direction screenUp = mirrored ? facing : facing.getOpposite();
		// Only the XZ component can be drawn on a facing panel.
		float ex = world.getStepX() * screenRight.getStepX() + world.getStepZ() * screenRight.getStepZ();
		float ey = world.getStepX() * screenUp.getStepX() + world.getStepZ() * screenUp.getStepZ();
		if (ex == 0f && ey == 0f) return;
		// (px, py) is the arrow direction turned 90 degrees. Each barb goes back half a radius
		// from the tip and out 0.4 of a radius to one side.
		float px = -ey;
		float py = ex;
		float tx = cx + ex * r;
		float ty = cy + ey * r;
		line(buf, mat, cx - ex * r, cy - ey * r, tx, ty, 0.0026f, acc, fade * 0.85f);
		line(buf, mat, tx, ty, tx - ex * r * 0.5f + px * r * 0.4f, ty - ey * r * 0.5f + py * r * 0.4f, 0.0026f, acc, fade * 0.85f);
		line(buf, mat, tx, ty, tx - ex * r * 0.5f - px * r * 0.4f, ty - ey * r * 0.5f - py * r * 0.4f, 0.0026f, acc, fade * 0.85f);
	}

	/** An L bracket at one panel corner. dx/dy are the corner's inward direction (\u00b11). */
	private static void corner(BufferBuilder buf, Matrix4f mat, float cx, float cy, float dx, float dy, float a, float[] line) {
		float arm = 0.042f;
		float thick = 0.003f;
		quad(buf, mat, cx, cy - thick / 2f, cx + dx * arm, cy + thick / 2f, Z_LINE, line[0], line[1], line[2], a * 0.72f);
		quad(buf, mat, cx - thick / 2f, cy, cx + thick / 2f, cy + dy * arm, Z_LINE, line[0], line[1], line[2], a * 0.72f);
	}

	/** A segmented spinner: a full ring with a bright arc chasing around it, plus a centre dot. */
	private static void ring(BufferBuilder buf, Matrix4f mat, float cx, float cy, float r, float angle, float fade, float[] line, float[] acc) {
		int seg = 18;
		int arc = 5;
		// Converts the angle to a fractional segment index; one 2π turn covers all 18 segments. At
		// spin 0.035 per tick a turn takes about 180 ticks, and at the alarm rate of 0.09 about
		// 70.
		float head = (angle / 6.2831855f) * seg;
		for (int i = 0; i < seg; i++) {
			float a0 = i * 6.2831855f / seg;
			float a1 = (i + 1) * 6.2831855f / seg;
			// rel counts the segments behind the head. floorMod keeps negative differences in
			// 0..seg-1 across the wrap.
			float rel = Math.floorMod((int) Math.floor(head) - i, seg);
			// Segments up to five behind the head are lit: rel 0 gives 1.0, rel 2 gives 0.6, and
			// rel 5 or more gives 0 and falls back to the line colour.
			float bright = Math.max(0f, 1f - rel / (float) arc);
			float[] c = bright > 0f ? acc : line;
			line(buf, mat, cx + Mth.cos(a0) * r, cy + Mth.sin(a0) * r, cx + Mth.cos(a1) * r, cy + Mth.sin(a1) * r, 0.0022f, c, fade * (0.16f + 0.66f * bright));
		}
		quad(buf, mat, cx - 0.0035f, cy - 0.0035f, cx + 0.0035f, cy + 0.0035f, Z_LINE, line[0], line[1], line[2], fade * 0.55f);
	}

	private static void gaugeBar(BufferBuilder buf, Matrix4f mat, float x0, float x1, float y, float pct, float fade, float[] line, float[] acc) {
		float h = 0.0075f;
		// Track.
		quad(buf, mat, x0, y, x1, y + h, Z_LINE, line[0] * 0.70f, line[1] * 0.70f, line[2] * 0.70f, fade * 0.22f);
		// Fill, in the accent.
		quad(buf, mat, x0, y, x0 + (x1 - x0) * pct, y + h, Z_LINE, acc[0], acc[1], acc[2], fade * 0.88f);
		// Tick marks at each fifth.
		for (int i = 1; i < 5; i++) {
			float tx = x0 + (x1 - x0) * (i / 5f);
			// Ticks hang just below the track at 20, 40, 60 and 80 percent.
			quad(buf, mat, tx - 0.0011f, y - 0.0075f, tx + 0.0011f, y - 0.0015f, Z_LINE, line[0], line[1], line[2], fade * 0.34f);
		}
	}

	/**
	 * The readout, taken straight from the reconstructed Face: the title, the large live value, then
	 * the small lines. Colours are the context colours mixed toward white, darkened by `mul`, and
	 * alpha rides on the fade.
	 */
	private static void letters(PoseStack pose, MultiBufferSource buffers, Font font, float hw, float hh, Face face, float fade, boolean ambient, float[] line, float[] acc) {
		float pad = PAD * 2f;
		float wrap = hw * 2f - pad;
		float headS = ambient ? 0.0026f : 0.0030f;
		float valS = ambient ? 0.0044f : 0.0052f;
		float capS = ambient ? 0.0022f : 0.0026f;

		int cHead = argb(line, 0.42f, 1.0f);
		int cVal = argb(acc, 0.62f, 1.0f);
		int cCap = argb(line, 0.00f, 0.78f);

		float top = hh - PAD;
		// The title ends 0.09 short of the right padding, which leaves the lock-marker corner
		// clear.
		text(pose, buffers, font, -hw + PAD, top, headS, wrap - 0.09f, face.head, cHead, fade);

		float y = top - (ambient ? 0.038f : 0.046f);
		// In the full layout the value ends at hw - PAD - 0.1. That is left of the throughput
		// core, which starts at hw - PAD - 0.072.
		text(pose, buffers, font, -hw + PAD, y, valS, wrap - (ambient ? 0.020f : 0.100f), face.value, cVal, fade);

		y -= ambient ? 0.036f : 0.048f;
		for (int i = 0; i < face.notes.length; i++) {
			text(pose, buffers, font, -hw + PAD, y - i * ROW, capS, wrap, face.notes[i], cCap, fade * 0.92f);
		}
	}

	/**
	 * One text line in block units, nudged off the plane toward the camera. The scale is reduced
	 * below {@code size} when needed so the line fits within {@code maxWidth}.
	 */
	private static void text(PoseStack pose, MultiBufferSource buffers, Font font, float x, float y, float size, float maxWidth, String text, int argb, float fade) {
		if (text == null || text.isEmpty()) return;
		// Uses the smaller of the requested size and the scale that makes the text exactly
		// maxWidth wide. Example: 0.24 wide with a 100-pixel string gives 0.0024, which is below
		// 0.0030, so the line shrinks to fit. Math.max(1, ...) stops a zero width from dividing by
		// zero.
		float natural = Math.min(size, maxWidth / Math.max(1, font.width(text)));
		pose.pushPose();
		pose.translate(x, y, Z_TEXT);
		// Y is negated because font coordinates grow downward while panel y grows upward, so the
		// text hangs down from y.
		pose.scale(natural, -natural, natural);
		// Drawn at full brightness so the readout ignores world light.
		font.drawInBatch(text, 0f, 0f, withAlpha(argb, fade), false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
		pose.popPose();
	}

	// ---------- Face reconstruction ----------

	/** Fetch (and cache / reconcile) the per-panel view: signature + readout + trace. */
	private static View view(Level level, BlockPos pos, HoloSignBlockEntity sign, int variant) {
		View c = CACHE.get(pos);
		if (c == null) {
			// Evict stale entries before adding a new one.
			sweepCache(level);
			c = new View();
			// The key is stored as an immutable position, so a mutable caller position cannot
			// alter it after insertion.
			CACHE.put(pos.immutable(), c);
		}
		c.seen = level.getGameTime();
		// Dimension keys are compared by reference. Changing dimension resets the signature and
		// trace, so a panel at the same coordinates there never inherits the old readout or
		// samples.
		if (c.dim != level.dimension()) {
			c.dim = level.dimension();
			c.sig = Integer.MIN_VALUE;
			c.filled = 0;
		}
		if (c.ctx != variant) {
			c.ctx = variant;
			c.filled = 0;
		}
		int sig = sign.signature();
		// Rebuilt on a signature change or on first use. Between changes, the same Face is reused
		// every frame.
		if (c.sig != sig || c.face == null) {
			c.sig = sig;
			c.face = readout(level, pos, sign, variant);
		}
		// Sample the synced percent every 10 game ticks (not per frame).
		if (Math.abs(level.getGameTime() - c.sampled) >= 10L) {
			c.sampled = level.getGameTime();
			// Shift one slot left to drop the oldest sample, then append the newest at the end.
			// This keeps the right-aligned layout trend() expects.
			System.arraycopy(c.trace, 1, c.trace, 0, TRACE - 1);
			c.trace[TRACE - 1] = Mth.clamp(sign.percent() / 100f, 0f, 1f);
			c.filled = Math.min(TRACE, c.filled + 1);
			// The ambient readout (clock, weather, light) comes from the client world rather than
			// the synced signature, so it is rebuilt on each sample instead of waiting for a
			// signature change.
			if (variant == 0) c.face = readout(level, pos, sign, variant);
		}
		return c;
	}

	/**
	 * Bound the cache. Unloaded blocks stop being seen, so without this the map would keep one
	 * Face + trace per block ever looked at. Below the size ceiling this is a single size check; past
	 * it, entries not seen for 200 ticks (~10s) are dropped.
	 */
	private static void sweepCache(Level level) {
		// The sweep runs only when a new entry is about to be added, and only once the map holds
		// 96 or more. Below that, entries are kept however old they are.
		if (CACHE.size() < 96) return;
		long now = level.getGameTime();
		var it = CACHE.entrySet().iterator();
		while (it.hasNext()) {
			// Age is measured against View.seen, which every view() call refreshes, so any panel
			// drawn in the last 200 ticks survives.
			if (now - it.next().getValue().seen > 200L) it.remove();
		}
	}

	private static Face readout(Level level, BlockPos pos, HoloSignBlockEntity sign, int variant) {
		Face face = new Face();
		BlockPos src = sign.source();
		int pct = sign.percent();
		int pa = sign.va();
		int pb = sign.vb();
		int pc = sign.vc();
		int pd = sign.vd();

		switch (variant) {
			case 1 -> {
				face.head = src == null ? "FARMLAND" : name(level.getBlockState(src));
				// With pb positive the percent is shown. Otherwise the plot count pc decides
				// between a ready bed and no field.
				face.value = pb > 0 ? pct + "%" : (pc > 0 ? "BED READY" : "NO FIELD");
				face.notes = new String[] {
					pb > 0 ? eta(pd) : (pc > 0 ? "NO SEED    MOISTURE " + pct + "%" : "AWAITING TILL"),
					pa + " / " + pb + " READY    " + pc + " PLOT" + (pc == 1 ? "" : "S")
				};
			}
			case 2 -> {
				face.head = src == null ? "HYDRO" : name(level.getBlockState(src));
				face.value = pct + "%";
				String route = pc < 0 ? "STILL" : "FLOW OK  " + Direction.from3DDataValue(pc).getSerializedName().toUpperCase();
				face.notes = new String[] { route + "    " + pa + " SPRING" + (pa == 1 ? "" : "S") + "    DEPTH " + pd };
			}
			case 3 -> {
				face.head = src == null ? "STORAGE" : name(level.getBlockState(src));
				face.value = pa + " ITEMS";
				face.notes = rows(
					itemLine(sign, 0),
					itemLine(sign, 1),
					itemLine(sign, 2),
					pb + " UNIT" + (pb == 1 ? "" : "S") + "    " + pc + " / " + pd + " SLOTS"
				);
			}
			case 4 -> {
				face.head = src == null ? "SMELT" : name(level.getBlockState(src));
				// Precedence: smelting wins, then finished output, then missing fuel; otherwise
				// idle.
				String state = pa > 0 ? "SMELTING" : pd > 0 ? "COMPLETE" : (pc <= 0 ? "NO FUEL" : "IDLE");
				face.value = state;
				face.notes = new String[] {
					pa + " / " + pb + " LIT    FUEL " + clockOf(pc),
					"OUT " + pd + "    BATCH " + pct + "%"
				};
			}
			case 5 -> {
				face.head = "LIVESTOCK";
				face.value = pa + " HEAD";
				face.notes = rows(
					mobLine(sign, 0),
					mobLine(sign, 1),
					mobLine(sign, 2),
					pb + " BREEDABLE    " + pc + " CALF" + (pc == 1 ? "" : "S")
				);
			}
			case 6 -> {
				face.head = src == null ? "ARCANE" : name(level.getBlockState(src));
				face.value = pc > 0 ? "POWER " + pa : pb + " STAND" + (pb == 1 ? "" : "S");
				face.notes = new String[] {
					"SHELVES " + pa + " / 15    TABLES " + pc,
					"STANDS " + pb + "    POWDER " + pd
				};
			}
			default -> {
				// Ambient readouts from the client world.
				long day = level.getDayTime() % 24000L;
				// Minecraft day time 0 is 06:00: 6 + day/1000 (wraps at 24).
				int hour = (int) ((day / 1000L + 6) % 24);
				// Example: day 13500 gives hour (13 + 6) % 24 = 19 and minute 500 * 60 / 1000 =
				// 30, shown as 19:30.
				int minute = (int) ((day % 1000L) * 60 / 1000L);
				String sky = level.isThundering() ? "STORM" : (level.isRaining() ? "RAIN" : "CLEAR");
				Biome biome = level.getBiome(pos).value();
				face.head = sky;
				face.value = String.format("%02d:%02d", hour, minute);
				face.notes = new String[] {
					"DAY " + (level.getDayTime() / 24000L) + "    LUX " + level.getMaxLocalRawBrightness(pos) + "    T " + String.format("%.2f", biome.getBaseTemperature())
				};
			}
		}
		return face;
	}

	/** Drop blanks so an absent line never reserves an empty row. */
	private static String[] rows(String... lines) {
		int n = 0;
		// Two passes, count then copy, so the array is exactly as long as the non-blank lines. If
		// every line is blank it is empty and no note rows are drawn.
		for (String l : lines) if (l != null && !l.isEmpty()) n++;
		String[] out = new String[n];
		int i = 0;
		for (String l : lines) if (l != null && !l.isEmpty()) out[i++] = l;
		return out;
	}

	private static String eta(int code) {
		// Negative codes are statuses. Any other value is shown as minutes, so 0 reads "~0 MIN".
		return switch (code) {
			case -1 -> "READY";
			case -2 -> "STALLED  TOO DARK";
			case -3 -> "GROWING";
			default -> "READY IN ~" + code + " MIN";
		};
	}

	private static String clockOf(int seconds) {
		if (seconds <= 0) return "EMPTY";
		// From 600 seconds, whole minutes are shown (725 gives "12 MIN"). Below that, minutes and
		// seconds are shown (75 gives "1:15").
		if (seconds >= 600) return (seconds / 60) + " MIN";
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	private static String itemLine(HoloSignBlockEntity sign, int i) {
		String id = sign.top(i);
		// top(i) must not be null. An empty id yields a blank line, which rows() drops.
		if (id.isEmpty()) return "";
		ResourceLocation rl = ResourceLocation.tryParse(id);
		// An unparseable id, or one missing from the registry, falls back to the raw id text.
		String name = rl == null ? id : BuiltInRegistries.ITEM.getOptional(rl).map(it -> it.getDescription().getString().toUpperCase()).orElse(id);
		return trim(name, 18) + "  x" + sign.topCount(i);
	}

	private static String mobLine(HoloSignBlockEntity sign, int i) {
		String id = sign.top(i);
		if (id.isEmpty()) return "";
		ResourceLocation rl = ResourceLocation.tryParse(id);
		String name = rl == null ? id : BuiltInRegistries.ENTITY_TYPE.getOptional(rl).map(t -> t.getDescription().getString().toUpperCase()).orElse(id);
		return trim(name, 18) + "  x" + sign.topCount(i);
	}

	private static String name(BlockState state) {
		return trim(state.getBlock().getName().getString().toUpperCase(), 18);
	}

	private static String trim(String s, int max) {
		// Cuts to the first max characters with no ellipsis.
		return s.length() > max ? s.substring(0, max) : s;
	}

	// ---------- GL + shared helpers ----------

	private static void begin() {
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableCull(); // two-sided so the hologram reads from any side
		RenderSystem.enableDepthTest();
		// Depth is tested against the world but not written, so the translucent layers of one
		// hologram never hide each other.
		RenderSystem.depthMask(false);
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
	}

	private static void end() {
		// This restores depth writes, culling and blending. The shader and depth test set in
		// begin() stay as they are.
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
	}

	private static void quad(BufferBuilder buf, Matrix4f mat, float x0, float y0, float x1, float y1, float z, float r, float g, float b, float a) {
		buf.addVertex(mat, x0, y0, z).setColor(r, g, b, a);
		buf.addVertex(mat, x1, y0, z).setColor(r, g, b, a);
		buf.addVertex(mat, x1, y1, z).setColor(r, g, b, a);
		buf.addVertex(mat, x0, y1, z).setColor(r, g, b, a);
	}

	/** A thick line as a quad of the given width on the line layer. */
	private static void line(BufferBuilder buf, Matrix4f mat, float x0, float y0, float x1, float y1, float wdt, float[] color, float a) {
		float dx = x1 - x0;
		float dy = y1 - y0;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		if (len < 1e-6f) return;
		// Offsets half the width each way along the line's normal, so the quad is wdt wide and
		// centred on the line.
		float nx = -dy / len * wdt / 2f;
		float ny = dx / len * wdt / 2f;
		// Every line lies on the Z_LINE layer, whatever layer the caller's neighbouring quads use.
		buf.addVertex(mat, x0 + nx, y0 + ny, Z_LINE).setColor(color[0], color[1], color[2], a);
		buf.addVertex(mat, x1 + nx, y1 + ny, Z_LINE).setColor(color[0], color[1], color[2], a);
		buf.addVertex(mat, x1 - nx, y1 - ny, Z_LINE).setColor(color[0], color[1], color[2], a);
		buf.addVertex(mat, x0 - nx, y0 - ny, Z_LINE).setColor(color[0], color[1], color[2], a);
	}

	/**
	 * Whether the panel's +z side faces the camera after the pose transform, read from the matrix
	 * itself with the camera at the origin.
	 */
	private static boolean facingCamera(PoseStack pose) {
		Matrix4f mat = pose.last().pose();
		Vector3f origin = mat.transformPosition(new Vector3f(0f, 0f, 0f));
		Vector3f axis = mat.transformPosition(new Vector3f(0f, 0f, 1f));
		// Dot product of the transformed +z axis with the vector from the panel origin to the
		// camera. The camera is at the origin, so that vector is -origin. Zero (edge-on) counts as
		// not facing, which turns the pane.
		return (axis.x - origin.x) * -origin.x + (axis.y - origin.y) * -origin.y + (axis.z - origin.z) * -origin.z > 0f;
	}

	/** Brighten/darken a 0..1 colour toward white and pack it ARGB with full alpha. */
	private static int argb(float[] color, float toWhite, float mul) {
		// Example: 0.36 with toWhite 0.42 and mul 1 gives 0.36 + 0.64 * 0.42 ≈ 0.629, packed as
		// 160.
		int r = (int) (Mth.clamp((color[0] + (1f - color[0]) * toWhite) * mul, 0f, 1f) * 255f);
		int g = (int) (Mth.clamp((color[1] + (1f - color[1]) * toWhite) * mul, 0f, 1f) * 255f);
		int b = (int) (Mth.clamp((color[2] + (1f - color[2]) * toWhite) * mul, 0f, 1f) * 255f);
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	private static int withAlpha(int argb, float a) {
		int src = (argb >>> 24) & 0xFF;
		// The fade multiplies the alpha already in the colour. argb() always packs 255, so a fade
		// of 0.5 yields 127.
		int alpha = (int) (src * Mth.clamp(a, 0f, 1f));
		return (alpha << 24) | (argb & 0x00FFFFFF);
	}

	/** Deterministic 0..1 from a position - per-block phase so panels never animate in lockstep. */
	private static float hash01(BlockPos pos, int salt) {
		// Integer overflow is expected here and only mixes the bits. The salt gives the beam and
		// the scanline separate phases at the same block.
		int h = pos.getX() * 374761393 + pos.getY() * 668265263 + pos.getZ() * 1274126177 + salt;
		h = (h ^ (h >>> 13)) * 0x85EBCA6B;
		h ^= h >>> 16;
		// The low 16 bits map to [0, 1) in steps of 1/65536.
		return (h & 0xFFFF) / 65536f;
	}
}
