/*
 * Builds toasts that use the app's own layout instead of the platform view. Every overload ends in
 * makeText(Context, CharSequence, boolean), which creates a standard toast for its duration and
 * replaces its view. showToast shows the toast, while the makeText overloads only return it.
 */
package dk.melvania.dme.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dk.melvania.dmemail.R;

public final class DmeToast {

    public static Toast makeText(Context context, CharSequence text) {
        // Defaults to the short duration.
        return makeText(context, text, true);
    }

    public static Toast makeText(Context context, int resId, boolean shortDuration) {
        return makeText(context, context.getResources().getString(resId), shortDuration);
    }

    @SuppressLint("ShowToast")
    public static Toast makeText(Context context, CharSequence text, boolean shortDuration) {
        // text must not be null, since toString is called on it.
        Toast toast = Toast.makeText(context, text.toString(), shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);

        LayoutInflater toastInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh custom view is inflated for each toast. Its text view gets the text, and setView
        // replaces the default view, so the message shows through toast_text, centred on screen.
        View view = toastInflater.inflate(R.layout.toast_layout, null);

        TextView tv = (TextView) view.findViewById(R.id.toast_text);
        tv.setText(text.toString());

        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.setView(view);

        return toast;
    }

    /**
     * @param context       Context
     * @param text          Text
     * @param shortDuration Show the toast for a short time instead of a long time
     */
    public static void showToast(Context context, CharSequence text, boolean shortDuration) {
        // A null context silently shows nothing.
        if (context != null) {
            Toast toast = DmeToast.makeText(context, text, shortDuration);
            toast.show();
        }
    }
}
