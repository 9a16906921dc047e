/*
 * Registers the mod's content with the game's built-in registries while the entry-point class is
 * statically initialized, then builds the creative tab, registers the network handlers and runs a
 * startup self-test in onInitialize. Each block goes through block(), which counts it and records
 * it by name in ALL_BLOCKS; item() wraps a block in a plain BlockItem; be() builds a block entity
 * type that is valid for the blocks passed to it. Static fields initialize from top to bottom, so
 * each collection must be declared before the first helper call that fills it. Every block must
 * also exist before the be() call that names it. Glass monitor arm items are indexed per base
 * block so they can be looked up by side and style, and verifyBlockEntityFactories walks the
 * ALL_BLOCKS ledger to check every entity block's factory.
 */
package technologies.next.items;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point: registers the mod's blocks, items, block entities and entities,
 * the creative tab and the network handlers.
 */
public class VectorItems implements ModInitializer {
    /**
     * Namespace of every ResourceLocation registered here, and also the logger's name.
     */
    public static final String MOD_ID = "vectoritems";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /** Every block we add, kept in insertion order so the boot self-test can walk
     *  them after registration and check each EntityBlock's factory. */
    private static final LinkedHashMap<String, Block> ALL_BLOCKS = new LinkedHashMap<>();

    /**
     * Block fields initialize in order: block first, then its BlockItem, then the entity type that
     * lists it. The entity type needs the block object, so this order cannot be reversed. strength
     * with one argument sets hardness and blast resistance to the same value, and the lightLevel
     * lambda ignores the state, so the block always emits 7.
     */
    public static final Block SURVEILLANCE_MONITOR = block("surveillance_monitor",
            new SurveillanceMonitorBlock(BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().lightLevel(s -> 7)));
    public static final Item SURVEILLANCE_MONITOR_ITEM = item("surveillance_monitor", SURVEILLANCE_MONITOR);
    /**
     * The chained assignment also stores the registered type in the block entity class's own
     * static TYPE. The self-test throws if a built entity reports a null type, and its message
     * points at a missing chain like this one.
     */
    public static final BlockEntityType<SurveillanceMonitorBlockEntity> SURVEILLANCE_MONITOR_BE = SurveillanceMonitorBlockEntity.TYPE = be("surveillance_monitor", SurveillanceMonitorBlockEntity::new, SURVEILLANCE_MONITOR);

    public static final Block HOLO_EMITTER = block("holo_emitter",
            new HoloEmitterBlock(BlockBehaviour.Properties.of().strength(0.4f).noOcclusion().lightLevel(s -> 5)));
    public static final Item HOLO_EMITTER_ITEM = item("holo_emitter", HOLO_EMITTER);
    /**
     * Not chained into any static on the entity class, so the self-test's null-type check is what
     * confirms this entity gets its type some other way.
     */
    public static final BlockEntityType<HoloEmitterBlockEntity> HOLO_EMITTER_BE = be("holo_emitter", HoloEmitterBlockEntity::new, HOLO_EMITTER);

    public static final Block HOLO_TABLE = block("holo_table",
            new HoloTableBlock(BlockBehaviour.Properties.of().strength(0.6f).noOcclusion().lightLevel(s -> 7)));
    public static final Item HOLO_TABLE_ITEM = item("holo_table", HOLO_TABLE);
    public static final BlockEntityType<HoloTableBlockEntity> HOLO_TABLE_BE = be("holo_table", HoloTableBlockEntity::new, HOLO_TABLE);

    /**
     * The two-argument strength gives hardness 1.2 and a separate, higher blast resistance of 4.0.
     */
    public static final Block ROOM_PROJECTOR = block("room_projector",
            new RoomProjectorBlock(BlockBehaviour.Properties.of().strength(1.2f, 4.0f).noOcclusion().lightLevel(s -> 4)));
    public static final Item ROOM_PROJECTOR_ITEM = item("room_projector", ROOM_PROJECTOR);
    public static final BlockEntityType<RoomProjectorBlockEntity> ROOM_PROJECTOR_BE = be("room_projector", RoomProjectorBlockEntity::new, ROOM_PROJECTOR);

