/*
 * Records mobile-data traffic for the device's cell interface by turning update requests into work
 * for one background daemon thread. The constructor builds a received counter and a sent counter
 * from the interface's RX and TX byte files, each capped by GPRS_MAX_BYTES, or leaves both null
 * when the device reports no cell interface. run registers a phone-state listener on the UI
 * thread. Its data-activity callbacks queue requests for one or both directions, while update and
 * stop queue requests for both. The shared parameters list is the hand-off point: producers add
 * and notify under its monitor, and the worker drains it in batches.
 */
package dk.melvania.dme.android.traffic;

import android.app.Activity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.data.SysClassNetAndroid;
import dk.melvania.dme.android.device.DeviceAndroid;
import dk.melvania.dme.traffic.WirelessConnection;
import dk.melvania.dme.traffic.WirelessConnectionTrafficLogger;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WirelessConnectionTrafficLoggerAndroid implements dk.melvania.dme.traffic.WirelessConnectionTrafficLogger
{
   private static Logger logger = Logger.getLogger(WirelessConnectionTrafficLoggerAndroid.class.getSimpleName());

   /**
    * Cap passed to each counter: 1024*1024 = 1,048,576 bytes.
    */
   private static final long GPRS_MAX_BYTES = 1024*1024;

   /**
    * Set by run and cleared by stop, both under this object's monitor; the UI-thread registration
    * reads it so it attaches no listener once stop has run.
    */
   private boolean started = false;
   /**
    * Non-null only while a listener is registered with the telephony manager; stop uses it to
    * unregister.
    */
   private PhoneStateListener gprsPhoneStateListener;

   private final WirelessConnectionTrafficAndroid gprsReceived;
   private final WirelessConnectionTrafficAndroid gprsSended;

   /**
    * Pending update requests, guarded by the list's own monitor; producers add and notify, and the
    * worker thread waits on it and empties it.
    */
   private ArrayList<UpdateParameters> parameters = new ArrayList<UpdateParameters>();

   public WirelessConnectionTrafficLoggerAndroid()
   {
      // The cast assumes the device object is the Android implementation. A null or empty cell
      // name leaves both counters null, after which the worker skips every queued request and run
      // registers no listener.
      String cell = ((DeviceAndroid)G.instance.getDevice()).getCell();
      int interfaceType = WirelessConnection.INTERFACE_GPRS;
      if(!StringUtil.isNullOrEmpty(cell))
      {
         gprsReceived = new WirelessConnectionTrafficAndroid(SysClassNetAndroid.getFile_RX_Bytes(cell), false, interfaceType, GPRS_MAX_BYTES);
         gprsSended = new WirelessConnectionTrafficAndroid(SysClassNetAndroid.getFile_TX_Bytes(cell), true, interfaceType, GPRS_MAX_BYTES);
      }
      else
      {
         gprsSended = null;
         gprsReceived = null;
      }

      // Start background thread
      Thread t = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            // Reused across batches so requests are processed outside the lock; copying and then
            // clearing keeps producers from blocking while counters update.
            ArrayList<UpdateParameters> copy = new ArrayList<WirelessConnectionTrafficLoggerAndroid.UpdateParameters>();
            while(true)
            {
               synchronized (parameters)
               {
                  try
                  {
                     // The loop guards against spurious wake-ups; wait releases the list's monitor
                     // so producers can add requests.
                     while(parameters.isEmpty())
                     {
                        parameters.wait();
                     }
                  }
                  catch (InterruptedException e1)
                  {
                     // Interruption while waiting ends the thread.
                     return;
                  }
                  copy.clear();
                  copy.addAll(parameters);
                  parameters.clear();
               }
               // Requests are handled in queue order, each with its own flags; e.g. a stop request
               // has every flag true, including saveNow, so both counters update and are asked to
               // save.
               for(UpdateParameters up : copy)
               {
                  try
                  {
                     if(up.gprs_received && gprsReceived != null)
                     {
                        gprsReceived.update(up.saveNow);
                     }
                     if(up.gprs_sended && gprsSended != null)
                     {
                        gprsSended.update(up.saveNow);
                     }
                  }
                  catch (Exception e)
                  {
                     // A failing update is logged and the loop moves on to the next request, so
                     // one bad read does not end the worker.
                     logger.log(Level.SEVERE, "Unable to update data "+e.toString());
                  }
               }
               copy.clear();
            }
         }
      }, "WirelessTrafficThread");
      // Daemon, so this thread does not keep the process alive.
      t.setDaemon(true);
      t.start();
   }

   @Override
   public synchronized void run()
   {
      // Calling run again first detaches any existing listener and queues a saving update, then
      // registers afresh.
      if(started)
      {
         stop();
      }
      started = true;
      // Without a cell interface nothing is registered, though started still becomes true.
      if(gprsReceived != null && gprsSended != null)
      {
         // The listener is created and registered on the current activity's UI thread; with no
         // activity none is registered and the failure is only logged.
         Activity currentActivity = GApp.instance.getCurrentActivity();
         if(currentActivity != null)
         {
            currentActivity.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  // Listen for gprs events
                  final PhoneStateListener listener = new PhoneStateListener()
                  {
                     @Override
                     public void onDataActivity(int direction)
                     {
                        boolean updateGprsReceived;
                        boolean updateGprsSended;

                        // The direction bits are tested separately: DATA_ACTIVITY_INOUT has both
                        // bits, so both counters update, while DATA_ACTIVITY_NONE or DORMANT
                        // matches neither and falls into the both-directions case below.
                        updateGprsReceived = (direction & TelephonyManager.DATA_ACTIVITY_IN) != 0;
                        updateGprsSended = (direction & TelephonyManager.DATA_ACTIVITY_OUT) != 0;
                        if(!(updateGprsReceived || updateGprsSended))
                        {
                           // Direction is unknown
                           updateGprsReceived = true;
                           updateGprsSended = true;
                        }

                        synchronized (parameters)
                        {
                           // Argument order is wlan sent, wlan received, gprs sent, gprs received,
                           // saveNow; activity callbacks never ask for an immediate save.
                           parameters.add(new UpdateParameters(false, false, updateGprsSended, updateGprsReceived, false));
                           parameters.notifyAll();
                        }
                     }
                  };
                  // Re-checked under this object's lock because stop, or another run, may have
                  // happened before this UI-thread task executed; the null check keeps a second
                  // listener from replacing one already registered.
                  synchronized (WirelessConnectionTrafficLoggerAndroid.this)
                  {
                     if(started && gprsPhoneStateListener == null)
                     {
                        gprsPhoneStateListener = listener;
                        GApp.instance.getTelephonyManager().listen(gprsPhoneStateListener, PhoneStateListener.LISTEN_DATA_ACTIVITY);
                     }
                  }
               }
            });
         }
         else
         {
            logger.log(Level.SEVERE, "Unable start GPRS listener. There are no activities.");
         }
      }
   }

   @Override
   public synchronized void stop()
   {
      started = false;
      // LISTEN_NONE detaches the listener; clearing the field lets a later run register again.
      if(gprsPhoneStateListener != null)
      {
         GApp.instance.getTelephonyManager().listen(gprsPhoneStateListener, PhoneStateListener.LISTEN_NONE);
         gprsPhoneStateListener = null;
      }

      // Queues a saving update of both counters; the worker handles it after any requests already
      // queued.
      update(true);
   }

   @Override
   public synchronized void update(boolean saveNow)
   {
      {
         synchronized (parameters)
         {
            // Asks for both directions; saveNow is passed on to each counter's update.
            parameters.add(new UpdateParameters(true, true, true, true, saveNow));
            parameters.notifyAll();
         }
      }
   }

   /**
    * Parameters used to update traffic statistics asynchronously
    */
   private class UpdateParameters
   {
      public boolean gprs_sended;
      public boolean gprs_received;
      public boolean saveNow;

      public UpdateParameters(boolean wlan_sended, boolean wlan_received, boolean gprs_sended, boolean gprs_received, boolean saveNow)
      {
         this.gprs_sended = gprs_sended;
         this.gprs_received = gprs_received;
         this.saveNow = saveNow;
      }
   }
}
