package dk.melvania.dme.android.ui;

/**
 * Holder for the header area of the desktop. The desktop creates one; the header views of the
 * current layout are part of the toolbar, so it holds no views of its own.
 */
public class HeaderAreaHolder {
}