    // Holo map projector family: a base projector plus two larger sizes.
    public static final Block HOLO_MAP_PROJECTOR = block("holo_map_projector",
            new HoloMapProjectorBlock(BlockBehaviour.Properties.of().strength(1.8f, 6.0f).noOcclusion().lightLevel(s -> 8)));
    public static final Item HOLO_MAP_PROJECTOR_ITEM = item("holo_map_projector", HOLO_MAP_PROJECTOR);
    /**
     * Same block class as the base projector, built through HoloMapProjectorBlock.sized with the
     * float 2f. It also has a light level of 7 instead of 8.
     */
    public static final Block HOLO_MAP_PROJECTOR_LARGE = block("holo_map_projector_large",
            HoloMapProjectorBlock.sized(BlockBehaviour.Properties.of().strength(1.8f, 6.0f).noOcclusion().lightLevel(s -> 7), 2f));
    public static final Item HOLO_MAP_PROJECTOR_LARGE_ITEM = item("holo_map_projector_large", HOLO_MAP_PROJECTOR_LARGE);
    /**
     * Uses the float 3f and a slightly higher hardness (2.0) than the other two sizes.
     */
    public static final Block HOLO_MAP_PROJECTOR_GRAND = block("holo_map_projector_grand",
            HoloMapProjectorBlock.sized(BlockBehaviour.Properties.of().strength(2.0f, 6.0f).noOcclusion().lightLevel(s -> 8), 3f));
    public static final Item HOLO_MAP_PROJECTOR_GRAND_ITEM = item("holo_map_projector_grand", HOLO_MAP_PROJECTOR_GRAND);
    // one BE registered for all sizes
    public static final BlockEntityType<HoloMapProjectorBlockEntity> HOLO_MAP_PROJECTOR_BE = be(
            "holo_map_projector", HoloMapProjectorBlockEntity::new, HOLO_MAP_PROJECTOR, HOLO_MAP_PROJECTOR_LARGE, HOLO_MAP_PROJECTOR_GRAND);

    public static final Block OPS_TABLE = block("ops_table",
            new OpsTableBlock(BlockBehaviour.Properties.of().strength(1.8f, 6.0f).noOcclusion().lightLevel(s -> 8)));
    public static final Item OPS_TABLE_ITEM = item("ops_table", OPS_TABLE);
    public static final BlockEntityType<OpsTableBlockEntity> OPS_TABLE_BE = be("ops_table", OpsTableBlockEntity::new, OPS_TABLE);

