/*
 * Passes a matrix and a half-size rectangle to a static claim method of another mod when that
 * class is present. The method is resolved once by reflection on first use and cached in claim.
 * Any lookup or invocation failure sets dead, after which every call returns at once without
 * trying again.
 */
package technologies.next.items.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VECTOR HUD が存在すれば ScreenClaim.claim へ監視卓の矩形を渡す。
 * クラスは実行時に {@code Class.forName} と {@link MethodHandle} で探し、
 * 見つからない・形が合わない・呼び出しに失敗した場合は以後の連携をやめる。
 */
public final class ScreenClaimBridge {
    private ScreenClaimBridge() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("vector-items");
    private static final String TARGET = "technologies.next.client.ScreenClaim";

    private static MethodHandle claim;
    private static boolean dead;

    public static void claim(final Matrix4f m, final float hw, final float hh, final float z) {
        if (dead) {
            return;
        }
        // Resolution happens only while claim is null; a failed resolve has already set dead.
        if (claim == null && !resolve()) {
            return;
        }
        try {
            // invokeExact needs the static argument types to match the looked-up type exactly,
            // which the Matrix4f and float parameters do, with the void result discarded.
            claim.invokeExact(m, hw, hh, z);
        } catch (final Throwable t) {
            dead = true;
            claim = null;
            LOG.warn(
                "[SCREENCLAIM] VECTOR HUD へ矩形を渡せませんでした。以後この連携は行いません（監視卓の描画には影響しません）",
                t
            );
        }
    }

    private static boolean resolve() {
        try {
            // Passing false loads the class without running its static initialiser.
            final Class<?> c = Class.forName(
                TARGET, false, ScreenClaimBridge.class.getClassLoader()
            );
            // publicLookup only finds public members, and the MethodType fixes the expected
            // signature.
            claim = MethodHandles.publicLookup().findStatic(
                c, "claim",
                MethodType.methodType(void.class, Matrix4f.class, float.class, float.class, float.class)
            );
            LOG.info("[SCREENCLAIM] VECTOR HUD を検出。監視卓の矩形を渡します（HUD の札がこの版面を避けます）");
            return true;
        } catch (final ClassNotFoundException e) {
            dead = true;
            LOG.info("[SCREENCLAIM] VECTOR HUD が見当たりません。監視卓は通常どおり描画し、連携は行いません");
            return false;
        } catch (final Throwable t) {
            dead = true;
            LOG.warn(
                "[SCREENCLAIM] VECTOR HUD の ScreenClaim.claim が想定の形ではありません（版の食い違い）。連携は行いません",
                t
            );
            return false;
        }
    }
}
