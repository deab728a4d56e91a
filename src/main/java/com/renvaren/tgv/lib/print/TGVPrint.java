package com.renvaren.tgv.lib.print;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVRuntimeException;

import java.util.EventObject;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>The print functionality of TGV is exposed via a native C layer which is
 * accessed via JNI.</p>
 * 
 * <p>The TGVPrint class allows an application to render document pages into
 * a supplied buffer band by band. A single shared instance is obtained with
 * getInstance().</p>
 */
public final class TGVPrint
{
	/**
	 * Holds a list of all live instances of this class.
	 */
	private static TGVInstanceManager<TGVPrint> instanceManager =
										new TGVInstanceManager<TGVPrint>();

	/**
	 * The handle of the page data most recently initialised by the native
	 * layer, or 0 if none.
	 */
	private static int pageDataHandle;

	/**
	 * References the set of registered PrintEventListener instances.
	 */
	private Set<TGVPrintEventListener> printEventListeners=null;

	/**
	 * The message queue used to ensure that print event notification is
	 * performed on the main thread.
	 */
	private Handler msgQueue;

	//-------------------------------------------------------------------------
	//  Constructor
	//-------------------------------------------------------------------------

	private TGVPrint()
	{
		// The native layer is initialised once, when the single shared instance is built.
		initPrint();

		// Marshal print notifications from non-UI threads via our handler.
		msgQueue=new Handler(Looper.getMainLooper());

		printEventListeners=new CopyOnWriteArraySet<TGVPrintEventListener>();
	}

	//-------------------------------------------------------------------------
	//  Static Methods
	//-------------------------------------------------------------------------

	/**
	 * This method gets the current instance of the TGVPrint class or creates
	 * a new instance if one is not already present.
	 * 
	 * @return The current instance of the TGVPrint class
	 */
	public static synchronized TGVPrint getInstance() throws TGVRuntimeException
	{
		// Synchronized so that concurrent callers share one instance, created and registered under
		// the same lock.
		TGVPrint instance=instanceManager.getInstance();

		if (null==instance)
		{
			// Need to create a new instance
			instance=new TGVPrint();
			instanceManager.putInstance(instance);
		}
		return instance;
	}

	/**
	 * This method removes the current instance of the TGVPrint class.
	 */
	private static synchronized void removeInstance()
	{
		instanceManager.removeInstance();
	}

	//-------------------------------------------------------------------------
	//  Event Listener Management
	//-------------------------------------------------------------------------

	/**
	 * Adds a listener object that will be notified of various print events.
	 * 
	 * @param listener the TGVPrintEventListener instance to add.
	 * 
	 * @return true if the listener instance was added, false if it was already
	 * present.
	 * 
	 * @see TGVPrintEventListener
	 */
	public boolean addPrintEventListener(TGVPrintEventListener listener)
	{
		// A set, so adding the same listener twice leaves one entry, and it is
		// notified once per event.
		return printEventListeners.add(listener);
	}

	/**
	 * Removes a listener object previously registered using
	 * addPrintEventListener().
	 * 
	 * @param listener the TGVPrintEventListener instance to remove.
	 * 
	 * @return true if the listener instance was removed, false if it was not
	 * present.
	 * 
	 * @see TGVPrintEventListener
	 */
	public boolean removePrintEventListener(TGVPrintEventListener listener)
	{
		return printEventListeners.remove(listener);
	}

	//-------------------------------------------------------------------------
	//  Other Public Methods
	//-------------------------------------------------------------------------

