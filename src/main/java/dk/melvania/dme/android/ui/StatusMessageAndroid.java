/*
 * Shows sync progress, errors and alerts to the user, and is registered with GApp as its
 * notification handler, so the rest of the app reports status through it. setStatus records the
 * status text and error flag. Plain text drives an ongoing notification whose icon cycles through
 * 18 frames every 100 ms on a java.util.Timer. Error text opens ErrorMsgActivity after one second
 * and clears it after errorMsgDuration seconds, using CountDownTimers. Other methods post system
 * notifications with alert defaults chosen per id, play the new-mail sound, send the user back to
 * the login screen, and pass events to whichever activity is current.
 */
package dk.melvania.dme.android.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.CalendarAlarmsManager;
import dk.melvania.dme.android.clipboard.ClipboardManagerUtil;
import dk.melvania.dme.android.clipboard.ClipboardManagerUtilOld;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.outofoffice.OutOfOfficeActivity;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.android.ui.view.AllSyncronizeActivity;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.StatusInfo;
import dk.melvania.dme.data.StatusMessage;
import dk.melvania.dme.data.User;
import dk.melvania.dme.settings.EmailSettings;
import dk.melvania.dme.sysinfo.SysInfoResult;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fields shared between the caller's thread, the animation Timer thread and the main thread are
 * only partly guarded by LOCK, so keep the order of steps in each method when changing them.
 */
public class StatusMessageAndroid extends StatusMessage implements GAppNotification {

    // Statics
    private static final Logger logger = Logger.getLogger("StatusMessageAndroid");
    /**
     * Static, so every instance shares one lock. Only setStatus, resetLastError and the hide timer
     * take it; the show timer and activity callbacks change the same fields without it.
     */
    private static final Object LOCK = new Object();

    // Members
    private StatusInfo status = new StatusInfo();
    /**
     * Set by showErrorMsg and errorMsgStart, cleared by dismissErrorMsg and errorMsgEnd; while it
     * is true, setStatus drops any new error text.
     */
    private boolean isErrorShown = false;
    /**
     * Registered by the popup itself in errorMsgStart so that dismissErrorMsg can finish it.
     */
    private ErrorMsgActivity errorMsgActivity = null;
    /**
     * Local class name of the activity the popup was opened over; onActivityChanged compares
     * against it to detect navigation.
     */
    private String lastActivityName = "";
    private CountDownTimer showErrorTimer = null;
    private CountDownTimer hideErrorTimer = null;
    /**
     * In seconds; startHideErrorTimer multiplies it by 1000, so the default of 5 gives 5000 ms.
     */
    private int errorMsgDuration;
    /**
     * The error currently being reported; the same text is not shown again until
     * dismissErrorMsg(true) resets this to empty.
     */
    private String errorText = "";
    private Timer animationTimer = null;
    /**
     * Text of the ongoing notification; once it is empty, the next animation tick stops the timer
     * instead of posting.
     */
    private String animationMsgText;
    /**
     * With 18 frames, one full icon cycle takes 18 × 100 = 1800 ms.
     */
    private final long animationPeriod = 100;
    /**
     * Epoch millis of the last new-mail alert; starting at 0 lets the first call through the 30 s
     * throttle.
     */
    private long lastNotifSoundTime = 0;


    /**
     * Registering in the constructor means the most recently created instance is the one GApp
     * calls back.
     */
    public StatusMessageAndroid() {
        GApp.instance.gAppNotification = this;
    }


    @Override
    public void setStatus(String newStatus, boolean newIsError, int errorMsgDuration) {
        synchronized (LOCK) {
            if (newStatus == null) {
                return;
            }
            this.errorMsgDuration = errorMsgDuration;
            // Example: status.isError is true and the call passes false, so the popup is closed
            // and both timers are stopped before the new text is stored.
            if (status.isError && !newIsError) {
                dismissErrorMsg(true);
            } else if (!isErrorShown && newIsError && !newStatus.equals(errorText) && !newStatus.equals("")) {
                errorText = newStatus;
                showErrorMsg();
            }
            status.text = newStatus;
            status.isError = newIsError;
        }
        // Runs outside the lock; it only touches the animation fields, not the error state.
        showStatus();
    }

