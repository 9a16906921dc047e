package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ops table's block entity: a map projector block entity with the table's own scale ladder,
 * labels and pan limit.
 */
public class OpsTableBlockEntity extends HoloMapProjectorBlockEntity {
    /** The table's zoom scales. */
    public static final int[] TABLE_SCALES = {24, 48, 96, 192, 288, 384};

    /**
     * Index-matched with TABLE_SCALES, both six long: 24 is CLOSE and 384 is SECTOR. Keep the two
     * arrays the same length.
     */
    static final String[] TABLE_LABELS = {"CLOSE", "MID", "WIDE", "FAR", "REGION", "SECTOR"};

    /** Maximum pan offset of the table's map. */
    public static final int TABLE_MAX_OFF = 768;

    public OpsTableBlockEntity(BlockPos pos, BlockState state) {
        super(VectorItems.OPS_TABLE_BE, pos, state);
    }

    @Override
    public int[] scales() {
        return TABLE_SCALES;
    }

    @Override
    String[] labels() {
        return TABLE_LABELS;
    }

    @Override
    public int maxOffset() {
        // Overrides the projector's limit with this table's own cap of 768.
        return TABLE_MAX_OFF;
    }
}
