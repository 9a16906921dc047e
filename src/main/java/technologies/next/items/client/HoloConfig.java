package technologies.next.items.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import net.fabricmc.loader.api.FabricLoader;

import technologies.next.items.VectorItems;

/**
 * Client options of the hologram renderers, kept in {@code config/vectoritems-client.json} under the game
 * directory. {@link #get()} reads the file once (defaults for anything missing); {@link #save()} writes it.
 */
public final class HoloConfig {

    /** Theme key: ice, amber, white, green or red. */
    public String theme = "ice";

    /** Camera images: "tex" draws them as a GPU texture, anything else as a grid of quads. */
    public String camImageMode = "tex";
    /** Camera frame grid and how many rows are traced per tick. */
    public int camCols = 128, camRows = 72, camRowsPerTick = 4;

    /** Holo console: cards fold beyond this distance (blocks) and open within the open distance. */
    public double holoConsoleFoldDistance = 12.0, holoConsoleOpenDistance = 8.0;
    /** Holo console: unfold time in milliseconds. */
    public int holoConsoleOpenMillis = 600;
    /** Holo console: size of one card pixel, in blocks. */
    public double holoConsoleUnit = 0.0125;
    public boolean holoConsoleFocusExpand = true, holoConsolePlaceLabel = true, holoConsoleSweep = true,
            holoConsoleFloorGrid = true;

    /** World gauges: storage tiles and armour-stand gauges. */
    public boolean storageTiles = true, armorGauges = true, storageDimFilm = true, armorGlyphs = true;
    /** Storage tiles: near / mid tier bounds and the far cut-off, in blocks; at most this many tiles. */
    public double storageNear = 4.0, storageMid = 8.0, storageFar = 16.0;
    public int storageMaxTiles = 24;
    /** Armour gauges: shown within this distance; a piece below this durability percentage counts as low. */
    public double armorGaugeDistance = 6.0, armorLowDurability = 20.0;

    /** Room scan: armour stands and item frames as gear tags; full detail within this distance. */
    public boolean gearHolo = true;
    public double gearDetail = 4.0;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static HoloConfig instance;

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("vectoritems-client.json");
    }

    /** The shared options, read from the file on first use. */
    public static synchronized HoloConfig get() {
        if (instance == null) {
            HoloConfig c = null;
            Path f = file();
            if (Files.isRegularFile(f)) {
                try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    c = GSON.fromJson(r, HoloConfig.class);
                } catch (IOException | JsonParseException e) {
                    VectorItems.LOGGER.warn("[CONFIG] {} unreadable, using defaults ({})", f, e.toString());
                }
            }
            instance = c != null ? c : new HoloConfig();
        }
        return instance;
    }

    /** Writes the options to the file; false if that failed. */
    public boolean save() {
        Path f = file();
        try {
            Files.createDirectories(f.getParent());
            try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
                GSON.toJson(this, w);
            }
            return true;
        } catch (IOException e) {
            VectorItems.LOGGER.warn("[CONFIG] could not write {} ({})", f, e.toString());
            return false;
        }
    }
}