    @Override
    public void setStatus(String newStatus, boolean newIsError) {
        // Errors raised through this overload stay up for 5 seconds.
        setStatus(newStatus, newIsError, 5);
    }

    private void showStatus() {
        // An error or empty text removes the ongoing notification, so the error popup and the sync
        // animation are never shown together.
        if (status.text.equals("") || status.isError) {
            hideSystemBarAnimatedSync();
        } else {
            animationMsgText = status.text;
            showSystemBarAnimatedSync();
        }
    }

    private void showSystemBarAnimatedSync() {
        // Cancelling first keeps a single task posting to id 1001; every call restarts the
        // animation at frame 0 with the latest text.
        if (animationTimer != null) {
            animationTimer.cancel();
        }
        animationTimer = new Timer();
        // The first frame appears after 100 ms and then every 100 ms, on the Timer's own
        // background thread.
        animationTimer.scheduleAtFixedRate(new TimerTask() {
            int animationFrame = 0;
            int[] animationFrames = {R.drawable.status_bar_sync_0,
                    R.drawable.status_bar_sync_20,
                    R.drawable.status_bar_sync_40,
                    R.drawable.status_bar_sync_60,
                    R.drawable.status_bar_sync_80,
                    R.drawable.status_bar_sync_100,
                    R.drawable.status_bar_sync_120,
                    R.drawable.status_bar_sync_140,
                    R.drawable.status_bar_sync_160,
                    R.drawable.status_bar_sync_180,
                    R.drawable.status_bar_sync_200,
                    R.drawable.status_bar_sync_220,
                    R.drawable.status_bar_sync_240,
                    R.drawable.status_bar_sync_260,
                    R.drawable.status_bar_sync_280,
                    R.drawable.status_bar_sync_300,
                    R.drawable.status_bar_sync_320,
                    R.drawable.status_bar_sync_340};

            @Override
            public void run() {
                int animationResource = animationFrames[animationFrame];
                showAnimatedNotif(this, animationResource);
                // Wraps after the last index: 17 goes back to 0, otherwise the index advances by
                // one.
                if (animationFrame >= animationFrames.length - 1) {
                    animationFrame = 0;
                } else {
                    animationFrame++;
                }
            }
        }, animationPeriod, animationPeriod);
    }

    private void hideSystemBarAnimatedSync() {
        if (animationTimer != null) {
            animationTimer.cancel();
        }
        // 1001 is the id showSystemBarNotification posts under, so this removes the animated
        // notification.
        clearSystemNotification(1001);
        // Any tick that still runs after this finds empty text and stops itself rather than
        // posting again.
        animationMsgText = "";
    }

