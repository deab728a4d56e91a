package com.renvaren.tgv.lib.request;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVRuntimeException;

import java.util.EventObject;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class defines the API that the client application must implement for requests.
 */
public final class TGVRequest
{
  /**
   * Holds the single instance of this class.
   */
  private static TGVInstanceManager<TGVRequest> instanceManager = new TGVInstanceManager<TGVRequest>();

  /**
   * The message queue used to process events.
   */
  private Handler msgQueue;

  /**
   * The registered request event listeners.
   */
  private Set<TGVRequestEventListener> requestEventListeners = null;

  /**
   * Constructor, initialises instance.
   */
  private TGVRequest()
  {
    // Native setup runs first. The handler and the listener set are created only after it returns.
    initRequest();

    // the handler uses the main message queue
    msgQueue = new Handler(Looper.getMainLooper());
    // allocate set to store the listeners
    requestEventListeners = new CopyOnWriteArraySet<TGVRequestEventListener>();
  }

  /**
   * Returns the single instance of this class, creating it if necessary.
   * 
   * @return
   *         the instance.
   */
  public static synchronized TGVRequest getInstance() throws TGVRuntimeException
  {
    // retrieve the instance
    TGVRequest instance = instanceManager.getInstance();

    // create it if necessary
    if (instance == null)
    {
      // The method is synchronized, so two threads cannot both see null and create separate
      // instances.
      instance = new TGVRequest();
      instanceManager.putInstance(instance);
    }

    return instance;
  }

  /**
   * Removes the static instance.
   */
  private static synchronized void removeInstance()
  {
    instanceManager.removeInstance();
  }

  /**
   * Adds a user request event listener to the current request.
   * 
   * @param listener
   * @return
   *         true if the listener was added, otherwise false (e.g. for a duplicate)
   */
  public boolean addRequestEventListener(TGVRequestEventListener listener)
  {
    return requestEventListeners.add(listener);
  }

  /**
   * Removes a request event listener from the current request.
   * 
   * @param listener
   * @return
   *         true if the listener was removed, otherwise false (e.g. for no active listener)
   */
  public boolean removeRequestEventListener(TGVRequestEventListener listener)
  {
    return requestEventListeners.remove(listener);
  }

  /**
   * This is the reply path. The handle from the event's user request tells the native side which
   * pending request is being answered. The result enum is sent as its int code.
   */
  public void notifySearchNextPage(TGVRequestSearchNextPageEvent event)
  {
    nativeNotifySearchNextPage(event.getUserRequest().getHandle(), event.getResult().toInt());
  }

  public void notifyDocumentPassword(TGVRequestDocumentPasswordEvent event)
  {
    nativeNotifyDocumentPassword(event.getUserRequest().getHandle(), event.getResult().toInt(),
        event.getPassword());
  }

  public void notifyTransition(TGVRequestTransitionEvent event)
  {
    nativeNotifyTransition(event.getUserRequest().getHandle(), event.getResponse().toInt());
  }

  public void notifyString(TGVRequestString string)
  {
    nativeNotifyString(string.getUserRequest().getHandle(), string.getResult().toInt(),
        string.getResponse());
  }

  public void notifyGetClipboard(TGVRequestGetClipboard clipboard)
  {
    nativeNotifyGetClipboard(clipboard.getUserRequest().getHandle(), clipboard.getResult().toInt(),
        clipboard.getResponse());
  }

  public void notifyGetSavePath(TGVRequestGetSavePath path)
  {
    nativeNotifyGetSavePath(path.getUserRequest().getHandle(), path.getResult().toInt(),
        path.getResponse());
  }

  public void notifyGetImage(TGVRequestGetImage image)
  {
    nativeNotifyGetImage(image.getUserRequest().getHandle(), image.getResult().toInt(),
        image.getResponse());
  }

  public void notifyBoxLogin(TGVRequestBoxLogin login)
  {
    nativeNotifyBoxLogin(login.getUserRequest().getHandle(), login.getResult().toInt(),
        login.getAccessToken(), login.getRefreshToken());
  }

  public void notifyGoogleDocsLogin(TGVRequestGoogleDocsLogin login)
  {
    nativeNotifyGoogleDocsLogin(login.getUserRequest().getHandle(), login.getResult().toInt(),
        login.getAuthCode());
  }

  public void notifyExcelCellEdit(TGVRequestExcelCellEdit edit)
  {
    nativeNotifyExcelCellEdit(edit.getUserRequest().getHandle(), edit.getResult().toInt(),
        edit.getResponse());
  }

  public void notifyMessageEdit(TGVRequestMessageEdit edit)
  {
    nativeNotifyMessageEdit(edit.getUserRequest().getHandle(), edit.getResult().toInt(),
        edit.getResultMessage());
  }

  public void notifyPrintDocument(TGVRequestPrintDocument document)
  {
    nativeNotifyPrintDocument(document.getUserRequest().getHandle(), document.getResult().toInt(),
        document.getResultMessage());
  }

