/*
 * Stand-in for the EG printer driver (com.eg.android.prtdrv.PrtDrv, a native library that turns
 * page images, text and PDF files into printer-language data). Only the members AnPrint calls.
 * It does not rasterise nor combine N-up pages: each page goes to the printer as it is (JPEG page images, plain text
 * through PCL, PDF to a PDF-direct printer), each page led by PJL commands that set paper,
 * orientation, copies and the language of the data that follows.
 */
package com.eg.android.prtdrv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PrtDrv {
	/** Universal Exit Language: ends any printer language and returns to PJL. */
	private static final String UEL = "\u001B%-12345X";
	private static final String[] PAPER_NAMES = {"A4", "LETTER", "LEGAL", "A3", "A5", "B5"};
	private static final int[] QUALITY_DPI = {100, 150, 200, 300, 400, 600};
	private static final int TXT_LINES_PER_PAGE = 60;
	/** Result codes: 0 ok, 1 source unreadable, 2 target not writable. */
	private static final int DRV_OK = 0;
	private static final int DRV_ERR_SOURCE = 1;
	private static final int DRV_ERR_TARGET = 2;

	private int emulator = -1;
	private boolean landscape;
	private int mediaType;
	private int manualDuplexMode = 2;
	private int densityAdjustment;

	/**
	 * Starts a job for a printer of the given emulator: writes the PJL job header (with the
	 * resolution of the quality code 0-5) to headerPath. Emulators 1 and 2 (PCL) get the copies
	 * built into each page's data; for the others the caller sends the page data once per copy.
	 */
	public int DrvStartJob(String headerPath, byte emulator, int quality) {
		this.emulator = emulator;
		int dpi = QUALITY_DPI[Math.max(0, Math.min(quality, QUALITY_DPI.length - 1))];
		String header = UEL + "@PJL\r\n@PJL JOB NAME=\"AnPrint\"\r\n@PJL SET RESOLUTION=" + dpi + "\r\n";
		return writeFile(headerPath, header.getBytes(), null);
	}

	public void DrvSetNupParameters(byte nUp, byte order, byte border, byte landscape) {
		this.landscape = landscape != 0;
	}

	public void DrvSetAdditionalParameters(int mediaType, int manualDuplexMode, int customSizeWidth,
			int customSizeHeight, int outputScaling, int densityAdjustment, int reserved) {
		this.mediaType = mediaType;
		this.manualDuplexMode = manualDuplexMode;
		this.densityAdjustment = densityAdjustment;
	}

	/**
	 * Writes the pages (image files) to dst, each led by its PJL page settings.
	 * @return 0 on success
	 */
	public int DrvOutputPage(String[] pages, int n, int copy, String dst, byte pageSize, byte firstPage, byte reserved) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < n; i++) {
			byte[] data = readFile(pages[i]);
			if (data == null)
				return DRV_ERR_SOURCE;
			byte[] settings = pageSettings(copy, pageSize, "JPEG").getBytes();
			out.write(settings, 0, settings.length);
			out.write(data, 0, data.length);
		}
		return writeFile(dst, out.toByteArray(), null);
	}

	/**
	 * Counts the pages of a text file (60 lines a page) or a PDF file (its page objects).
	 * @return the page count, 0 when the file cannot be read
	 */
	public int DrvGetTXTPDFPageNumber(String src, String dst, byte pageSize, byte reserved) {
		byte[] data = readFile(src);
		if (data == null)
			return 0;
		if (isPdf(src)) {
			String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
			return text.split("/Type\\s*/Page(?![a-zA-Z])", -1).length - 1;
		}
		List<String> lines = textLines(data);
		return (lines.size() + TXT_LINES_PER_PAGE - 1) / TXT_LINES_PER_PAGE;
	}

	/**
	 * Writes one page (1-based) of a text file to dst as PCL text ended by a form feed. A PDF goes
	 * whole with its first page to the printer's PDF interpreter; its later pages add nothing.
	 * @return 0 on success
	 */
	public int DrvPrintTXTPDFPage(String src, int copy, String dst, byte pageSize, byte reserved1, byte reserved2, int page) {
		byte[] data = readFile(src);
		if (data == null)
			return DRV_ERR_SOURCE;
		if (isPdf(src)) {
			if (page != 1)
				return writeFile(dst, new byte[0], null);
			return writeFile(dst, pageSettings(copy, pageSize, "PDF").getBytes(), data);
		}
		List<String> lines = textLines(data);
		StringBuilder sb = new StringBuilder(pageSettings(copy, pageSize, "PCL"));
		int end = Math.min(lines.size(), page * TXT_LINES_PER_PAGE);
		for (int i = (page - 1) * TXT_LINES_PER_PAGE; i < end; i++)
			sb.append(lines.get(i)).append("\r\n");
		sb.append('\f');
		return writeFile(dst, sb.toString().getBytes(), null);
	}

	/**
	 * Reads the command languages (CMD or COMMAND SET) of an IEEE 1284 device ID.
	 * @return the AnPrint emulator code, -1 when no language is known
	 */
	public int DrvGetPrinterEmulator(String deviceId, String makeModel) {
		String cmd = deviceIdField(deviceId, "CMD", "COMMAND SET");
		if (cmd == null)
			return -1;
		List<String> langs = new ArrayList<String>();
		for (String lang : cmd.split(","))
			langs.add(lang.trim().toUpperCase(Locale.US).replace("/", "").replace("-", ""));
		if (langs.contains("PCL3GUI") || langs.contains("PCL3"))
			return 2;	// InkJet PCL
		if (langs.contains("PCL5E") || langs.contains("PCL5C") || langs.contains("PCL5"))
			return 5;
		if (langs.contains("PCL") || langs.contains("PCLXL") || langs.contains("PCL6"))
			return 1;	// LaserJet PCL
		if (langs.contains("ESCPR"))
			return 3;
		if (langs.contains("ESCP2") || langs.contains("ESCPL2"))
			return 8;
		if (langs.contains("SPL3"))
			return 12;
		if (langs.contains("SPL"))
			return 6;
		if (langs.contains("BJRASTER") || langs.contains("BJRASTER3"))
			return 7;
		if (langs.contains("ACL"))
			return 11;
		if (langs.contains("ZPL") || langs.contains("ZPLII"))
			return 16;
		return -1;
	}

	/**
	 * @return "manufacturer model" from the device ID, or null when it names neither
	 */
	public String DrvGetPrinterModelName(String deviceId) {
		String mfg = deviceIdField(deviceId, "MFG", "MANUFACTURER");
		String mdl = deviceIdField(deviceId, "MDL", "MODEL");
		if (mfg == null && mdl == null)
			return null;
		if (mfg == null)
			return mdl;
		if (mdl == null)
			return mfg;
		return mfg + " " + mdl;
	}

	/**
	 * @return 1 when the device ID lists PDF among its command languages, else 0
	 */
	public int DrvSupportPDFDirect(String deviceId) {
		String cmd = deviceIdField(deviceId, "CMD", "COMMAND SET");
		if (cmd == null)
			return 0;
		for (String lang : cmd.split(","))
			if (lang.trim().equalsIgnoreCase("PDF"))
				return 1;
		return 0;
	}

	private String pageSettings(int copy, byte pageSize, String language) {
		StringBuilder sb = new StringBuilder(UEL);
		sb.append("@PJL SET PAPER=").append(PAPER_NAMES[Math.max(0, Math.min(pageSize, PAPER_NAMES.length - 1))]).append("\r\n");
		sb.append("@PJL SET ORIENTATION=").append(landscape ? "LANDSCAPE" : "PORTRAIT").append("\r\n");
		if (emulator == 1 || emulator == 2)
			sb.append("@PJL SET COPIES=").append(copy).append("\r\n");
		if (manualDuplexMode != 2)
			sb.append("@PJL SET DUPLEX=ON\r\n@PJL SET BINDING=").append(manualDuplexMode == 1 ? "SHORTEDGE" : "LONGEDGE").append("\r\n");
		if (densityAdjustment != 0)
			sb.append("@PJL SET DENSITY=").append(Math.max(1, Math.min(5, 3 + densityAdjustment))).append("\r\n");
		if (mediaType != 0)
			sb.append("@PJL SET MEDIATYPE=").append(mediaType).append("\r\n");
		sb.append("@PJL ENTER LANGUAGE=").append(language).append("\r\n");
		return sb.toString();
	}

	private static String deviceIdField(String deviceId, String key, String longKey) {
		if (deviceId == null)
			return null;
		for (String field : deviceId.split(";")) {
			int colon = field.indexOf(':');
			if (colon < 0)
				continue;
			String name = field.substring(0, colon).trim();
			if (name.equalsIgnoreCase(key) || name.equalsIgnoreCase(longKey))
				return field.substring(colon + 1).trim();
		}
		return null;
	}

	private static boolean isPdf(String path) {
		return path.toLowerCase(Locale.US).endsWith(".pdf");
	}

	private static List<String> textLines(byte[] data) {
		List<String> lines = new ArrayList<String>();
		for (String line : new String(data).split("\r?\n", -1))
			lines.add(line);
		if (lines.size() > 0 && lines.get(lines.size() - 1).length() == 0)
			lines.remove(lines.size() - 1);
		return lines;
	}

	private static byte[] readFile(String path) {
		if (path == null)
			return null;
		InputStream in = null;
		try {
			in = new FileInputStream(new File(path));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) { }
		}
	}

	private static int writeFile(String path, byte[] head, byte[] body) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(head);
			if (body != null)
				out.write(body);
			return DRV_OK;
		} catch (IOException e) {
			return DRV_ERR_TARGET;
		} finally {
			if (out != null)
				try { out.close(); } catch (IOException e) { }
		}
	}
}
