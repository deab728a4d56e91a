/*
 * Android subclass of DmeLoginLogic that adds nothing of its own.
 */
package dk.melvania.dme.android.data;

import dk.melvania.dme.data.DmeLoginLogic;

public class DmeLoginLogicAndroid extends DmeLoginLogic {

}
