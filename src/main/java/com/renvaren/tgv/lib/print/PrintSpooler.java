package com.renvaren.tgv.lib.print;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVLog;

import java.io.File;
import java.util.EventListener;

/**
 * Helps an app print documents that TGV has opened by spooling the
 * requested pages to disk as individual JPEG images.
 */
public final class PrintSpooler
{
	//-------------------------------------------------------------------------
	//  Constants
	//-------------------------------------------------------------------------

	/**
	 * The tag used for debug messages.
	 */
	private static final String debugTag="Print Spooler";

	/**
	 * The number of distinct "bands" to use during page spooling.
	 */
	private static final int NUM_BANDS=4;

	/**
	 * The JPEG quality to use for spooled page images.
	 */
	private static final int JPEG_QUALITY=100;

	/**
	 * The maximum number of spooling directories to use.
	 */
	private static final int MAX_PRINT_DIRS=50;

	//-------------------------------------------------------------------------
	//  Member Fields
	//-------------------------------------------------------------------------

	/**
	 * The listener we will notify of progress and completion via our
	 * callbacks.
	 */
	private PrintSpoolerEventListener listener;

	/**
	 * An instance of our TGVPrintEventListener subclass.
	 */
	private TGVPrintEventAdapter tgvPrintListener;

	/**
	 * The current page index.
	 */
	private int currentPageIndex;

	/**
	 * The TGVPrint instance we will use for the spooling.
	 */
	private final TGVPrint tgvprint;

	/**
	 * Indicates if the current page has been initialised for printing.
	 */
	private boolean printPageInitialised;

	/**
	 * The base directory we used for cleanup.
	 */
	private String spoolDirBase;

	/**
	 * The spooling directory we were writing to.
	 */
	private String spoolDir;

	/**
	 * The buffer we use to hold the most recently scaled band of pixels.
	 */
	private byte[] pageBuffer;

	//-------------------------------------------------------------------------
	//  Interface Definition
	//-------------------------------------------------------------------------

	public interface PrintSpoolerEventListener extends EventListener
	{
		/**
		 * This callback will be invoked as the spooling progresses.
		 * 
		 * @param pageIndex the page currently being spooled
		 * @param progress the progress of the current spooling operation,
		 * expressed as a percentage.
		 */
		void onPrintSpoolerProgress(int pageIndex, int progress);

		/**
		 * This callback will be invoked when the spooling operation is
		 * complete, either successfully or not.
		 * 
		 * @param success true if the spooling operation completed
		 * successfully, false otherwise.
		 */
		void onPrintSpoolerComplete(boolean success);
	}

	//-------------------------------------------------------------------------
	//  Constructor
	//-------------------------------------------------------------------------
	
	/**
	 * Initialises an instance of the PrintSpooler class.
	 * 
	 * @param listener the PrintSpoolerEventListener instance to use for
	 * progress and completion notification callbacks.
	 */
	public PrintSpooler(PrintSpoolerEventListener listener)
	{
		this.listener = listener;
		tgvPrintListener = null;
		tgvprint = TGVPrint.getInstance();
		printPageInitialised = false;
		spoolDirBase = null;
		spoolDir = null;
		pageBuffer = null;
	}

