/*
 * Drives pan, zoom and view state of a native view as one shared instance. Each public request
 * passes its arguments to a native function and maps a return of 1 to COMMAND_QUEUED and anything
 * else to COMMAND_FAILED; results arrive later through the package-private fire methods. Those
 * methods map integer codes to enums through lookup maps, drop codes that do not map, and post
 * each listener callback to a Handler on the main looper. View state reads arrive as a Begin, One,
 * End sequence that builds up the shared fields viewListState and viewStateResult before a single
 * event is sent. setViewState mirrors this with a native handle that is opened, filled entry by
 * entry, called and then ended.
 */
package com.renvaren.tgv.lib.control;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVRuntimeException;
import com.renvaren.tgv.lib.flow.TGVFlowMode;
import com.renvaren.tgv.lib.flow.TGVFlowModeMap;
import com.renvaren.tgv.lib.screen.TGVScreenRotationType;
import com.renvaren.tgv.lib.screen.TGVScreenRotationTypeMap;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Controls pan, zoom and view state of the native view and reports
 * the results to registered listeners.
 */
public final class TGVControl {

   
    /**
     * getInstance stores the object it creates here, and removeInstance clears it so a later
     * getInstance builds a fresh TGVControl.
     */
    private static TGVInstanceManager<TGVControl> instanceManager = new TGVInstanceManager<TGVControl>();;

    /**
     * Bound to the main looper, so every listener callback runs on the main thread whatever thread
     * calls a fire method.
     */
    private Handler msgQueue;
    /**
     * A copy-on-write set ignores duplicate listeners and iterates over a snapshot, so adding or
     * removing a listener during a notification loop cannot throw ConcurrentModificationException.
     */
    private Set<TGVControlListener> listeners = null;
    /**
     * Holds the view state list while a Begin, One, End sequence is in progress; null means no
     * sequence is open, and One and End then do nothing.
     */
    private TGVControlViewListState viewListState = null;
    private TGVControlViewStateResult viewStateResult = null;


    private TGVControl() {
        initControl();
        msgQueue = new Handler(Looper.getMainLooper());
        listeners = new CopyOnWriteArraySet<TGVControlListener>();
    }

    /**
     * Synchronized so that two threads cannot both see null and create two instances.
     */
    public static synchronized TGVControl getInstance() throws TGVRuntimeException {
        TGVControl return_obj = instanceManager.getInstance();
        if(return_obj == null) {
            return_obj = new TGVControl();
            instanceManager.putInstance(return_obj);
        }
        return return_obj;
    }
    
    private static synchronized void removeInstance() {
        instanceManager.removeInstance();
    }

    /**
     * Add a new control listener
     */

    public boolean addControlListener(TGVControlListener listener) {
        // Returns false when the listener is already registered.
        return listeners.add(listener);
    }

    /**
     * Remove a control listener.
     */
    public boolean removeControlListener(TGVControlListener listener) {
        return listeners.remove(listener);
       
    }
    
