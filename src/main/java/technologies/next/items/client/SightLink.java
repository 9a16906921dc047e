/*
 * Holds one globally bound boolean source, read through on(), which reports false until bind is
 * given a non-null supplier.
 */
package technologies.next.items.client;

import java.util.function.BooleanSupplier;

public final class SightLink {

    private static volatile BooleanSupplier source;

    private SightLink() {}

    public static void bind(BooleanSupplier s) {
        source = s;
    }

    public static boolean on() {
        var s = source;
        return s != null && s.getAsBoolean();
    }
}
