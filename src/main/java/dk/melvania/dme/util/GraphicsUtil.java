package dk.melvania.dme.util;

import dk.melvania.dme.android.data.GApp;

public class GraphicsUtil {
    /**
     * Read once when the class loads, so GApp.instance must already be set up by then.
     */
    private static final float SCALE = GApp.instance.getBaseContext().getResources().getDisplayMetrics().density;

    public static int dpsToPixels(int dps) {
        // Adding 0.5 rounds the result: 7 dp at density 1.5 gives 11 px.
        return (int)(dps * SCALE + 0.5f);
    }
}
