/*
 * Asks the user to type a Wi-Fi address and returns it to the calling activity under the
 * PARAM_WIFI_ADDRESS extra. OK returns RESULT_OK with the text exactly as typed, while Cancel
 * returns RESULT_CANCELED with an empty string under the same key, so callers can read the extra
 * in either case.
 */
package dk.melvania.dme.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dmemail.R;

public class WifiMacAddressActivity extends DmeActivity {

    public static final String PARAM_WIFI_ADDRESS = "WIFI_ADDRESS";
    private EditText edWifiAddress;
    private String wifiAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that it applies to the inflated layout.
        setTheme(R.style.AppTheme);

        setContentView(R.layout.wifi_mac_address);

        TextView txtWifiAddressExplanation = (TextView) findViewById(R.id.txtWifiAddressExplanation);
        txtWifiAddressExplanation.setText(R.string.WifiAddressExplanationAndroid);
        
        edWifiAddress = (EditText) findViewById(R.id.edWifiAddress);
        edWifiAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any error shown on the field is cleared as soon as the text changes.
                edWifiAddress.setError(null);
            }
            
            public void afterTextChanged(Editable s) {}    
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


        });
        final Button btnOK = (Button) findViewById(R.id.btn_OK);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                wifiAddress = edWifiAddress.getText().toString();
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putString(PARAM_WIFI_ADDRESS, wifiAddress);
                intent.putExtras(extras);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        final Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putString(PARAM_WIFI_ADDRESS, "");
                intent.putExtras(extras);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        // Registers this screen as current, so helpers that look up GApp's current activity, such
        // as toasts, show on it.
        GApp.instance.setCurrentActivity(this);
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
