/*
 * Packs the id, name and site of a room or resource into an encrypted byte array, and restores
 * them from one, using the app-wide encryption from G.instance. Both methods must keep the same
 * field order: id, name, site.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeInputStream;
import dk.melvania.dme.data.DmeOutputStream;
import dk.melvania.dme.exceptions.DmeIOException;

import java.io.IOException;

public class RoomAndResourceSerializer {

    /**
     * Writes id, name and site to an encrypted byte array.
     */
    public static byte[] writeDetails(RoomAndResource data) {
        DmeOutputStream out = new DmeOutputStream();
        try {
            out.dataOutputStream.writeUTF(data.getDmeId());
            // A null name or site is written as an empty string because writeUTF rejects null, so
            // readDetails gives "" back for it, not null.
            out.dataOutputStream.writeUTF(data.name != null ? data.name : "");
            out.dataOutputStream.writeUTF(data.site != null ? data.site : "");
            return G.instance.getEncryption().encrypt(out.getByteArray());
        } catch (IOException e) {
            throw new DmeIOException("Unable to write resource's details", e);
        } finally {
            out.close();
        }
    }


    /**
     * Reads id, name and site from an encrypted byte array.
     */
    public static void readDetails(RoomAndResource data, byte[] array) {
        // Null or empty input leaves data unchanged.
        if (array == null || array.length == 0) return;
        try {
            DmeInputStream in = new DmeInputStream(G.instance.getEncryption().decrypt(array));
            try {
                data.setDmeId(in.dataInputStream.readUTF());
                data.name = in.dataInputStream.readUTF();
                data.site = in.dataInputStream.readUTF();
            } catch (Exception e) {
                // A read failure blanks all three fields, so no mix of read and old values
                // remains.
                data.setDmeId("");
                data.name = "";
                data.site = "";
                e.printStackTrace();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Blanks the fields the same way when decryption or opening the stream fails.
            data.setDmeId("");
            data.name = "";
            data.site = "";
            e.printStackTrace();
        }
    }
}
