package com.renvaren.tgv.lib.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.eg.anprint.PrtManage.DocRequireInterface;
import com.eg.anprint.PrtManage.Printer;
import com.eg.anprint.PrtManage.PrtManage;
import com.renvaren.tgv.lib.TGVLog;

/**
 * Print interface for the AnPrint library.
 * This enables use of AnPrint to do document printing and printer-searching.
 * 
 */
public final class PrintInterface implements PrintSpooler.PrintSpoolerEventListener {
	
	//***********************************************************************
    // Public interface
    //***********************************************************************
	public static final boolean printSupported = true;
	public static final boolean searchSupported = true;
	
	/**
	 * Filled in only by PrinterSearchTask. identifier uses the same ip@makeModel form that print()
	 * splits.
	 */
	public class PrinterInfo {
		String identifier;
		String name;
		String description;
		boolean colour;
		int emulation;		//TGV_PRINT_EMULATION_xxx flags
	}
	
	//Tag for debug logging
	private static final String debugTag = "Print Interface: AnPrint";
	
	/**
	 * Constructor.
	 */
	public PrintInterface(Context context, String lib_path)
	{
		AnPrintDlgCallback anprintDlgCallback = new AnPrintDlgCallback();
		AnPrintExitCallback anprintExitCallback = new AnPrintExitCallback();
		AnPrintWarningCallback anprintWarningCallback = new AnPrintWarningCallback();
		
		// The application context is passed, so the AnPrint manager is not bound to the caller's
		// context.
		anprint = new PrtManage(context.getApplicationContext(),
				                lib_path,
				                null, anprintExitCallback, anprintDlgCallback, anprintWarningCallback);
		tgvprint = TGVPrint.getInstance();
		listener = null;
		printInProgress = false;
		printSpooler = new PrintSpooler(this);
		asyncPrintTask = null;
	}

