package technologies.next.items.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import technologies.next.items.VectorItems;

/**
 * Records the live camera feed to the local filesystem.
 *
 * <p>Per monitor we open a folder on the first frame:
 *
 * <pre>
 *   .minecraft/vector_recordings/&lt;yyyy-MM-dd_HH-mm-ss&gt;_x0_y64_z0/
 *     frame_0001.png, frame_0002.png, ...
 *     log.csv          &lt;- frame, tick, note
 *     playback.html    &lt;- self-contained player (play/pause + scrubber)
 * </pre>
 *
 * <p>Sessions close when no frame arrives for a while ({@link #tick}) or at the
 * frame cap. Files are written on a single background thread so the PNG encode
 * per frame can never stall the render loop.
 */
public final class CamRecorder {

    /**
     * Static-only holder.
     */
    private CamRecorder() {}

    /** Hard cap so a forgotten staring session can't eat the disk. */
    private static final int MAX_FRAMES = 2400;

    /** PNG width target — frames are upscaled nearest-neighbour toward it,
     *  keeping the blocky look. */
    private static final int TARGET_W = 576;

    /** A session this long without a frame is considered dead: eight refresh
     *  sweeps plus 20 ticks, at least 60 ticks. */
    private static final long IDLE_CLOSE =
        Math.max(60L, (long) Math.ceil((double) GlassMonitorRenderer.CAM_ROWS
            / GlassMonitorRenderer.CAM_ROWS_PER_TICK) * 8L + 20L);

    private static final DateTimeFormatter STAMP =
        DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /**
     * A single worker runs tasks in submission order, so a session's PNGs are queued ahead of its
     * log and player. As a daemon thread, any queued writes are dropped if the JVM exits first.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SI-CamRecorder");
        t.setDaemon(true);
        return t;
    });

    private static final class Session {
        private Path dir;
        private int count;
        private long lastTick;
        private long firstTick = Long.MIN_VALUE;
        private boolean broken;
        private boolean closed;
        private String camName;
        private StringBuilder log = new StringBuilder();
    }

    /**
     * Plain HashMap, so it must only be touched from one thread. IO tasks get copied locals, never
     * a Session.
     */
    private static final Map<Long, Session> LIVE = new HashMap<>();

    /** Record one camera frame. */
    static void frame(BlockPos pos, int[] pix, int cols, int rows,
                      long tick, String note) {
        // Frames shorter than cols × rows are dropped without logging.
        if (pix == null || pix.length < cols * rows) return;
        Session s = LIVE.get(pos.asLong());
        if (s == null) {
            s = open(pos, tick);
            // A failed open is not cached, so the next frame tries again.
            if (s == null) return;
            LIVE.put(pos.asLong(), s);
        }
        if (s.broken) return;
        // A closed session is kept in LIVE so that a still-running feed doesn't open a new folder
        // right after the cap. It is removed only once tick() sees it idle.
        if (s.closed) {
            // Capped session stays registered until the feed goes idle.
            s.lastTick = tick;
            return;
        }
        // The frame arriving after number 2400 is the one that triggers the close, and it is not
        // recorded.
        if (s.count >= MAX_FRAMES) {
            s.log.append("# reached frame cap (").append(MAX_FRAMES)
                .append(") — session closed automatically\n");
            close(pos.asLong(), s);
            return;
        }
        // The span starts at the first recorded frame, not at open(), so the frame rate measured
        // in close() covers only real frames.
        if (s.firstTick == Long.MIN_VALUE) s.firstTick = tick;
        s.lastTick = tick;
        // Numbering starts at 1, matching frame_0001.png and the player's slider minimum.
        int n = ++s.count;
        Path dir = s.dir;
        int[] copy = pix.clone();   // the caller may reuse the array
        // CSV row built here; only the PNG encode goes to the IO thread.
        s.log.append(n).append(',').append(tick).append(',').append(note).append('\n');
        // The task captures dir, n and the copy, so it never reads the mutable Session.
        IO.execute(() -> writePng(dir, n, copy, cols, rows));
    }

