package com.eg.anprint.PrtManage;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.eg.android.prtdrv.PrtDrv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AnPrint's job manager. A job asks its DocRequireInterface for the page count, connects to the
 * printer's raw port (AppSocket), or to a USB printer when the job has no ip, and sends the pages
 * one print unit at a time: each unit is rendered by the printer driver and sent by an
 * OutputDataThread (or UsbPrinter), whose handler messages lead to the next unit. Progress,
 * warnings and the end of the job are reported through the callbacks, on the callback looper.
 */
public class PrtManage {

	/** Set when a job starts: the PDL header (header.prt) goes out ahead of the first data. */
	public static boolean isHeader = false;

	public interface prtManageExitCallBack {
		/** type 1: print completed, 2: preview completed */
		void onManageExit(int type, int totalPage);
	}

	public interface prtManageDlgCallBack {
		void onLoadingDlgDismiss();

		/** what 2: printing; page is the 1-based page of the job, progress in percent */
		void onLoadingDlgShow(int what, int page, int progress);

		/** The answer 13 on the handler cancels the job. */
		void replacePaperDlgShow(Handler handler, boolean what);
	}

	public interface prtManageWarningCallBack {
		void onManageWarning(int what);
	}

	/** One print job. getFastSetting fills in the defaults. */
	public static class PrtJobInfo {
		public String ip;
		public int port;
		public String makeModel;
		public byte printEmulator;
		public DocRequireInterface docRequire;
		public int copy;
		public int quality;
		/** 0: images; 3, 4: a TXT or PDF file that the driver pages itself */
		public int inputSrcMode;
		public byte nUp;
		public byte nup_order;
		public byte nup_border;
		public byte pageSize;
		/** 0 long edge, 1 short edge, 2 off */
		public int manualDuplexMode;
		public int mediaType;
		public int customSizeWidth;
		public int customSizeHeight;
		public int outputScaling;
		public int densityAdjustment;
		public boolean isFirstPage;
		public boolean isPrintFirstPage;
		/** 0: send to the printer; 1: store the print data in printFileName-N.prn files */
		public int executionMode;
		public String printFileName;
		public int storedPageNumber;
		public int parsedPageNum;
		public int currentFileNumber;
		public int currentPrintPageCount;
		public int totalPageCount;
		public int[] printFinished;
		public FileOutputStream printDataStoredStream;
		public OutputStream pcl3GuiCollateStream;
	}

	// Warning codes
	public static final int ERROR_RENDER_PAGE = 1;
	public static final int ERROR_INITIAL = 4;
	public static final int ERROR_IP_CONNECT = 7;
	public static final int ERROR_PRINT_RANGE = 8;
	public static final int ERROR_WRITE_DATA = 9;
	public static final int ERROR_USB_NOT_FOUND = 10;
	public static final int WARNING_USB_CONNECTED = 12;
	public static final int ERROR_SOCKET_DISCONNECT = 13;
	public static final int ERROR_USB_DISCONNECT = 14;
	public static final int ERROR_MAKE_PRINT_DATA = 15;
	public static final int ERROR_NO_PRINT_DATA = 16;
	public static final int WARNING_TRANSFER_STARTED = 17;
	public static final int WARNING_TRANSFER_COMPLETED = 18;
	public static final int ERROR_TRANSFER_CANCELLED = 19;

	// Handler messages (what) of OutputDataThread, UsbPrinter, AppSocket and this class
	static final int MSG_RENDER_ERROR = 2;
	static final int MSG_ABORTED = 10;
	static final int MSG_NEED_EXTERNAL_BUFFER = 11;
	static final int MSG_PROGRESS = 12;
	private static final int MSG_CANCEL = 13;
	static final int MSG_DUPLEX_BACK_SIDE = 15;
	static final int MSG_TOTAL_PAGES = 16;
	static final int MSG_CLOSE_SOCKET = 20;
	static final int MSG_USB_PROBE = 21;
	static final int MSG_USB_UNREACHABLE = 22;
	static final int MSG_STORED_FILE_ERROR = 23;
	static final int MSG_STATISTICS = -100;
	private static final int MSG_PRINT_UNIT = 30;
	private static final int MSG_WARNING = 31;

	static final int USB_PROBE_FOUND = 12;
	private static final int DLG_PRINT = 2;
	private static final int EXIT_PRINT = 1;
	private static final String LOG_TAG = "PrtManage";

	private final Context mContext;
	private final String TEMP_DIR;
	private final prtManageExitCallBack exitCallBack;
	private final prtManageDlgCallBack dlgCallBack;
	private final prtManageWarningCallBack warningCallBack;
	private final Handler mHandler;
	private final PrtDrv printDriver = new PrtDrv();

	private volatile Printer searchedPrinter;
	private PrtJobInfo curJob;
	private AppSocket socket;
	private UsbPrinter usbPrinter;
	private OutputDataThread outputThread;
	private int currentPage;

