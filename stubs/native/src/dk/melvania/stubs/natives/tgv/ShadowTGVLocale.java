/*
 * Stand-in for the native side of com.renvaren.tgv.lib.locale.TGVLocale (see TGVEngine): the
 * locale settings are taken; the stand-in engine shows no text of its own.
 */
package dk.melvania.stubs.natives.tgv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.renvaren.tgv.lib.locale.TGVLocale", isInAndroidSdk = false)
public class ShadowTGVLocale {

    @Implementation
    protected int nativeSet(String strLocale) {
        return 1;
    }

    @Implementation
    protected int nativeSetFromLocaleId(int localeId) {
        return 1;
    }

    @Implementation
    protected int nativeSetNumberConventions(String strThousandSeparator, String strDecimalSeparator,
            String strGroupSeparator) {
        return 1;
    }

    @Implementation
    protected int nativeSetUtcDifference(int hours, int minutes) {
        return 1;
    }

    @Implementation
    protected int nativeSetDateStrings(String strDateFormat, String strTimeFormat, String strPmStr,
            String strAmStr, String[] arrayLongDayNames, String[] arrayShortDayNames,
            String[] arrayLongMonthNames, String[] arrayShortMonthNames, String[] arrayLongAmPmNames) {
        return 1;
    }
}