    /** Closes sessions whose source went silent. */
    static void tick(long now) {
        if (LIVE.isEmpty()) return;
        LIVE.entrySet().removeIf(e -> {
            // Removal happens in the same pass as the close, so the next frame from that block
            // starts a fresh folder.
            if (now - e.getValue().lastTick < IDLE_CLOSE) return false;
            close(e.getKey(), e.getValue());
            return true;
        });
    }

    /** Flush + close every open session. */
    static void closeAll() {
        LIVE.forEach(CamRecorder::close);
        LIVE.clear();
    }

    /** Frames captured so far for a camera cell (-1 = no session). Diagnostic. */
    static int frameCount(BlockPos pos) {
        Session s = pos == null ? null : LIVE.get(pos.asLong());
        return s == null ? -1 : s.count;
    }

    /** Folder of the open session, or null if none. */
    static java.nio.file.Path sessionDir(BlockPos pos) {
        Session s = pos == null ? null : LIVE.get(pos.asLong());
        return s == null ? null : s.dir;
    }

    /** First frame → create the folder. Null if the disk is unavailable. */
    private static Session open(BlockPos pos, long tick) {
        try {
            Minecraft mc = Minecraft.getInstance();
            Path root = mc.gameDirectory.toPath().resolve("vector_recordings");
            String name = LocalDateTime.now().format(STAMP)
                + "_x" + pos.getX() + "_y" + pos.getY() + "_z" + pos.getZ();
            Path dir = root.resolve(name);
            Files.createDirectories(dir);
            Session s = new Session();
            s.dir = dir;
            s.lastTick = tick;
            s.camName = "CAM " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
            s.log.append("# VECTOR surveillance recording\n")
                .append("# camera ").append(s.camName).append('\n')
                .append("# started ").append(LocalDateTime.now()).append('\n')
                .append("frame,tick,note\n");
            VectorItems.LOGGER.info("[CAM] recording started → {}", dir);
            return s;
        } catch (IOException | RuntimeException e) {
            VectorItems.LOGGER.warn("[CAM] recording unavailable: {}", e.toString());
            return null;
        }
    }

    /** Finish: flush the CSV/player off-thread. */
    private static void close(Long key, Session s) {
        // Closing twice is harmless. Capped sessions reach here again through tick() or
        // closeAll().
        if (s.closed) return;
        s.closed = true;
        Path dir = s.dir;
        int n = s.count;
        String name = s.camName;
        String csv = s.log.toString();
        // Seconds per frame from the measured tick span; 0.9 s when it can't be measured.
        double dt = n >= 2 && s.lastTick > s.firstTick
            ? ((s.lastTick - s.firstTick) / 20.0) / (n - 1) : 0.90;
        IO.execute(() -> {
            try {
                write(dir.resolve("log.csv"), csv);
                write(dir.resolve("playback.html"), player(name, n, dt));
                VectorItems.LOGGER.info("[CAM] recording saved: {} frames → {}", n, dir);
            } catch (IOException e) {
                VectorItems.LOGGER.warn("[CAM] could not finalise recording: {}", e.toString());
            }
        });
    }

    private static int upscale(int cols) {
        if (cols <= 0) return 1;
        // Integer factor kept within 1..6. Examples: 96 columns → 6, 128 → 4, 600 → 0, which is
        // raised to 1.
        return Math.max(1, Math.min(6, TARGET_W / cols));
    }

