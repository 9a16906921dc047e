// Stand-in for net.minecraft.client.KeyMapping: holds only what vectoritems calls.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean down;

    public KeyMapping(String name) { this.name = name; }

    public String getName() { return name; }
    public boolean isDown() { return down; }
    public void setDown(boolean d) { down = d; }
}
