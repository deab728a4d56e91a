/*
 * Converts calendar events to and from encrypted byte blocks: a header block (type, times,
 * timezone, subject) and a detail block (places, people, repeat rule, reply, proposal,
 * description). Each writer fills a DmeOutputStream field by field and passes the bytes through
 * G.instance's encryption; each reader decrypts and reads the same fields in the same order into
 * an existing event. The readOld methods read other, shorter layouts. Failures surface as the
 * unchecked DmeIOException.
 */
package dk.melvania.dme.calendar;

import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeInputStream;
import dk.melvania.dme.data.DmeOutputStream;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.exceptions.DmeSecurityException;
import dk.melvania.dme.util.StringUtil;

import java.io.IOException;

public class CalendarSerializer
{
	private static final String TAG = CalendarSerializer.class.getSimpleName();

	/**
	 * Layout: int type, three longs (start, end, alarm), then timezone and subject as writeUTF
	 * strings; e.g. a 3-character ASCII timezone and an empty subject give 4 + 24 + 5 + 2 = 35
	 * bytes before encryption.
	 */
	public static byte[] writeHeaders(CalendarEvent event)
	{
		DmeOutputStream os = null;
		try
		{
			os = new DmeOutputStream();
			os.dataOutputStream.writeInt(event.type.value);
			os.dataOutputStream.writeLong(event.startDateTime);
			os.dataOutputStream.writeLong(event.endDateTime);
			os.dataOutputStream.writeLong(event.alarmDateTime);
			os.dataOutputStream.writeUTF(event.timezone);
			
			// A null subject is stored as an empty string, so readHeaders gives back "" rather
			// than null for it.
			String subject = event.subject == null ? "" : event.subject;
			os.dataOutputStream.writeUTF(subject);

			byte[] buffer = os.getByteArray();

			buffer = G.instance.getEncryption().encrypt(buffer);

			return buffer;
		}
		catch (IOException e)
		{
			throw new DmeIOException("Unable to write calendar headers", e);
		}
		finally
		{
			// The stream is closed in finally whether writing and encryption succeeded or threw.
			if (os != null)
				os.close();
		}
	}

	/**
	 * Fills the given event in place; a null or empty buffer returns at once and leaves the event
	 * untouched.
	 */
	public static void readHeaders(CalendarEvent event, byte[] buffer)
	{
		if (buffer == null || buffer.length == 0)
			return;

		DmeInputStream is = null;
		try
		{
			is = new DmeInputStream(G.instance.getEncryption().decrypt(buffer));
			
			// Field order must match writeHeaders exactly, since the block has no tags and any
			// shift would misread every later value.
			event.type.value = is.dataInputStream.readInt();
			event.startDateTime = is.dataInputStream.readLong();
			event.endDateTime = is.dataInputStream.readLong();
			event.alarmDateTime = is.dataInputStream.readLong();
			event.timezone = is.dataInputStream.readUTF();

			event.subject = is.dataInputStream.readUTF();

		}
		catch (Exception e)
		{
			// The catch takes any exception, decryption errors included, and rethrows
			// DmeIOException without the cause.
			throw new DmeIOException("Unable to read calendar headers");
		}
		finally
		{
			if (is != null)
				is.close();
		}
	}

	/**
	 * Detail layout, in order: location, rooms, resources, three participant lists, chair,
	 * delegee, comment, repeat rule (type, interval, occurrence, end date, exceptions), actions
	 * string, chair flag, reply and busy codes, public flag, proposed start, end and zone, then
	 * description.
	 */
	public static byte[] writeDetails(CalendarEvent event)
	{
		DmeOutputStream os = null;
		try
		{
			os = new DmeOutputStream();
			String location = event.location == null ? "" : event.location;
			os.dataOutputStream.writeUTF(location);

			String rooms = event.rooms == null ? "" : event.rooms;
			os.dataOutputStream.writeUTF(rooms);

			String resources = event.resources == null ? "" : event.resources;
			os.dataOutputStream.writeUTF(resources);

			// Participant lists, comment and description go through StringUtil.cutStringTo64K
			// because writeUTF throws once the encoded string exceeds 65535 bytes, which here
			// would become a DmeIOException.
			os.dataOutputStream.writeUTF(StringUtil.cutStringTo64K(event.requiredParticipants));
			os.dataOutputStream.writeUTF(StringUtil.cutStringTo64K(event.optionalParticipants));
			os.dataOutputStream.writeUTF(StringUtil.cutStringTo64K(event.fyiParticipants));

			String chair = event.chair == null ? "" : event.chair;
			os.dataOutputStream.writeUTF(chair);

			String delegee = event.delegee == null ? "" : event.delegee;
			os.dataOutputStream.writeUTF(delegee);

			os.dataOutputStream.writeUTF(StringUtil.cutStringTo64K(event.comment));
			os.dataOutputStream.writeInt(event.rpt_type);
			os.dataOutputStream.writeInt(event.rpt_interval);
			os.dataOutputStream.writeUTF(event.rpt_occur);
			os.dataOutputStream.writeLong(event.rpt_enddate);
			os.dataOutputStream.writeUTF(event.rpt_exceptions);

			os.dataOutputStream.writeUTF(event.actions.getValue());

			os.dataOutputStream.writeBoolean(event.isChair);
			os.dataOutputStream.writeInt(event.response.value);
			os.dataOutputStream.writeInt(event.busyType.value);
			os.dataOutputStream.writeBoolean(event.publicflag);

			os.dataOutputStream.writeLong(event.proposedStartTime);
			os.dataOutputStream.writeLong(event.proposedEndTime);
			os.dataOutputStream.writeUTF(event.proposedTimeZone);

			os.dataOutputStream.writeUTF(StringUtil.cutStringTo64K(event.description));

			byte[] buffer = os.getByteArray();

			buffer = G.instance.getEncryption().encrypt(buffer);

			return buffer;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new DmeIOException("Unable to write calendar's description", e);
		}
		finally
		{
			if (os != null)
				os.close();
		}
	}

