// Stand-in for net.minecraft.world.level.GameRules: holds only what vectoritems calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/**
 * Nothing fills ints, so getInt always gives the key's default.
 */
public class GameRules {
    public static final Key<IntegerValue> RULE_RANDOMTICKING = new Key<>("randomTickSpeed", 3);

    private final Map<Key<IntegerValue>, Integer> ints = new HashMap<>();

    public int getInt(Key<IntegerValue> key) { return ints.getOrDefault(key, key.defaultValue); }

    public static final class Key<T> {
        private final String id;
        final int defaultValue;
        Key(String id, int defaultValue) { this.id = id; this.defaultValue = defaultValue; }
        public String getId() { return id; }
    }

    public static final class IntegerValue {
        private IntegerValue() {}
    }
}
