package dk.melvania.dme.android.todo;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeInputStream;
import dk.melvania.dme.data.DmeOutputStream;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.util.StringUtil;

import java.io.IOException;

/**
 * Turns the fields of a ToDoItem into the encrypted "details" blob of the todos table and back.
 * The blob is a plain run of values with no count or version, so the field order is the format.
 */
public class ToDoSerializer {

	/**
	 * Returns null for a null item, otherwise the encrypted details.
	 */
	public static byte[] writeDetails(ToDoItem item) {
		if (item == null) {
			return null;
		}
		DmeOutputStream dmeOS = new DmeOutputStream();
		try {
			dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(item.getSubject()));
			dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(item.getDescription()));
			dmeOS.dataOutputStream.writeLong(item.getStartDateTime());
			dmeOS.dataOutputStream.writeLong(item.getDueDateTime());
			dmeOS.dataOutputStream.writeLong(item.getAlarmDateTime());
			dmeOS.dataOutputStream.writeInt(item.getStatus());
			dmeOS.dataOutputStream.writeInt(item.getPriority());
			dmeOS.dataOutputStream.writeBoolean(item.getPublicflag());

			return G.instance.getEncryption().encrypt(dmeOS.getByteArray());
		} catch (IOException e) {
			throw new DmeIOException("Unable to encrypt ToDo's details", e);
		} finally {
			dmeOS.close();
		}
	}

	/**
	 * Null or empty bytes leave the item unchanged. The reads must match writeDetails field for
	 * field.
	 */
	public static void readDetails(ToDoItem item, byte[] detailsBytes) {
		if (detailsBytes == null || detailsBytes.length == 0) {
			return;
		}
		DmeInputStream dmeIS = new DmeInputStream(G.instance.getEncryption().decrypt(detailsBytes));
		try {
			item.setSubject(dmeIS.dataInputStream.readUTF());
			item.setDescription(dmeIS.dataInputStream.readUTF());
			item.setStartDateTime(dmeIS.dataInputStream.readLong());
			item.setDuedatetime(dmeIS.dataInputStream.readLong());
			item.setAlarmdatetime(dmeIS.dataInputStream.readLong());
			item.setStatus(dmeIS.dataInputStream.readInt());
			item.setPriority(dmeIS.dataInputStream.readInt());
			item.setPublicflag(dmeIS.dataInputStream.readBoolean());
		} catch (IOException e) {
			throw new DmeIOException("Unable to read ToDo's details", e);
		} finally {
			dmeIS.close();
		}
	}
}
