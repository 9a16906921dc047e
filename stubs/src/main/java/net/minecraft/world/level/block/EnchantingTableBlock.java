// Stand-in for net.minecraft.world.level.block.EnchantingTableBlock: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class EnchantingTableBlock extends Block {
    /** Offsets of the bookshelf ring: two blocks out, on the table's level and the one above. */
    public static final List<BlockPos> BOOKSHELF_OFFSETS;
    static {
        List<BlockPos> l = new ArrayList<>();
        for (int y = 0; y <= 1; y++) for (int z = -2; z <= 2; z++) for (int x = -2; x <= 2; x++)
            if (Math.abs(x) == 2 || Math.abs(z) == 2) l.add(new BlockPos(x, y, z));
        BOOKSHELF_OFFSETS = List.copyOf(l);
    }

    public EnchantingTableBlock(BlockBehaviour.Properties p) { super(p); }

    /** A shelf counts when it provides power and the block halfway toward the table is empty. */
    public static boolean isValidBookShelf(Level level, BlockPos table, BlockPos off) {
        return level.getBlockState(table.offset(off)).is(BlockTags.ENCHANTMENT_POWER_PROVIDER)
                && level.getBlockState(table.offset(off.getX() / 2, off.getY(), off.getZ() / 2)).isAir();
    }
}
