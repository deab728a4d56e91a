/*
 * Stand-in for the native side of com.renvaren.tgv.lib.screen.TGVScreen (see TGVEngine): a
 * redraw paints the software display's buffer white (the blank page) and shows it.
 */
package dk.melvania.stubs.natives.tgv;

import static dk.melvania.stubs.natives.tgv.TGVEngine.i;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@Implements(className = "com.renvaren.tgv.lib.screen.TGVScreen", isInAndroidSdk = false)
public class ShadowTGVScreen {

    private static final int WHITE = 0xFFFFFFFF;

    private static int width;
    private static int height;

    @Implementation
    protected int nativeRedraw() {
        final Object display = TGVEngine.display;
        if (display == null) {
            return 0;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int[] buffer = ReflectionHelpers.callInstanceMethod(display, "screenGetBuffer");
                if (buffer == null) {
                    return;
                }
                Arrays.fill(buffer, WHITE);
                ReflectionHelpers.callInstanceMethod(display, "screenUpdate", i(0), i(0), i(width), i(height));
            }
        });
        return 1;
    }

    @Implementation
    protected int nativeResize(int newWidth, int newHeight, int x, int y) {
        width = newWidth;
        height = newHeight;
        return 1;
    }

    @Implementation
    protected int nativeSetActiveRectangle(int activeWidth, int activeHeight, int x, int y) {
        return 1;
    }
}