	/**
	 * Mirrors writeDetails field for field; a null or empty buffer leaves the event unchanged.
	 * Only IOException is wrapped, so other runtime exceptions pass through as they are.
	 */
	public static void readDetails(CalendarEvent event, byte[] buffer)
	{
		if (buffer == null || buffer.length == 0)
			return;

		DmeInputStream is = null;
		try
		{
			is = new DmeInputStream(G.instance.getEncryption().decrypt(buffer));

			event.location = is.dataInputStream.readUTF();
			event.rooms = is.dataInputStream.readUTF();
			event.resources = is.dataInputStream.readUTF();
			event.requiredParticipants = is.dataInputStream.readUTF();
			event.optionalParticipants = is.dataInputStream.readUTF();
			event.fyiParticipants = is.dataInputStream.readUTF();

			event.chair = is.dataInputStream.readUTF();
			event.delegee = is.dataInputStream.readUTF();
			event.comment = is.dataInputStream.readUTF();

			event.rpt_type = is.dataInputStream.readInt();
			event.rpt_interval = is.dataInputStream.readInt();
			event.rpt_occur = is.dataInputStream.readUTF();
			event.rpt_enddate = is.dataInputStream.readLong();
			event.rpt_exceptions = is.dataInputStream.readUTF();

			// The actions object is rebuilt from its string form via setValue.
			String action = is.dataInputStream.readUTF();
			event.actions.setValue(action);

			event.isChair = is.dataInputStream.readBoolean();
			event.response.value = is.dataInputStream.readInt();
			event.busyType.value = is.dataInputStream.readInt();
			event.publicflag = is.dataInputStream.readBoolean();

			event.proposedStartTime = is.dataInputStream.readLong();
			event.proposedEndTime = is.dataInputStream.readLong();
			event.proposedTimeZone = is.dataInputStream.readUTF();

			event.description = is.dataInputStream.readUTF();
		}
		catch (IOException e)
		{
			throw new DmeIOException("Unable to read calendar details.");
		}
		finally
		{
			if (is != null)
				is.close();
		}
	}

	/**
	 * Reads a block holding only a subject string; DmeSecurityException is logged and rethrown as
	 * is, so callers can tell it apart from the DmeIOException used for read failures.
	 */
	public static void readOldSubject(CalendarEvent event, byte[] buffer)
	{
		if (buffer == null || buffer.length == 0)
			return;

		DmeInputStream is = null;
		try
		{
			is = new DmeInputStream(G.instance.getEncryption().decrypt(buffer));

			event.subject = is.dataInputStream.readUTF();
		}
		catch (DmeSecurityException e)
		{
			Log.e(TAG, "readSubject: DmeSecurityException");
			throw e;
		}
		catch (IOException e)
		{
			throw new DmeIOException("Unable read calendar's subject");
		}
		finally
		{
			if (is != null)
				is.close();
		}
	}

	/**
	 * Treats the whole buffer, after encryptStreamIntoBytes with false, as raw UTF-8 text rather
	 * than a length-prefixed writeUTF string; there is no stream to close here.
	 */
	public static void readOldDescription(CalendarEvent event, byte[] buffer)
	{
		if (buffer == null || buffer.length == 0)
			return;

		try
		{
			byte[] decrypted = G.instance.getEncryption().encryptStreamIntoBytes(buffer, false); 
			event.description = new String(decrypted,"UTF-8");


		}
		catch (IOException e)
		{
			throw new DmeIOException("Unable to read calendar's description");
		}
	}

	/**
	 * Reads only the first nine strings of the current detail layout, location through comment,
	 * leaving repeat, reply, proposal and description fields as they were.
	 */
	public static void readOldDetails(CalendarEvent event, byte[] buffer)
	{
		if (buffer == null || buffer.length == 0)
			return;

		DmeInputStream is = null;
		try
		{
			is = new DmeInputStream(G.instance.getEncryption().decrypt(buffer));


			event.location = is.dataInputStream.readUTF();
			event.rooms = is.dataInputStream.readUTF();
			event.resources = is.dataInputStream.readUTF();
			event.requiredParticipants = is.dataInputStream.readUTF();
			event.optionalParticipants = is.dataInputStream.readUTF();
			event.fyiParticipants = is.dataInputStream.readUTF();

			event.chair = is.dataInputStream.readUTF();
			event.delegee = is.dataInputStream.readUTF();
			event.comment = is.dataInputStream.readUTF();
		}
		catch (DmeSecurityException e)
		{
			Log.e(TAG, "readOldDetails: SecurityException");
			throw e;
		}
		catch (IOException e)
		{
			throw new DmeIOException("Unable read calendar's description");
		}
		finally
		{
			if (is != null)
				is.close();
		}
	}

	/**
	 * Reads a reply code followed by a comment; all other fields of the event keep their values.
	 */
	public static void readOldDeletedDetails(CalendarEvent event, byte[] buffer)
	{
		if (buffer == null || buffer.length == 0)
			return;

		DmeInputStream is = null;
		try
		{
			is = new DmeInputStream(G.instance.getEncryption().decrypt(buffer));


			event.response.value = is.dataInputStream.readInt();
			event.comment = is.dataInputStream.readUTF();

		}
		catch (DmeSecurityException e)
		{
			Log.e(TAG, "readOldDeletedDetails: DmeSecurityException");
			throw e;
		}
		catch (IOException e)
		{
			throw new DmeIOException("Unable read calendar's deleted details");
		}
		finally
		{
			if (is != null)
				is.close();
		}
	}
}