	/**
	 * Set the listener, to respond to events.
	 */
	public void setListener(PrintInterfaceEventListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Cause a number of pages to be printed.
	 * 
	 * Pages are specified by their number in the source document.
	 * Printing is an asynchronous operation.
	 * Calling this method starts spooling the specified pages to local files;
	 * once spooling is complete the print job is sent to the printer. 
	 * Completion is reported through listener.onPrintComplete.
	 * @param pages - the page numbers (first-page numbers start at 1).
	 * @param numCopies - number of copies to be printed.
	 * @param printerIdent - printer identifier in the form ip@makeModel.
	 * @param printOutNotes - true if the printer is to print out notes on slides (presentations only)
	 * @param emulation - printing emulation to be used, TGV_PRINT_EMULATION_xxx flag.
	 * @param resolution - printing resolution in DPI.
	 * @param spoolDir - a path to a directory where the spooling system can put temporary files.
	 * @return 0 if printing was started, -1 otherwise
	 */
	public int print(int[] pages, int numCopies, String printerIdent, boolean printOutNotes, 
	        int emulation, int resolution, String spoolDir)
	{
		TGVLog.d(debugTag, "print, " + resolution + " dpi");		

		AnPrintRequireCallback anprint_require_callback = new AnPrintRequireCallback();
		// pages and numPages must stay set until printing ends. The AnPrint callbacks index into
		// them by 1-based position.
		numPages = pages.length;
		
		// keep track of this
		this.pages = pages;
		
		// map the TGV emulation flag to the AnPrint emulation code
		int anprint_emulation;
		// Only a single flag is accepted. A combined value such as 3, or the 0 that a search
		// reports for an unmapped printer, goes to default and print() returns -1.
		switch(emulation)
		{
		case 1:
			anprint_emulation = 0;
			break;
		case 2:
			anprint_emulation = 2;
			break;
		case 4:
            anprint_emulation = 1;
            break;
		case 8:
			anprint_emulation = 5;
			break;
		case 16:
			anprint_emulation = 6;
			break;
		case 32:
			anprint_emulation = 7;
			break;
		case 64:
			anprint_emulation = 8;
			break;        
		case 128:
			anprint_emulation = 10;
			break;        
		case 256:
			anprint_emulation = 11;
			break;        
		case 512:
			anprint_emulation = 12;
			break;        
		case 1024:
			anprint_emulation = 13;
			break;        
		case 2048:
			anprint_emulation = 14;
			break;        
		case 4096:
			anprint_emulation = 15;
			break;        
		case 8192:
			anprint_emulation = 16;
			break;        		
        default:
            TGVLog.d(debugTag, "unsupported emulation: " + emulation);            
            return -1;
		}
		
		// split up our combined ip/makemodel string
        String[] split_ip_makemodel = printerIdent.split(identSeperator, 2);
        if (split_ip_makemodel.length != 2)
        {
            // not in the correct format
            TGVLog.d(debugTag, "Invalid identifier string: " + printerIdent);            
            return -1;
        }
        String ip = split_ip_makemodel[0];
        String makeModel = split_ip_makemodel[1];
        
		// set up print job
		job = anprint.getFastSetting(ip, (byte)anprint_emulation, printOutNotes, anprint_require_callback);
		job.makeModel = makeModel;
		job.copy = numCopies;		
		// The requested DPI is rounded down to the nearest AnPrint step, and anything below 150
		// becomes 100. For example, 250 becomes quality 2 at 200 dpi.
		if (resolution < 150)
		{
		    job.quality = 0;
		    resolution = 100; // align to anprint dpi
		}
		else if (resolution < 200)
		{
		    job.quality = 1;
		    resolution = 150; // align to anprint dpi
		}
		else if (resolution < 300)
		{
		    job.quality = 2;
            resolution = 200; // align to anprint dpi
		}
		else if (resolution < 400)
		{
		    job.quality = 3;
            resolution = 300; // align to anprint dpi
		}
		else if (resolution < 600)
		{
		    job.quality = 4;
            resolution = 400; // align to anprint dpi
		}
		else
		{
		    job.quality = 5;
            resolution = 600; // align to anprint dpi
		}
		// The bitmap is scaled from the 300 dpi page size with integer division. At 200 dpi:
		// 200*2356/300 = 1570 and 200*3407/300 = 2271. At 600 dpi: 4712 by 6814.
		int bitmapWidth = (resolution * IMG_WIDTH_300DPI / 300);
		int bitmapHeight = (resolution * IMG_HEIGHT_300DPI / 300);		
		
		// spool pages to local files
		if (!printSpooler.spoolPages(pages, resolution, bitmapWidth, bitmapHeight, spoolDir))
		{
		    return -1;
		}
		
        return 0;
	}
	
	/**
	 * Perform a search for supported printers.
	 * 
     * The result is reported through listener.onSearchForPrintersComplete.
     * 	 
	 * @param filter - an ip address to search for, or null to search for all printers
	 * @return always 0
	 */
	public int search(String filter)
	{
		// Always returns 0. Results, including null when nothing is found, arrive through
		// onPostExecute on the main thread.
		PrinterSearchTask task = new PrinterSearchTask();
		task.execute(filter);
		return 0;
	}
	
    @Override
    public void onPrintSpoolerProgress(int page, int progress)
    {
        notifyProgress(page, progress, true);
    }
    
    @Override
    public void onPrintSpoolerComplete(boolean success)
    {
        // printInProgress is set only here. Until then AnPrintExitCallback ignores exit events.
        if (success)
        {
            // spooling complete - kick off AnPrint print job
            printInProgress = true;
            asyncPrintTask = new PrintTask();
            asyncPrintTask.execute();
        }
        else
        {
            // spooling failed - tidy up and notify listener
            notifyAndCleanup(1);
        }
    }
    
    private void notifyProgress(int currentPage, int progress, boolean spooling)
    {
        // spooling is 0 -> 30%, printing is 30 -> 100%
        int progressMin = spooling ? 0 : 30;
        int progressMax = spooling ? 30 : 100;
        
        // Spooling at 50% reports 0 + 50*30/100 = 15. Printing at 50% reports 30 + 50*70/100 = 65.
        // While spooling, page 0 is passed.
        int absProgress = progressMin + ((progress * (progressMax - progressMin)) / 100);
        tgvprint.printProgress(spooling ? 0 : currentPage, absProgress);            
    }
	
	/**
	 * The listener is one-shot. After a completion it is cleared, so setListener must be called
	 * again before the next print or search.
	 */
	private void notifyAndCleanup(int result)
    {
        if (listener != null)
        {
            // While PrintTask is alive, its onPostExecute delivers the result. That path forwards
            // only non-zero results.
            if (asyncPrintTask != null)
            {
                // print task still active - store result for its onPostExecute
                asyncPrintResult = result;
            }
            else
            {
                listener.onPrintComplete(result);
                listener = null;
            }
        }
        
        // Cleanup always runs, whether or not a listener was told.
        printInProgress = false;
        printSpooler.cleanupSpoolDir();
    }
  
	//***********************************************************************
    // Private Interface
    //***********************************************************************
	private static final int IMG_WIDTH_300DPI = 2356;
	private static final int IMG_HEIGHT_300DPI = 3407;

	private static final String identSeperator = "@";
    
    private class PrintTask extends AsyncTask<Void, Integer, Void> {
    	
        @Override
        protected Void doInBackground(Void... params) {

            TGVLog.d(debugTag, "PrintTask - doInBackground");
            
            // Reset before starting, so a failure left over from an earlier job is not reported
            // for this one.
            asyncPrintResult = 0;
            try
            {
                anprint.StartPrintJob(job);
                // asynchronous - completion is reported from the AnPrint callbacks
            }
            catch(Exception e)
            {
                TGVLog.d(debugTag, "StartPrintJob raised an exception: " + e);      
                // Runs on the background thread while asyncPrintTask is still set, so the result
                // is only stored for onPostExecute.
                notifyAndCleanup(1);
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void Void) {
            
            TGVLog.d(debugTag, "PrintTask - onPostExecute");            
            
            if (asyncPrintResult != 0 &&
                    listener != null)
            {
                listener.onPrintComplete(asyncPrintResult);
                listener = null;
            }
            
            // Once cleared, later notifyAndCleanup calls report straight to the listener.
            asyncPrintTask = null;
        }
    }
    
    private class PrinterSearchTask extends AsyncTask<String, Void, PrinterInfo[]> {

        @Override
        protected PrinterInfo[] doInBackground(String... params) {
            
            TGVLog.d(debugTag, "search");

            Printer printer = null;
            // A null filter, or no parameter value, means search for all printers.
            if (params != null && params[0] != null)
            {
                printer = anprint.SearchSpecificPrinter(params[0]);
            }
            else
            {
                printer = anprint.SearchAllPrinter();
            }
            
            PrinterInfo[] result = null;
            // A null printer or a zero count leaves the result null rather than an empty array.
            if (printer != null && printer.totalCount > 0)
            {               
                result = new PrinterInfo[printer.totalCount];
                for (int i = 0 ; i < printer.totalCount ; i++)
                {
                    result[i] = new PrinterInfo();
                    result[i].identifier = printer.item[i].ip + identSeperator + printer.item[i].makeModel;
                    result[i].name = printer.item[i].sysName;
                    result[i].description = printer.item[i].sysDescrition;
                    result[i].colour = printer.item[i].isColorSupported;
                    // map the AnPrint emulator code to the TGV emulation flag
                    switch (printer.item[i].emulator)
                    {
                        case 1:
                            result[i].emulation = 2;
                            break;
                        case 2:
                            result[i].emulation = 1;
                            break;
                        case 3:
                            result[i].emulation = 16;
                            break;
                        case 4:
                            result[i].emulation = 8;
                            break;
                        case 5:
                            result[i].emulation = 4;
                            break;
                        case 6:
                            result[i].emulation = 32;
                            break;
                        case 7:
                            result[i].emulation = 64;
                            break;
                        case 8:
                            result[i].emulation = 128;
                            break;
                        case 9:
                            result[i].emulation = 256;
                            break;
                        case 10:
                            result[i].emulation = 512;
                            break;
                        case 11:
                            result[i].emulation = 1024;
                            break;
                        case 12:
                            result[i].emulation = 2048;
                            break;
                        case 13:
                            result[i].emulation = 4096;
                            break;
                        case 14:
                            result[i].emulation = 8192;
                            break;    
                        // An unmapped emulator gets 0. print() rejects 0, so such a printer is
                        // listed but cannot be printed to.
                        default:
                            // no mapping
                            result[i].emulation = 0;
                            TGVLog.d(debugTag, "Artifex PrinterSearchTask: '" + result[i].identifier + "' - unsupported emulation: " + printer.item[i].emulator);                            
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(PrinterInfo[] result) {
            // A search completion also uses up the one-shot listener.
            if (listener != null)
            {
                listener.onSearchForPrintersComplete(result);
                listener = null;
            }
        }
    }
    
    private final class AnPrintRequireCallback implements DocRequireInterface {

        @Override
        public int RequireDocTotalPageNumberCallback(int[] info, int infoLength) {
            // number of pages requested in print()
            return numPages;
        }

        @Override
        public String RequirePrintDataCallback(int[] info, int infoLength, int page,
                int[] printFinished, int printFinishedPos) {
            
            // page is a 1-based index into the requested pages
            return printSpooler.getSpooledPath(pages[page-1]);
        }
    }
    
    private final class AnPrintDlgCallback implements PrtManage.prtManageDlgCallBack {

        @Override
        public void onLoadingDlgDismiss() {
            // no-op
        }

        @Override
        public void onLoadingDlgShow(int what, int page, int progress) {
            // what == 2 - "Print"
            if(what == 2)
            {
                // map from page index to real page value
                int realpage = pages[page - 1];
                
                // Progress is reported against the document page number, not the position in the
                // request.
                TGVLog.d(debugTag, "print progress: page=" + realpage + "; progress=" + progress + "%");
                notifyProgress(realpage, progress, false);
            }
        }

        @Override
        public void replacePaperDlgShow(Handler handler, boolean what) {
            TGVLog.d(debugTag, "replacePaperDlgShow()");            
            
            // this means 'cancel' for our purposes
            handler.sendEmptyMessage(13);
        }        
    }
    
    private final class AnPrintWarningCallback implements PrtManage.prtManageWarningCallBack {

        @Override
        public void onManageWarning(int what) {
            boolean notify = true;
            // Code 7 reports result 2. The other error codes report 1. Informational and unknown
            // codes are only logged.
            int result = 1;
            String str;
            switch (what)
            {
            case 1:
                str = "ERROR_RENDER_PAGE";
                break;
            case 2:
                str = "ERROR_ILLEGAL_PAGE";
                break;
            case 3:
                str = "ERROR_FILE_NOT_EXSIT";
                break;
            case 4:
                str = "ERROR_INITIAL";
                break;
            case 5:
                str = "WARNING_FINISH_PRINTING";           
                notify = false;
                break;
            case 6:
                str = "WARNING_LIMIT_VERSION";
                notify = false;
                break;
            case 7:
                str = "ERROR_IP_CONNECT";
                result = 2;
                break;
            case 8:
                str = "ERROR_PRINT_RANGE";
                break;
            case 9:
                str = "Write Data Error!";
                break;
            case 10:
                str = "Can't find USB Printer!";
                break;
            case 11:
                str = "Connection USB Printer failed!";
                break;
            case 12:
                str = "USB Printer connected";
                notify = false;
                break;
            case 13:
                str = "Socket may disconnect, please check !!";
                break;
            case 14:
                str = "USB Printer may disconnect, please check !!";
                break;
            case 15:
                str = "Cannot make print data";
                break;
            case 16:
                str = "Print data does not exist";
                break;
            case 17:
                str = "Print data transferring started";
                notify = false;
                break;
            case 18:
                str = "Print data transferring completed";
                notify = false;
                break;
            case 19:
                str = "Print data transferring cancelled";
                break;
            case 20:
                str = "Preview page okay";
                notify = false;
                break;
            default:
                str = "Unknown result";
                notify = false;
                break;
            }
            TGVLog.d(debugTag, "AnPrintWarningCallback onManageWarning: code " + what + " (" + str + ")");
            
            if (notify)
            {
                notifyAndCleanup(result);
            }
        }         
    }
    
    private final class AnPrintExitCallback implements PrtManage.prtManageExitCallBack {

        @Override
        public void onManageExit(int type, int totalPage) {
            
            TGVLog.d(debugTag, "onManageExit");            
            
            // Exit events outside an active print job, including any that arrive after cleanup,
            // are ignored.
            if (!printInProgress)
            {
                return;
            }
            
            if (type == 2)
            {
                TGVLog.d(debugTag, "Completed print preview: totalPages=" + totalPage);
            }
            else if (type == 1)
            {
                TGVLog.d(debugTag, "Completed print: totalPages=" + totalPage);  
            }
            
            // Both preview and print completion report success as 0.
            notifyAndCleanup(0);
        }        
    }
	
	private final PrtManage anprint;
	private final TGVPrint	tgvprint;
	private PrintInterfaceEventListener listener;
	private PrtManage.PrtJobInfo job;
	private int numPages;
	private int[] pages;
	private boolean printInProgress;
	private PrintSpooler printSpooler;
	private PrintTask asyncPrintTask;
	private int asyncPrintResult;
}
