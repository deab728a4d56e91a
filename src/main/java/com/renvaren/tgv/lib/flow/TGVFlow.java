package com.renvaren.tgv.lib.flow;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVRuntimeException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Allows flow mode functionality to be activated.
 * 
 * To get a reference to the TGVFlow instance, use {@link #getInstance()}
 * 
 */
public final class TGVFlow {
    //Singleton instance management
    /**
     * Get a singleton instance of this object.
     * If no TGV instance has yet been created this must be called on the main thread.
     * 
     * @throws TGVRuntimeException is thrown if initialisation of underlying native code fails
     */
    public static synchronized TGVFlow getInstance() throws TGVRuntimeException {
        // The instance is kept by the instance manager instead of a static field. A new one is
        // created only when the manager holds none.
        TGVFlow result = instanceManager.getInstance();
        if (result == null) {
            result = new TGVFlow();
            // The instance is stored only after the constructor returns. If native initialisation
            // throws, the next call tries again.
            instanceManager.putInstance(result);
        }
        return result;
    }
    private static synchronized void removeInstance() {
        instanceManager.removeInstance();
    }
    //Static fields
    private static TGVInstanceManager<TGVFlow> instanceManager = new TGVInstanceManager<TGVFlow>();
    
    
    //***********************************************************************
    // Public interface
    //***********************************************************************
    /**
    * Add an listener for listening to the events as we go in and out of flow mode.
    * @param listener - the listener.
    */
    public boolean addFlowModeInfoListener(TGVFlowModeInfoListener listener) {
        // The set holds each listener once, so adding the same listener twice has no effect and returns false.
        return flowModeInfoListeners.add(listener);
    }
    
    /**
    * Remove a flow mode listener.
    * @param listener
    * @return true if the listener is removed; false if it is not listening
    */
    public boolean removeFlowModeInfoListener(TGVFlowModeInfoListener listener) {
        return flowModeInfoListeners.remove(listener);
    }
    
    /**
     * Get the current flow mode.
     * 
     * @return The result of the execution of this command. The result of the command
     * is that a {@link TGVFlowModeInfoEvent} will be queued.
     * @see TGVFlowModeInfoEvent#getFlowMode()
     * @see TGVFlowModeInfoEvent#getResult()
     */
    public TGVCommandResult getFlowMode() {
        // A native return of 1 means the request was queued. The actual mode comes later in a
        // TGVFlowModeInfoEvent.
        return ((nativeGetFlowMode()==1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED);
    }
    
    /**
     * Switch the application into a specific flow mode.
     * 
     * @param mode - the flow mode.
     * @return The result of the execution of this command. The result of the command
     * is that a {@link TGVFlowModeInfoEvent} will be queued.
     * @see TGVFlowModeInfoEvent#getFlowMode()
     * @see TGVFlowModeInfoEvent#getResult()
     */
    public TGVCommandResult setFlowMode(TGVFlowMode mode) {
        return ((nativeSetFlowMode(mode.toInt())==1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED);
    }

    /**
     * Set flow text size using one of the statically defined values in {@link TGVFlowModeTextSize}.
     * 
     * @param textSize - the required text size.
     * @return The result of the execution of this command. 
     */
    public TGVCommandResult setTextSize(TGVFlowModeTextSize textSize) {
        return ((nativeSetTextSize(textSize.toInt())==1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED);
    }
    
    /**
     * Set flow text size using an integer value.
     * 
     * @param textSize - the required text size.
     * @return The result of the execution of this command. 
     */
    public TGVCommandResult setTextSize(int textSize) {
      // The raw size goes to native code unchecked, unlike the overload that takes a
      // TGVFlowModeTextSize.
      return ((nativeSetTextSize(textSize)==1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED);
  }
    
    //***********************************************************************
    // Private Interface
    //***********************************************************************
    //Construction. Enfore singletoness.
    private TGVFlow() {
        // Native initialisation runs before the handler and listener set exist. Events fired
        // during initFlow would therefore find flowModeInfoListeners still null.
        initFlow();
        //Events are delivered on the main thread
        msgQueue = new Handler(Looper.getMainLooper());
        // Listeners are notified in the order they were added.
        flowModeInfoListeners = new CopyOnWriteArraySet<TGVFlowModeInfoListener>();
    }
    
    //Called from within native code
    void fireFlowModeInfoEvent(int result, int mode) {
        // With no listeners the codes are never mapped. An unknown mode or result code only throws
        // when someone is listening.
        if (flowModeInfoListeners.isEmpty()) {
            return;
        }
        TGVFlowMode flowMode = TGVFlowModeMap.getInstance().get(mode);
        TGVFlowResult flowResult = TGVFlowResultMap.getInstance().get(result);
        // The exception is thrown back into the native caller, and no listener is notified.
        if (flowMode==null) {
            throw new IllegalArgumentException("Unknown TGVFlowMode code: "
                    + mode);
        } else if (flowResult==null) {
            throw new IllegalArgumentException("Unknown TGVFlowResult code: "
                    + result);
        } else {
            TGVFlowModeInfoEvent e = new TGVFlowModeInfoEvent(this, flowResult, flowMode);
            notifyFlowModeInfoEvent(e);
        }
    }
    
    /**
     * Each listener gets its own posted Runnable. A failure to post for one listener does not stop
     * the rest.
     */
    private void notifyFlowModeInfoEvent(TGVFlowModeInfoEvent event) {
        for (TGVFlowModeInfoListener c : flowModeInfoListeners) {
            try {
                // The listener itself runs later on the main thread. This catch covers only the
                // posting, not exceptions thrown by the listener.
                notifyFlowModeInfoEvent(event, c);
            } catch (RuntimeException ex) {
                //Ignored so that the remaining listeners are still notified.
            }
        }
    }
    private void notifyFlowModeInfoEvent(final TGVFlowModeInfoEvent event, final TGVFlowModeInfoListener listener) {
        msgQueue.post(
                new Runnable() {
                    @Override public void run() {
                        // Results other than FAILURE, SUCCESS and UNSUPPORTED_FILE_TYPE are
                        // dropped without calling the listener.
                        switch (event.getResult()) {
                            case FAILURE:
                                listener.onFailure(event);
                                break;
                            case SUCCESS:
                                listener.onSuccess(event);
                                break;
                            case UNSUPPORTED_FILE_TYPE:
                                listener.onUnsupportedFileType(event);
                                break;
                            default:
                                //Do nothing
                        }
                    }
                }
        );
    }
    
    private Handler msgQueue  = null;
    private Set<TGVFlowModeInfoListener> flowModeInfoListeners = null;
    private native void initFlow();
    private native int nativeGetFlowMode();
    private native int nativeSetFlowMode(int modeInt);
    private native int nativeSetTextSize(int textSize);
}
