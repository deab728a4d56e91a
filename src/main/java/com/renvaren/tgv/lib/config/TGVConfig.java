package com.renvaren.tgv.lib.config;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVEnum;
import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVLog;
import com.renvaren.tgv.lib.TGVRuntimeException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Passes configuration settings to the native library and notifies
 * registered listeners once the configuration is ready.
 */
public final class TGVConfig {
    
   private static final String debugTag = "TGVConfig";

    
    /**
     * Holds the one shared TGVConfig that getInstance creates on first use.
     */
    private static TGVInstanceManager<TGVConfig> instanceManager = new TGVInstanceManager<TGVConfig>();

    private Set<TGVConfigEventListener> configListeners = null;
   

    private TGVConfig() {
        // The native side is initialised before the listener set exists, so no event should be
        // raised from inside initConfig.
        initConfig();
        configListeners = new CopyOnWriteArraySet<TGVConfigEventListener>();
    }

    /**
     * Synchronized so two threads cannot both see null and each construct and store their own
     * instance.
     */
    public static synchronized TGVConfig getInstance() throws TGVRuntimeException {
        TGVConfig tgvConfig = instanceManager.getInstance();;
        if(tgvConfig == null) {
            tgvConfig = new TGVConfig();
            instanceManager.putInstance(tgvConfig);
        }
        return tgvConfig;
    }
    
    private static synchronized void removeInstance() {
        instanceManager.removeInstance();
    }
    
    /**
     * Listeners are kept in a Set, so adding the same listener twice returns false and it is still
     * notified only once.
     */
    public boolean addConfigEventListener(TGVConfigEventListener listener) {
        return configListeners.add(listener);
    }

    public boolean removeConfigEventListener(TGVConfigEventListener listener) {

        return configListeners.remove(listener);
    }

    /**
    * Generic method to set integer based config values.
    *
    * This is defined so that additional options can be added in sharelib level
    * without requiring the app library to be updated.
    *
    * @param name  name of the configuration option.
    * @param value   integer value of the option.
    */
  
    public TGVCommandResult setInt(TGVConfigString name, int value) {
        // Only a native result of 1 counts as queued; any other value is reported as failed.
        // Queued means the setting was accepted, not that it has been applied yet.
        return nativeSetInt(name.toString(), value) == 1 ? TGVCommandResult.COMMAND_QUEUED
        : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Generic method to set integer based config values.
     * 
     * This is defined so that additional options can be added in sharelib level
     * without requiring the app library to be updated.
     * 
     * @param name name of the configuration option.
     * @param value enum type option
     */

    public TGVCommandResult setInt(TGVConfigString name, TGVEnum value) {
        return nativeSetInt(name.toString(), value.toInt()) == 1 ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
    * Generic method to set string based config values.
    *
    * This is defined so that additional options can be added in sharelib level
    * without requiring the app library to be updated.
    *
    * @param name  name of the configuration option.
    * @param value  string value of the option.
    */
    public TGVCommandResult setString(TGVConfigString name, String value) {
            return nativeSetString(name.toString(), value) == 1 ? TGVCommandResult.COMMAND_QUEUED
                    : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * With no listeners there is nothing to notify, so the event is dropped.
     */
    void fireConfigReadyEvent() {
        if(configListeners.isEmpty()) {
            return;
        }
        notifyAppEvent("onConfigReady");
    }

    private void notifyAppEvent(String eventName) {
        for(TGVConfigEventListener listener : configListeners) {
            try {
               notifyAppEvent(eventName, listener);
            } catch(RuntimeException e) {
               // a failing listener must not stop the others from being notified
            }
        }
    }

    /**
     * Only the config-ready event is known here; any other name is logged and the listener is not
     * called.
     */
    private void notifyAppEvent(String eventName, TGVConfigEventListener listener) {
        if (eventName == "onConfigReady"){
            listener.onConfigReady();
        } else {
            TGVLog.e(debugTag, "Unknown event has been raised");
        }
    }

    /**
     * Initialises the Java Jni assets.
     */
    private native void initConfig();

    
    /**
    * Generic method to set string based config values.
    *
    * @param name  name of the configuration option.
    * @param value  string value of the option.
    */
    protected final native int nativeSetString(String name, String value);

    /**
    * Generic method to set integer based config values.
    *
    * This is defined so that additional options can be added in sharelib level
    * without requiring the app library to be updated.
    *
    * @param name  name of the configuration option.
    * @param value   integer value of the option.
    */
    protected final native int nativeSetInt(String name, int value);
    
    /**
     * Internal function to help convert the RGBA components into a 32 bit RGBA
     * integer.
     * 
     * @param red red value.
     * @param green green value.
     * @param blue blue value.
     * @param alpha alpha value.
     * @return the integer for the colour components.
     */
    public int rgbaFromComponents(int red, int green, int blue, int alpha) {
        // Each component keeps only its low 8 bits, and red goes in the top byte. For example, red
        // 0x12, green 0x34, blue 0x56 and alpha 0x78 give 0x12345678, and 0x1FF is cut to 0xFF. A
        // red of 0x80 or more lands in the sign bit, so the int is negative.
        return ((0xFF & red) << 24) | ((0xFF & green) << 16)
                | ((0xFF & blue) << 8) | (0xFF & alpha);
    }


}
