// Part of the libmoob stand-in (see Engine): the activity's native calls.
package libmoob;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Replaces the activity's native calls so that none reaches native code: each only adds a line to
 * Engine.told.
 */
@Implements(className = "com.ixlaza.zombiesam.DemoActivity", isInAndroidSdk = false)
public class ShadowDemoActivity extends ShadowActivity {
    @Implementation
    protected static void nativeAddCoins(int _num) {
        Engine.tell("nativeAddCoins", _num);
    }

    @Implementation
    protected static void nativeStatusDaily(boolean _b) {
        Engine.tell("nativeStatusDaily", _b);
    }

    @Implementation
    protected static void nativeResume() {
        Engine.tell("nativeResume");
    }

    @Implementation
    protected static void nativePause() {
        Engine.tell("nativePause");
    }

    @Implementation
    protected static void nativeDidVideo(int _b) {
        Engine.tell("nativeDidVideo", _b);
    }
}