	/**
	 * @param libPath a writable folder for the print data files
	 * @param callbackLooper the looper the callbacks run on, null for the main looper
	 */
	public PrtManage(Context context, String libPath, Looper callbackLooper, prtManageExitCallBack exitCallBack,
			prtManageDlgCallBack dlgCallBack, prtManageWarningCallBack warningCallBack) {
		mContext = context;
		TEMP_DIR = libPath + "/";
		this.exitCallBack = exitCallBack;
		this.dlgCallBack = dlgCallBack;
		this.warningCallBack = warningCallBack;
		mHandler = new ManageHandler(callbackLooper != null ? callbackLooper : Looper.getMainLooper());
	}

	/**
	 * The default job for a printer: one copy, 200 dpi, A4, one page a sheet, sent to the raw port
	 * the printer reported in the last search (9100 when it was not searched).
	 */
	public PrtJobInfo getFastSetting(String ip, byte emulation, boolean printOutNotes, DocRequireInterface docRequire) {
		PrtJobInfo job = new PrtJobInfo();
		job.ip = ip;
		job.port = AppSocket.APPSOCKPORT;
		Printer printer = searchedPrinter;
		if (printer != null && printer.item != null) {
			for (Printer.PrinterInfo info : printer.item) {
				if (info.ip.equals(ip) && info.m_portinfo != null)
					job.port = info.m_portinfo.port;
			}
		}
		job.printEmulator = emulation;
		job.docRequire = docRequire;
		job.copy = 1;
		job.quality = 2;
		job.inputSrcMode = 0;
		job.nUp = 1;
		job.pageSize = 0;
		job.manualDuplexMode = 2;
		job.outputScaling = 100;
		job.executionMode = 0;
		return job;
	}

	/**
	 * Connects to the printer and starts sending the job; the rest runs on the callback looper and
	 * ends with onManageExit, or with a warning when it fails.
	 */
	public void StartPrintJob(PrtJobInfo job) {
		int[] info = jobInfo(job);
		int total = job.docRequire.RequireDocTotalPageNumberCallback(info, info.length);
		if (total <= 0) {
			postWarning(ERROR_PRINT_RANGE);
			return;
		}
		job.totalPageCount = total;
		job.printFinished = new int[total];
		job.currentPrintPageCount = 0;
		job.parsedPageNum = 0;
		job.currentFileNumber = 0;
		job.isPrintFirstPage = true;
		new File(TEMP_DIR).mkdirs();

		if (job.executionMode == 0) {
			if (job.ip == null || job.ip.length() == 0) {
				usbPrinter = findUsbPrinter();
				if (usbPrinter == null)
					return;
				usbPrinter.setUsed(true);
			} else {
				socket = new AppSocket(mHandler);
				socket.setport(job.port);
				if (socket.Connect(job.ip, AppSocket.CONNECT_TIMEOUT) != AppSocket.OK) {
					socket = null;
					postWarning(ERROR_IP_CONNECT);
					return;
				}
			}
		}

		if (printDriver.DrvStartJob(TEMP_DIR + "header.prt", job.printEmulator, job.quality) != 0) {
			closeOutput(job);
			postWarning(ERROR_INITIAL);
			return;
		}
		isHeader = true;
		mHandler.obtainMessage(MSG_PRINT_UNIT, 1, 0, job).sendToTarget();
	}

	public Printer SearchSpecificPrinter(String ip) {
		Printer printer = new Printer();
		// Printer lists any address it is given; only one that answers for its model is a printer
		if (ip == null || ip.length() == 0 || printer.getPrinterMakeModel(ip) == null)
			return null;
		printer.SearchSpecificPrinter(ip);
		searchedPrinter = printer;
		return printer;
	}

	public Printer SearchAllPrinter() {
		Printer printer = new Printer();
		printer.SearchAllPrinter();
		searchedPrinter = printer;
		return printer;
	}