    // Glass monitor family: default, small and wide, plus their arm items.
    public static final Block GLASS_MONITOR = block("glass_monitor",
            new GlassMonitorBlock(BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().lightLevel(s -> 6).sound(SoundType.GLASS)));
    public static final Item GLASS_MONITOR_ITEM = item("glass_monitor", GLASS_MONITOR);
    /**
     * Valid only for the default monitor. The small and wide monitors get a second type, built
     * from the same constructor, that lists just those two blocks.
     */
    public static final BlockEntityType<GlassMonitorBlockEntity> GLASS_MONITOR_BE = be("glass_monitor", GlassMonitorBlockEntity::new, GLASS_MONITOR);
    public static final Block GLASS_MONITOR_SMALL = block("glass_monitor_small",
            new GlassMonitorBlock(BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().lightLevel(s -> 6).sound(SoundType.GLASS), GlassMonitorBlock.Kind.SMALL));
    public static final Item GLASS_MONITOR_SMALL_ITEM = item("glass_monitor_small", GLASS_MONITOR_SMALL);
    public static final Block GLASS_MONITOR_WIDE = block("glass_monitor_wide",
            new GlassMonitorBlock(BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().lightLevel(s -> 6).sound(SoundType.GLASS), GlassMonitorBlock.Kind.WIDE));
    public static final Item GLASS_MONITOR_WIDE_ITEM = item("glass_monitor_wide", GLASS_MONITOR_WIDE);
    // one BE for the sized glass monitors
    public static final BlockEntityType<GlassMonitorBlockEntity> GLASS_MONITOR_SIZED_BE = be("glass_monitor_sized",
            GlassMonitorBlockEntity::new, GLASS_MONITOR_SMALL, GLASS_MONITOR_WIDE);
    /** Arm items per base monitor, indexed by side.ordinal() * 2 + style.ordinal(). */
    private static final Map<Block, Item[]> ARM_ITEMS = new java.util.IdentityHashMap<>();
    /**
     * Registers one arm item that is bound to a base monitor and to a (side, style) pair, and
     * files it in ARM_ITEMS so glassMonitorArmItem can find it. The row has four slots, so the
     * index formula only fits while ArmSide and ArmStyle each have at most two constants.
     */
    private static Item armItem(String id, Block base, GlassMonitorBlock.ArmSide side, GlassMonitorBlock.ArmStyle style) {
        Item it = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(MOD_ID, id),
                new GlassMonitorArmItem(base, new Item.Properties(), side, style));
        // Creates the base monitor's row on its first arm item. The map compares blocks by
        // identity, so lookups must pass the same Block instance that was registered.
        ARM_ITEMS.computeIfAbsent(base, b -> new Item[4])[side.ordinal() * 2 + style.ordinal()] = it;
        return it;
    }
    /** The arm item for a base monitor's (side, style); the left link maps to the
     *  monitor's own item. Null if no arm item is registered for it. */
    public static Item glassMonitorArmItem(Block base, GlassMonitorBlock.ArmSide side, GlassMonitorBlock.ArmStyle style) {
        // The left-side link has no arm item of its own: it resolves to the base monitor's normal
        // BlockItem. No armItem call below fills that slot.
        if (side == GlassMonitorBlock.ArmSide.LEFT && style == GlassMonitorBlock.ArmStyle.LINK) {
            return base.asItem();
        }
        // Returns null both when the block has no arm items at all and when its row has an empty
        // slot for this pair.
        Item[] row = ARM_ITEMS.get(base);
        return row == null ? null : row[side.ordinal() * 2 + style.ordinal()];
    }
    /**
     * Each base monitor gets three arm items: right link, left bracket and right bracket. These
     * calls must run after the ARM_ITEMS field initializer, which is declared above them.
     */
    public static final Item GLASS_MONITOR_LINK_R_ITEM = armItem("glass_monitor_link_r", GLASS_MONITOR, GlassMonitorBlock.ArmSide.RIGHT, GlassMonitorBlock.ArmStyle.LINK);
    public static final Item GLASS_MONITOR_BRACKET_L_ITEM = armItem("glass_monitor_bracket_l", GLASS_MONITOR, GlassMonitorBlock.ArmSide.LEFT, GlassMonitorBlock.ArmStyle.BRACKET);
    public static final Item GLASS_MONITOR_BRACKET_R_ITEM = armItem("glass_monitor_bracket_r", GLASS_MONITOR, GlassMonitorBlock.ArmSide.RIGHT, GlassMonitorBlock.ArmStyle.BRACKET);
    public static final Item GLASS_MONITOR_SMALL_LINK_R_ITEM = armItem("glass_monitor_small_link_r", GLASS_MONITOR_SMALL, GlassMonitorBlock.ArmSide.RIGHT, GlassMonitorBlock.ArmStyle.LINK);
    public static final Item GLASS_MONITOR_SMALL_BRACKET_L_ITEM = armItem("glass_monitor_small_bracket_l", GLASS_MONITOR_SMALL, GlassMonitorBlock.ArmSide.LEFT, GlassMonitorBlock.ArmStyle.BRACKET);
    public static final Item GLASS_MONITOR_SMALL_BRACKET_R_ITEM = armItem("glass_monitor_small_bracket_r", GLASS_MONITOR_SMALL, GlassMonitorBlock.ArmSide.RIGHT, GlassMonitorBlock.ArmStyle.BRACKET);
    public static final Item GLASS_MONITOR_WIDE_LINK_R_ITEM = armItem("glass_monitor_wide_link_r", GLASS_MONITOR_WIDE, GlassMonitorBlock.ArmSide.RIGHT, GlassMonitorBlock.ArmStyle.LINK);
    public static final Item GLASS_MONITOR_WIDE_BRACKET_L_ITEM = armItem("glass_monitor_wide_bracket_l", GLASS_MONITOR_WIDE, GlassMonitorBlock.ArmSide.LEFT, GlassMonitorBlock.ArmStyle.BRACKET);
    public static final Item GLASS_MONITOR_WIDE_BRACKET_R_ITEM = armItem("glass_monitor_wide_bracket_r", GLASS_MONITOR_WIDE, GlassMonitorBlock.ArmSide.RIGHT, GlassMonitorBlock.ArmStyle.BRACKET);

    public static final Block BIG_DISPLAY = block("big_display",
            new BigDisplayBlock(BlockBehaviour.Properties.of().strength(0.8f).noOcclusion().lightLevel(s -> 6).sound(SoundType.GLASS)));
    public static final Item BIG_DISPLAY_ITEM = item("big_display", BIG_DISPLAY);
    /**
     * Chained into the entity class's TYPE like the surveillance monitor above.
     */
    public static final BlockEntityType<BigDisplayBlockEntity> BIG_DISPLAY_BE = BigDisplayBlockEntity.TYPE = be("big_display", BigDisplayBlockEntity::new, BIG_DISPLAY);
    public static final Block HOLO_PILLAR_DISPLAY = block("holo_pillar_display",
            new HoloPillarDisplayBlock(BlockBehaviour.Properties.of().strength(0.8f).noOcclusion().lightLevel(s -> 6).sound(SoundType.GLASS)));
    public static final Item HOLO_PILLAR_DISPLAY_ITEM = item("holo_pillar_display", HOLO_PILLAR_DISPLAY);
    public static final BlockEntityType<HoloPillarDisplayBlockEntity> HOLO_PILLAR_DISPLAY_BE = HoloPillarDisplayBlockEntity.TYPE = be("holo_pillar_display", HoloPillarDisplayBlockEntity::new, HOLO_PILLAR_DISPLAY);
    public static final Block HOLO_WALL_PANEL = block("holo_wall_panel",
            new HoloWallPanelBlock(BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().lightLevel(s -> 6).sound(SoundType.GLASS)));
    public static final Item HOLO_WALL_PANEL_ITEM = item("holo_wall_panel", HOLO_WALL_PANEL);
    public static final BlockEntityType<HoloWallPanelBlockEntity> HOLO_WALL_PANEL_BE = HoloWallPanelBlockEntity.TYPE = be("holo_wall_panel", HoloWallPanelBlockEntity::new, HOLO_WALL_PANEL);
    public static final Block HOLO_CEILING_BANNER = block("holo_ceiling_banner",
            new HoloCeilingBannerBlock(BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().lightLevel(s -> 6).sound(SoundType.GLASS)));
    public static final Item HOLO_CEILING_BANNER_ITEM = item("holo_ceiling_banner", HOLO_CEILING_BANNER);
    public static final BlockEntityType<HoloCeilingBannerBlockEntity> HOLO_CEILING_BANNER_BE = HoloCeilingBannerBlockEntity.TYPE = be("holo_ceiling_banner", HoloCeilingBannerBlockEntity::new, HOLO_CEILING_BANNER);
    public static final Block HOLO_WORKBENCH = block("holo_workbench",
            new HoloWorkbenchBlock(BlockBehaviour.Properties.of().strength(1.6f, 6.0f).noOcclusion().lightLevel(s -> 7)));
    public static final Item HOLO_WORKBENCH_ITEM = item("holo_workbench", HOLO_WORKBENCH);
    public static final BlockEntityType<HoloWorkbenchBlockEntity> HOLO_WORKBENCH_BE = be("holo_workbench", HoloWorkbenchBlockEntity::new, HOLO_WORKBENCH);
    public static final Block HOLO_MAT = block("holo_mat",
            new HoloMatBlock(BlockBehaviour.Properties.of().strength(0.2f).noOcclusion().lightLevel(s -> 5)));
    public static final Item HOLO_MAT_ITEM = item("holo_mat", HOLO_MAT);
    public static final BlockEntityType<HoloMatBlockEntity> HOLO_MAT_BE = HoloMatBlockEntity.TYPE = be("holo_mat", HoloMatBlockEntity::new, HOLO_MAT);
    // Holo console: two block variants sharing one BE type.
    public static final Block HOLO_CONSOLE = block("holo_console",
            new HoloConsoleBlock(BlockBehaviour.Properties.of().strength(1.6f, 6.0f).noOcclusion().lightLevel(s -> 6)));
    public static final Item HOLO_CONSOLE_ITEM = item("holo_console", HOLO_CONSOLE);
    public static final Block HOLO_CONSOLE_PEDESTAL = block("holo_console_pedestal",
            new HoloConsoleBlock.Pedestal(BlockBehaviour.Properties.of().strength(1.6f, 6.0f).noOcclusion().lightLevel(s -> 6)));
    public static final Item HOLO_CONSOLE_PEDESTAL_ITEM = item("holo_console_pedestal", HOLO_CONSOLE_PEDESTAL);
    public static final BlockEntityType<HoloConsoleBlockEntity> HOLO_CONSOLE_BE = HoloConsoleBlockEntity.TYPE = be("holo_console", HoloConsoleBlockEntity::new, HOLO_CONSOLE, HOLO_CONSOLE_PEDESTAL);
    public static final Block HOLO_SCENE = block("holo_scene",
            new HoloSceneBlock(BlockBehaviour.Properties.of().strength(1.4f, 5.0f).noOcclusion().lightLevel(s -> 5)));
    public static final Item HOLO_SCENE_ITEM = item("holo_scene", HOLO_SCENE);
    public static final BlockEntityType<HoloSceneBlockEntity> HOLO_SCENE_BE = HoloSceneBlockEntity.TYPE = be("holo_scene", HoloSceneBlockEntity::new, HOLO_SCENE);
    public static final Block HOLO_SIGN = block("holo_sign",
            new HoloSignBlock(BlockBehaviour.Properties.of().strength(0.4f).noOcclusion().lightLevel(s -> 5)));
    public static final Item HOLO_SIGN_ITEM = item("holo_sign", HOLO_SIGN);
    public static final BlockEntityType<HoloSignBlockEntity> HOLO_SIGN_BE = be("holo_sign", HoloSignBlockEntity::new, HOLO_SIGN);
    /**
     * The only content block here without a lightLevel setting.
     */
    public static final Block SERVO_ARM = block("servo_arm",
            new ServoArmBlock(BlockBehaviour.Properties.of().strength(1.8f, 6.0f).noOcclusion()));
    public static final Item SERVO_ARM_ITEM = item("servo_arm", SERVO_ARM);
    /**
     * Same block class as SERVO_ARM, built with ServoArmBlock.V_U. Both blocks share the single
     * entity type registered just below.
     */
    public static final Block SERVO_ARM_U = block("servo_arm_u",
            new ServoArmBlock(BlockBehaviour.Properties.of().strength(1.8f, 6.0f).noOcclusion(), ServoArmBlock.V_U));
    public static final Item SERVO_ARM_U_ITEM = item("servo_arm_u", SERVO_ARM_U);
    public static final BlockEntityType<ServoArmBlockEntity> SERVO_ARM_BE = be("servo_arm", ServoArmBlockEntity::new, SERVO_ARM, SERVO_ARM_U);
    public static final Block SENTRY_TURRET = block("sentry_turret",
            new SentryTurretBlock(BlockBehaviour.Properties.of().strength(2.4f, 8.0f).noOcclusion().lightLevel(s -> 3)));
    public static final Item SENTRY_TURRET_ITEM = item("sentry_turret", SENTRY_TURRET);
    public static final BlockEntityType<SentryTurretBlockEntity> SENTRY_TURRET_BE = be("sentry_turret", SentryTurretBlockEntity::new, SENTRY_TURRET);
    public static final Block VECTOR_ORB = block("vector_orb",
            new VectorOrbBlock(BlockBehaviour.Properties.of().strength(0.6f).noOcclusion().lightLevel(s -> 7)));
    public static final Item VECTOR_ORB_ITEM = item("vector_orb", VECTOR_ORB);
    public static final BlockEntityType<VectorOrbBlockEntity> VECTOR_ORB_BE = VectorOrbBlockEntity.TYPE = be("vector_orb", VectorOrbBlockEntity::new, VECTOR_ORB);
    // info glass: a plain block plus one per dye color, all sharing one BE type
    public static final java.util.List<Block> INFO_GLASS_ALL = new java.util.ArrayList<>();
    /**
     * The item lists are filled by infoGlass and infoGlassPane in registration order, plain first.
     * The creative tab later adds them in that same order.
     */
    public static final java.util.List<Item> INFO_GLASS_ITEMS = new java.util.ArrayList<>();
    /**
     * Registers the uncoloured block and adds it to INFO_GLASS_ALL before the entity type below is
     * built. allInfoGlass therefore returns it along with the coloured ones.
     */
    public static final Block INFO_GLASS = infoGlass("info_glass", null);
    /**
     * The argument allInfoGlass() runs before be(), so all coloured blocks are registered first.
     * With DyeColor's 16 values, one type ends up covering 17 blocks.
     */
    public static final BlockEntityType<InfoGlassBlockEntity> INFO_GLASS_BE = be("info_glass", InfoGlassBlockEntity::new, allInfoGlass());

    /**
     * Registers one info glass block (a null color means uncoloured) together with its item, and
     * appends both to the public lists. The three predicate overrides return false for every
     * state, position and level.
     */
    private static Block infoGlass(String name, net.minecraft.world.item.DyeColor color) {
        Block b = block(name, new InfoGlassBlock(BlockBehaviour.Properties.of().strength(0.3f).noOcclusion()
                .sound(SoundType.GLASS).isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false), color));
        INFO_GLASS_ALL.add(b); INFO_GLASS_ITEMS.add(item(name, b)); return b;
    }
    /**
     * Side-effecting helper: it registers one block per dye color as the name
     * "<color>_info_glass". It then returns a snapshot array of every info glass block registered
     * so far, including INFO_GLASS, to serve as the valid-block list.
     */
    private static Block[] allInfoGlass() {
        for (net.minecraft.world.item.DyeColor c : net.minecraft.world.item.DyeColor.values())
            infoGlass(c.getName() + "_info_glass", c);
        return INFO_GLASS_ALL.toArray(new Block[0]);
    }

    // info glass panes: a plain pane plus one per dye color, sharing one BE type
    public static final java.util.List<Block> INFO_GLASS_PANES = new java.util.ArrayList<>();
    public static final java.util.List<Item> INFO_GLASS_PANE_ITEMS = new java.util.ArrayList<>();
    /**
     * Also stored in InfoGlassPaneBlock.BE_TYPE. The panes use the same entity class as info glass
     * but a separate type, so each type only accepts its own blocks.
     */
    public static final BlockEntityType<InfoGlassBlockEntity> INFO_GLASS_PANE_BE = InfoGlassPaneBlock.BE_TYPE =
            be("info_glass_pane", InfoGlassBlockEntity::new, allInfoGlassPanes());

    /**
     * Same pattern as infoGlass, but builds InfoGlassPaneBlock with plain glass properties and no
     * predicate overrides.
     */
    private static Block infoGlassPane(String name, net.minecraft.world.item.DyeColor color) {
        Block b = block(name, new InfoGlassPaneBlock(BlockBehaviour.Properties.of().strength(0.3f)
                .noOcclusion().sound(SoundType.GLASS), color));
        INFO_GLASS_PANES.add(b); INFO_GLASS_PANE_ITEMS.add(item(name, b)); return b;
    }
    /**
     * Unlike the info glass blocks, the uncoloured pane is registered inside this helper. That
     * yields 17 panes: the plain one first, then one per dye color.
     */
    private static Block[] allInfoGlassPanes() {
        infoGlassPane("info_glass_pane", null);
        for (net.minecraft.world.item.DyeColor c : net.minecraft.world.item.DyeColor.values())
            infoGlassPane(c.getName() + "_info_glass_pane", c);
        return INFO_GLASS_PANES.toArray(new Block[0]);
    }

    /** Registers a block under our namespace and records it in the ledger for the
     *  boot self-test. */
    private static int blocksRegistered;
    /**
     * The counter field has no initializer, so the counts from the block() calls above its
     * declaration survive. An explicit "= 0" would reset it once static initialization reached
     * that line. Registry.register returns the block it was given, so callers receive the same
     * instance that was stored in the ledger.
     */
    private static Block block(String name, Block b) {
        blocksRegistered++;
        // The ledger is keyed by registry path, and the LinkedHashMap keeps registration order, so
        // the self-test checks blocks in the order they were created.
        ALL_BLOCKS.put(name, b);
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath(MOD_ID, name), b);
    }

    // scan goggles: a helmet-slot armor item with its own armor material
    public static final Holder<ArmorMaterial> GOGGLE_MATERIAL = Registry.registerForHolder(BuiltInRegistries.ARMOR_MATERIAL, ResourceLocation.fromNamespaceAndPath(MOD_ID, "goggle"),
            new ArmorMaterial(Map.of(ArmorItem.Type.HELMET, 0), 0,
                    SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.of(Items.AMETHYST_SHARD),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath(MOD_ID, "scan_goggles"))), 0, 0));
    /**
     * The helmet material registered just above has 0 defense, enchantability, toughness and
     * knockback resistance. It is repaired with amethyst shards and takes its armor layer texture
     * from the scan_goggles location. The goggles stack to one.
     */
    public static final Item SCAN_GOGGLES = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(MOD_ID, "scan_goggles"),
            new ScanGogglesItem(GOGGLE_MATERIAL, ArmorItem.Type.HELMET, new Item.Properties().stacksTo(1)));

    /**
     * Every block item here uses default Item.Properties, so the usual stack size applies.
     */
    private static Item item(String name, Block b) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(MOD_ID, name), new BlockItem(b, new Item.Properties()));
    }
    /**
     * The blocks passed in become the type's valid blocks. A block left out of this list would not
     * be accepted as a home for the type's entities. With no blocks the type would be valid for
     * none.
     */
    private static <T extends BlockEntity> BlockEntityType<T> be(String name, net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder.Factory<T> f, Block... blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath(MOD_ID, name),
                net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder.create(f, blocks).build());
    }

    /**
     * A small 0.32-cube projectile entity that is tracked within 5 chunks and synced every tick.
     * noSave keeps it out of saved chunks, and noSummon blocks it from the summon command.
     */
    public static final net.minecraft.world.entity.EntityType<PlasmaBoltEntity> PLASMA_BOLT =
            Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath(MOD_ID, "plasma_bolt"),
                    net.minecraft.world.entity.EntityType.Builder.<PlasmaBoltEntity>of(
                            PlasmaBoltEntity::new, net.minecraft.world.entity.MobCategory.MISC)
                            .sized(0.32f, 0.32f).clientTrackingRange(5).updateInterval(1)
                            .noSave().noSummon().build("plasma_bolt"));

    /**
     * Runs after Fabric constructs this entrypoint. Constructing it has already run every static
     * registration above, so all fields are filled by the time the tab and the self-test use them.
     */
    @Override
    public void onInitialize() {
        // The icon supplier is evaluated lazily, and the tab's contents follow the order of the
        // accept calls below. The title is a translation key, not literal text.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath(MOD_ID, "main"), FabricItemGroup.builder()
                .icon(() -> new ItemStack(GLASS_MONITOR_ITEM))
                .title(Component.translatable("itemGroup.vectoritems"))
                .displayItems((ctx, out) -> {
                    out.accept(SCAN_GOGGLES);
                    out.accept(HOLO_EMITTER_ITEM); out.accept(HOLO_TABLE_ITEM);
                    out.accept(ROOM_PROJECTOR_ITEM); out.accept(HOLO_MAP_PROJECTOR_ITEM);
                    out.accept(HOLO_MAP_PROJECTOR_LARGE_ITEM); out.accept(HOLO_MAP_PROJECTOR_GRAND_ITEM);
                    out.accept(OPS_TABLE_ITEM);
                    out.accept(GLASS_MONITOR_ITEM);
                    out.accept(GLASS_MONITOR_LINK_R_ITEM);
                    out.accept(GLASS_MONITOR_BRACKET_L_ITEM);
                    out.accept(GLASS_MONITOR_BRACKET_R_ITEM);
                    out.accept(SURVEILLANCE_MONITOR_ITEM);
                    out.accept(GLASS_MONITOR_SMALL_ITEM);
                    out.accept(GLASS_MONITOR_SMALL_LINK_R_ITEM);
                    out.accept(GLASS_MONITOR_SMALL_BRACKET_L_ITEM);
                    out.accept(GLASS_MONITOR_SMALL_BRACKET_R_ITEM);
                    out.accept(GLASS_MONITOR_WIDE_ITEM);
                    out.accept(GLASS_MONITOR_WIDE_LINK_R_ITEM);
                    out.accept(GLASS_MONITOR_WIDE_BRACKET_L_ITEM);
                    out.accept(GLASS_MONITOR_WIDE_BRACKET_R_ITEM);
                    out.accept(BIG_DISPLAY_ITEM);
                    out.accept(HOLO_PILLAR_DISPLAY_ITEM);
                    out.accept(HOLO_WALL_PANEL_ITEM);
                    out.accept(HOLO_CEILING_BANNER_ITEM);
                    out.accept(HOLO_WORKBENCH_ITEM);
                    out.accept(HOLO_MAT_ITEM);
                    out.accept(HOLO_SCENE_ITEM);
                    out.accept(HOLO_CONSOLE_ITEM);
                    out.accept(HOLO_CONSOLE_PEDESTAL_ITEM);
                    out.accept(HOLO_SIGN_ITEM);
                    out.accept(SERVO_ARM_ITEM);
                    out.accept(SERVO_ARM_U_ITEM);
                    out.accept(SENTRY_TURRET_ITEM);
                    out.accept(VECTOR_ORB_ITEM);
                    // Adds all 17 info glass blocks and then all 17 panes, plain first in each
                    // group, after the hand-listed items.
                    INFO_GLASS_ITEMS.forEach(out::accept);
                    INFO_GLASS_PANE_ITEMS.forEach(out::accept);
                }).build());
        // Each network component registers once here, after all blocks, items and entity types
        // already exist.
        ServoArmNet.register();
        CamNet.register();
        HoloWorkbenchNet.register();
        HoloMapNet.register();
        AtlasNet.register();
        SceneNet.register();
        StorageSync.register();
        // The count includes every block registered through block(), including the 34 info glass
        // blocks and panes. Blocks registered elsewhere are not counted.
        LOGGER.info("VECTOR ITEMS online — {} blocks registered.", blocksRegistered);
        // Runs last, so any exception it throws aborts mod initialization after everything else
        // has been registered.
        verifyBlockEntityFactories();
    }

    /** Boot self-test: for every registered EntityBlock, builds a block entity for
     *  each of its states and throws if none is produced or one has a null type. */
    private static void verifyBlockEntityFactories() {
        // Collects distinct entity types rather than blocks. For example, the three holo map
        // projectors and the 17 info glass blocks each add only one entry, so the logged total is
        // lower than the number of entity blocks.
        java.util.Set<BlockEntityType<?>> seen = new java.util.HashSet<>();
        for (var e : ALL_BLOCKS.entrySet()) {
            // Blocks that do not implement EntityBlock are skipped entirely. They count for
            // neither the ledger check nor the type total.
            if (!(e.getValue() instanceof EntityBlock p)) continue;
            boolean made = false;
            // Every possible state is tried because a factory may return null for some states. A
            // block passes as long as at least one state yields an entity.
            for (BlockState st : e.getValue().getStateDefinition().getPossibleStates()) {
                // BlockPos.ZERO is only a placeholder position. The entity is built and inspected
                // but never placed in a level.
                BlockEntity be = p.newBlockEntity(BlockPos.ZERO, st);
                if (be == null) continue;
                made = true;
                if (be.getType() == null)
                    throw new IllegalStateException(
                            "[SELF] BE factory for '" + e.getKey() + "' built an entity with null TYPE — "
                            + "the registration must chain the class's own static (FOO_BE = FooBlockEntity.TYPE = be(...)).");
                seen.add(be.getType());
            }
            // A block that claims to provide entities but yields none for all its states fails
            // here, and the exception names the offending block.
            if (!made) throw new IllegalStateException(
                    "[SELF] BE factory for '" + e.getKey() + "' produced no entity for any state — provider without a working factory.");
        }
        // An empty set means no entity block produced anything, for example an empty ledger.
        // Without this check the test would pass having verified nothing.
        if (seen.isEmpty()) throw new IllegalStateException(
                "[SELF] BE factory check scanned 0 types — the ledger is broken; a silent pass proves nothing.");
        LOGGER.info("[SELF] BE factories verified: {}", seen.size());
    }
}
