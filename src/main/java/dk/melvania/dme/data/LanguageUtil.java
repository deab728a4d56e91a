package dk.melvania.dme.data;

import java.util.Locale;

/**
 * Language of the phone and the language DME uses towards the server.
 */
public class LanguageUtil {

	/**
	 * Languages the DME client is translated into; the first is the fallback.
	 */
	private static final String[] SUPPORTED_LANGUAGES = { "en", "da", "ja" };

	/**
	 * @return the phone's locale, e.g. "en_US" or "ja_JP"
	 */
	public static String getSystemLanguage() {
		return Locale.getDefault().toString();
	}

	/**
	 * @return the two-letter language code of the phone when DME supports it, else English
	 */
	public static String getLanguageSupportedByDme() {
		String language = Locale.getDefault().getLanguage();
		if (language != null) {
			language = language.toLowerCase(Locale.US);
			for (String supported : SUPPORTED_LANGUAGES) {
				if (supported.equals(language)) return supported;
			}
		}
		return SUPPORTED_LANGUAGES[0];
	}
}
