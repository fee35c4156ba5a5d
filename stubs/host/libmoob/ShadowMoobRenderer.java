// Part of the libmoob stand-in (see Engine): the renderer's native calls.
package libmoob;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The four calls that pass data to the engine only add lines to Engine.told. Each int query
 * instead returns the next answer queued under its own method name, or 0 once none is left, with
 * no game logic behind it.
 */
@Implements(className = "com.ixlaza.zombiesam.MoobRenderer", isInAndroidSdk = false)
public class ShadowMoobRenderer {
    @Implementation
    protected static void nativeInit(String path) {
        Engine.tell("nativeInit", path);
    }

    @Implementation
    protected static void nativeResize(int w, int h) {
        Engine.tell("nativeResize", w, h);
    }

    @Implementation
    protected static void nativeInitGL() {
        Engine.tell("nativeInitGL");
    }

    @Implementation
    protected static void nativeFaceBookComplete() {
        Engine.tell("nativeFaceBookComplete");
    }

    @Implementation
    protected static int nativePlaySound() {
        return Engine.answer("nativePlaySound");
    }

    @Implementation
    protected static int nativePlaySoundLoop() {
        return Engine.answer("nativePlaySoundLoop");
    }

    @Implementation
    protected static int nativeStopSound() {
        return Engine.answer("nativeStopSound");
    }

    @Implementation
    protected static int nativeVideo() {
        return Engine.answer("nativeVideo");
    }

    @Implementation
    protected static int nativeOpenFaceBook() {
        return Engine.answer("nativeOpenFaceBook");
    }

    @Implementation
    protected static int nativeShowLikeAlert() {
        return Engine.answer("nativeShowLikeAlert");
    }

    @Implementation
    protected static int nativeOpenTwitter() {
        return Engine.answer("nativeOpenTwitter");
    }

    @Implementation
    protected static int nativeDaily() {
        return Engine.answer("nativeDaily");
    }

    @Implementation
    protected static int nativeShowAdv() {
        return Engine.answer("nativeShowAdv");
    }

    @Implementation
    protected static int nativeBuyFeatureCoins() {
        return Engine.answer("nativeBuyFeatureCoins");
    }

    @Implementation
    protected static int nativeVoidCall() {
        return Engine.answer("nativeVoidCall");
    }

    @Implementation
    protected static int nativeTellaFriend() {
        return Engine.answer("nativeTellaFriend");
    }
}