	/**
	 * Spools a specified set of pages to a set of files on disk, using the
	 * parameters specified.
	 * 
	 * @param pageNumbers is an array containing the numbers of the pages that
	 * are to be spooled.
	 * 
	 * @param dpi is the dots per inch at which printing is to be performed.
	 * 
	 * @param imgWidth is the width (in pixels) of an image to place on each
	 * page.
	 * 
	 * @param imgHeight is the height (in pixels) of an image to place on each
	 * page.
	 * 
	 * @param spoolDirBase is the directory to use when creating the spooling
	 * directory. This parameter will be used to construct a spooling directory.
	 * 
	 * @return True if the spooling operation proceeds successfully.
	 */
	public boolean spoolPages(final int[] pageNumbers,
							final int dpi,
							final int imgWidth,
							final int imgHeight,
							String spoolDirBase)
	{
		TGVLog.d(debugTag,"spoolPages");

		// Stored before cleanupSpoolDir() runs, because cleanup reads this field rather than the
		// parameter.
		this.spoolDirBase=spoolDirBase;

		// Delete any previous spooling, and start with a clean slate

		cleanupSpoolDir();

		// Ensure the provided directory exists

		new File(spoolDirBase).mkdirs();

		// Find a numbered subdirectory that does not exist yet.

		int i;
		// Tries spoolDirBase+"0/" up to spoolDirBase+"49/". mkdirs() returns false for a directory
		// that already exists, so the first index that is not yet present is used. The index is
		// appended to the base string as given, so "/tmp/spool/" yields "/tmp/spool/0/".
		for (i=0;i<MAX_PRINT_DIRS;i++)
		{
			spoolDir=spoolDirBase+i+"/";

			File directory=new File(spoolDir);
			if (directory.mkdirs())
			{
				break;
			}
		}

		// Reaching the end of the loop means every mkdirs() call returned false.
		if (50==i)
		{
			TGVLog.d(debugTag,"Failed to create a spool directory");
			return false;
		}

		// This first listener is used to spool all pages.

 
		tgvPrintListener =
			new TGVPrintEventAdapter()
			{
				@Override
				public void onPageSize(TGVPrintPageSizeEvent e)
				{
					// onPageSize arrives once per getPageSizes() request, and currentPageIndex
					// selects which requested page it starts. The band buffer below holds
					// imgHeight/NUM_BANDS rows; for example, 800x1000 gives 800*2*250 = 400000
					// bytes.
					int pageNumber=pageNumbers[currentPageIndex];
					String spooledPath=getSpooledPath(pageNumber);

					// Room for one band at two bytes per pixel
					pageBuffer=new byte[imgWidth*2*(imgHeight/NUM_BANDS)];

					TGVLog.d(debugTag,"onPageSize callback");

					if (null!=listener)
					{
						int progress=
							calculateProgress(currentPageIndex,pageNumbers.length,0);
						listener.onPrintSpoolerProgress(pageNumber,progress);
					}

					// Page numbers are 1-based here and zero-based in the native layer, hence
					// pageNumber-1. The buffer's length tells the native layer how much one band
					// may fill.
					if (TGVCommandResult.COMMAND_QUEUED!=tgvprint.printPageInitialise(spooledPath,
																					  JPEG_QUALITY,
																					  pageNumber-1,
																					  dpi,
																					  pageBuffer,
																					  imgWidth,
																					  imgHeight,
																					  true,
																					  true))
					{
						// A page that fails to queue ends the whole job, not just that page.
						notifyAndCleanup(false);
					}
				}

				@Override
				public void onInitialised()
				{
					TGVLog.d(debugTag,"onInitialised callback");

					// Lets notifyAndCleanup() finalise the page if the job stops part way through
					// it.
					printPageInitialised=true;

					// Bands are requested one at a time, and each onBandAvailable requests the
					// next, so only one band is ever in the buffer.
					if (TGVCommandResult.COMMAND_QUEUED!=tgvprint.printBand(0))
					{
						notifyAndCleanup(false);
					}
				}

				@Override
				public void onFinalised()
				{
					TGVLog.d(debugTag,"onFinalised callback");

					// Cleared first so that notifyAndCleanup() does not finalise a page the native
					// layer has already finalised.
					printPageInitialised=false;

					// Advanced before the completion check. The next onPageSize reads
					// pageNumbers[currentPageIndex].
					currentPageIndex++;

					// Are we done yet?

					if (currentPageIndex>=pageNumbers.length)
					{
						// Natural completion
						notifyAndCleanup(true);
						return;
					}

					// Request the size of the next page

					if (TGVCommandResult.COMMAND_QUEUED!=tgvprint.getPageSizes())
					{
						notifyAndCleanup(false);
						return;
					}
				}

				@Override
				public void onBandAvailable(TGVPrintBandEvent e)
				{
					TGVLog.d(debugTag,"onBandAvailable callback");

					int pageNumber;

					if (null!=listener)
					{
						pageNumber=pageNumbers[currentPageIndex];
						// Uses band+1 so that a finished band counts as done.
						int progress=
							calculateProgress(currentPageIndex,
											  pageNumbers.length,
											  e.getBandNumber()+1);
						listener.onPrintSpoolerProgress(pageNumber,progress);
					}

					if (e.getMoreToGo())
					{
						
						// Chains the next band. The page only finishes when the native layer
						// reports no more to go.
						if (TGVCommandResult.COMMAND_QUEUED!=tgvprint.printBand(e.getBandNumber()+1))
						{
							notifyAndCleanup(false);
						}
					}
					else
					{
						// Finalising leads to onFinalised, which moves on to the next page or
						// completes the job.
						tgvprint.printPageFinalise();
						pageBuffer=null;
					}
				}
			};
		// Registered before the first getPageSizes() so the first onPageSize is not missed.
		tgvprint.addPrintEventListener(tgvPrintListener);

		// Get a page size to start the ball rolling.  The spooling of each
		// page will then trigger the processing of the next page in the
		// sequence.

		currentPageIndex=0;
		// True means only that the first request was queued. The outcome arrives later through
		// onPrintSpoolerComplete.
		if (TGVCommandResult.COMMAND_QUEUED==tgvprint.getPageSizes())
		{
			return true;
		}
		tgvprint.removePrintEventListener(tgvPrintListener);
		return false;
	}

