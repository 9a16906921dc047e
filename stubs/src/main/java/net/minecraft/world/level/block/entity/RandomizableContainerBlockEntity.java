// Stand-in for net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: holds only what vectoritems calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** A container that may still carry an unrolled loot table; the stand-in rolls none. */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    public static final ResourceKey<net.minecraft.core.Registry<Object>> LOOT_TABLE_REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("loot_table"));
    protected ResourceKey<Object> lootTable;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state, size);
    }

    public ResourceKey<Object> getLootTable() { return lootTable; }
    public void setLootTable(ResourceLocation id) { lootTable = id == null ? null : ResourceKey.create(LOOT_TABLE_REGISTRY, id); }

    @Override protected void saveAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.saveAdditional(t, r);
        // No LootTableSeed is written or read here, unlike the game, which keeps a seed beside the
        // table id.
        if (lootTable != null) t.putString("LootTable", lootTable.location().toString());
    }
    @Override protected void loadAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.loadAdditional(t, r);
        setLootTable(t.contains("LootTable") ? ResourceLocation.tryParse(t.getString("LootTable")) : null);
    }
}