    /**
     * Posts the current frame while text is set. Otherwise it cancels the whole Timer, or just the
     * given task when the field is already null, and swallows any exception from cancelling.
     */
    protected void showAnimatedNotif(TimerTask animationTimerTask, int img) {
        if (!StringUtil.isNullOrEmpty(animationMsgText)) {
            showSystemBarNotification("", animationMsgText, img);
        } else {
            try {
                if (animationTimer != null) {
                    animationTimer.cancel();
                    animationTimer = null;
                } else {
                    animationTimerTask.cancel();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void showErrorMsg() {
        if (isErrorShown) {
            return;
        }
        // The flag is set even when there is no current activity; in that case no popup appears,
        // and the flag stays set until dismissErrorMsg or errorMsgEnd clears it.
        isErrorShown = true;
        final Activity currentActivity = GApp.instance.getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        // CountDownTimer posts its callbacks to the Looper of the thread that creates it, so both
        // timers are started on the main thread.
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                startShowErrorTimer();
                startHideErrorTimer();
            }
        });
    }

    /**
     * Passing true clears the status, the error text and the hide timer. Passing false only closes
     * the popup and the pending show timer and keeps errorText, so onActivityChanged can show the
     * same error again.
     */
    private void dismissErrorMsg(boolean cancelAllErrors) {
        if (cancelAllErrors) {
            status.isError = false;
            status.text = "";
            errorText = "";
            stopHideErrorTimer();
        }
        stopShowErrorTimer();
        // Only a popup that registered through errorMsgStart can be finished here.
        if (isErrorShown && errorMsgActivity != null) {
            errorMsgActivity.finish();
        }
        isErrorShown = false;
    }

    @Override
    public void resetLastError() {
        synchronized (LOCK) {
            dismissErrorMsg(true);
        }
    }

    @Override
    public void onActivityChanged(Activity currentActivity) {
        // Once the user moves to an activity with a different class name, the popup is rebuilt
        // over it. The hide timer restarts too, so the full duration counts again from the switch.
        if (isErrorShown && !lastActivityName.equals(currentActivity.getLocalClassName())) {
            lastActivityName = currentActivity.getLocalClassName();
            dismissErrorMsg(false);
            showErrorMsg();
        }
    }

    @Override
    public void errorMsgStart(ErrorMsgActivity activity) {
        // Called by the popup when it starts, which also marks an error as shown if the flag had
        // been cleared.
        errorMsgActivity = activity;
        isErrorShown = true;
    }

    @Override
    public void errorMsgEnd() {
        // Only the flag is cleared; errorText stays, so the same message is still suppressed until
        // the error is reset.
        isErrorShown = false;
    }

    private void startShowErrorTimer() {
        stopShowErrorTimer();
        // Pop up the error after a short delay
        showErrorTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                showErrorActivity();
            }
        }.start();
    }

    private void showErrorActivity() {
        // Recorded before the popup starts, so onActivityChanged can tell a later navigation apart
        // from the activity beneath the popup.
        lastActivityName = GApp.instance.getCurrentActivity().getLocalClassName();
        Intent intent = new Intent(GApp.instance.getCurrentActivity(), ErrorMsgActivity.class);
        // REORDER_TO_FRONT brings an existing ErrorMsgActivity forward instead of stacking another
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // If the error was cleared during the one-second delay, errorText is empty and no popup is
        // started.
        if (errorText.length() == 0) {
            return;
        }
        intent.putExtra("Error", errorText);
        GApp.instance.getCurrentActivity().startActivity(intent);
    }

    private void stopShowErrorTimer() {
        if (showErrorTimer != null) {
            showErrorTimer.cancel();
            showErrorTimer = null;
        }
    }

    private void startHideErrorTimer() {
        stopHideErrorTimer();
        // Example: errorMsgDuration 5 gives 5000 ms; onFinish takes LOCK because setStatus may be
        // changing the same fields from another thread.
        hideErrorTimer = new CountDownTimer(errorMsgDuration * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                synchronized (LOCK) {
                    dismissErrorMsg(true);
                }
            }
        }.start();
    }

    private void stopHideErrorTimer() {
        if (hideErrorTimer != null) {
            hideErrorTimer.cancel();
            hideErrorTimer = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void showSystemBarNotification(String title, String message, int resourceId) {
        Activity currentActivity = GApp.instance.getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        if (title.equals("")) {
            title = currentActivity.getString(R.string.qtnAppDme);
        }
        Intent intent = new Intent(GApp.instance.getApplicationContext(), DesktopActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across the animation
        // frames.
        PendingIntent contentIntent = PendingIntent.getActivity(currentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notif;
        // Levels above 15 use the platform builder with high priority; older ones use
        // NotificationCompat without a priority.
        if (Build.VERSION.SDK_INT > 15) {
            Notification.Builder builder = new Notification.Builder(GApp.instance.getApplicationContext())
                    .setContentTitle(title).
                            setContentText(message).
                            setSmallIcon(resourceId).
                            setOngoing(true).
                            setPriority(Notification.PRIORITY_HIGH).
                            setWhen(0).
                            setContentIntent(contentIntent);
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and later a channel is required. Low importance and no sound keep the
                // frame reposting every 100 ms silent, and the channel name comes from the title.
                NotificationChannel channel = new NotificationChannel("DME_Notify", title, NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                GApp.instance.getNotificationManager().createNotificationChannel(channel);
                builder.setChannelId("DME_Notify");
            }
            notif = builder.build();
        } else {
            notif = new NotificationCompat.Builder(GApp.instance.getApplicationContext())
                    .setContentTitle(title).
                            setContentText(message).
                            setSmallIcon(resourceId).
                            setOngoing(true).
                            setWhen(0).
                            setContentIntent(contentIntent).
                            build();
        }
        // Reposting under the same id replaces the previous icon, which produces the animation.
        GApp.instance.getNotificationManager().notify(1001, notif);
    }


    @Override
    public void raiseSystemNotification(int id, String tickerText, String title, String message, Bundle extras) {

        NotificationCompat.Builder mBuilder;

        int resource = R.drawable.status_bar_notification;
        if (id == 1002)
            resource = R.drawable.status_bar_mail;

        CharSequence fullTickerText = tickerText;
        long when = System.currentTimeMillis();

        Intent notificationIntent = new Intent(GApp.instance.getApplicationContext(), DesktopActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent;
        // With extras, the request code is the notification id and CANCEL_CURRENT is used, so each
        // id gets its own PendingIntent carrying fresh extras. Without extras, all ids share
        // request code 0.
        if (extras != null) {
            notificationIntent.setAction("action_notification");
            notificationIntent.putExtras(extras);
            contentIntent = PendingIntent.getActivity(GApp.instance.getApplicationContext(), id, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(GApp.instance.getApplicationContext(), 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification = new Notification.Builder(GApp.instance.getApplicationContext())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setSmallIcon(resource)
                .setTicker(fullTickerText)
                .setWhen(when)
                .build();
        AudioManager audioManager = (AudioManager) GApp.instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        switch (id) {
            case 1002:
                setMailNotificationFlags(notification, audioManager);
                break;
            case CalendarAlarmsManager.NOTIFICATION_ID:
                setCalendarNotificationFlags(notification, audioManager);
                break;
            default:
                setDefaultNotificationFlags(notification, audioManager);
                break;
        }
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        final String channelId = "DME_Notify";

        // On API 26 and later the notification is rebuilt on the channel, and the flags field is
        // copied from the first notification. Alerting on these levels then follows the channel,
        // which has low importance and no sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            GApp.instance.getNotificationManager().createNotificationChannel(channel);

            mBuilder = new NotificationCompat.Builder(GApp.instance.getApplicationContext(), channelId);
            mBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(resource)
                    .setTicker(fullTickerText)
                    .setWhen(when);
            Notification notif2 = mBuilder.build();
            notif2.flags = notification.flags;
            GApp.instance.getNotificationManager().notify(id, notif2);
        } else
        {
            GApp.instance.getNotificationManager().notify(id, notification);
        }
    }

    @Override
    public void clearSystemNotification(int id) {
        GApp.instance.getNotificationManager().cancel(id);
    }


    /**
     * Ringer normal or vibrate adds lights, plus vibration if the vibrate setting is ON, or
     * ONLY_SILENT while the ringer is in vibrate mode. Example: ringer normal with ONLY_SILENT
     * gives lights only. Silent ringer gives lights only. Sound is never added.
     */
    private void setDefaultNotificationFlags(Notification notification, AudioManager audioManager) {
        int vibra = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            if ((vibra == AudioManager.VIBRATE_SETTING_ONLY_SILENT && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) || vibra == AudioManager.VIBRATE_SETTING_ON) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        }
    }

    /**
     * Lights are added in each of the three ringer modes tested, with a blue LED blinking 100 ms
     * on and 100 ms off; the mail sound comes from playNewEmailSound instead.
     */
    private void setMailNotificationFlags(Notification notification, AudioManager audioManager) {
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        }
        notification.ledOnMS = 100;
        notification.ledOffMS = 100;
        notification.ledARGB = Color.BLUE;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    }

    /**
     * Vibration follows its setting only while the ringer is normal or vibrate, the LED follows
     * its setting in any mode, and sound needs both a normal ringer and its setting.
     * ONLY_ALERT_ONCE stops reposts under the same id from alerting again.
     */
    private void setCalendarNotificationFlags(Notification notification, AudioManager audioManager) {
        boolean alarmSoundEnabled = G.instance.getSettings().getCalendar().getSoundEnabled().getValue();
        boolean alarmVibrationEnabled = G.instance.getSettings().getCalendar().getVibrationEnabled().getValue();
        boolean alarmFlashingLedEnabled = G.instance.getSettings().getCalendar().getAlarmFlashingLedEnabled().getValue();
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            if ((alarmVibrationEnabled))
                notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (alarmFlashingLedEnabled)
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && alarmSoundEnabled)
            notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
    }

    @Override
    public void playNewEmailSound() {
        try {
            Calendar calendar = Calendar.getInstance();
            // Prevent too many notifications within a short period
            long currentTime = calendar.getTimeInMillis();
            if (lastNotifSoundTime + 30000 > currentTime) {
                // The last notification was very short time earlier. We will not play another notification.
                return;
            }
            lastNotifSoundTime = currentTime;
            AudioManager audioManager = (AudioManager) GApp.instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && isEmailSoundAllowedInSettings()) {

                G.instance.getPlaySound().play(G.instance.getSettings().getEmail().getNewMailSound().getValue());
            }
            if (G.instance.getSettings().getEmail().getNewMailVibrate().getValue()) {
                Vibrator v = (Vibrator) GApp.instance.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sound must be switched on and the current time must lie between start and end, both
     * inclusive, compared as formatted time strings. A window that crosses midnight, such as 22:00
     * to 06:00, matches no time, because no string is both at least the start and at most the end.
     */
    private boolean isEmailSoundAllowedInSettings() {
        EmailSettings emailSettings = G.instance.getSettings().getEmail();
        if (!emailSettings.getNewMailSoundOn().getValue()) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        String notasHHMM = DateTimeUtil.FORMATTER_HHMM.format(new Date(currentTime));
        String startHHMM = DateTimeUtil.FORMATTER_HHMM.format(DateTimeUtil.getCalendarHHMM(emailSettings.getNewMailSoundStart().getValue(), currentTime));
        String endHHMM = DateTimeUtil.FORMATTER_HHMM.format(DateTimeUtil.getCalendarHHMM(emailSettings.getNewMailSoundEnd().getValue(), currentTime));
        return notasHHMM.compareTo(startHHMM) >= 0 && notasHHMM.compareTo(endHHMM) <= 0;
    }

    @Override
    public void setSysInfoResult(SysInfoResult result) {
        Activity currentView = getCurrentActivityStatusNotification();
        if (currentView == null) {
            return;
        }
        if (!result.settingsReceivedSet.isEmpty()) {
            if (currentView instanceof DesktopActivity) {
                ((DesktopActivity) currentView).refresh();
            } else {
                DesktopActivity.needsRefresh = true;
            }
        }
        if (currentView instanceof OutOfOfficeActivity) {
            currentView.dismissDialog(OutOfOfficeActivity.DIALOG_PROGRESS);
        }
    }

    @Override
    public boolean moveToMainScreenIfNotLoggedIn() {
        boolean loggedOut = false;
        User user = G.instance.getUser();
        if (!user.isLoggedIn() || user.isLocked()) {
            moveToMainScreen();
            loggedOut = true;
        }
        return loggedOut;
    }

    @Override
    public boolean moveToMainScreenIfCrashed(Activity activity) {
        boolean loggedOut = true;
        try {
            if (GApp.instance.getCurrentActivity() == null) {
                logger.log(Level.INFO, "LOGOUT: current activity is null");
                GApp.instance.setCurrentActivity(activity);
                moveToMainScreen();
            } else if (moveToMainScreenIfNotLoggedIn()) {
                logger.log(Level.INFO, "LOGOUT: user not logged in");
            } else {
                loggedOut = false;
            }
        } catch (Exception e) {
            // There must be something wrong with the data in memory. Close the activity.
            logger.log(Level.INFO, "LOGOUT: exception when check for dme process crash");
            activity.finish();
        }
        return loggedOut;
    }

    @Override
    public void moveToMainScreen() {
        Activity activity = GApp.instance.getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (activity.getClass().equals(GApp.instance.getLoginScreenClass())) {
            return;
        }

        G.instance.getUser().setLocked(true);
        Attachment.clearDecrypted("ManualLogout");

        // Clear all copied text in device
        if (Build.VERSION.SDK_INT > 10) {
            ClipboardManagerUtil.clearClipboard();
        } else {
            ClipboardManagerUtilOld.clearClipboard();
        }

        Intent mainActivityIntent = new Intent(GApp.instance, GApp.instance.getLoginScreenClass());
        activity.startActivity(mainActivityIntent);
        finishActivity(activity);
    }

    private void finishActivity(final Activity activity) {
        // finish is posted to the UI thread because these methods can be called from background
        // threads.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.finish();
            }
        });
    }

    @Override
    public void setLastSyncDate() {
        long currentTime = System.currentTimeMillis();
        // commit writes synchronously; each setLastSync method stores the current epoch millis
        // under its own key.
        DmePreferences.getDmePreferences().edit().putLong("LAST_SYNC_DATE", currentTime).commit();
    }

    @Override
    public void setLastSyncEmail() {
        long currentTime = System.currentTimeMillis();
        DmePreferences.getDmePreferences().edit().putLong("LAST_SYNC_EMAIL", currentTime).commit();
    }

    @Override
    public void setLastSyncCalendar() {
        long currentTime = System.currentTimeMillis();
        DmePreferences.getDmePreferences().edit().putLong("LAST_SYNC_CALENDAR", currentTime).commit();
    }

    @Override
    public void setLastSyncContact() {
        long currentTime = System.currentTimeMillis();
        DmePreferences.getDmePreferences().edit().putLong("LAST_SYNC_CONTACT", currentTime).commit();
    }

    @Override
    public void setLastSyncTodo() {
        long currentTime = System.currentTimeMillis();
        DmePreferences.getDmePreferences().edit().putLong("LAST_SYNC_TODO", currentTime).commit();
    }

    @Override
    public void disableSettingsSave() {
        // Closes the settings screen if it is the current activity; any other activity is left
        // alone.
        Activity activity = GApp.instance.getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof DmeSettingsActivity) {
            finishActivity(activity);
        }
    }

    /**
     * Returns the activity only if it is not finishing and implements IActivityStatusNotification
     * with isSupported() true; otherwise it returns null.
     */
    private Activity getCurrentActivityStatusNotification(Activity activity) {
        if (activity == null) {
            return null;
        }
        if (activity.isFinishing()) {
            // Is in progress to finish the activity. It is better not to inform the activity at this step.
            return null;
        }
        if (activity instanceof IActivityStatusNotification && ((IActivityStatusNotification) activity).isSupported()) {
            return activity;
        }
        return null;
    }

    private Activity getCurrentActivityStatusNotification() {
        return getCurrentActivityStatusNotification(GApp.instance.getCurrentActivity());
    }

    @Override
    public void snackbar_message(final String str){
        Activity activity = GApp.instance.getCurrentActivity();
        if(activity instanceof DesktopActivity){
            DesktopActivity dskact = (DesktopActivity)activity;
            dskact.snackbar_message(str);
        }
    }

    @Override
    public void syncend_status(final boolean error, final int err_cntr) {
        Activity activity = GApp.instance.getCurrentActivity();
        if(activity instanceof AllSyncronizeActivity){
            AllSyncronizeActivity allsyncact = (AllSyncronizeActivity)activity;
            allsyncact.syncend(error, err_cntr);
        }
    }

    @Override
    public void updateDesktopActivity() {
        // Refreshes only a DesktopActivity that passes the status-notification filter.
        Activity currentView = getCurrentActivityStatusNotification(GApp.instance.getCurrentActivity());
        if (currentView instanceof DesktopActivity) {
            ((DesktopActivity) currentView).refresh();
        }
    }


    @Override
    public void hideDme() {
        Activity activity = GApp.instance.getCurrentActivity();
        if (activity == null) {
            return;
        }
        Intent i = new Intent("android.intent.action.MAIN");
        i.addCategory("android.intent.category.HOME");
        activity.startActivity(i);
    }
}
