/*
 * A user for MDM mode whose name always comes from the general settings, who has no password, and
 * who is never logged out.
 */
package dk.melvania.dme.mdm.data;

import dk.melvania.dme.G;
import dk.melvania.dme.data.User;

public class MDMUser extends User {
    @Override
    public String getName() {
        return G.instance.getSettings().getGeneral().getUserName().getValue();
    }

    @Override
    public String getPassword() {
        return "";
    }

    @Override
    public boolean isLoggedIn() {
        // an MDM user is always logged in
        return true;
    }
}
