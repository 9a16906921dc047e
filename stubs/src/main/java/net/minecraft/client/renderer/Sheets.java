// Stand-in for net.minecraft.client.renderer.Sheets: holds only what vectoritems calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public final class Sheets {
    private Sheets() {}

    /**
     * No atlas texture is bound; format and mode match the game.
     */
    private static final RenderType CUTOUT_BLOCK = new RenderType("entity_cutout_block_sheet", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    private static final RenderType TRANSLUCENT_ITEM = new RenderType("item_entity_translucent_cull_block_sheet", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);

    public static RenderType cutoutBlockSheet() { return CUTOUT_BLOCK; }
    public static RenderType translucentItemSheet() { return TRANSLUCENT_ITEM; }
}