	/**
	 * @return the whole file, or an empty array when it cannot be read
	 */
	public static byte[] getBytesFromFile(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static int[] jobInfo(PrtJobInfo job) {
		return new int[] {job.printEmulator, job.inputSrcMode, job.nUp, job.copy};
	}

	private void postWarning(int what) {
		mHandler.obtainMessage(MSG_WARNING, what, 0).sendToTarget();
	}

	/** The first attached device with a printer interface that answers with its device ID. */
	private UsbPrinter findUsbPrinter() {
		UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		if (manager != null) {
			for (UsbDevice device : manager.getDeviceList().values()) {
				for (int i = 0; i < device.getInterfaceCount(); i++) {
					UsbInterface intf = device.getInterface(i);
					if (intf.getInterfaceClass() == UsbPrinter.PRINTER_INTERFACE_CLASS
							&& intf.getInterfaceSubclass() == UsbPrinter.PRINTER_INTERFACE_SUBCLASS) {
						UsbPrinter printer = new UsbPrinter(mContext, mHandler, manager, device);
						if (printer.isUSBPrinterFound())
							return printer;
						break;
					}
				}
			}
		}
		postWarning(ERROR_USB_NOT_FOUND);
		return null;
	}

	/** Sends the print unit that starts at the 1-based page, or ends the job after the last. */
	private void printUnit(PrtJobInfo job, int page) {
		if (job != curJob)
			return;
		for (int i = currentPage; i < page && i <= job.totalPageCount; i++) {
			if (i > 0)
				job.printFinished[i - 1] = 1;
		}
		if (page > job.totalPageCount) {
			finishJob(job);
			return;
		}
		int unit = Math.max(1, Math.min(job.nUp, job.totalPageCount - page + 1));
		String[] pages = new String[unit];
		int[] info = jobInfo(job);
		for (int i = 0; i < unit; i++) {
			pages[i] = job.docRequire.RequirePrintDataCallback(info, info.length, page + i, job.printFinished, page + i - 1);
			if (pages[i] == null || !new File(pages[i]).exists()) {
				abortJob(ERROR_NO_PRINT_DATA);
				return;
			}
		}
		currentPage = page;
		job.isFirstPage = page == 1;
		dlgCallBack.onLoadingDlgShow(DLG_PRINT, page, 0);
		if (usbPrinter != null) {
			usbPrinter.setParams(pages, job, TEMP_DIR, printDriver, MSG_PRINT_UNIT, page + unit, mHandler);
			usbPrinter.startPrintingThread();
		} else {
			outputThread = new OutputDataThread(pages, job, TEMP_DIR, printDriver, socket, MSG_PRINT_UNIT, page + unit, mHandler);
			outputThread.start();
		}
	}

	private void finishJob(PrtJobInfo job) {
		closeOutput(job);
		curJob = null;
		warningCallBack.onManageWarning(WARNING_TRANSFER_COMPLETED);
		dlgCallBack.onLoadingDlgDismiss();
		exitCallBack.onManageExit(EXIT_PRINT, job.totalPageCount);
	}

	private void abortJob(int warning) {
		PrtJobInfo job = curJob;
		if (job == null)
			return;
		if (outputThread != null)
			outputThread.SetDestoryFlag(true);
		if (usbPrinter != null)
			usbPrinter.setDestoryFlag(true);
		closeOutput(job);
		curJob = null;
		dlgCallBack.onLoadingDlgDismiss();
		warningCallBack.onManageWarning(warning);
	}

	private void closeOutput(PrtJobInfo job) {
		if (socket != null) {
			socket.Close();
			socket = null;
		}
		if (usbPrinter != null) {
			usbPrinter.flushTransferBufferDataToUSB();
			usbPrinter.setUsed(false);
			usbPrinter.close(true);
			usbPrinter = null;
		}
		outputThread = null;
		currentPage = 0;
		isHeader = false;
		if (job.printDataStoredStream != null) {
			try {
				job.printDataStoredStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			job.printDataStoredStream = null;
		}
	}

	private class ManageHandler extends Handler {
		ManageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WARNING:
				warningCallBack.onManageWarning(msg.arg1);
				break;
			case MSG_PRINT_UNIT:
				if (msg.obj instanceof PrtJobInfo) {
					// first unit of a new job
					curJob = (PrtJobInfo) msg.obj;
					currentPage = 0;
					warningCallBack.onManageWarning(WARNING_TRANSFER_STARTED);
				}
				if (curJob != null)
					printUnit(curJob, msg.arg1);
				break;
			case MSG_PROGRESS:
				if (curJob != null)
					dlgCallBack.onLoadingDlgShow(DLG_PRINT, currentPage, msg.arg1);
				break;
			case MSG_TOTAL_PAGES:
				Log.d(LOG_TAG, "document pages: " + msg.arg1);
				break;
			case MSG_RENDER_ERROR:
				abortJob(ERROR_RENDER_PAGE);
				break;
			case MSG_NEED_EXTERNAL_BUFFER:
				abortJob(ERROR_MAKE_PRINT_DATA);
				break;
			case MSG_ABORTED:
				abortJob(msg.arg1 == 1 ? ERROR_WRITE_DATA : ERROR_TRANSFER_CANCELLED);
				break;
			case MSG_DUPLEX_BACK_SIDE:
				if (curJob != null)
					dlgCallBack.replacePaperDlgShow(this, true);
				break;
			case MSG_CANCEL:
				abortJob(ERROR_TRANSFER_CANCELLED);
				break;
			case MSG_CLOSE_SOCKET:
				abortJob(ERROR_SOCKET_DISCONNECT);
				break;
			case MSG_USB_PROBE:
				// a failed probe is reported once, by findUsbPrinter, when no device answered
				if (msg.arg1 == USB_PROBE_FOUND)
					warningCallBack.onManageWarning(WARNING_USB_CONNECTED);
				break;
			case MSG_USB_UNREACHABLE:
				abortJob(ERROR_USB_DISCONNECT);
				break;
			case MSG_STORED_FILE_ERROR:
				abortJob(ERROR_WRITE_DATA);
				break;
			case MSG_STATISTICS:
				Log.d(LOG_TAG, "page rendered in " + msg.arg1 + " ms, " + msg.arg2 + " bytes");
				break;
			default:
				break;
			}
		}
	}
}
