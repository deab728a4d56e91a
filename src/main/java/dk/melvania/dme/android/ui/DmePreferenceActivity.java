/*
 * An empty PreferenceActivity subclass with no behaviour of its own.
 */
package dk.melvania.dme.android.ui;

import android.preference.PreferenceActivity;

public class DmePreferenceActivity extends PreferenceActivity {
}
