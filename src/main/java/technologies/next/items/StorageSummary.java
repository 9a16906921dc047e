package technologies.next.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * A compact summary of a container or furnace: its kind, open face, slot use,
 * most common contents and name, with a network encoding.
 */
public record StorageSummary(
        BlockPos pos,
        byte kind,      // CHEST / BARREL / OTHER / FURNACE
        byte face,      // 0–5 the OPEN side (nothing solid is pressed against it), -1 = buried
        byte other,     // 0–5 the other half of the pair, -1 = a single
        short used, short size, short types,
        int items,
        float fill,     // sum over stacks of count / max stack size
        byte flags,
        int[] ids, int[] counts,    // the dominant contents, capped
        String name,    // the custom name, capped below
        // Furnaces only: input count, output count and fuel ticks. Zero on every container.
        short cookIn, short cookOut, int fuelTicks) {

    public static final byte CHEST = 0, BARREL = 1, OTHER = 2, FURNACE = 3;
    /**
     * of() sets at most one of these per summary.
     */
    public static final byte F_FULL = 1, F_EMPTY = 2, F_UNOPENED = 4, F_LIT = 8;
    // how many item types are kept in ids/counts
    public static final int TOP = 12;

    public boolean unopened() { return (flags & F_UNOPENED) != 0; }
    public boolean full() { return (flags & F_FULL) != 0; }
    public boolean empty() { return (flags & F_EMPTY) != 0; }
    public boolean lit() { return (flags & F_LIT) != 0; }
    /**
     * other is the direction from this half toward its partner.
     */
    public boolean wide() { return other >= 0; }

    /** A hash over the summary's fields, used to detect changes. */
    public int stamp() {
        // Arrays are hashed by content, so a rebuilt summary with equal contents gives the same
        // stamp. name must not be null.
        int h = pos.hashCode();
        h = h * 31 + kind;
        h = h * 31 + face;
        h = h * 31 + other;
        h = h * 31 + used;
        h = h * 31 + size;
        h = h * 31 + items;
        h = h * 31 + flags;
        h = h * 31 + Arrays.hashCode(ids);
        h = h * 31 + Arrays.hashCode(counts);
        h = h * 31 + name.hashCode();
        h = h * 31 + cookIn;
        h = h * 31 + cookOut;
        h = h * 31 + fuelTicks;
        return h;
    }

    public void write(FriendlyByteBuf b) {
        b.writeLong(pos.asLong());
        b.writeByte(kind);
        b.writeByte(face);
        b.writeByte(other);
        // Shorts travel as VarInts and are cast back to short on read. ids and counts must have
        // equal lengths.
        b.writeVarInt(used);
        b.writeVarInt(size);
        b.writeVarInt(types);
        b.writeVarInt(items);
        b.writeFloat(fill);
        b.writeByte(flags);
        b.writeVarInt(ids.length);
        for (int i = 0; i < ids.length; i++) {
            b.writeVarInt(ids[i]);
            b.writeVarInt(counts[i]);
        }
        // Names longer than 64 characters fail to encode; of() caps them at 32.
        b.writeUtf(name, 64);
        b.writeVarInt(cookIn);
        b.writeVarInt(cookOut);
        b.writeVarInt(fuelTicks);
    }

    public static StorageSummary read(FriendlyByteBuf b) {
        BlockPos pos = BlockPos.of(b.readLong());
        byte kind = b.readByte();
        byte face = b.readByte();
        byte other = b.readByte();
        short used = (short) b.readVarInt();
        short size = (short) b.readVarInt();
        short types = (short) b.readVarInt();
        int items = b.readVarInt();
        float fill = b.readFloat();
        byte flags = b.readByte();
        // Clamps the declared count to 0..TOP so that a bad length cannot size the arrays.
        int n = Math.min(TOP, Math.max(0, b.readVarInt()));
        int[] ids = new int[n];
        int[] counts = new int[n];
        for (int i = 0; i < n; i++) {
            ids[i] = b.readVarInt();
            counts[i] = b.readVarInt();
        }
        String name = b.readUtf(64);
        short ci = (short) b.readVarInt();
        short co = (short) b.readVarInt();
        int fuel = b.readVarInt();
        return new StorageSummary(pos, kind, face, other, used, size, types, items, fill, flags, ids, counts,
                name, ci, co, fuel);
    }

    /** True if the container at {@code p} still has an unrolled loot table. */
    public static boolean unopened(Level w, BlockPos p) {
        if (w.getBlockEntity(p) instanceof RandomizableContainerBlockEntity lc) {
            try {
                // True while a loot table is still set. If the accessor throws, the fallback looks
                // for the LootTable key in the saved tag instead.
                return lc.getLootTable() != null;
            } catch (Throwable t) {
                CompoundTag n = lc.saveWithoutMetadata(w.registryAccess());
                return n.contains("LootTable");
            }
        }
        return false;
    }

    /** @return the summary, or null if this BE is not summarised */
    public static StorageSummary of(Level w, BlockEntity be) {
        BlockPos p = be.getBlockPos();
        BlockState st = be.getBlockState();

        if (be instanceof AbstractFurnaceBlockEntity f) {
            // A block without a LIT property counts as unlit.
            boolean lit = st.hasProperty(BlockStateProperties.LIT) && st.getValue(BlockStateProperties.LIT);
            int used = 0;
            // Slots 0, 1 and 2 are input, fuel and output.
            for (int i = 0; i < 3; i++) used += f.getItem(i).isEmpty() ? 0 : 1;
            // Face and other are -1 for furnaces. Counts are clamped to Short.MAX_VALUE to fit the
            // short fields.
            return new StorageSummary(p.immutable(), FURNACE, (byte) -1, (byte) -1,
                    (short) used, (short) 3, (short) 0, 0, 0f,
                    lit ? F_LIT : 0, new int[0], new int[0], "",
                    (short) Math.min(Short.MAX_VALUE, f.getItem(0).getCount()),
                    (short) Math.min(Short.MAX_VALUE, f.getItem(2).getCount()),
                    HoloSignBlockEntity.fuelTicks(f.getItem(1)));
        }

        // Only loot-capable containers are summarised. Any that is neither chest nor barrel
        // becomes OTHER.
        if (!(be instanceof RandomizableContainerBlockEntity)) return null;

        byte kind = (st.getBlock() instanceof ChestBlock) ? CHEST
                  : (st.getBlock() instanceof BarrelBlock) ? BARREL : OTHER;

        // A double chest is summarised once, from the half with the lower
        // position, and only when the other half is loaded.
        BlockPos half = null;
        byte other = -1;
        if (kind == CHEST && st.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            Direction d = ChestBlock.getConnectedDirection(st);
            half = p.relative(d);
            // Only the half that sorts lower by BlockPos.compareTo reports, so each pair is
            // counted once.
            if (half.compareTo(p) < 0) return null;
            // An unloaded partner gives no summary rather than a half-filled one.
            if (!w.hasChunkAt(half)) return null;
            other = (byte) d.get3DDataValue();
        }

        byte face = tileFace(w, p, st, kind);

        String name = (be instanceof Nameable n && n.hasCustomName())
                ? n.getCustomName().getString() : "";
        // Keeps the name well within write's 64-character limit.
        if (name.length() > 32) name = name.substring(0, 32);

        // If either half still has loot to roll, the whole pair counts as unopened.
        boolean unopened = unopened(w, p) || (half != null && unopened(w, half));
        // Size is reported as 54 for a pair and 27 otherwise, regardless of the real container.
        // Used, items and contents are all zero.
        if (unopened) {
            // contents are unknown until the loot is rolled; report only the size
            return new StorageSummary(p.immutable(), kind, face, other,
                    (short) 0, (short) (half != null ? 54 : 27), (short) 0,
                    0, 0f, F_UNOPENED, new int[0], new int[0],
                    name, (short) 0, (short) 0, 0);
        }

        // for chests, the combined container of both halves
        Container inv = (kind == CHEST)
                ? ChestBlock.getContainer((ChestBlock) st.getBlock(), st, w, p, true)
                : (be instanceof Container c ? c : null);
        // A missing or zero-size container gives no summary.
        if (inv == null || inv.getContainerSize() == 0) return null;

        int used = 0, items = 0;
        float fill = 0f;
        Map<Item, Integer> tally = new HashMap<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            used++;
            items += s.getCount();
            // Fill weighs each stack by how full it is: 32 cobblestone (max 64) adds 0.5, and 16
            // ender pearls (max 16) add 1.0. Math.max keeps a zero max stack size from dividing by
            // zero.
            fill += (float) s.getCount() / Math.max(1, s.getMaxStackSize());
            tally.merge(s.getItem(), s.getCount(), Integer::sum);
        }
        List<Map.Entry<Item, Integer>> top = new ArrayList<>(tally.entrySet());
        // Sorted largest total first, and only the first TOP are kept, as raw registry ids. Ties
        // keep HashMap iteration order.
        top.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        int n = Math.min(TOP, top.size());
        int[] ids = new int[n], counts = new int[n];
        for (int i = 0; i < n; i++) {
            ids[i] = BuiltInRegistries.ITEM.getId(top.get(i).getKey());
            counts[i] = top.get(i).getValue();
        }
        byte f = 0;
        // F_FULL means every slot holds something, not that every stack is at its maximum.
        if (used == 0) f |= F_EMPTY;
        else if (used >= inv.getContainerSize()) f |= F_FULL;
        return new StorageSummary(p.immutable(), kind, face, other,
                (short) used, (short) inv.getContainerSize(), (short) tally.size(),
                items, fill, f, ids, counts, name, (short) 0, (short) 0, 0);
    }

    /** The open face of the block, or -1 if none is open. */
    private static byte tileFace(Level w, BlockPos p, BlockState st, byte kind) {
        Direction d = null;
        // Chests report their facing side. OTHER kinds leave d null and return -1.
        if (kind == CHEST) d = st.getValue(ChestBlock.FACING);
        else if (kind == BARREL) {
            Direction f = st.getValue(BarrelBlock.FACING);
            // A barrel facing up or down uses the first open horizontal side.
            if (!f.getAxis().isHorizontal()) {
                // Sides are checked north, east, south, west, and the first open one wins.
                for (Direction c : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST})
                    if (open(w, p, c)) { d = c; break; }
                return d == null ? -1 : (byte) d.get3DDataValue();
            }
            d = f;
        }
        return (d != null && open(w, p, d)) ? (byte) d.get3DDataValue() : -1;
    }

    /** True if the neighbour on side {@code d} is unloaded or not solid. */
    private static boolean open(Level w, BlockPos p, Direction d) {
        BlockPos q = p.relative(d);
        // An unloaded neighbour counts as open.
        if (!w.hasChunkAt(q)) return true;
        return !w.getBlockState(q).isSolidRender(w, q);
    }
}
