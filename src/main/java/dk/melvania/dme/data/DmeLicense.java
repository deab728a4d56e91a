/*
 * Answers whether each sync or search feature may be offered or used. Each answer combines the
 * full-version flag and the supported-field switches held by the global G instance with the
 * matching user setting, and nothing is cached, so every call reads the current values.
 */
package dk.melvania.dme.data;

import dk.melvania.dme.G;

public class DmeLicense
{

    /**
     * HasLicense only needs the setting's block to be visible, so the feature can be shown even
     * when the user has switched it off. The matching Allowed method also needs the value to be
     * true.
     */
    public boolean emailSyncHasLicense()
    {
        return G.instance.getSupportedField().email.enabled && G.instance.isFullVersion && !G.instance.getSettings().getEmail().getSyncEnabled().block.isHidden();
    }

    public boolean emailSyncAllowed()
    {
        return G.instance.isFullVersion && G.instance.getSupportedField().email.enabled && G.instance.getSettings().getEmail().getSyncEnabled().valueIsTrueBlockNotHidden();
    }

    public boolean contactSyncHasLicense()
    {
        return G.instance.isFullVersion && G.instance.getSupportedField().addressBook.enabled && !G.instance.getSettings().getContact().getSyncEnabled().block.isHidden();
    }

    public boolean contactSyncAllowed()
    {
        return G.instance.isFullVersion && G.instance.getSupportedField().addressBook.enabled && G.instance.getSettings().getContact().getSyncEnabled().valueIsTrueBlockNotHidden();
    }


    public boolean calendarSyncHasLicense()
    {
        return G.instance.isFullVersion && G.instance.getSupportedField().calendar.enabled && !G.instance.getSettings().getCalendar().getSyncEnabled().block.isHidden();
    }

    public boolean calendarSyncAllowed()
    {
        return G.instance.isFullVersion && G.instance.getSupportedField().calendar.enabled && G.instance.getSettings().getCalendar().getSyncEnabled().valueIsTrueBlockNotHidden();
    }



    public boolean todoSyncHasLicense()
    {
        return G.instance.isFullVersion && G.instance.getSupportedField().todos.enabled && !G.instance.getSettings().getToDo().getSyncEnabled().block.isHidden();
    }

    public boolean todoSyncAllowed()
    {
        return G.instance.isFullVersion && G.instance.getSupportedField().todos.enabled && G.instance.getSettings().getToDo().getSyncEnabled().valueIsTrueBlockNotHidden();
    }





    public boolean searchGabHasLicense()
    {
        // Unlike the sync checks, GAB search uses the allow-search setting's value rather than
        // whether its block is hidden.
        return G.instance.isFullVersion && G.instance.getSupportedField().addressBookSearch.enabled && G.instance.getSettings().getGabSettings().getAllowGabSearch().getValue();
    }

    public boolean searchEmailsHasLicense()
    {
        // Follows email sync, so email search is licensed exactly when email sync is.
        return G.instance.isFullVersion && emailSyncHasLicense();
    }

    public boolean appBoxHasLicense()
    {
        // Depends only on the app box setting, with no full-version or supported-field check.
        return G.instance.getSettings().getGeneral().getAppBoxEnabled().getValue();
    }



}
