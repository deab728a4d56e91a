package com.renvaren.tgv.lib;

/**
 * Editing commands passed to TGVApp.keyPress and keyRelease in place of a unicode character.
 *
 * The commands use codes from the unicode private use area (0xE100 onwards), apart from the
 * {@link TGVKey} codes. NONE is 0, which TGVBase never passes on.
 */
public enum TGVCommand {
    NONE(0),
    SelectionDocStart(0xE100),
    SelectionDocEnd(0xE101),
    DocStart(0xE102),
    DocEnd(0xE103),
    CUT(0xE104),
    COPY(0xE105),
    PASTE(0xE106),
    UNDO(0xE107),
    REDO(0xE108),
    SEARCH(0xE109),
    SAVE(0xE10A),
    SelectionLineStart(0xE10B),
    SelectionLineEnd(0xE10C),
    SelectionLineUp(0xE10D),
    SelectionLineDown(0xE10E),
    SelectionCharBack(0xE10F),
    SelectionCharForward(0xE110);

    private final int value;

    private TGVCommand(int value) {
        this.value = value;
    }

    /**
     * @return The key code passed to the native library.
     */
    public int getValue() {
        return value;
    }
}
