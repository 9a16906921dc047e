/*
 * Client-side setup for the mod, run once at client start; after that, everything here is driven
 * by Fabric events. It wires tick handlers, network receivers and connection lifecycle hooks to
 * the client-side systems. It also adds four block-use handlers that open screens or camera views,
 * plus world and HUD render callbacks, block entity and entity renderers, render layers and extra
 * models. Several systems share one event: DISCONNECT clears the scene cache, the atlas and camera
 * recordings, and END_CLIENT_TICK drives scans, assays, projector harvesting, machinery and the
 * camera view. Every block-use handler returns PASS on the server side and for off-hand use, so
 * only a main-hand click on the client can reach its own logic.
 */
package technologies.next.items.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import technologies.next.items.AtlasNet;
import technologies.next.items.HoloMapProjectorBlock;
import technologies.next.items.HoloMapProjectorBlockEntity;
import technologies.next.items.HoloSceneBlockEntity;
import technologies.next.items.OpsTableBlock;
import technologies.next.items.SceneNet;
import technologies.next.items.ServoArmBlock;
import technologies.next.items.ServoArmBlockEntity;
import technologies.next.items.SurveillanceMonitorBlock;
import technologies.next.items.VectorItems;

public class VectorItemsClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Fabric runs the END_CLIENT_TICK listeners in the order they are registered. RoomScan
        // therefore ticks before Assay, the projector harvest, MachineryBridge and CamView each
        // tick.
        ClientTickEvents.END_CLIENT_TICK.register(RoomScan::tick);
        // Sight link is active while scan goggles are worn on the head.
        SightLink.bind(() -> {
            // SightLink evaluates this supplier whenever it calls it. With no player, for example
            // outside a world, the result is false and the link is inactive.
            LocalPlayer p = Minecraft.getInstance().player;
            return p != null && p.getItemBySlot(EquipmentSlot.HEAD).is(VectorItems.SCAN_GOGGLES);
        });
        ClientTickEvents.END_CLIENT_TICK.register(Assay::tick);
        ClientTickEvents.END_CLIENT_TICK.register(HoloMapProjectorRenderer::harvest);
        // Atlas network payloads (AtlasNet.java).
        ClientPlayNetworking.registerGlobalReceiver(AtlasNet.Hello.ID, (payload, ctx) -> ClientAtlas.onHello(payload.mark()));
        // The Hello receiver forwards only the payload's mark, while the Tiles payload is handed
        // to ClientAtlas whole.
        ClientPlayNetworking.registerGlobalReceiver(AtlasNet.Tiles.ID, (payload, ctx) -> ClientAtlas.onTiles(payload));
        // Scene parts (SceneNet.java); the scene cache is dropped on disconnect.
        ClientPlayNetworking.registerGlobalReceiver(SceneNet.Part.ID, (payload, ctx) -> SceneClient.onPart(payload));
        // This is the first of three DISCONNECT listeners. They fire in registration order: scene
        // cache, then atlas, then camera recordings.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> SceneClient.onDisconnect());

        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Returning PASS here lets the server-side copy of the click go on to vanilla handling
            // and other listeners, so screens open only on the logical client.
            if (!world.isClientSide) return InteractionResult.PASS;
            // Right-clicking a holo scene block while holding a map opens the scene selection.
            if (player.isShiftKeyDown() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            var held = player.getItemInHand(hand);
            // Both blank and filled maps qualify, and any other held item leaves the click to
            // later handlers.
            if (!held.is(net.minecraft.world.item.Items.MAP) && !held.is(net.minecraft.world.item.Items.FILLED_MAP)) return InteractionResult.PASS;
            var be = world.getBlockEntity(hit.getBlockPos());
            if (!(be instanceof HoloSceneBlockEntity sbe)) return InteractionResult.PASS;
            Minecraft.getInstance().setScreen(new SceneSelectScreen(sbe));
            // SUCCESS stops the remaining UseBlockCallback listeners and vanilla handling, so a
            // map click on a scene block never reaches the servo, camera or map-screen handlers
            // below.
            return InteractionResult.SUCCESS;
        });

        // Atlas cache lifecycle follows the connection.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ClientAtlas.onJoin(client));
        // The atlas is opened on JOIN above and released here, so its cache lives for exactly one
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientAtlas.onDisconnect());
        // Open camera recordings are finalised (log.csv, playback.html) when the connection closes.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> CamRecorder.closeAll());
        // Chunk unloads are passed to ClientAtlas by method reference with the event's world and
        // chunk arguments.
        ClientChunkEvents.CHUNK_UNLOAD.register(ClientAtlas::onChunkUnload);

        WorldRenderEvents.AFTER_ENTITIES.register(Assay::renderWorld);
        StorageClient.init();
        WorldRenderEvents.AFTER_ENTITIES.register(WorldGauges::render);
        WorldRenderEvents.AFTER_ENTITIES.register(WorldPanel::renderWorld);
        ClientTickEvents.END_CLIENT_TICK.register(MachineryBridge::tick);
        // Camera view: tick and HUD overlay.
        ClientTickEvents.END_CLIENT_TICK.register(CamView::tick);
        // The partial-tick argument is ignored, and CamView draws its overlay from the GUI context
        // alone.
        HudRenderCallback.EVENT.register((ctx, tick) -> CamView.renderHud(ctx));
        // Shift-right-click a servo arm with an empty hand to open its config screen.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Only a sneaking main-hand click qualifies here. A non-sneaking click on the same arm
            // falls through to the camera handler below.
            if (!world.isClientSide || !player.isShiftKeyDown() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            // The hand must be empty, so sneaking with an item in hand leaves the arm to vanilla
            // behavior.
            if (!player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
            BlockEntity be = world.getBlockEntity(hit.getBlockPos());
            // A shift-click with an empty hand on any other block entity passes on unchanged.
            if (be instanceof ServoArmBlockEntity arm) {
                Minecraft.getInstance().setScreen(new ServoArmConfigScreen(arm));
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });
        // Right-click a surveillance monitor with an empty hand, or a servo arm, to use its camera view.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Non-sneaking only, which complements the shift-click config handler for servo arms.
            if (!world.isClientSide || hand != InteractionHand.MAIN_HAND || player.isShiftKeyDown()) return InteractionResult.PASS;
            BlockPos at = hit.getBlockPos();
            BlockState st = world.getBlockState(at);
            // Monitors need an empty hand, while the servo arm check below accepts any held item.
            if (player.getItemInHand(hand).isEmpty() && st.getBlock() instanceof SurveillanceMonitorBlock)
                CamView.enterFromMonitor(world, at);
            if (st.getBlock() instanceof ServoArmBlock)
                CamView.onCameraUse(world, at);
            // This handler always returns PASS, even after entering a camera view, so later
            // listeners and vanilla interaction still run for the same click.
            return InteractionResult.PASS;
        });
        // Right-click the Ops Table or a holo map projector with an empty hand to open the map screen.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (!world.isClientSide || player.isShiftKeyDown() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
            BlockPos at = hit.getBlockPos();
            BlockState st = world.getBlockState(at);
            BlockPos core;
            // For an Ops Table, corePos maps the clicked block to the position whose block entity
            // is checked below. A projector block is its own core.
            if (st.getBlock() instanceof OpsTableBlock) core = OpsTableBlock.corePos(st, at);
            else if (st.getBlock() instanceof HoloMapProjectorBlock) core = at;
            else return InteractionResult.PASS;
            BlockEntity be = world.getBlockEntity(core);
            // If no projector block entity is found at the core position, the click passes through
            // without opening a screen.
            if (!(be instanceof HoloMapProjectorBlockEntity proj)) return InteractionResult.PASS;
            Minecraft.getInstance().setScreen(new HoloMapScreen(proj));
            return InteractionResult.SUCCESS;
        });
        // Factories written as lambdas ignore the renderer context, while the ones given as
        // constructor references receive it.
        BlockEntityRenderers.register(VectorItems.HOLO_EMITTER_BE, ctx -> new HoloEmitterRenderer());
        BlockEntityRenderers.register(VectorItems.HOLO_TABLE_BE, ctx -> new HoloTableRenderer());
        BlockEntityRenderers.register(VectorItems.ROOM_PROJECTOR_BE, ctx -> new RoomProjectorRenderer());
        BlockEntityRenderers.register(VectorItems.HOLO_MAP_PROJECTOR_BE,
                ctx -> new HoloMapProjectorRenderer());
        BlockEntityRenderers.register(VectorItems.OPS_TABLE_BE, ctx -> new OpsTableRenderer());
        BlockEntityRenderers.register(VectorItems.GLASS_MONITOR_BE, ctx -> new GlassMonitorRenderer());
        BlockEntityRenderers.register(VectorItems.SURVEILLANCE_MONITOR_BE,
                ctx -> new SurveillanceMonitorRenderer());
        // Sized glass monitors reuse the glass monitor renderer.
        BlockEntityRenderers.register(VectorItems.GLASS_MONITOR_SIZED_BE, ctx -> new GlassMonitorRenderer());
        // Glass monitors render in the cutout layer.
        net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap.INSTANCE.putBlocks(
                net.minecraft.client.renderer.RenderType.cutout(),
                VectorItems.GLASS_MONITOR, VectorItems.GLASS_MONITOR_SMALL, VectorItems.GLASS_MONITOR_WIDE);
        // Extra swing-arm models for every style x side x mount combination (12 models).
        net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin.register(ctx -> {
            // Two styles times two sides times three mounts gives the 12 ids, for example
            // vectoritems:block/glass_monitor_arm_link_l_floor_swing.
            for (String style : new String[]{ "link", "bracket" })
                for (String side : new String[]{ "l", "r" })
                    for (String face : new String[]{ "floor", "wall", "ceiling" })
                        ctx.addModels(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "vectoritems", "block/glass_monitor_arm_" + style + "_" + side + "_" + face + "_swing"));
        });
        BlockEntityRenderers.register(VectorItems.BIG_DISPLAY_BE, ctx -> new BigDisplayRenderer());
        BlockEntityRenderers.register(VectorItems.HOLO_PILLAR_DISPLAY_BE, ctx -> new HoloPillarDisplayRenderer());
        BlockEntityRenderers.register(VectorItems.HOLO_WALL_PANEL_BE, ctx -> new HoloWallPanelRenderer());
        BlockEntityRenderers.register(VectorItems.HOLO_CEILING_BANNER_BE, ctx -> new HoloCeilingBannerRenderer());
        BlockEntityRenderers.register(VectorItems.HOLO_WORKBENCH_BE, ctx -> new HoloWorkbenchRenderer());
        BlockEntityRenderers.register(VectorItems.HOLO_MAT_BE, ctx -> new HoloMatRenderer());
        // The console and scene renderers are built from the provider context through their
        // constructors.
        BlockEntityRenderers.register(VectorItems.HOLO_CONSOLE_BE, HoloConsoleRenderer::new);
        BlockEntityRenderers.register(VectorItems.HOLO_SCENE_BE, HoloSceneRenderer::new);
        BlockEntityRenderers.register(VectorItems.HOLO_SIGN_BE, ctx -> new HoloSignRenderer());
        BlockEntityRenderers.register(VectorItems.SERVO_ARM_BE, ctx -> new ServoArmBlockRenderer());
        BlockEntityRenderers.register(VectorItems.SENTRY_TURRET_BE, ctx -> new SentryTurretRenderer());
        // The plasma bolt is an entity rather than a block entity, so it goes through the entity
        // renderer registry.
        EntityRendererRegistry.register(VectorItems.PLASMA_BOLT, PlasmaBoltRenderer::new);
        BlockEntityRenderers.register(VectorItems.VECTOR_ORB_BE, ctx -> new VectorOrbRenderer());
        // Info glass blocks and panes share one renderer.
        BlockEntityRenderers.register(VectorItems.INFO_GLASS_BE, InfoGlassRenderer::new);
        // Panes use their own block entity type but share the same renderer constructor.
        BlockEntityRenderers.register(VectorItems.INFO_GLASS_PANE_BE, InfoGlassRenderer::new);
        // All info glass blocks and panes render in the translucent layer.
        for (var b : VectorItems.INFO_GLASS_ALL)
            net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap.INSTANCE.putBlock(b,
                    net.minecraft.client.renderer.RenderType.translucent());
        // The pane list is assigned to the translucent layer in a separate pass after the
        // INFO_GLASS_ALL blocks.
        for (var b : VectorItems.INFO_GLASS_PANES)
            net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap.INSTANCE.putBlock(b,
                    net.minecraft.client.renderer.RenderType.translucent());
    }
}
