// Stand-in for net.minecraft.client.resources.model.BakedModel: holds only what vectoritems calls.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** A model as quads per face (null = quads not on a block face). The stand-in builds models from boxes. */
public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    /** A model of plain boxes (block-local 0..1), each face on the block's side when it lies on it. */
    static BakedModel ofBoxes(List<AABB> boxes) {
        return (state, side, random) -> {
            List<BakedQuad> out = new ArrayList<>();
            for (AABB b : boxes)
                for (Direction d : Direction.values()) {
                    boolean onSide = switch (d) {
                        case DOWN -> b.minY <= 0; case UP -> b.maxY >= 1; case NORTH -> b.minZ <= 0;
                        case SOUTH -> b.maxZ >= 1; case WEST -> b.minX <= 0; case EAST -> b.maxX >= 1;
                    };
                    // Only box faces lying on the block's side are answered for that side; every
                    // other face is answered only for a null side.
                    if ((onSide ? d : null) == side) out.add(face(b, d));
                }
            return out;
        };
    }

    private static BakedQuad face(AABB b, Direction d) {
        float x0 = (float) b.minX, y0 = (float) b.minY, z0 = (float) b.minZ, x1 = (float) b.maxX, y1 = (float) b.maxY, z1 = (float) b.maxZ;
        float[][] p = switch (d) {
            case DOWN -> new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        int[] v = new int[32];
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            v[i * 8] = Float.floatToRawIntBits(p[i][0]);
            v[i * 8 + 1] = Float.floatToRawIntBits(p[i][1]);
            v[i * 8 + 2] = Float.floatToRawIntBits(p[i][2]);
            v[i * 8 + 3] = -1;
            // UVs span the full 0..1 range and the light slot stays 0, unlike the game's quads,
            // whose UVs lie in a sprite's region of the block atlas and which carry that sprite.
            v[i * 8 + 4] = Float.floatToRawIntBits(uv[i][0]);
            v[i * 8 + 5] = Float.floatToRawIntBits(uv[i][1]);
            v[i * 8 + 7] = (d.getStepX() & 255) | (d.getStepY() & 255) << 8 | (d.getStepZ() & 255) << 16;
        }
        return new BakedQuad(v, -1, d);
    }
}
