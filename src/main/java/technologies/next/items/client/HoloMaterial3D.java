/*
 * Turns one triangle into two shading factors in out[0] and out[1]: the corners go through the
 * view, the normal comes from the cross product of two edges, and a Fresnel rim term is mixed with
 * diffuse and specular light from a fixed direction, or held near flat levels when emission is
 * set.
 */
package technologies.next.items.client;

public final class HoloMaterial3D {
    private HoloMaterial3D() {}

    public static void shade(OmegaMesh.View v, HoloPanelMesh.Triangle t, boolean emission, float[] out) {
        HoloPanelMesh.Vertex a = t.a(), b = t.b(), c = t.c();
        float ax = v.cameraX(a.x(),a.y(),a.z()), ay = v.cameraY(a.x(),a.y(),a.z()), az = v.depth(a.x(),a.y(),a.z());
        float ux = v.cameraX(b.x(),b.y(),b.z())-ax, uy = v.cameraY(b.x(),b.y(),b.z())-ay, uz = v.depth(b.x(),b.y(),b.z())-az;
        float vx = v.cameraX(c.x(),c.y(),c.z())-ax, vy = v.cameraY(c.x(),c.y(),c.z())-ay, vz = v.depth(c.x(),c.y(),c.z())-az;
        float nx = uy*vz-uz*vy, ny = uz*vx-ux*vz, nz = ux*vy-uy*vx, len = (float) Math.sqrt(nx*nx+ny*ny+nz*nz);
        // Degenerate triangle: no usable normal, use fixed values.
        if (len < 1.0e-6f) { out[0] = 1; out[1] = 0.4f; return; }
        nx /= len; ny /= len; nz /= len;
        float eye = (float) Math.sqrt(ax * ax + ay * ay + (az + 560f) * (az + 560f));
        float facing = Math.min(1f, Math.abs((nx * ax + ny * ay + nz * (az + 560f)) / eye));
        // Schlick-style curve: 0.035 when the face looks straight at the eye, 1.0 when it is
        // edge-on.
        float rim = 1f - facing, fresnel = 0.035f + 0.965f * rim * rim * rim * rim * rim;
        // abs lights both windings alike, and the power of 42 keeps the highlight narrow.
        float light = Math.abs(nx * -0.32f + ny * -0.55f + nz * -0.77f), spec = (float) Math.pow(light, 42);
        out[0] = emission ? 0.84f+0.22f*fresnel : 0.50f+0.42f*light+0.45f*fresnel+spec*0.65f;
        out[1] = emission ? 0.40f : 0.45f + 1.6f*fresnel;
    }
}
