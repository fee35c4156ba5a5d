// Part of the libmoob stand-in (see Engine): the game view's native calls.
package libmoob;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Each native view call only adds a line to Engine.told. nativePressBack answers
 * Engine.pressBackAnswer, which is false after reset, and not a decision made by the game.
 */
@Implements(className = "com.ixlaza.zombiesam.MoobGLSurface", isInAndroidSdk = false)
public class ShadowMoobGLSurface extends ShadowGLSurfaceView {
    @Implementation
    protected static void nativeTouch(int count_tch, int event_tch, int[] adr_x, int[] adr_y, int[] adr_id) {
        StringBuilder touches = new StringBuilder();
        for (int i = 0; i < count_tch; i++) {
            touches.append(' ').append(adr_x[i]).append(',').append(adr_y[i]).append(',').append(adr_id[i]);
        }
        Engine.tell("nativeTouch", count_tch, event_tch + touches.toString());
    }

    @Implementation
    protected static boolean nativePressBack() {
        Engine.tell("nativePressBack");
        return Engine.pressBackAnswer;
    }

    @Implementation
    protected static void nativeDidBecomeActive() {
        Engine.tell("nativeDidBecomeActive");
    }

    @Implementation
    protected static void nativeWillResignActive() {
        Engine.tell("nativeWillResignActive");
    }
}
