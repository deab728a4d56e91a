/*
 * Shows alert dialogs, toasts, choice lists and a text-entry dialog for an activity, each built
 * inside runOnUiThread so callers may call from worker threads. A null activity only logs a SEVERE
 * message and nothing is shown. Dialog builders and progress dialogs use the Holo light theme on
 * Honeycomb and later, and a null or empty title falls back to the app short name. Button and item
 * taps are forwarded to the caller's DmeOnClickListener callbacks.
 */
package dk.melvania.dme.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.widget.EditText;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserNotificationAndroid {

	private static Logger logger = Logger.getLogger(UserNotificationAndroid.class
            .getSimpleName());

    /**
     * Without a callback the OK button just closes the dialog.
     */
    public void displayMessage(final Activity activity, final String title, final String message) {
        displayMessage(activity, title, message, null);
    }
        
    public void displayMessage(final Activity activity, final String title,
            final String message, final DmeOnClickListener onPositiveButton) {

        if (activity == null) {
            logger.log(Level.SEVERE, "Unable to display message. " + message);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = getBuilder(activity);

                    builder.setPositiveButton(GApp.instance.getString(R.string.qtn_G_TXT_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int sumthin) {
                                    // The listener is optional here; the dialog closes on OK
                                    // either way, and the listener always receives 0 rather than
                                    // the button id.
                                    if (onPositiveButton != null) {
                                        onPositiveButton.onClick(dlg, 0);
                                    }
                                }
                            });
                    AlertDialog dlg = builder.create();
                    dlg.setTitle(getFinalTitle(title));
                    dlg.setMessage(message);
                    dlg.show();
                }
            });
        }
    }
 
    public void displayQuestion(final Activity activity, final String title, final String question,
            final DmeOnClickListener onPositiveButton, final DmeOnClickListener onNegativeButton) {
        if (activity == null) {
            logger.log(Level.SEVERE, "Unable to display message. " + question);
        } else {
            activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    
                    final AlertDialog.Builder builder = getBuilder(activity);

                    builder.setPositiveButton(activity.getString(R.string.qtn_G_TXT_YES),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unlike the OK dialog, the button id given by the framework
                                    // is passed through, e.g. DialogInterface.BUTTON_POSITIVE for
                                    // Yes.
                                    if (onPositiveButton != null) {
                                        onPositiveButton.onClick(dialog, which);
                                    }
                                }
                            });
                    builder.setNegativeButton(activity.getString(R.string.qtn_G_TXT_NO),
                            new DialogInterface.OnClickListener() {
                        
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onNegativeButton != null) {
                                        onNegativeButton.onClick(dialog, which);
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setTitle(getFinalTitle(title));
                    dialog.setMessage(question);
                    dialog.show();

                }
            });
        }
    }

    /**
     * Targets whichever activity GApp reports as current instead of one supplied by the caller, so
     * it can be called from code that has no activity at hand; displayLong is passed on to
     * DmeToast.
     */
    public void toast(final String msg, final boolean displayLong) {
        final Activity activity = GApp.instance.getCurrentActivity();
        if (activity == null) {
            logger.log(Level.SEVERE, "Unable to display toast message. " + msg);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DmeToast.makeText(activity, msg, displayLong).show();                        
                }
            });
        }
    }

    public void displayChoiceList(final Activity activity, final String title, final String[] items,
            final DmeOnClickListener listener) {
        
        if (activity == null) {
            logger.log(Level.SEVERE, "Unable to display choice list, activity is null");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = getBuilder(activity);

                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Requires a non-null listener; item is the index in items of the
                            // tapped entry, e.g. 1 for the second string.
                            listener.onClick(dialog, item);
                        }
                    });
                    AlertDialog dlg = builder.create();
                    dlg.setTitle(getFinalTitle(title));
                    dlg.show();
                }
            });
        }
    }    
    
    public void displayEditDlg(final Activity activity, final String title, final String defaultText, final String hint,
            final DmeOnClickListener listener) {
        
        if (activity == null) {
            logger.log(Level.SEVERE, "Unable to display edit dlg, activity is null");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = getBuilder(activity);
                    alert.setTitle(getFinalTitle(title));

                    final EditText input = new EditText(activity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setSingleLine(false);
                    // defaultText must be non-null; an empty default shows the hint, and any other
                    // value is prefilled and the hint is not set.
                    if (defaultText.equals("")) {
                        input.setHint(hint);
                    } else {
                        input.setText(defaultText);
                    }
                    
                    alert.setView(input);

                    alert.setPositiveButton(activity.getResources().getString(R.string.qtn_G_TXT_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The EditText is passed as the click source so the listener can read
                            // what was typed; Cancel only closes the dialog.
                            listener.onClick(input, 0);
                        }
                    });

                    alert.setNegativeButton(activity.getResources().getString(R.string.qtn_cancel), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                          // Canceled.
                      }
                    });

                    alert.show();
                }
            });
        }
    }
    
    /**
     * Uses the same version switch as getBuilder: the plain constructor before Honeycomb and the
     * Holo light theme from Honeycomb on.
     */
    public ProgressDialog getProgressDialog(Context context) {
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new ProgressDialog(context);
        } else {
            return new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        }
    }

    /**
     * For example, null or "" yields the app short name, while "Delete" is returned unchanged.
     */
    private String getFinalTitle(final String title) {
        if (StringUtil.isNullOrEmpty(title)) {
            return G.instance.getDmeInfo().getAppShortName();
        }
        return title;
    }

    /**
     * NewApi is suppressed because the themed constructor is reached only on Honeycomb or later.
     */
    @SuppressLint("NewApi")
    private AlertDialog.Builder getBuilder(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(context);
        } else {
            return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        }
    }

}
