// Stand-in for net.minecraft.network.chat.Component: holds only what vectoritems calls.
package net.minecraft.network.chat;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.HolderLookup;

public interface Component {
    /** This component's own text, without its siblings. */
    String contentsText();
    List<Component> getSiblings();
    Style getStyle();

    default String getString() {
        StringBuilder sb = new StringBuilder(contentsText());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }
    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(this::contentsText).setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }

    static MutableComponent literal(String text) { return new MutableComponent(() -> text); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent translatable(String key) { return translatable(key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(() -> net.minecraft.locale.Language.getInstance().format(key, args));
    }

    final class Serializer {
        private Serializer() {}

        /** Text components in JSON: a plain string, {"text":…}/{"translate":…} with "extra", or an array. */
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement e = JsonParser.parseString(json);
            return e == null || e.isJsonNull() ? null : read(e);
        }

        private static MutableComponent read(JsonElement e) {
            if (e.isJsonPrimitive()) return literal(e.getAsString());
            if (e.isJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                MutableComponent m = a.isEmpty() ? empty() : read(a.get(0));
                for (int i = 1; i < a.size(); i++) m.append(read(a.get(i)));
                return m;
            }
            // Style keys such as "color" or "bold" are ignored here, while the game's serializer
            // reads them into the component's Style.
            JsonObject o = e.getAsJsonObject();
            MutableComponent m;
            if (o.has("text")) m = literal(o.get("text").getAsString());
            else if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray w = o.getAsJsonArray("with");
                    args = new Object[w.size()];
                    for (int i = 0; i < w.size(); i++) args[i] = read(w.get(i));
                }
                m = translatable(o.get("translate").getAsString(), args);
            } else throw new IllegalArgumentException("Don't know how to turn " + e + " into a Component");
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) m.append(read(x));
            return m;
        }

        /**
         * Writes only the flattened text under "text", so style, translation keys and siblings are
         * lost, which the game's serializer keeps.
         */
        public static String toJson(Component c) {
            JsonObject o = new JsonObject();
            o.addProperty("text", c.getString());
            return o.toString();
        }
    }
}
