/*
 * Boots the mod once through Host.boot into target/test-run, then checks the state that boot left:
 * registry counts in the mod's namespace, the creative tab, network payloads, boot log lines, and
 * client renderers, render layers, models, resources and listeners. All four tests share that
 * single boot and only read from it, so they do not depend on each other's order.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** BOOT-1..3: the mod booted by the stand-in host as Fabric Loader would. */
class BootTest {
    /**
     * Built once during class initialisation and shared by every test; the relative path resolves
     * against the JVM's working directory.
     */
    static final Host HOST = Host.boot(Path.of("target", "test-run").toAbsolutePath());

    /**
     * Counts only ids in the mod's namespace, so vanilla or other mods' entries never affect the
     * totals; an empty iterable gives 0.
     */
    private static long ours(Iterable<ResourceLocation> ids) {
        long n = 0;
        for (ResourceLocation id : ids) if (id.getNamespace().equals(VectorItems.MOD_ID)) n++;
        return n;
    }

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath(VectorItems.MOD_ID, path); }

    @Test
    void boot1RegistersAllContentAtClassLoad() {
        // Index 0 must be the common entrypoint, and boot4 expects the client entrypoint at index
        // 1, so the host's load order matters.
        assertEquals("technologies.next.items.VectorItems", HOST.entrypoints.get(0));
        // This 59 must stay in step with the boot log line checked in boot2.
        assertEquals(59, ours(BuiltInRegistries.BLOCK.keySet())); // the first commit's 58 and the U camera arm
        assertEquals(69, ours(BuiltInRegistries.ITEM.keySet()));
        assertEquals(22, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet()));
        assertTrue(BuiltInRegistries.ARMOR_MATERIAL.containsKey(id("goggle")));
        var bolt = BuiltInRegistries.ENTITY_TYPE.get(id("plasma_bolt"));
        assertSame(VectorItems.PLASMA_BOLT, bolt);
        assertEquals(0.32f, bolt.getWidth());
        assertEquals(5, bolt.clientTrackingRange());
        // The bolt type must be neither saved with chunks nor summonable by command.
        assertTrue(!bolt.canSerialize() && !bolt.canSummon());
        // the chained statics the block entities read in their constructors
        assertSame(VectorItems.HOLO_CONSOLE_BE, HoloConsoleBlockEntity.TYPE);
        assertSame(VectorItems.INFO_GLASS_PANE_BE, InfoGlassPaneBlock.BE_TYPE);
        assertSame(VectorItems.GLASS_MONITOR_ITEM, VectorItems.GLASS_MONITOR.asItem());
    }

    @Test
    void boot2CreativeTabAndCommonHooks() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("main"));
        // The tab's display list is only filled by buildContents, so this call has to come before
        // getDisplayItems.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        List<ItemStack> items = tab.getDisplayItems();
        // Same 69 as the item registry count in boot1; the last entry, index 68, must be the
        // seventeenth info glass pane item (index 16).
        assertEquals(69, items.size());
        assertSame(VectorItems.SCAN_GOGGLES, items.get(0).getItem());
        assertSame(VectorItems.INFO_GLASS_PANE_ITEMS.get(16), items.get(68).getItem());
        assertEquals("Vector Items", tab.getDisplayName().getString());
        assertSame(VectorItems.GLASS_MONITOR_ITEM, tab.getIconItem().getItem());
        // Each id is passed as the assertion message, so a failure names the missing payload.
        for (String c2s : List.of("atlas_want", "cam_aim", "holo_map_view", "scene_set", "scene_want", "servo_arm_config"))
            assertTrue(PayloadTypeRegistry.playC2S().has(id(c2s)), c2s);
        for (String s2c : List.of("atlas_hello", "atlas_tiles", "scene_part", "storage_summary"))
            assertTrue(PayloadTypeRegistry.playS2C().has(id(s2c)), s2c);
        assertTrue(HOST.bootLog.contains("VECTOR ITEMS online — 59 blocks registered."), HOST.bootLog);
    }

    @Test
    void boot3SelfTestVerifiesEveryBlockEntityFactory() {
        // The 22 matches the block entity type count asserted in boot1.
        assertTrue(HOST.bootLog.contains("[SELF] BE factories verified: 22"), HOST.bootLog);
    }

    @Test
    void boot4ClientRegistration() {
        assertEquals("technologies.next.items.client.VectorItemsClient", HOST.entrypoints.get(1));
        var renderers = HOST.mc.gameRenderer.blockEntityRenderers();
        // Each block entity type in the mod's namespace must have a renderer registered; the
        // type's id is the failure message.
        for (var e : BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet())
            if (e.getNamespace().equals(VectorItems.MOD_ID))
                assertTrue(renderers.containsKey(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(e)), e.toString());
        assertEquals("OpsTableRenderer", renderers.get(VectorItems.OPS_TABLE_BE).getClass().getSimpleName());
        assertTrue(EntityRendererRegistry.providers().containsKey(VectorItems.PLASMA_BOLT));
        assertSame(RenderType.cutout(), BlockRenderLayerMap.INSTANCE.layerOf(VectorItems.GLASS_MONITOR_WIDE));
        assertSame(RenderType.translucent(), BlockRenderLayerMap.INSTANCE.layerOf(VectorItems.INFO_GLASS_PANES.get(16)));
        var models = HOST.mc.getModelManager();
        assertTrue(models.getModel(id("block/glass_monitor_arm_bracket_r_ceiling_swing")) != models.getMissingModel());
        for (String art : List.of("textures/block/machine.png", "textures/models/armor/scan_goggles_layer_1.png"))
            assertTrue(HOST.mc.getResourceManager().open(id(art)).isPresent(), art);
        for (String s2c : List.of("atlas_hello", "atlas_tiles", "scene_part", "storage_summary"))
            assertTrue(ClientPlayNetworking.hasGlobalReceiver(id(s2c)), s2c);
        // Counts every UseBlockCallback listener, so adding or removing one anywhere, common or
        // client, changes this 6.
        assertEquals(6, UseBlockCallback.EVENT.listenerCount()); // 2 common + 4 client
    }
}
