/*
 * Stand-in for the EG network search library's SNMP client (com.eg.android.NetSearch.SNMP).
 * Only the members AnPrint calls. It asks the device at the address with SNMPv1 GET and GETNEXT
 * requests (community "public", UDP port 161, or the port in the system property "snmp.port")
 * and answers from what the device returns for the MIB-II system group, the Host Resources MIB,
 * the Printer MIB (RFC 3805) and the PWG port monitor MIB. The printer search is one GET of
 * sysName sent to the broadcast address.
 */
package com.eg.android.NetSearch;

import com.eg.android.prtdrv.PrtDrv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class SNMP {
	private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
	private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
	private static final String SYS_LOCATION = "1.3.6.1.2.1.1.6.0";
	private static final String HR_DEVICE_DESCR = "1.3.6.1.2.1.25.3.2.1.3.1";
	private static final String HR_PRINTER_STATUS = "1.3.6.1.2.1.25.3.5.1.1.1";
	private static final String PPM_PRINTER_DEVICE_ID = "1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1";
	private static final String PRT_MARKER_MARK_TECH = "1.3.6.1.2.1.43.10.2.1.2.1.1";
	private static final String PRT_MARKER_COLORANTS = "1.3.6.1.2.1.43.10.2.1.6.1.1";
	private static final String PRT_MEDIA_PATH_TYPE = "1.3.6.1.2.1.43.13.4.1.9.1";
	private static final String PRT_CHANNEL_TYPE = "1.3.6.1.2.1.43.14.1.1.2.1";
	private static final String PRT_CHANNEL_INFORMATION = "1.3.6.1.2.1.43.14.1.1.9.1";
	private static final String PRT_INTERPRETER_LANG_FAMILY = "1.3.6.1.2.1.43.15.1.1.2.1";

	private static final int LANG_PCL = 3;
	private static final int LANG_PCLXL = 47;
	private static final int MEDIA_PATH_LONG_EDGE_DUPLEX = 3;
	private static final int MEDIA_PATH_SHORT_EDGE_DUPLEX = 4;
	private static final int CH_PORT9100 = 11;
	private static final int CH_APPSOCKET = 12;
	private static final int RAW_PORT = 9100;

	private static final int PDU_GET = 0xA0;
	private static final int PDU_GETNEXT = 0xA1;
	private static final int PDU_RESPONSE = 0xA2;
	private static final String COMMUNITY = "public";
	private static final int TIMEOUT = 1000;
	private static final int RETRIES = 2;
	private static final int SEARCH_TIME = 3000;
	private static final int MAX_WALK = 64;

	private final int agentPort = Integer.getInteger("snmp.port", 161);
	private int requestId = (int) (System.nanoTime() & 0x3fffffff);
	private final List<EGPRINTERINFO> found = new ArrayList<EGPRINTERINFO>();
	private volatile boolean searchCancelled;

	public class EGPRINTERINFO {
		public String ip;
		public String sysName;
		public String sysDescrition;
		public String MakeModel;
		public String deviceId;

		public EGPRINTERINFO(String ip, String sysName, String sysDescrition, String makeModel, String deviceId, String location) {
			this.ip = ip;
			this.sysName = sysName;
			this.sysDescrition = sysDescrition;
			this.MakeModel = makeModel;
			this.deviceId = deviceId;
		}
	}

	/** The printer's answer to hrPrinterStatus. */
	public static class EGPRINTERSTS {
	}

	/** The raw (port 9100 / AppSocket) channel of the printer. */
	public static class EGPort9100Info {
		public int port;
	}

	public String GetSystemName(String ip) {
		return getString(ip, SYS_NAME);
	}

	public String GetSystemDescription(String ip) {
		return getString(ip, SYS_DESCR);
	}

	public String GetDeviceLocation(String ip) {
		return getString(ip, SYS_LOCATION);
	}

	public String GetMakeModel(String ip) {
		return getString(ip, HR_DEVICE_DESCR);
	}

	public String GetDeviceID(String ip) {
		return getString(ip, PPM_PRINTER_DEVICE_ID);
	}

	/** @return the status, or null when the device does not answer */
	public EGPRINTERSTS GetPrinterStatus(String ip) {
		return get(ip, HR_PRINTER_STATUS) instanceof Long ? new EGPRINTERSTS() : null;
	}

	/** @return 1 when an interpreter speaks PCL or PCL XL, else 0 */
	public int isPCLSupported(String ip) {
		for (Object[] vb : walk(ip, PRT_INTERPRETER_LANG_FAMILY)) {
			int lang = toInt(vb[1]);
			if (lang == LANG_PCL || lang == LANG_PCLXL)
				return 1;
		}
		return 0;
	}

	/** @return prtMarkerMarkTech of the first marker, 0 when not answered */
	public int GetMarkerTechSupported(String ip) {
		return toInt(get(ip, PRT_MARKER_MARK_TECH));
	}

	/** @return 1 for more than one colorant, 0 for one, -1 when not answered */
	public int isColorSupported(String ip) {
		Object colorants = get(ip, PRT_MARKER_COLORANTS);
		if (!(colorants instanceof Long))
			return -1;
		return ((Long) colorants) > 1 ? 1 : 0;
	}

	/** @return 1 when a media path prints duplex, 0 when none does, -1 when not answered */
	public int isDuplexSupported(String ip) {
		List<Object[]> paths = walk(ip, PRT_MEDIA_PATH_TYPE);
		if (paths.isEmpty())
			return -1;
		for (Object[] vb : paths) {
			int type = toInt(vb[1]);
			if (type == MEDIA_PATH_LONG_EDGE_DUPLEX || type == MEDIA_PATH_SHORT_EDGE_DUPLEX)
				return 1;
		}
		return 0;
	}

	/**
	 * Looks for a port 9100 or AppSocket channel; its port is the "Port" keyword of
	 * prtChannelInformation, 9100 when not given.
	 * @return the channel, or null when the printer reports none
	 */
	public EGPort9100Info get9100PortInfo(String ip) {
		for (Object[] vb : walk(ip, PRT_CHANNEL_TYPE)) {
			int type = toInt(vb[1]);
			if (type != CH_PORT9100 && type != CH_APPSOCKET)
				continue;
			String index = ((String) vb[0]).substring(PRT_CHANNEL_TYPE.length());
			EGPort9100Info info = new EGPort9100Info();
			info.port = RAW_PORT;
			String channelInfo = getString(ip, PRT_CHANNEL_INFORMATION + index);
			if (channelInfo != null) {
				for (String line : channelInfo.split("\n")) {
					String[] kv = line.trim().split("=", 2);
					if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("Port")) {
						try {
							info.port = Integer.parseInt(kv[1].trim());
						} catch (NumberFormatException e) {
							info.port = RAW_PORT;
						}
					}
				}
			}
			return info;
		}
		return null;
	}

	/**
	 * Broadcasts a GET of sysName and collects the devices that answer within 3 seconds.
	 * @return the number of devices found
	 */
	public int FindNetPrinter() {
		searchCancelled = false;
		synchronized (found) {
			found.clear();
		}
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			int id = nextRequestId();
			byte[] req = encodeRequest(PDU_GET, id, new String[] {SYS_NAME});
			socket.send(new DatagramPacket(req, req.length, InetAddress.getByName("255.255.255.255"), agentPort));
			long end = System.currentTimeMillis() + SEARCH_TIME;
			byte[] buf = new byte[4096];
			while (!searchCancelled) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					break;
				socket.setSoTimeout((int) Math.min(left, 250));
				DatagramPacket resp = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(resp);
				} catch (SocketTimeoutException e) {
					continue;
				}
				List<Object[]> vbs = decodeResponse(resp.getData(), resp.getLength(), id);
				if (vbs == null || vbs.isEmpty())
					continue;
				String ip = resp.getAddress().getHostAddress();
				synchronized (found) {
					boolean known = false;
					for (EGPRINTERINFO info : found)
						known |= info.ip.equals(ip);
					if (!known)
						found.add(new EGPRINTERINFO(ip, asString(vbs.get(0)[1]), null, null, null, null));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (socket != null)
				socket.close();
		}
		synchronized (found) {
			return found.size();
		}
	}

	public EGPRINTERINFO GetPrinterInfo(int i) {
		synchronized (found) {
			if (i < 0 || i >= found.size())
				return null;
			return found.get(i);
		}
	}

	public void SearchCancel() {
		searchCancelled = true;
	}

	/** @return the AnPrint emulator code read from the device ID, 0 when unknown */
	public int GetPrinterEmulator(String deviceId, String makeModel) {
		int em = new PrtDrv().DrvGetPrinterEmulator(deviceId, makeModel);
		return em < 0 ? 0 : em;
	}

	public int SupportPDFDirect(String deviceId) {
		return new PrtDrv().DrvSupportPDFDirect(deviceId);
	}

	//---------------------------------------------------------------- requests

	private String getString(String ip, String oid) {
		return asString(get(ip, oid));
	}

	private Object get(String ip, String oid) {
		List<Object[]> vbs = request(ip, PDU_GET, oid);
		if (vbs == null || vbs.isEmpty())
			return null;
		return vbs.get(0)[1];
	}

	/** GETNEXT from the column prefix while the answers stay under it. */
	private List<Object[]> walk(String ip, String column) {
		List<Object[]> rows = new ArrayList<Object[]>();
		String oid = column;
		for (int i = 0; i < MAX_WALK; i++) {
			List<Object[]> vbs = request(ip, PDU_GETNEXT, oid);
			if (vbs == null || vbs.isEmpty())
				break;
			String next = (String) vbs.get(0)[0];
			if (!next.startsWith(column + ".") || vbs.get(0)[1] == null)
				break;
			rows.add(vbs.get(0));
			oid = next;
		}
		return rows;
	}

	/** @return the variable bindings {oid, value} of the answer, or null when none came */
	private List<Object[]> request(String ip, int pdu, String oid) {
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(ip);
			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT);
			byte[] buf = new byte[4096];
			for (int attempt = 0; attempt < RETRIES; attempt++) {
				int id = nextRequestId();
				byte[] req = encodeRequest(pdu, id, new String[] {oid});
				socket.send(new DatagramPacket(req, req.length, address, agentPort));
				try {
					while (true) {
						DatagramPacket resp = new DatagramPacket(buf, buf.length);
						socket.receive(resp);
						List<Object[]> vbs = decodeResponse(resp.getData(), resp.getLength(), id);
						if (vbs != null)
							return vbs;
					}
				} catch (SocketTimeoutException e) {
					// no answer to this attempt
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (socket != null)
				socket.close();
		}
		return null;
	}

	private synchronized int nextRequestId() {
		requestId = (requestId + 1) & 0x3fffffff;
		return requestId;
	}

	private static String asString(Object value) {
		if (value instanceof byte[])
			return new String((byte[]) value).trim();
		return null;
	}

	private static int toInt(Object value) {
		return value instanceof Long ? ((Long) value).intValue() : 0;
	}

	//---------------------------------------------------------------- BER

	private static byte[] encodeRequest(int pdu, int id, String[] oids) {
		ByteArrayOutputStream varbinds = new ByteArrayOutputStream();
		for (String oid : oids)
			tlv(varbinds, 0x30, concat(encodeOid(oid), new byte[] {0x05, 0x00}));
		ByteArrayOutputStream pduBody = new ByteArrayOutputStream();
		tlv(pduBody, 0x02, encodeInt(id));
		tlv(pduBody, 0x02, encodeInt(0));
		tlv(pduBody, 0x02, encodeInt(0));
		tlv(pduBody, 0x30, varbinds.toByteArray());
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		tlv(msg, 0x02, encodeInt(0));	// version 1
		tlv(msg, 0x04, COMMUNITY.getBytes());
		tlv(msg, pdu, pduBody.toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, 0x30, msg.toByteArray());
		return out.toByteArray();
	}

	/**
	 * @return the bindings of a response with this id and no error (a missing object gives an
	 *         empty list), or null for anything else
	 */
	private static List<Object[]> decodeResponse(byte[] data, int length, int id) {
		try {
			Ber msg = new Ber(data, 0, length).enter(0x30);
			msg.next(0x02);
			msg.next(0x04);
			Ber pdu = msg.enter(PDU_RESPONSE);
			if (toLong(pdu.next(0x02)) != id)
				return null;
			List<Object[]> result = new ArrayList<Object[]>();
			if (toLong(pdu.next(0x02)) != 0)
				return result;	// noSuchName and other errors
			pdu.next(0x02);
			Ber list = pdu.enter(0x30);
			while (list.more()) {
				Ber vb = list.enter(0x30);
				String oid = decodeOid(vb.next(0x06));
				int tag = vb.peekTag();
				byte[] value = vb.next(tag);
				Object v;
				switch (tag) {
				case 0x02: case 0x41: case 0x42: case 0x43:
					v = toLong(value);
					break;
				case 0x04:
					v = value;
					break;
				case 0x06:
					v = decodeOid(value);
					break;
				default:
					v = null;	// NULL, noSuchObject, noSuchInstance, endOfMibView
				}
				result.add(new Object[] {oid, v});
			}
			return result;
		} catch (RuntimeException e) {
			return null;	// not an SNMP answer
		}
	}

	private static final class Ber {
		private final byte[] data;
		private int pos;
		private final int end;

		Ber(byte[] data, int pos, int end) {
			this.data = data;
			this.pos = pos;
			this.end = end;
		}

		boolean more() {
			return pos < end;
		}

		int peekTag() {
			return data[pos] & 0xff;
		}

		byte[] next(int tag) {
			int[] range = header(tag);
			byte[] value = new byte[range[1] - range[0]];
			System.arraycopy(data, range[0], value, 0, value.length);
			return value;
		}

		Ber enter(int tag) {
			int[] range = header(tag);
			return new Ber(data, range[0], range[1]);
		}

		private int[] header(int tag) {
			if (pos >= end || (data[pos] & 0xff) != tag)
				throw new IllegalArgumentException("unexpected BER tag");
			pos++;
			int len = data[pos++] & 0xff;
			if (len > 0x80) {
				int n = len & 0x7f;
				len = 0;
				for (int i = 0; i < n; i++)
					len = (len << 8) | (data[pos++] & 0xff);
			}
			int start = pos;
			pos += len;
			if (pos > end)
				throw new IllegalArgumentException("BER length past end");
			return new int[] {start, pos};
		}
	}

	private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag);
		int len = value.length;
		if (len < 0x80) {
			out.write(len);
		} else if (len < 0x100) {
			out.write(0x81);
			out.write(len);
		} else {
			out.write(0x82);
			out.write(len >> 8);
			out.write(len & 0xff);
		}
		out.write(value, 0, len);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static byte[] encodeInt(long value) {
		int n = 1;
		while (n < 8 && (value >> (8 * n - 1)) != 0 && (value >> (8 * n - 1)) != -1)
			n++;
		byte[] r = new byte[n];
		for (int i = 0; i < n; i++)
			r[i] = (byte) (value >> (8 * (n - 1 - i)));
		return r;
	}

	private static long toLong(byte[] value) {
		long v = value.length > 0 && value[0] < 0 ? -1 : 0;
		for (byte b : value)
			v = (v << 8) | (b & 0xff);
		return v;
	}

	private static byte[] encodeOid(String oid) {
		String[] arcs = oid.split("\\.");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
		for (int i = 2; i < arcs.length; i++) {
			long arc = Long.parseLong(arcs[i]);
			int shift = 0;
			while ((arc >> (7 * (shift + 1))) != 0)
				shift++;
			for (int s = shift; s >= 0; s--)
				body.write((int) ((arc >> (7 * s)) & 0x7f) | (s > 0 ? 0x80 : 0));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, 0x06, body.toByteArray());
		return out.toByteArray();
	}

	private static String decodeOid(byte[] value) {
		StringBuilder sb = new StringBuilder();
		sb.append((value[0] & 0xff) / 40).append('.').append((value[0] & 0xff) % 40);
		long arc = 0;
		for (int i = 1; i < value.length; i++) {
			arc = (arc << 7) | (value[i] & 0x7f);
			if ((value[i] & 0x80) == 0) {
				sb.append('.').append(arc);
				arc = 0;
			}
		}
		return sb.toString();
	}
}