    /**
     * Retrieve the current pan coordinates and 
     * make callback on listener
     */
    public TGVCommandResult getPan() {
        // Only starts the request; the pan values come back later through firePanEvent and reach
        // listeners as onPan.
        return nativeGetPan() == 1 ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Set the pan position of the view.
     */
    public TGVCommandResult setPan(int x, int y) {
        return nativeSetPan(x, y) == 1 ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Relative scroll of the view.
     */
    public TGVCommandResult pan(int x, int y, final TGVControlState state) {
        // state.toInt() is evaluated before the native call, so a null state throws a
        // NullPointerException and nothing is sent.
        return nativePan(x, y, state.toInt()) == 1 ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Pan the view to the given position.
     */
    public TGVCommandResult panPosition(final TGVControlPosition position) {
        return nativePanPosition(position.toInt()) == 1 ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Report the current pan
     */
    void firePanEvent(long xScroll, long yScroll, int layoutWidth,
            int pageNumber, int xContent, int yContent, int stateVal) {
        // Returning early skips the state lookup and the event allocation when nobody is
        // listening.
        if (listeners.isEmpty()) {
            return;
        }
        TGVControlState state = TGVControlStateMap.getInstance().get(stateVal);
        // A state code with no mapping is dropped silently, and no listener hears of that pan.
        if (state == null) {
            return;
        }
        notifyPanEvent(new TGVControlPanEvent(this, xScroll, yScroll,
                layoutWidth, pageNumber, xContent, yContent, state));
    }
    
    private void notifyPanEvent(final TGVControlPanEvent event) {
        for (final TGVControlListener listener:  listeners) {
            try{
                // Each listener gets its own Runnable sharing one event object; post only queues
                // it, so callbacks run after firePanEvent has returned.
                msgQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPan(event);
                    } 
                });
            } catch (RuntimeException e) {
                // failures while posting are ignored
            }
        }
 
    }
    /**
     * Retrieve the current zoom coordinates and 
     * make callback on listener
     */
    public TGVCommandResult getZoom() {
        return nativeGetZoom() == 1 ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;

    }

    /**
     * Set the values of zoom.
     * 
     * Negative values are rejected.
     */
    public TGVCommandResult setZoom(long x, long y, long zoom) throws IllegalArgumentException {
        // Any negative argument is rejected before the native call, for example setZoom(10, -1,
        // 200) throws and queues nothing.
        if(x < 0 || y < 0 || zoom < 0) {
            throw new IllegalArgumentException();
        }
        
        return nativeSetZoom(x, y, zoom) == 1 ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Relative zoom of the view.
     * 
     * Negative values are rejected.
     */
    public TGVCommandResult zoom(long x, long y, final TGVControlState state, long zoom) throws IllegalArgumentException {
        if(x < 0 || y < 0 || zoom < 0) {
            throw new IllegalArgumentException();
        }
        
        // The native call takes the state code between y and zoom, so the argument order differs
        // from this method's parameters.
        return nativeZoom(x, y, state.toInt(), zoom) == 1
                ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }
    
    /**
     * Report the current zoom
     */
    void fireZoomEvent(long x, long y, long zoom, int stateVal) {
        if(listeners.isEmpty()) {
            return;
        }
        TGVControlState state = TGVControlStateMap.getInstance().get(stateVal);
        if(state == null) {
            return;
        }
        notifyZoomEvent(new TGVControlZoomEvent(this, x, y, zoom, state));
    }
    private void notifyZoomEvent(final TGVControlZoomEvent event) {    
        for (final TGVControlListener listener:  listeners) {
            try{
                msgQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onZoom(event);
                    } 
                });
            } catch (RuntimeException e) {
                // failures while posting are ignored
            }
        }
    }

    /**
     * Retrieve the current view state coordinates and 
     * make callback on listener
     */    
    public TGVCommandResult getViewState() {
        return nativeGetViewState() == 1 ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Set the values of viewList.
     * 
     * Replaces the current view-state list with the one provided.
     * Empty lists are rejected.
     */
    public TGVCommandResult setViewState(TGVControlViewListState viewListState) {
        
        int res = 1;
        int length = viewListState.getCount();
        // An empty list fails before any native handle is opened, so no End call is needed on this
        // path.
        if(length < 1) {
            return TGVCommandResult.COMMAND_FAILED;
        }
        long jtgvHandle = nativeSetViewStateBegin(length, viewListState.getRotation().toInt(), viewListState.isFullScreen());
        // A zero handle means Begin failed, and there is nothing to release.
        if(jtgvHandle == 0) {
            return TGVCommandResult.COMMAND_FAILED;
        }
        
        // Entries are sent with their list index; the first result other than 1 stops the loop.
        // With three entries where entry 1 fails, entries 0 and 1 are sent, entry 2 is not, and
        // Call is skipped.
        for(int i = 0; i < length; ++i ) {
            TGVControlViewState viewState = viewListState.getViewState(i);           
            res = nativeSetViewStateOne(jtgvHandle, i, viewState.getUrl(), viewState.getFlowMode().toInt(), 
                                  viewState.getZoomValue(), viewState.getPageNumber(), viewState.getXScroll(),
                                  viewState.getYScroll(), viewState.getLayoutWidth());
            if(res != 1) {
                break;
            }
        }        
        if(res == 1) {
            // The request is issued only if every entry was accepted.
            res = nativeSetViewStateCall(jtgvHandle);
        }        
        // End runs whether the entries and Call succeeded or not, releasing the handle that Begin
        // returned.
        nativeSetViewStateEnd(jtgvHandle);        
        return res == 1 ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }


    
    /**
     * Report the results of a request for the current view state.
     */
    void fireViewStateInfoEventBegin(int resultInt, int rotationInt, boolean isFullScreen) {
        // Both codes must map. If either does not, no buffer is created, and the One and End calls
        // that follow are ignored while viewListState stays null.
        TGVControlViewStateResult result = TGVControlViewStateResultMap.getInstance().get(resultInt);
        TGVScreenRotationType rotation = TGVScreenRotationTypeMap.getInstance().get(rotationInt);
    
        if(result == null || rotation == null) {
            return;
        } 
        // A fresh list replaces any earlier sequence that never reached End.
        viewListState = new TGVControlViewListState();
        viewListState.setRotation(rotation);
        viewListState.setFullScreen(isFullScreen);
        viewStateResult = result;
    }
    
    void fireViewStateInfoEventOne(String url, int flowModeInt, int zoom, int  pageNumber, int xScroll, int yScroll, int layoutWidth) {
        if(viewListState == null) {
            return;
        }
        
        TGVFlowMode flowMode = TGVFlowModeMap.getInstance().get(flowModeInt);
        
        // An entry with an unknown flow mode is skipped, so the delivered list can be shorter than
        // the number of One calls.
        if(flowMode == null) {
            return;
        }
        
        TGVControlViewState vs = new TGVControlViewState(url, flowMode, zoom, pageNumber, xScroll, yScroll, layoutWidth);
        viewListState.addViewState(vs);
    }
    
    /**
     * Unlike the other fire methods, this one does not check for listeners first, so the buffer is
     * cleared even when nobody is registered.
     */
    void fireViewStateInfoEventEnd() {
        if(viewListState == null) {
            return;
        }
        // The event keeps this list object, and the field is reset right after, so the next Begin
        // builds a new list instead of altering one already delivered.
        notifyViewStateInfoEvent(new TGVControlViewStateInfoEvent(this, viewStateResult, viewListState));
        // Clearing both fields closes the sequence, so stray One or End calls are ignored until
        // the next Begin.
        viewListState = null;
        viewStateResult = null;
    }
    
    private void notifyViewStateInfoEvent(final TGVControlViewStateInfoEvent event) {
        for (final TGVControlListener listener:  listeners) {
            try{
                msgQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onViewStateInfo(event);
                    } 
                });
            } catch (RuntimeException e) {
                // failures while posting are ignored
            }
        }
    }
    
    /**
     * Report the results of a request to set the view state.
     */
    void fireViewStateResultEvent(int resultInt) {
        if(listeners.isEmpty()) {
            return;
        }
        
        // Result codes with no mapping are dropped without notifying listeners.
        TGVControlViewStateResult result = TGVControlViewStateResultMap.getInstance().get(resultInt);
        
        if(result == null) {
            return;
        } 
        notifyViewStateResultEvent(new TGVControlViewStateResultEvent(this, result));
    }
    
    private void notifyViewStateResultEvent(final TGVControlViewStateResultEvent event) {
        for (final TGVControlListener listener:  listeners) {
            try{
                msgQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onViewStateResult(event);
                    } 
                });
            } catch (RuntimeException e) {
                // failures while posting are ignored
            }
        }
    }

    /**
     * Initialises the Java Jni assets.
     */
    private native void initControl();

    // Calls to start the native call for function.
    // Status for the function returned by the native code. 
    //Callbacks through the control will deliver the results.
    private native int nativeGetPan();
    private native int nativeSetPan(int x, int y);
    private native int nativePan(int tx, int ty, int tgvstate);
    private native int nativePanPosition(int panState);
    private native int nativeGetZoom();
    private native int nativeSetZoom(long x, long y, long zoom);
    private native int nativeZoom(long x, long y, int action, long difference);
       
    private native int nativeGetViewState();
    /**
     * Returns the handle that the One, Call and End functions take; setViewState treats 0 as
     * failure and calls End exactly once for each nonzero handle it receives.
     */
    private native long nativeSetViewStateBegin(int length, int rotation, boolean isFullScreen);
    private native int nativeSetViewStateOne(long tgvHandle, int i, String url, int flowModeValue, 
                                             int zoom, int pageNumber, int xScroll, int yScroll, int layoutWidth);
    private native int nativeSetViewStateCall(long tgvHandle);
    private native void nativeSetViewStateEnd(long tgvHandle);

    



}
