/*
 * Holds build-wide flags and constants and reports device details. getDisplayParamsString builds a
 * screen summary from the context's DisplayMetrics and, as a side effect, updates the shared
 * SCREEN_INCHES field. The remaining checks combine the Android API level with settings, the
 * license and the stored server version to decide which features may be used.
 */
package dk.melvania.dme;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.settings.GeneralSettings;

import java.util.Locale;

public class DmeBuildInfo {
  
  public static final String RENVAREN_VERSION = "2.4.34-i8666";
  public static final String VERSION_NAME_SUFFIX = "";
  public static boolean XML_TEST = false;

  public static final String RELEASE_DATE = "2019-06-21";
  public static String CSL_VERSION = "";
  
  public static final boolean DEBUG_VERSION = false;
  public static final boolean IS_ALLOW_SCREENSHOTS = false;
  public static final boolean IS_ALLOW_ROOTED = false;
  public static final boolean LAUNCH_WEBLINKS_IN_APPBOX = true;
  public static final boolean USE_CHROMIUM_APPBOX_ENGINE = true;
  public static final boolean USE_CHROMIUM_APPBOX_ENGINE_FIX_FOR_430 = true;
  public static final boolean ALLOW_HIDE_ALARM_CALENDAR_POPUP = true;
  public static final boolean USE_EMAIL_HTML_BODY = true;

  public static final String BUILD_INFO_LOG_TAG = "DME build info";
  
  /**
   * Starts at 4 and is replaced only when getDisplayParamsString runs, so reads before that call
   * see the default.
   */
  public static int SCREEN_INCHES = 4;

  public static String getDisplayParamsString(Context context) {
    String dispParms = "Screen: ";
    try {
      DisplayMetrics dm = context.getResources().getDisplayMetrics();

      // Density values not listed here fall through to "unknown".
      switch (dm.densityDpi) {
        case DisplayMetrics.DENSITY_LOW: dispParms += "ldpi"; break;
        case DisplayMetrics.DENSITY_MEDIUM: dispParms += "mdpi"; break;
        case DisplayMetrics.DENSITY_TV: dispParms += "tv"; break;
        case DisplayMetrics.DENSITY_HIGH: dispParms += "hdpi"; break;
        case DisplayMetrics.DENSITY_XHIGH: dispParms += "xhdpi"; break;
        case DisplayMetrics.DENSITY_XXHIGH: dispParms += "xXhdpi"; break;
        default: dispParms += "unknown";
      }
      
      // Pixels divided by density give density-independent size; 1080 px wide at density 3.0 gives
      // wdp 360.0.
      float hdp = dm.heightPixels / dm.density;
      float wdp = dm.widthPixels / dm.density;
      dispParms += "  wdp = " + wdp;
      dispParms += ", hdp = " + hdp;
      
      //Calculate screen size in inches
      float inches = (float) Math.sqrt(
        Math.pow(dm.widthPixels / dm.xdpi, 2)
        + Math.pow(dm.heightPixels / dm.ydpi, 2)
      );
      // The cast truncates: 1080x1920 px at 441 dpi on both axes gives about 2.449 by 4.354
      // inches, a diagonal near 4.995, stored as 4.
      SCREEN_INCHES = (int) inches;
      
      dispParms += ", inches = " + inches;
    } catch (Exception e) {
      // On failure, such as a null context, the text built so far is still returned and
      // SCREEN_INCHES keeps its earlier value.
      e.printStackTrace();
    }
    
    return dispParms;
  }
  
  public static boolean isCanUseAppBox() {
    return G.instance.getLicense().appBoxHasLicense() && Build.VERSION.SDK_INT > 14;
  }
  
  public static boolean isAppBoxWebkitMatchOS() {
    return Build.VERSION.SDK_INT > 14;
  }
  
  public static boolean isCanUseHtmlContent() {
    Locale loc = Locale.getDefault();
    boolean isJapanese = Locale.JAPAN.equals(loc) || Locale.JAPANESE.equals(loc);
    // Version components are compared numerically.
    boolean serverOk = GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION", ""), 4, 2);
    boolean allowHtmlSetting = G.instance.getSettings().getGeneral().getAllowHtmlContent().getValue();
    boolean canUseHtml = false;

    // With the server at version 4.2 or later and the setting on, API 16 and up allow HTML, API 15
    // allows it unless the locale is Japanese, and lower levels never do.
    if (serverOk && allowHtmlSetting && Build.VERSION.SDK_INT >= 16) {
      canUseHtml = true;
    } else if (serverOk && allowHtmlSetting && Build.VERSION.SDK_INT == 15 && !isJapanese) {
      //On API 15, HTML content is not used for Japanese locales.
      canUseHtml = true;
    } else {
      canUseHtml = false;
    }
    return canUseHtml;
  }
}