    /** See upscale(). */
    private static void writePng(Path dir, int n, int[] pix, int cols, int rows) {
        try {
            // Nearest-neighbour upscale: each cam pixel becomes a crisp block.
            int up = upscale(cols);
            // TYPE_INT_RGB ignores the top byte of each pixel.
            BufferedImage img = new BufferedImage(cols * up, rows * up,
                BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    int c = pix[y * cols + x];
                    for (int dy = 0; dy < up; dy++)
                        for (int dx = 0; dx < up; dx++)
                            img.setRGB(x * up + dx, y * up + dy, c);
                }
            }
            // Names must stay at four digits, because the player's pad() keeps only the last four.
            // MAX_FRAMES of 2400 holds that.
            ImageIO.write(img, "png", dir.resolve(
                String.format("frame_%04d.png", n)).toFile());
        } catch (IOException | RuntimeException e) {
            VectorItems.LOGGER.warn("[CAM] frame {} not written: {}", n, e.toString());
        }
    }

    private static void write(Path p, String body) throws IOException {
        try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            w.write(body);
        }
    }

    /** Self-contained player: pad %04d to the PNG names, slider + spacebar.
     *  dt = the session's measured seconds/frame. */
    private static String player(String camName, int n, double dt) {
        // The 40 ms floor caps playback at 25 frames/s. The 0.9 s default gives 900 ms.
        final int ms = Math.max(40, (int) Math.round(dt * 1000));
        return "<!doctype html>\n"
            + "<html lang=\"ja\">\n"
            + "<meta charset=\"utf-8\">\n"
            + "<title>" + camName + " — VECTOR recording</title>\n"
            + "<style>\n"
            + "body{background:#0b0f14;color:#cfe3f0;font-family:Bahnschrift,'DIN Alternate','Segoe UI',sans-serif;"
            + "display:flex;flex-direction:column;align-items:center;gap:14px;padding:28px;margin:0}\n"
            + "h1{font-size:13px;letter-spacing:.22em;color:#7fb6d6;font-weight:600;margin:0}\n"
            + "#v{image-rendering:pixelated;width:min(90vw,960px);border:1px solid #1d3away;border-color:#1d394a;background:#000}\n"
            + "#bar{display:flex;align-items:center;gap:12px;width:min(90vw,960px)}\n"
            + "input[type=range]{flex:1;accent-color:#1f8fbe}\n"
            + "button{background:none;border:1px solid #1d394a;color:#cfe3f0;padding:5px 16px;"
            + "font:inherit;font-size:12px;letter-spacing:.1em;cursor:pointer}\n"
            + "button:hover{border-color:#1f8fbe}\n"
            + "#n{font-size:11px;color:#6b8ea3;min-width:96px;text-align:right;font-variant-numeric:tabular-nums}\n"
            + "</style>\n"
            + "<h1>" + camName + "</h1>\n"
            + "<img id=\"v\" alt=\"\">\n"
            + "<div id=\"bar\"><button id=\"p\">PLAY</button>"
            + "<input id=\"s\" type=\"range\" min=\"1\" max=\"" + Math.max(1, n) + "\" value=\"1\">"
            + "<span id=\"n\"></span></div>\n"
            + "<script>\n"
            + "var N=" + n + ",i=1,t=null,SEC=" + String.format(Locale.ROOT, "%.3f", dt)
            + ",MS=" + ms + ";\n"
            + "var v=document.getElementById('v'),s=document.getElementById('s'),\n"
            + "    n=document.getElementById('n'),p=document.getElementById('p');\n"
            + "function pad(k){return ('0000'+k).slice(-4)}\n"
            + "function show(k){i=k;v.src='frame_'+pad(k)+'.png';s.value=k;\n"
            + "  n.textContent=k+' / '+N+'  ('+((k-1)*SEC).toFixed(1)+'s)'}\n"
            + "s.oninput=function(){stop();show(+s.value)};\n"
            + "function stop(){if(t){clearInterval(t);t=null;p.textContent='PLAY'}}\n"
            + "p.onclick=function(){ if(t){stop();return}\n"
            + "  if(i>=N)i=0; p.textContent='PAUSE';\n"
            + "  t=setInterval(function(){ if(i>=N){stop();return} show(i+1) },MS) };\n"
            + "document.onkeydown=function(e){ if(e.key===' '){e.preventDefault();p.click()}\n"
            + "  if(e.key==='ArrowRight'){stop();show(Math.min(N,i+1))}\n"
            + "  if(e.key==='ArrowLeft'){stop();show(Math.max(1,i-1))} };\n"
            + "show(1);\n"
            + "</script>\n"
            + "</html>\n";
    }
}
