package technologies.next.items.client;

import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT;
import static org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH;
import static org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS;
import static org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import technologies.next.items.VectorItems;

/**
 * GPU display for a camera frame — ONE texture upload per distinct frame
 * instead of drawing the image as a grid of quads.
 *
 * <p>Fail-soft: the whole class disables itself on the first GL problem and
 * the quad path stays the fallback.
 *
 * <p>{@code camImageMode} in {@link HoloConfig} selects it: {@code "tex"} (default)
 * → the texture path; any other value forces the quad grid.
 */
final class CamTexture {

    /** Global disable latch: the first GL failure turns the texture path off. */
    private static boolean supported = true;
    /**
     * Each message is logged at most once per game session.
     */
    private static boolean loggedActive, loggedQuadConfig;

    private int tex;
    private int texW = -1, texH = -1;
    private ByteBuffer buf;
    /**
     * Long.MIN_VALUE means nothing has been uploaded yet. Callers must change seq whenever the
     * pixels change, or the old frame stays on screen.
     */
    private long uploaded = Long.MIN_VALUE;   // seq of the last upload

    /** True if the texture path is available and selected by the `camImageMode` config. */
    static boolean enabled() {
     if (!supported) return false;
      // Falls back to "tex" when the setting is null, blank or fails to load.
      String mode = "tex";
      try { String m = HoloConfig.get().camImageMode; if (m != null && !m.isBlank()) mode = m.trim(); }
      catch (Throwable t) { /* config is best-effort; default to the texture path */ }
      if (!"tex".equalsIgnoreCase(mode)) {
        // A non-"tex" camImageMode forces the quad grid; logged once so the
        // config choice is visible.
        if (!loggedQuadConfig) {
          loggedQuadConfig = true;
          VectorItems.LOGGER.info("[CAM] camImageMode={} → quad grid (config)", mode);
        }
        return false;
      }
      return true;
    }

  /** Disable the texture path with a logged reason. */
    static void markUnavailable(String why) {
      if (!supported) return;
      supported = false;
      VectorItems.LOGGER.warn("[CAM] texture path unavailable → quad grid fallback (reason={})", why);
    }

    /** GL id to bind (0 = not uploaded). */
    int id() { return tex; }

    /** Upload the frame. Returns true when bindable. The first upload per
     *  resolution allocates the texture (glTexImage2D); later frames use
     *  glTexSubImage2D only. */
    boolean ensure(int[] pix, int cols, int rows, long seq) {
      if (!supported || pix == null || cols <= 0 || rows <= 0
        || pix.length < cols * rows) return false;
      if (tex != 0 && texW == cols && texH == rows && uploaded == seq) return true;
      try {
        // GL_RGBA8 texture, one full-frame RGBA byte upload from 0xRRGGBB pixels.
        boolean first = tex == 0 || texW != cols || texH != rows;
        if (first) {
          dispose();
          tex = GlStateManager._genTexture();
          if (tex == 0) { markUnavailable("glGenTextures returned 0"); return false; }
          GlStateManager._bindTexture(tex);
          GlStateManager._texParameter(GL_TEXTURE_2D,
            GL_TEXTURE_MIN_FILTER, GL_LINEAR);
          GlStateManager._texParameter(GL_TEXTURE_2D,
            GL_TEXTURE_MAG_FILTER, GL_LINEAR);
          GlStateManager._texParameter(GL_TEXTURE_2D,
            GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
          GlStateManager._texParameter(GL_TEXTURE_2D,
            GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
          // Four bytes per pixel, sized to the allocated resolution and reused for every later
          // frame of that size.
          buf = BufferUtils.createByteBuffer(cols * rows * 4);
        } else {
          GlStateManager._bindTexture(tex);
        }
        fill(buf, pix, cols * rows);
        // Reset the unpack state to GL defaults before uploading.
        GL11.glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
        if (first) {
          GL11.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8,
            cols, rows, 0, GL_RGBA, GL_UNSIGNED_BYTE, buf);
          int err = GL11.glGetError();
          // Any nonzero error disables the texture path for every instance, since supported is
          // static and is never set back.
          if (err != 0) {
            markUnavailable("glTexImage2D 0x" + Integer.toHexString(err));
            dispose();
            return false;
          }
          texW = cols; texH = rows;
          if (!loggedActive) {
            loggedActive = true;
            VectorItems.LOGGER.info("[CAM] texture path active ({}x{}, {} bytes/frame)",
              cols, rows, cols * rows * 4);
          }
        } else {
          GL11.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0,
            cols, rows, GL_RGBA, GL_UNSIGNED_BYTE, buf);
        }
        uploaded = seq;
        return true;
      } catch (Throwable t) {
        // Never rethrow on the render thread: fall back to the quad grid.
        markUnavailable(t.toString());
        dispose();
        return false;
      }
    }

    void dispose() {
      if (tex != 0) {
        // Deleting can throw once the GL context is gone.
        try { GlStateManager._deleteTexture(tex); }
        catch (Throwable ignored) { /* context already gone */ }
        tex = 0;
      }
      texW = -1; texH = -1; buf = null; uploaded = Long.MIN_VALUE;
    }

    private static void fill(ByteBuffer buffer, int[] pix, int n) {
      buffer.clear();
      for (int i = 0; i < n; i++) {
        int c = pix[i];
        // Writes R, G, B from 0xRRGGBB, ignores the top byte and forces opaque alpha. Example:
        // 0x123456 becomes 12 34 56 FF.
        buffer.put((byte) (c >> 16));
        buffer.put((byte) (c >> 8));
        buffer.put((byte) c);
        buffer.put((byte) 0xFF);
      }
      // Flip sets the limit to n × 4 so that the upload reads exactly one frame.
      buffer.flip();
    }
}