	/**
	 * Initiates retrieval of the sizes (in inches) of all the pages in this
	 * document.
	 * 
	 * The callback, if successful, will deliver a TGVPrintPageSizeEvent
	 * holding the width and height of each page.
	 * 
	 * @return a TGVCommandResult value indicating if the the operation was
	 * successfully initiated.
	 */
	public TGVCommandResult getPageSizes()
	{
		// The native layer returns 1 when the request is queued; any other value counts as
		// failure.
		if ((nativeGetPageSizes()==1))
		{
			return TGVCommandResult.COMMAND_QUEUED;
		}
		return TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * This function is used to initialise the printing of a page into a
	 * supplied buffer.
	 * 
	 * @param filePath the path of the file the page is written to.
	 * 
	 * @param quality the image quality to use.
	 * 
	 * @param pageIndex the index of the page from which the data is to be
	 * retrieved for printing.
	 * 
	 * @param dpi the size at which the pixel data is to be rendered as
	 * defined by the number of dots per inch.
	 * 
	 * @param printPageData the buffer in which bands of the page are
	 * rendered.
	 * 
	 * @param imgWidth the width in pixels of the rendered image.
	 * 
	 * @param imgHeight the height in pixels of the rendered image.
	 * 
	 * @param opaque passed on to the native layer.
	 * 
	 * @param alignBottomLeft passed on to the native layer.
	 * 
	 * @return a TGVCommandResult value indicating if the the operation was
	 * successfully initiated.
	 */
	public TGVCommandResult printPageInitialise(String filePath,
							int quality,
							int pageIndex,
							int dpi,
							byte[] printPageData,
							int imgWidth,
							int imgHeight,
							boolean opaque,
							boolean alignBottomLeft)
	{
		// printPageData must not be null, since its length is read here and passed as the buffer
		// capacity.
		if ((nativePrintPageInitialise(	filePath,
										quality,
										pageIndex,
										dpi,
										printPageData,
										printPageData.length,
										imgWidth,
										imgHeight,
										opaque,
										alignBottomLeft) == 1))
		{
			return TGVCommandResult.COMMAND_QUEUED;
		}
		return TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * This function finishes printing the currently initialised page.
	 * 
	 * @return a TGVCommandResult value.  This is the result of a call
	 * performed against the native code implementation of this method.
	 */
	public TGVCommandResult printPageFinalise()
	{
		// Uses the handle stored by the most recent initialise callback. It is 0 once the finalise
		// callback has run.
		if ((nativePrintPageFinalise(pageDataHandle) == 1))
		{
			return TGVCommandResult.COMMAND_QUEUED;
		}
		return TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * This function is used to prompt TGV to retrieve a band of pixels from
	 * the underlying page.
	 * 
	 * @param bandNumber the band number to be retrieved.
	 * 
	 * @return a TGVCommandResult value indicating if the the operation was
	 * successfully initiated.
	 */
	public TGVCommandResult printBand(int bandNumber)
	{
		// The handle is valid only between the initialise and finalise callbacks. Outside that
		// window 0 is passed.
		if (nativePrintBand(pageDataHandle, bandNumber) == 1)
		{
			return TGVCommandResult.COMMAND_QUEUED;
		}
		return TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * This function is used to prompt TGV to stop retrieving band data for a
	 * specific page.
	 * 
	 * @return a TGVCommandResult value.  This is the result of a call
	 * performed against the native code implementation of this method.
	 */
	public TGVCommandResult printBandCancel()
	{
		if ((nativePrintBandCancel(pageDataHandle) == 1))
		{
			return TGVCommandResult.COMMAND_QUEUED;
		}
		return TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Passes print progress details from the application to the native
	 * layer.
	 * 
	 * @param progress the current progress as a percentage.
	 * 
	 * @param messageId an identifier for the progress message.
	 */
	public void printProgress(int progress, int messageId)
	{
		nativePrintProgress(progress, messageId);
	}

	//-------------------------------------------------------------------------
	//  Method Used As printPageSizes Callback From Native Layer
	//-------------------------------------------------------------------------

	void firePrintPageSizeCallback(int[][] pageSizes, int pages)
	{
		// pageSizes.length and pages are separate values. The event copies pages rows, so pages
		// must not exceed the number of rows.
		int numPages = pageSizes.length;
		if (printEventListeners.isEmpty() )
		{
			return;
		}
        
        // Copies only the outer array; the inner rows are shared with the native caller.
        int[][] pageSizesCopy = new int[numPages][];
        System.arraycopy( pageSizes, 0, pageSizesCopy, 0, numPages);
       
		// Wrap the page sizes in an event object
		notifyPrintEvent(new TGVPrintPageSizeEvent(this,
		                                                 pageSizesCopy,
		                                                 pages));
	}

	//-------------------------------------------------------------------------
	//  Methods Used As printPageInit Callbacks From Native Layer
	//-------------------------------------------------------------------------

	void firePrintInitialiseCallback(int pageDataHndl)
	{
		// Stored before the listener check so that printBand() and printPageFinalise() work even
		// with no listeners registered.
		pageDataHandle = pageDataHndl;
			
		if (printEventListeners.isEmpty() )
		{
			// We don't actually care if there is nothing registered for 
			// this callback.
			return;
		}
        
		// A zero handle means native initialisation failed. The listeners are told all the same:
		// their band requests then pass the zero handle and fail, which ends their job.
        
		// The catch covers only post(). An exception thrown by onInitialised() itself surfaces
		// later on the main thread.
		for (final TGVPrintEventListener listener : printEventListeners )
		{
			try
			{
				msgQueue.
					post(new Runnable()
					     {
						     public void run()
						     {
							     listener.onInitialised();
						     }
					     });
			}
			catch (RuntimeException e)
			{
			    // Ignore and allow other listeners to be notified.
			}
		}
	}

	void firePrintFinaliseCallback()
	{
		// Cleared before notifying, so any band or finalise request made after this passes handle
		// 0.
		pageDataHandle = 0;
		if (printEventListeners.isEmpty() )
		{
			// We don't actually care if there is nothing registered for 
			// this callback.
			return;
		}
        
		for (final TGVPrintEventListener listener : printEventListeners )
		{
			try
			{
				msgQueue.
					post(new Runnable()
					     {
						     public void run()
						     {
							     listener.onFinalised();
						     }
					     });
			}
			catch (RuntimeException e)
			{
			    // Ignore and allow other listeners to be notified.
			}
		}
	}

	//-------------------------------------------------------------------------
	//  Method Used As printBand Callback From Native Layer
	//-------------------------------------------------------------------------

	void firePrintBandCallback(int bandNumber,
							   int bandStride,
							   int bandOffSet,
							   int bandHeight,
							   boolean moreToGo)
	{
		// Band events are dropped when nobody listens, but the native layer still carries on.
		if (printEventListeners.isEmpty() )
		{
			// We don't actually care if there is nothing registered for 
			// this callback.
			return;
		}
        
		notifyPrintEvent(new TGVPrintBandEvent(this,
											   bandNumber,
											   bandStride,
											   bandOffSet,
											   bandHeight,
											   moreToGo));

	}

	//-------------------------------------------------------------------------
	//  Event Notification Infrastructure
	//-------------------------------------------------------------------------

	/**
	 * Delivers an event to all the attached listener objects.
	 */
	private void notifyPrintEvent(EventObject event)
	{
		// Each listener gets its own posted delivery, so one that fails to post does not stop the
		// others.
		for (TGVPrintEventListener listener : printEventListeners )
		{
			try
			{
				notifyPrintEvent(event, listener);
			}
			catch (RuntimeException e)
			{
			    // Ignore and allow other listeners to be notified.
			}
		}									   
	}
	                     
	/**
	 * Dispatches by runtime type. Any other EventObject is posted but delivered to no method.
	 */
	private void notifyPrintEvent(final EventObject event, final TGVPrintEventListener listener)
	{
		// The handler.post() method delivers the callback on the main thread.
		msgQueue.post(new Runnable()
		{
			public void run()
			{
				if (event instanceof TGVPrintPageSizeEvent)
				{
					listener.onPageSize((TGVPrintPageSizeEvent)event);
				}
				else if (event instanceof TGVPrintBandEvent)
				{
					listener.onBandAvailable((TGVPrintBandEvent)event);
				}
			}
		});
	}

	//-------------------------------------------------------------------------
	//  Native Function Prototypes  
	//-------------------------------------------------------------------------

	private native void initPrint();
	private native void nativePrintProgress(int progress, int messageId);
	private native int nativePrintPageInitialise(String page,
												 int quality,
												 int pageIndex,
												 int dpi,
												 byte[] printPageData,
												 int pageDataLength,
												 int imgWidth,
												 int imgHeight,
												 boolean opaque,
												 boolean alignBottomLeft);
	private native int nativePrintPageFinalise(int pageDataHandle);
	private native int nativePrintBand(int pageDataHandle, int bandNumber);
	private native int nativePrintBandCancel(int pageDataHandle);
	private native int nativeGetPageSizes();
}
