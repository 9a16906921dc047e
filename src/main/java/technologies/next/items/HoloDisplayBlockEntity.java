/*
 * Abstract block entity that keeps one colour theme, from 0 to 3, for holo display blocks. useDye
 * maps a held dye to a theme via themeOf, then calls setTheme on the display entity at the clicked
 * position and sends feedback. setTheme calls sync, which marks the entity dirty and, on the
 * server, sends a block update whose payload is getUpdateTag, the same data that saveAdditional
 * writes. Subclasses supply the BlockEntityType.
 */
package technologies.next.items;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Shared state for the themed holo display blocks: a four-way colour theme
 *  ({@link #theme}), changed by right-clicking with dye. */
public abstract class HoloDisplayBlockEntity extends BlockEntity {

    public static final int THEME_WHITE = 0;
    public static final int THEME_RED = 1;
    public static final int THEME_GREEN = 2;
    public static final int THEME_BLUE = 3;
    private static final String[] THEME_NAMES = {"WHITE", "RED", "GREEN", "BLUE"};

    /** Screen theme index into THEME_NAMES. */
    private int theme = THEME_WHITE;

    protected HoloDisplayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Current screen theme index (0 white, 1 red, 2 green, 3 blue). */
    public int theme() {
        return theme;
    }

    public static String themeName(int t) {
        // An index outside 0 to 3 is named "WHITE".
        return THEME_NAMES[(t >= 0 && t < THEME_NAMES.length) ? t : THEME_WHITE];
    }

    /** Set the screen theme. Returns {@code false} when already at that theme. */
    public boolean setTheme(int t) {
        // An invalid index is treated as white, so the return value reflects the theme actually
        // stored.
        int next = (t >= 0 && t < THEME_NAMES.length) ? t : THEME_WHITE;
        if (this.theme == next) {
            return false;
        }
        this.theme = next;
        sync();
        return true;
    }

    protected void sync() {
        setChanged();
        // Clients and unplaced entities only mark the change as dirty.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Theme of a colour-dye item, or {@code -1} when the stack is not one. */
    public static int themeOf(ItemStack stack) {
        // Only these four dyes map to themes; every other item yields -1.
        if (stack.is(Items.WHITE_DYE)) return THEME_WHITE;
        if (stack.is(Items.RED_DYE)) return THEME_RED;
        if (stack.is(Items.GREEN_DYE)) return THEME_GREEN;
        if (stack.is(Items.BLUE_DYE)) return THEME_BLUE;
        return -1;
    }

    /** Shared right-click behaviour: a colour-dye item on a display block recolors
     *  it (server-side, playing a chime). {@code label} names the block in feedback.
     *  Returns {@link ItemInteractionResult#PASS_TO_DEFAULT_BLOCK_INTERACTION} for
     *  any other block/item. */
    public static ItemInteractionResult useDye(ItemStack stack, Level world, BlockPos at,
                                               Player player, String label) {
        int theme = themeOf(stack);
        // A non-dye item, or a position without a display entity, passes to default handling so
        // the block's own empty-hand behaviour runs.
        if (theme < 0 || !(world.getBlockEntity(at) instanceof HoloDisplayBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client reports success without changing state, and the server applies the theme.
        if (world.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        String name = themeName(theme);
        // A repeated colour shows an UNCHANGED message and plays no sound. The dye stack is not
        // shrunk in either branch.
        if (!be.setTheme(theme)) {
            player.displayClientMessage(
                    Component.literal(label + "  THEME  " + name + "  (UNCHANGED)")
                            .withStyle(ChatFormatting.AQUA), true);
        } else {
            // The null player sends the chime to everyone nearby, including the clicking player.
            world.playSound(null, at, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS,
                    0.6F, 1.4F);
            player.displayClientMessage(
                    Component.literal(label + "  THEME  " + name).withStyle(ChatFormatting.AQUA),
                    true);
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.saveAdditional(nbt, lookup);
        // White is omitted, and loadAdditional restores white when the key is absent.
        if (theme != THEME_WHITE) {
            nbt.putInt("Theme", theme);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.loadAdditional(nbt, lookup);
        this.theme = nbt.contains("Theme") ? nbt.getInt("Theme") : THEME_WHITE;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Sends the full saved data, without metadata, as the client sync payload.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's contents come from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
