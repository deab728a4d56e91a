/*
 * Stand-in for a network printer (a device), for tests: on one loopback address it answers
 * SNMPv1 GET and GETNEXT requests (community "public") from its table of MIB objects, and takes
 * print jobs on a raw TCP port (like port 9100), keeping the bytes of each connection. Its
 * prtChannelInformation names that raw port ("Port=N"), as a printer reports its port 9100 channel.
 */
package dk.melvania.stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NetworkPrinter implements Closeable {
	private final DatagramSocket snmpSocket;
	private final ServerSocket rawSocket;
	/** MIB objects by OID, in OID order: Long for integers, String for octet strings. */
	private final TreeMap<int[], Object> mib = new TreeMap<int[], Object>(NetworkPrinter::compareOid);
	private final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<byte[]>();

	/**
	 * @param address the loopback address the printer answers on
	 * @param sysName its name
	 * @param deviceId its IEEE 1284 device ID
	 */
	public NetworkPrinter(String address, String sysName, String makeModel, String deviceId) throws IOException {
		InetAddress addr = InetAddress.getByName(address);
		snmpSocket = new DatagramSocket(new InetSocketAddress(addr, 0));
		rawSocket = new ServerSocket();
		rawSocket.bind(new InetSocketAddress(addr, 0));

		put("1.3.6.1.2.1.1.1.0", makeModel + " network printer");	// sysDescr
		put("1.3.6.1.2.1.1.5.0", sysName);					// sysName
		put("1.3.6.1.2.1.1.6.0", "Loopback");				// sysLocation
		put("1.3.6.1.2.1.25.3.2.1.3.1", makeModel);			// hrDeviceDescr
		put("1.3.6.1.2.1.25.3.5.1.1.1", 3L);					// hrPrinterStatus idle
		put("1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1", deviceId);	// ppmPrinterIEEE1284DeviceId
		put("1.3.6.1.2.1.43.10.2.1.2.1.1", 4L);				// prtMarkerMarkTech laser
		put("1.3.6.1.2.1.43.10.2.1.6.1.1", 1L);				// prtMarkerProcessColorants
		put("1.3.6.1.2.1.43.13.4.1.9.1.1", 5L);				// prtMediaPathType simplex
		put("1.3.6.1.2.1.43.13.4.1.9.1.2", 3L);				// prtMediaPathType long edge duplex
		put("1.3.6.1.2.1.43.14.1.1.2.1.1", 8L);				// prtChannelType LPD
		put("1.3.6.1.2.1.43.14.1.1.2.1.2", 11L);				// prtChannelType port 9100
		put("1.3.6.1.2.1.43.14.1.1.9.1.1", "Queue=lp");		// prtChannelInformation
		put("1.3.6.1.2.1.43.14.1.1.9.1.2", "Port=" + rawSocket.getLocalPort());
		put("1.3.6.1.2.1.43.15.1.1.2.1.1", 3L);				// prtInterpreterLangFamily PCL
		put("1.3.6.1.2.1.43.15.1.1.2.1.2", 5L);				// PJL

		Thread snmp = new Thread(this::serveSnmp, "printer-snmp");
		snmp.setDaemon(true);
		snmp.start();
		Thread raw = new Thread(this::serveRaw, "printer-raw");
		raw.setDaemon(true);
		raw.start();
	}

	public int snmpPort() {
		return snmpSocket.getLocalPort();
	}

	/** @return the bytes of the next connection to the raw port, once it is closed, or null */
	public byte[] takeJob(long timeoutMs) throws InterruptedException {
		return jobs.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close() {
		snmpSocket.close();
		try {
			rawSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void put(String oid, Object value) {
		mib.put(parseOid(oid), value);
	}

	private void serveRaw() {
		while (!rawSocket.isClosed()) {
			try (Socket s = rawSocket.accept(); InputStream in = s.getInputStream()) {
				ByteArrayOutputStream job = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) >= 0)
					job.write(buf, 0, n);
				if (job.size() > 0)
					jobs.add(job.toByteArray());
			} catch (IOException e) {
				// closed, or the peer went away
			}
		}
	}

	private void serveSnmp() {
		byte[] buf = new byte[4096];
		while (!snmpSocket.isClosed()) {
			try {
				DatagramPacket req = new DatagramPacket(buf, buf.length);
				snmpSocket.receive(req);
				byte[] resp = answer(buf, req.getLength());
				if (resp != null)
					snmpSocket.send(new DatagramPacket(resp, resp.length, req.getSocketAddress()));
			} catch (SocketException e) {
				return;
			} catch (IOException | RuntimeException e) {
				// not an SNMP request: no answer
			}
		}
	}

	/** SNMPv1: a missing object (or the end of the MIB for GETNEXT) is error noSuchName (2). */
	private byte[] answer(byte[] data, int length) {
		int[] pos = {0};
		int msgEnd = enter(data, pos, 0x30);
		long version = toLong(read(data, pos, 0x02));
		byte[] community = read(data, pos, 0x04);
		int type = data[pos[0]] & 0xff;
		if (version != 0 || !"public".equals(new String(community)) || (type != 0xA0 && type != 0xA1))
			return null;
		enter(data, pos, type);
		byte[] id = read(data, pos, 0x02);
		read(data, pos, 0x02);
		read(data, pos, 0x02);
		int listEnd = enter(data, pos, 0x30);
		ArrayList<int[]> oids = new ArrayList<int[]>();
		while (pos[0] < listEnd) {
			enter(data, pos, 0x30);
			oids.add(decodeOid(read(data, pos, 0x06)));
			skip(data, pos);
		}
		if (pos[0] > msgEnd)
			return null;

		int error = 0;
		int errorIndex = 0;
		ByteArrayOutputStream varbinds = new ByteArrayOutputStream();
		for (int i = 0; i < oids.size(); i++) {
			int[] oid = oids.get(i);
			Map.Entry<int[], Object> entry = type == 0xA0 ? (mib.containsKey(oid) ? new java.util.AbstractMap.SimpleEntry<int[], Object>(oid, mib.get(oid)) : null)
					: mib.higherEntry(oid);
			ByteArrayOutputStream vb = new ByteArrayOutputStream();
			if (entry == null) {
				error = 2;
				errorIndex = i + 1;
				tlv(vb, 0x06, encodeOid(oid));
				tlv(vb, 0x05, new byte[0]);
			} else {
				tlv(vb, 0x06, encodeOid(entry.getKey()));
				Object value = entry.getValue();
				if (value instanceof Long)
					tlv(vb, 0x02, encodeInt((Long) value));
				else
					tlv(vb, 0x04, ((String) value).getBytes());
			}
			tlv(varbinds, 0x30, vb.toByteArray());
		}
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		tlv(pdu, 0x02, id);
		tlv(pdu, 0x02, encodeInt(error));
		tlv(pdu, 0x02, encodeInt(errorIndex));
		tlv(pdu, 0x30, varbinds.toByteArray());
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		tlv(msg, 0x02, encodeInt(0));
		tlv(msg, 0x04, community);
		tlv(msg, 0xA2, pdu.toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, 0x30, msg.toByteArray());
		return out.toByteArray();
	}

	//---------------------------------------------------------------- BER

	/** Reads a tag and length; leaves pos at the contents. @return the end of the contents */
	private static int enter(byte[] data, int[] pos, int tag) {
		if ((data[pos[0]] & 0xff) != tag)
			throw new IllegalArgumentException("unexpected tag");
		pos[0]++;
		int len = data[pos[0]++] & 0xff;
		if (len > 0x80) {
			int n = len & 0x7f;
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (data[pos[0]++] & 0xff);
		}
		return pos[0] + len;
	}

	private static byte[] read(byte[] data, int[] pos, int tag) {
		int end = enter(data, pos, tag);
		byte[] value = java.util.Arrays.copyOfRange(data, pos[0], end);
		pos[0] = end;
		return value;
	}

	private static void skip(byte[] data, int[] pos) {
		read(data, pos, data[pos[0]] & 0xff);
	}

	private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag);
		if (value.length < 0x80) {
			out.write(value.length);
		} else {
			out.write(0x82);
			out.write(value.length >> 8);
			out.write(value.length & 0xff);
		}
		out.write(value, 0, value.length);
	}

	private static byte[] encodeInt(long value) {
		return java.math.BigInteger.valueOf(value).toByteArray();
	}

	private static long toLong(byte[] value) {
		return new java.math.BigInteger(value).longValue();
	}

	private static int[] parseOid(String oid) {
		String[] parts = oid.split("\\.");
		int[] arcs = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			arcs[i] = Integer.parseInt(parts[i]);
		return arcs;
	}

	private static byte[] encodeOid(int[] arcs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(arcs[0] * 40 + arcs[1]);
		for (int i = 2; i < arcs.length; i++) {
			int arc = arcs[i];
			int shift = 0;
			while ((arc >>> (7 * (shift + 1))) != 0)
				shift++;
			for (int s = shift; s >= 0; s--)
				out.write(((arc >>> (7 * s)) & 0x7f) | (s > 0 ? 0x80 : 0));
		}
		return out.toByteArray();
	}

	private static int[] decodeOid(byte[] value) {
		ArrayList<Integer> arcs = new ArrayList<Integer>();
		arcs.add((value[0] & 0xff) / 40);
		arcs.add((value[0] & 0xff) % 40);
		int arc = 0;
		for (int i = 1; i < value.length; i++) {
			arc = (arc << 7) | (value[i] & 0x7f);
			if ((value[i] & 0x80) == 0) {
				arcs.add(arc);
				arc = 0;
			}
		}
		int[] r = new int[arcs.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = arcs.get(i);
		return r;
	}

	private static int compareOid(int[] a, int[] b) {
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			if (a[i] != b[i])
				return Integer.compare(a[i], b[i]);
		}
		return Integer.compare(a.length, b.length);
	}
}
