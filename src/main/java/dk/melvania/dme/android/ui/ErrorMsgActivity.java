/*
 * Shows the error text passed in the intent's "Error" extra. It tells the status object when it
 * starts and ends.
 */
package dk.melvania.dme.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dmemail.R;

public class ErrorMsgActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DmeActivity.disallowScreenshots(this);

        setContentView(R.layout.error_msg_toast_layout);
        TextView txt = (TextView) findViewById(R.id.error_msg_toast_text);
        // The starting intent must carry extras with an "Error" string, or getExtras may be null
        // and this throws.
        txt.setText(getIntent().getExtras().getString("Error"));

        // Paired with errorMsgEnd in onDestroy.
        G.instance.getStatus().errorMsgStart(this);
    }

    /**
     * Has the signature of an XML onClick handler. It clears the last error through the status
     * object.
     */
    public void onActivityClick(View view) {
        G.instance.getStatus().resetLastError();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        G.instance.getStatus().errorMsgEnd();
    }

}