	/**
	 * Returns the full pathname of the file used to hold a specified spooled
	 * page.
	 * 
	 * @param pageNumber is the number identifying the page of interest.
	 * 
	 * @return the full path of the file used to hold the page.
	 */
	public String getSpooledPath(int pageNumber)
	{
		// Uses the current spoolDir; for example, "/tmp/spool/0/" and page 3 give
		// "/tmp/spool/0/page-3.jpg".
		return(spoolDir+"page-"+pageNumber+".jpg");
	}

	/**
	 * Deletes the contents of a file, and optionally the file itself.
	 * 
	 * @param file is the file or directory whose contents are to be deleted.
	 * 
	 * @param includeSelf is true if the contained file or directory should
	 * also be deleted.
	 */
	private static void deleteContents(File file, boolean includeSelf)
	{
		// Children are deleted before their directory, because File.delete() does not remove a
		// non-empty directory.
		if (file.isDirectory())
		{
			File[] kids=file.listFiles();
			for (int i=0;i<kids.length;i++)
			{
				deleteContents(kids[i],true);
			}
		}
		if (includeSelf)
		{
			// A failed delete is only logged, and the remaining files are still processed.
			if (!file.delete())
			{
				TGVLog.d(debugTag,"deleteContents("+file.getPath()+") failed");
			}
		}
	}

	/**
	 * Deletes any existing print spooling to leave the current directory
	 * clean for a new spooling operation.
	 */
	public void cleanupSpoolDir()
	{
		// The base directory itself is kept (includeSelf false), but every numbered spool
		// directory under it, from any earlier run, is removed.
		File dir=new File(spoolDirBase);

		TGVLog.d(debugTag,"cleanupSpoolDir("+spoolDirBase+")");

		if (!dir.isDirectory())
		{
			// The base directory does not exist
			return;
		}

		// Empty the spooling directory
		deleteContents(dir,false);
	}

	/**
	 * Notifies a registered listener that the print spooling has completed.
	 * 
	 * @param success must be set to true if the spooling operation has
	 * succeeded. If set to false, the spooling files are removed.
	 */
	private void notifyAndCleanup(boolean success)
	{
		// On success the spooled files are left in place for the app to print.
		if (!success)
		{
			// Leave a clean directory for next time.
			cleanupSpoolDir();
		}

		// Unregistered first so that no further native events drive this job.
		tgvprint.removePrintEventListener(tgvPrintListener);
		// Finalises only a page that was initialised but not yet finalised.
		if (printPageInitialised)
		{
			tgvprint.printPageFinalise();
			pageBuffer=null;
		}

		if (null!=listener)
		{
			listener.onPrintSpoolerComplete(success);
		}
	}

	/**
	 * Calculates and returns the overall spooling progress.
	 * 
	 * @param currentPageIndex is the index of the page currently being
	 * processed.
	 * 
	 * @param numberPages is the total number of pages being processed.
	 * 
	 * @param bandNumber is the index of the band being processed.
	 * 
	 * @return the overall progress.
	 */
	private static int calculateProgress(int currentPageIndex,
							 			 int numberPages,
							 			 int bandNumber)
	{
		float pageScale=100f/numberPages;
		return (int)((currentPageIndex*pageScale)+(pageScale*bandNumber/NUM_BANDS));
	}
}
