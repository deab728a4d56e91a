/*
 * Plain SimpleFormatter subclass that adds no behaviour of its own.
 */
package dk.melvania.dme.android.data;

import java.util.logging.SimpleFormatter;

public class DmeFormatter extends SimpleFormatter {

}
