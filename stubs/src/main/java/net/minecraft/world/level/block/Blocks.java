// Stand-in for net.minecraft.world.level.block.Blocks: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** The game's own blocks: the ones vectoritems names, and the few the host's flat world and containers need. */
public final class Blocks {
    /**
     * Registers each block under the minecraft namespace in declaration order as the class loads.
     * Many blocks the game gives their own classes are plain Block instances here, such as grass,
     * vines, TNT, gravel, magma, soul sand, kelp, the ores and the crafting, smithing and loom
     * tables, so what those classes add, like gravel falling or TNT priming, is absent; fire is
     * built directly as a BaseFireBlock instead of the game's FireBlock, and the sign gets no wood
     * type.
     */
    private Blocks() {}

    public static final Block AIR = register("air", new AirBlock(Properties.of().replaceable().noCollission()));
    public static final Block VOID_AIR = register("void_air", new AirBlock(Properties.of().replaceable().noCollission()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().strength(100.0F).lightLevel(s -> 15)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE).strength(0.6F)));
    public static final Block CLAY = register("clay", new Block(Properties.of().mapColor(MapColor.CLAY).strength(0.6F)));
    public static final Block GLASS = register("glass", new TransparentBlock(Properties.of().strength(0.3F).noOcclusion().sound(SoundType.GLASS)));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(Properties.of().strength(0.3F).noOcclusion().sound(SoundType.GLASS)));
    public static final Block FARMLAND = register("farmland", new FarmBlock(Properties.of().mapColor(MapColor.DIRT).strength(0.6F)));
    public static final Block SEAGRASS = register("seagrass", new BushBlock(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().instabreak()));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new BushBlock(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().instabreak()));
    public static final Block KELP = register("kelp", new Block(Properties.of().mapColor(MapColor.WATER).noCollission().instabreak()));
    public static final Block KELP_PLANT = register("kelp_plant", new Block(Properties.of().mapColor(MapColor.WATER).noCollission().instabreak()));
    public static final Block VINE = register("vine", new Block(Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission().strength(0.2F)));
    public static final Block TNT = register("tnt", new Block(Properties.of().mapColor(MapColor.FIRE).instabreak()));
    public static final Block FIRE = register("fire", new BaseFireBlock(Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(s -> 15)));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().mapColor(MapColor.NETHER).strength(0.4F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().mapColor(MapColor.NETHER).strength(0.5F).lightLevel(s -> 3)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(0.5F)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(0.5F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50.0F, 1200.0F)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50.0F, 1200.0F).lightLevel(s -> 10)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    public static final Block GRINDSTONE = register("grindstone", new Block(Properties.of().mapColor(MapColor.METAL).strength(2.0F, 6.0F)));
    public static final Block STONECUTTER = register("stonecutter", new Block(Properties.of().mapColor(MapColor.STONE).strength(3.5F)));
    public static final Block LOOM = register("loom", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    public static final Block BREWING_STAND = register("brewing_stand", new BrewingStandBlock(Properties.of().mapColor(MapColor.METAL).strength(0.5F).lightLevel(s -> 1).noOcclusion()));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new EnchantingTableBlock(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(5.0F, 1200.0F).lightLevel(s -> 7)));
    public static final Block BOOKSHELF = register("bookshelf", new Block(Properties.of().mapColor(MapColor.WOOD).strength(1.5F)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(2.0F)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().mapColor(MapColor.STONE).strength(3.5F)));
    public static final Block OAK_SIGN = register("oak_sign", new StandingSignBlock(Properties.of().mapColor(MapColor.WOOD).noCollission().strength(1.0F)));
    public static final Block SPAWNER = register("spawner", new SpawnerBlock(Properties.of().mapColor(MapColor.STONE).strength(5.0F).noOcclusion()));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak()));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().mapColor(MapColor.FIRE).requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block IRON_ORE = register("iron_ore", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)));

    static {
        // Tag contents are set in code, with only these members, whereas the game loads them from
        // data packs.
        BlockTags.DIRT.add(DIRT, GRASS_BLOCK, FARMLAND);
        BlockTags.BASE_STONE_OVERWORLD.add(STONE);
        BlockTags.BASE_STONE_NETHER.add(NETHERRACK);
        BlockTags.ENCHANTMENT_POWER_PROVIDER.add(BOOKSHELF);
        BlockTags.REPLACEABLE_BY_TREES.add(VINE, SEAGRASS, TALL_SEAGRASS);
    }

    private static Block register(String id, Block b) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), b);
    }
}
