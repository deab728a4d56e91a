/*
 * Describes a named field the server supports, with optional create, update and delete
 * descriptors, and writes them as XML for the server. Only the "name" key is read here; other
 * response keys go to the parent DmeItem.
 */
package dk.melvania.dme.supportedfields;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.sysinfo.CreateUpdateDeleteListBase;
import dk.melvania.dme.util.ObjectUtil;

import java.util.List;

public class SupportedField<E extends CreateUpdateDeleteListBase> extends DmeItem {
    private static final long serialVersionUID = -2724245556867530099L;

    public String name = "";
    public E create;           //objects matching to the fields if support for create, update, deletion is available.
    public E update;
    public E delete;
    public boolean enabled;
    public boolean sendField;

    public SupportedField() {}

    /**
     * Adds the new field to the given list as it is built.
     */
    protected SupportedField(List<SupportedField> list) {
        list.add(this);
    }

    public void readServerResponse(String name, String value) {
        if (name.equals("name")) this.name = value;
        else super.readServerResponse(name, value);
    }

    public void toServerXmlCreate(StringBuffer sb) {
        //nothing is sent unless the field supports create/update/delete
        if (create == null) return;

        sb.append("<create>");
        // The id is computed from the device terminal id joined with the field name, so it stays
        // the same for that pair.
        sb.append("<id>" + ObjectUtil.compute(G.instance.getDevice().terminalId + name) + "</id>");
        sb.append("<name>" + name + "</name>");

        sb.append("<method type=\"create\">");
        create.toServerXml(sb);
        sb.append("</method>");

        // Update and delete are written whenever create is set, so all three must be set together.
        sb.append("<method type=\"update\">");
        update.toServerXml(sb);
        sb.append("</method>");

        sb.append("<method type=\"delete\">");
        delete.deleteParamToServerXml(sb);
        sb.append("</method>");

        sb.append("</create>");
    }

    public void toServerXmlUpdate(StringBuffer sb) {
        // An update writes the same create block.
        toServerXmlCreate(sb);
    }

    public void toServerXmlDelete(StringBuffer sb) {
        super.toServerXmlDelete(sb);
    }
}