  public void notifySearchForPrinters(TGVRequestSearchForPrinters printers)
  {
    nativeNotifySearchForPrinters(printers.getUserRequest().getHandle(), printers.getResult()
        .toInt(), printers.getPrinters());
  }

  public void notifyUploadDocument(TGVRequestUploadDocument document)
  {
    nativeNotifyUploadDocument(document.getUserRequest().getHandle(), document.getResult().toInt(),
        document.getFileNameNew());
  }

  /**
   * Handler for asynchronous events. This is called by the TGV library to inform the client that an
   * event has been triggered. The client must call the appropriate notify... function.
   * 
   * @param handle
   * @param result
   */
  void fireRequestSearchNextPageEvent(int handle, int result)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestSearchNextPageEvent(this, request, result));
  }

  /**
   * With no listeners, each fire method returns before building anything. No event is queued, so
   * no notify call will follow for this handle.
   */
  void fireRequestDocumentPassword(int handle, String password)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestDocumentPasswordEvent(this, request, password));
  }

  void fireRequestTransitionEvent(int handle, String initialFilePath, String requestedFilePath,
      boolean fullScreen, int transitionTypeCode)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // The user request wraps the native handle. That same handle must come back through the
    // matching notify method.
    TGVUserRequest request = new TGVUserRequest(handle);
    // transition
    TGVRequestTransitionType transitionType =
                                              TGVRequestTransitionTypeMap.getInstance().get(
                                                  transitionTypeCode);
    // An unknown code throws to the caller before any listener is told. Because the listener check
    // runs first, an unknown code with no listeners passes silently.
    if (transitionType == null)
    {
      throw new IllegalArgumentException("Unknown TGVRequestTransitionType code: "
          + transitionTypeCode);
    }

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestTransitionEvent(this, request, initialFilePath,
        requestedFilePath, fullScreen, transitionType));
  }

  void fireRequestString(int handle, String initialValue, String title, int messageCode,
      boolean postClipboardAvailable, boolean preClipboardAvailable)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestString(this, request, initialValue, title, messageCode,
        postClipboardAvailable, preClipboardAvailable));
  }

  void fireRequestGetClipboard(int handle)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestGetClipboard(this, request));
  }

  void fireRequestGetSavePath(int handle, String initialValue)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestGetSavePath(this, request, initialValue));
  }

  void fireRequestGetImage(int handle, int imageTypeCode)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // image type
    TGVRequestImageType imageType = TGVRequestImageTypeMap.getInstance().get(imageTypeCode);
    // As with transition codes, the throw happens only when at least one listener is registered.
    if (imageType == null)
    {
      throw new IllegalArgumentException("Unknown TGVRequestImageType code: " + imageTypeCode);
    }

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestGetImage(this, request, imageType));
  }

  void fireRequestBoxLogin(int handle)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestBoxLogin(this, request));
  }

  void fireRequestGoogleDocsLogin(int handle)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestGoogleDocsLogin(this, request));
  }

  /**
   * cellTypeData reaches the event as the same array reference, unchecked.
   */
  void fireRequestExcelCellEdit(int handle, String initialValue, String title, int messageCode,
      boolean conditional, int cellTypeCode, Object[] cellTypeData)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // cell dialog type
    TGVRequestExcelCellCategory category =
                                           TGVRequestExcelCellCategoryMap.getInstance().get(
                                               cellTypeCode);
    // Here the lookup comes before the user request is created, but the outcome matches the other
    // methods: an unknown code queues nothing.
    if (category == null)
    {
      throw new IllegalArgumentException("Unknown TGVRequestExcelCellCategory code: "
          + cellTypeCode);
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestExcelCellEdit(this, request, initialValue, title, messageCode,
        conditional, cellTypeData, category));
  }

  /**
   * Creates a formula category for an Excel cell edit request.
   * 
   * @param title
   * @param formulae
   * @param descriptions
   * @return
   */
  Object createFormulaCategory(String title, String[] formulae, String[] descriptions)
  {
    // Declared to return Object, so a caller needing the accessors must cast to
    // ExcelFormulaCategory. The arrays are kept by reference.
    return new ExcelFormulaCategory(title, formulae, descriptions);
  }

  /**
   * The labels and both auto-suggest arrays are passed through unchanged. Neither their lengths
   * nor nulls are checked here.
   */
  void fireRequestMessageEdit(int handle, int messageCode, String text, String title,
      String positiveLabel, String negativeLabel, String neutralLabel, String extension,
      String[] autoSuggestTerms, String[] autoSuggestType)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestMessageEdit(this, request, messageCode, text, title,
        positiveLabel, negativeLabel, neutralLabel, extension, autoSuggestTerms,
        autoSuggestType));
  }

  /**
   * Unlike the other lookups, the upload type is not checked for an unknown code. The looked-up
   * value goes into the event as it is.
   */
  void fireRequestUploadDocument(int handle, String internalDoc, String title, String message,
      int messageTypeCode)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // upload document type
    TGVRequestUploadDocumentType messageType =
                                               TGVRequestUploadDocumentTypeMap.getInstance().get(
                                                   messageTypeCode);

    // create
    TGVUserRequest request = new TGVUserRequest(handle);
    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestUploadDocument(this, request, internalDoc, title, message,
        messageType));
  }

  /**
   * The pages array and the print settings are handed to the event unchanged. Nothing is validated
   * here.
   */
  void fireRequestPrintDocument(int handle, int[] pages, int printOptions, String fileExtension,
      boolean clientSidePrinter, int orientation, int paperSize)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestPrintDocument(this, request, pages, printOptions,
        fileExtension, clientSidePrinter, orientation, paperSize));
  }

  void fireRequestSearchForPrinters(int handle, String fileExtension)
  {
    // check we have listeners
    if (requestEventListeners.isEmpty())
    {
      // no listeners, don't notify
      return;
    }

    // create
    TGVUserRequest request = new TGVUserRequest(handle);

    // create the notification event and notify registered listeners
    notifyRequestEvent(new TGVRequestSearchForPrinters(this, request, fileExtension));
  }

  /**
   * Passes the specified event to all registered request event listeners.
   * 
   * @param requestEvent
   */
  private void notifyRequestEvent(EventObject requestEvent)
  {
    // Each listener gets its own Runnable. The catch covers only the posting. The listener method
    // runs later on the main thread, outside this try, so any exception it throws is not caught
    // here.
    for (TGVRequestEventListener listener : requestEventListeners)
    {
      // exceptions while notifying a listener are ignored
      try
      {
        notifyRequestEvent(requestEvent, listener);
      }
      catch (RuntimeException ex)
      {
        // do nothing
      }
    }
  }

  /**
   * Passes the specified event to a specific registered request event listener.
   * 
   * @param requestEvent
   * @param requestEventListener
   */
  private void notifyRequestEvent(final EventObject requestEvent,
      final TGVRequestEventListener requestEventListener)
  {
    // pass the notification on the common message queue
    msgQueue.post(new Runnable()
    {
      @Override
      public void run()
      {
        // An event whose class is not listed here reaches no callback and is dropped silently. The
        // checks run top to bottom, so if one event class extended another, the earlier branch
        // would win.
        if (requestEvent instanceof TGVRequestSearchNextPageEvent)
        {
          requestEventListener.onSearchNextPage((TGVRequestSearchNextPageEvent) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestDocumentPasswordEvent)
        {
          requestEventListener.onDocumentPassword((TGVRequestDocumentPasswordEvent) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestTransitionEvent)
        {
          requestEventListener.onTransition((TGVRequestTransitionEvent) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestString)
        {
          requestEventListener.onString((TGVRequestString) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestGetClipboard)
        {
          requestEventListener.onGetClipboard((TGVRequestGetClipboard) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestGetSavePath)
        {
          requestEventListener.onGetSavePath((TGVRequestGetSavePath) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestGetImage)
        {
          requestEventListener.onGetImage((TGVRequestGetImage) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestBoxLogin)
        {
          requestEventListener.onBoxLogin((TGVRequestBoxLogin) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestGoogleDocsLogin)
        {
          requestEventListener.onGoogleDocsLogin((TGVRequestGoogleDocsLogin) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestExcelCellEdit)
        {
          requestEventListener.onExcelCellEdit((TGVRequestExcelCellEdit) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestMessageEdit)
        {
          requestEventListener.onMessageEdit((TGVRequestMessageEdit) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestPrintDocument)
        {
          requestEventListener.onPrintDocument((TGVRequestPrintDocument) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestSearchForPrinters)
        {
          requestEventListener.onSearchForPrinters((TGVRequestSearchForPrinters) requestEvent);
        }
        else if (requestEvent instanceof TGVRequestUploadDocument)
        {
          requestEventListener.onUploadDocument((TGVRequestUploadDocument) requestEvent);
        }
      }
    });
  }

  /**
   * The native counterparts must match these names and signatures exactly. A mismatch fails with
   * UnsatisfiedLinkError.
   */
  private native void initRequest();

  private native void nativeNotifySearchNextPage(int handle, int result);

  private native void nativeNotifyDocumentPassword(int handle, int result, String password);

  private native void nativeNotifyTransition(int handle, int response);

  private native void nativeNotifyString(int handle, int result, String response);

  private native void nativeNotifyUploadDocument(int handle, int result, String fileNameNew);

  private native void nativeNotifyPrintDocument(int handle, int result, String resultMessage);

  private native void nativeNotifyGetClipboard(int handle, int result, String response);

  private native void nativeNotifyGetSavePath(int handle, int result, String response);

  private native void nativeNotifyGetImage(int handle, int result, String response);

  private native void nativeNotifyBoxLogin(int handle, int result, String accessToken,
      String refreshToken);

  private native void nativeNotifyGoogleDocsLogin(int handle, int result, String authcode);

  private native void nativeNotifyExcelCellEdit(int handle, int result, String resultString);

  /**
   * printers is sent as a plain Object, so its runtime type must be what the native code expects.
   */
  private native void nativeNotifySearchForPrinters(int handle, int result, Object printers);

  private native void nativeNotifyMessageEdit(int handle, int result, String resultMessage);
}
