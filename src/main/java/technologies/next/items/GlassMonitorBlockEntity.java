/*
 * Holds a monitor screen's swivel position, auto-rotation direction and colour theme, saves them
 * to NBT and pushes every change to clients. turnAuto moves the swivel one notch at a time, back
 * and forth between -2 and +2. resetSwivel recentres it, and setTheme recolours it. Each of these
 * mutators calls sync, which marks the entity dirty and, on the server, sends a block update whose
 * tag holds the same fields that saveAdditional writes. The constructor picks one of two block
 * entity types from the block's kind.
 */
package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GlassMonitorBlockEntity extends BlockEntity {

    /** Swivel step size, in degrees (1/16 turn). */
    public static final float SWIVEL_STEP = 22.5F;

    /** Auto-rotation bound: ±2 steps (±45°). */
    public static final int SWIVEL_LIMIT = 2;

    /** Screen theme palette. */
    public static final int THEME_WHITE = 0;
    public static final int THEME_RED = 1;
    public static final int THEME_GREEN = 2;
    public static final int THEME_BLUE = 3;
    private static final String[] THEME_NAMES = {"WHITE", "RED", "GREEN", "BLUE"};

    /** Screen orientation in 1/16 turns (degrees / 22.5). */
    private int swivel;
    /** Auto-rotation direction (+1 or -1). */
    private int sweep = 1;
    /** Screen theme index into THEME_NAMES. */
    private int theme = THEME_WHITE;

    public GlassMonitorBlockEntity(BlockPos pos, BlockState state) {
        // Uses the sized type only for a GlassMonitorBlock whose kind is not STANDARD; any other
        // block, GlassMonitorBlock or not, gets GLASS_MONITOR_BE.
        super(state.getBlock() instanceof GlassMonitorBlock gm && gm.kind() != GlassMonitorBlock.Kind.STANDARD
                ? VectorItems.GLASS_MONITOR_SIZED_BE
                : VectorItems.GLASS_MONITOR_BE, pos, state);
    }

    public int swivelStep() {
        return swivel;
    }

    public float swivelDegrees() {
        // A swivel of -2 gives -45 degrees, and +1 gives 22.5.
        return swivel * SWIVEL_STEP;
    }

    /** Advance one auto-rotation step, reversing at the ±SWIVEL_LIMIT bounds. */
    public void turnAuto() {
        int next = swivel + sweep;
        // Stepping past a bound reverses direction and steps back the other way. From 0 with sweep
        // 1 the sequence is 1, 2, 1, 0, -1, -2, -1, so each bound is visited for one step only.
        if (next > SWIVEL_LIMIT || next < -SWIVEL_LIMIT) {
            sweep = -sweep;
            next = swivel + sweep;
        }
        this.swivel = next;
        sync();
    }

    /** Current screen theme index (0 white, 1 red, 2 green, 3 blue). */
    public int theme() {
        return theme;
    }

    public static String themeName(int t) {
        // Out-of-range indexes such as -1 or 7 fall back to "WHITE" instead of throwing.
        return THEME_NAMES[(t >= 0 && t < THEME_NAMES.length) ? t : THEME_WHITE];
    }

    /** Set the screen theme. Returns {@code false} when already at that theme. */
    public boolean setTheme(int t) {
        // An invalid index is mapped to white before the comparison, so setTheme(9) on a white
        // screen returns false.
        int next = (t >= 0 && t < THEME_NAMES.length) ? t : THEME_WHITE;
        if (this.theme == next) {
            return false;
        }
        this.theme = next;
        sync();
        return true;
    }

    /** Reset the screen to face straight ahead (center). */
    public void resetSwivel() {
        if (swivel == 0) {
            return;
        }
        this.swivel = 0;
        // Restarts the sweep toward positive steps. The early return above leaves sweep untouched
        // when the screen is already centred.
        this.sweep = 1;
        sync();
    }

    private void sync() {
        setChanged();
        // On the client, or before the entity is in a level, the change is only marked dirty and
        // no packet is sent.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.saveAdditional(nbt, lookup);
        // Default values are omitted. loadAdditional restores the same defaults for missing keys,
        // so a save and load round trip is lossless.
        if (swivel != 0) {
            nbt.putInt("Swivel", swivel);
        }
        if (sweep != 1) {
            nbt.putInt("Sweep", sweep);
        }
        if (theme != THEME_WHITE) {
            nbt.putInt("Theme", theme);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.loadAdditional(nbt, lookup);
        // A stored swivel outside the limits is clamped, so 5 loads as 2. Any negative stored
        // sweep loads as -1, and everything else loads as 1.
        this.swivel = Mth.clamp(nbt.contains("Swivel") ? nbt.getInt("Swivel") : 0, -SWIVEL_LIMIT, SWIVEL_LIMIT);
        this.sweep = nbt.contains("Sweep") && nbt.getInt("Sweep") < 0 ? -1 : 1;
        this.theme = nbt.contains("Theme") ? nbt.getInt("Theme") : THEME_WHITE;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // The client receives the full saved data without id or position metadata, and reads it
        // through loadAdditional.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
