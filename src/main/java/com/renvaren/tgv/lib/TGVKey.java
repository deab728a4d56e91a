package com.renvaren.tgv.lib;

/**
 * Special keys passed to TGVApp.keyPress and keyRelease in place of a unicode character.
 *
 * BACKSPACE keeps its character code. The other keys use codes from the unicode private use area
 * (0xE000 onwards), so they are never taken for a character and are not below 32, which
 * TGVBase rejects. NONE is 0, which TGVBase never passes on.
 */
public enum TGVKey {
    NONE(0),
    BACKSPACE(8),
    BACK(0xE000),
    LEFT(0xE001),
    RIGHT(0xE002),
    UP(0xE003),
    DOWN(0xE004),
    DED_SELECT(0xE005),
    DED_ZOOM_IN(0xE006),
    DED_ZOOM_OUT(0xE007),
    SEARCH(0xE008),
    PAGEUP(0xE009),
    PAGEDOWN(0xE00A),
    HOME(0xE00B),
    END(0xE00C),
    SOFT_KEY_1(0xE00D);

    private final int value;

    private TGVKey(int value) {
        this.value = value;
    }

    /**
     * @return The key code passed to the native library.
     */
    public int getValue() {
        return value;
    }
}
