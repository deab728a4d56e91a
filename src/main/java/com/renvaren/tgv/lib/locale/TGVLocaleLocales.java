package com.renvaren.tgv.lib.locale;

/**
 * Locales the native library supports, passed to it as RFC 3066 language tags.
 */
public enum TGVLocaleLocales {
    ARABIC("ar"),
    BEGALI_INDIA("bn-IN"),
    CHINESE_CHINA("zh-CN"),
    CHINESE_TAIWAN("zh-TW"),
    CROATIAN_CROATIA("hr-HR"),
    CZECH_CZECH_REPUBLIC("cs-CZ"),
    DANISH_DENMARK("da-DK"),
    DUTCH_THE_NETHERLANDS("nl-NL"),
    ENGLISH_UNITED_KINGDOM("en-GB"),
    ENGLISH_UNITED_STATES("en-US"),
    FINNISH_FINLAND("fi-FI"),
    FRENCH_CANADA("fr-CA"),
    FRENCH_FRANCE("fr-FR"),
    GERMAN_GERMANY("de-DE"),
    GREEK_GREECE("el-GR"),
    GUJARATI_INDIA("gu-IN"),
    HEBREW_ISRAEL("he-IL"),
    HINDI_INDIA("hi-IN"),
    HUNGARIAN_HUNGARY("hu-HU"),
    ITALIAN_ITALY("it-IT"),
    JAPANESE_JAPAN("ja-JP"),
    KANNADA_INDIA("kn-IN"),
    KOREAN_KOREA("ko-KR"),
    MALAYALAM_INDIA("ml-IN"),
    MARATHI_INDIA("mr-IN"),
    NORWEGIAN("no"),
    POLISH_POLAND("pl-PL"),
    PORTUGUESE_BRAZIL("pt-BR"),
    PORTUGUESE_PORTUGAL("pt-PT"),
    PUNJABI_INDIA("pa-IN"),
    ROMANIAN_ROMANIA("ro-RO"),
    RUSSIAN_RUSSIA("ru-RU"),
    SLOVAK_SLOVAKIA("sk-SK"),
    SPANISH_MEXICO("es-MX"),
    SPANISH_SPAIN("es-ES"),
    SWEDISH_SWEDEN("sv-SE"),
    TAMIL_INDIA("ta-IN"),
    TELUGU_INDIA("te-IN"),
    THAI_THAILAND("th-TH"),
    TURKISH_TURKEY("tr-TR"),
    UKRAINIAN_UKRAINE("uk-UA"),
    VIETNAMESE_VIETNAM("vi-VN");

    private final String tag;

    private TGVLocaleLocales(String tag) {
        this.tag = tag;
    }

    /**
     * @return The RFC 3066 tag of the locale, for example "en-GB".
     */
    public String toRFC3066Format() {
        return tag;
    }
}
