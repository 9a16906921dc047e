// Stand-in for net.minecraft.core.registries.BuiltInRegistries: holds only what vectoritems calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    /** Items; a block item claims its block as it is added (what Fabric API's block-item tracker does). */
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.key("item"), ResourceLocation.withDefaultNamespace("air")) {
        @Override public synchronized net.minecraft.core.Holder.Reference<Item> registerEntry(ResourceLocation id, Item value) {
            var h = super.registerEntry(id, value);
            if (value instanceof net.minecraft.world.item.BlockItem bi) bi.registerBlocks(Block.BY_BLOCK, value);
            return h;
        }
    };
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.key("block_entity_type"));
    /**
     * No default here; the game's entity-type registry falls back to the pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.key("entity_type"));
    public static final Registry<ArmorMaterial> ARMOR_MATERIAL = new MappedRegistry<>(Registries.key("armor_material"));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.key("creative_mode_tab"));
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.key("sound_event"));
}
