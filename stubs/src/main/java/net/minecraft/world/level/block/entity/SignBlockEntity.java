// Stand-in for net.minecraft.world.level.block.entity.SignBlockEntity: holds only what vectoritems calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SIGN, pos, state); }

    public SignText getFrontText() { return frontText; }
    public void setFrontText(SignText t) { frontText = t; setChanged(); }

    /** Saved as {@code front_text: {messages: [json…]}}. */
    @Override protected void saveAdditional(CompoundTag t, HolderLookup.Provider r) {
        // Back text, waxed flag, dye colour and glow are neither saved nor loaded here, while the
        // game writes them all.
        ListTag msgs = new ListTag();
        for (int i = 0; i < 4; i++) msgs.add(StringTag.valueOf(Component.Serializer.toJson(frontText.getMessage(i, false))));
        CompoundTag front = new CompoundTag();
        front.put("messages", msgs);
        t.put("front_text", front);
    }
    @Override protected void loadAdditional(CompoundTag t, HolderLookup.Provider r) {
        ListTag msgs = t.getCompound("front_text").getList("messages", Tag.TAG_STRING);
        SignText s = new SignText();
        for (int i = 0; i < Math.min(4, msgs.size()); i++) {
            Component c = Component.Serializer.fromJson(msgs.getString(i), r);
            s.setMessage(i, c == null ? Component.empty() : c);
        }
        frontText = s;
    }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider r) { return saveWithoutMetadata(r); }
}
