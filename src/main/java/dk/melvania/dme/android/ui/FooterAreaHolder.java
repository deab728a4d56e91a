/*
 * Caches the footer container and its four action buttons from an activity's layout so callers can
 * use the buttons and show or hide the whole footer.
 */
package dk.melvania.dme.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dk.melvania.dmemail.R;

public class FooterAreaHolder {

    private LinearLayout background;

    public ImageView delete;
    public ImageView move;
    public ImageView unread;
    public ImageView flag;

    /**
     * Must be constructed after the activity's content view is set, or the lookups return null.
     */
    public FooterAreaHolder(Activity activity) {

        background = (LinearLayout) activity.findViewById(R.id.activity_footer);
        delete = (ImageView) activity.findViewById(R.id.footer_button_delete);
        move = (ImageView) activity.findViewById(R.id.footer_button_move_to_folder);
        unread = (ImageView) activity.findViewById(R.id.footer_button_unread);
        flag = (ImageView) activity.findViewById(R.id.footer_button_flag);
    }

    public void show() {
        background.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE also removes the footer's space from the layout, unlike INVISIBLE.
        background.setVisibility(View.GONE);
    }
}
