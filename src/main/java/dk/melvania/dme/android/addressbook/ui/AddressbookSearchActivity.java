package dk.melvania.dme.android.addressbook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * Search form of the global address book on the server. The criteria go to the result list as
 * AddressbookListActivity.filter. With the boolean extra "QUERY" the picked addresses come back
 * to the caller as RESULT_OK with the String extra "QUERY". The extras "FILTER" (text typed by the
 * caller) and "offmail" (an address) fill in the form.
 */
public class AddressbookSearchActivity extends DmeActivity {

    private static final String QUERY_GAB = "QUERY";
    private static final int REQUEST_LIST = 1;

    private EditText edFirstName;
    private EditText edEmail;
    private EditText edDepartment;
    private EditText edCountry;
    private EditText edTitle;
    private EditText edPhone;

    private boolean retrieveByList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) {
            return;
        }
        setContentView(R.layout.addressbook_search);

        edFirstName = (EditText) findViewById(R.id.edSearchFirstName);
        edEmail = (EditText) findViewById(R.id.edSearchEmail);
        edDepartment = (EditText) findViewById(R.id.edSearchDepartment);
        edCountry = (EditText) findViewById(R.id.edSearchCountry);
        edTitle = (EditText) findViewById(R.id.edSearchTitle);
        edPhone = (EditText) findViewById(R.id.edSearchPhone);

        Intent intent = getIntent();
        retrieveByList = intent.getBooleanExtra(QUERY_GAB, false);

        // Text typed by the caller: an address goes to the email field, anything else to the name.
        String filter = StringUtil.nullToEmpty(intent.getStringExtra("FILTER")).trim();
        if (filter.contains("@")) {
            edEmail.setText(filter);
        } else {
            edFirstName.setText(filter);
        }
        if (intent.hasExtra("offmail")) {
            edEmail.setText(intent.getStringExtra("offmail"));
        }

        Button btnSearch = (Button) findViewById(R.id.btnSearchGab);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearch();
            }
        });
    }

    private void onSearch() {
        Addressbook criteria = new Addressbook();
        criteria.firstName = edFirstName.getText().toString().trim();
        criteria.email = edEmail.getText().toString().trim();
        criteria.department = edDepartment.getText().toString().trim();
        criteria.country = edCountry.getText().toString().trim();
        criteria.title = edTitle.getText().toString().trim();
        criteria.phone = edPhone.getText().toString().trim();

        if (StringUtil.isNullOrEmpty(criteria.firstName) && StringUtil.isNullOrEmpty(criteria.email)
                && StringUtil.isNullOrEmpty(criteria.department) && StringUtil.isNullOrEmpty(criteria.country)
                && StringUtil.isNullOrEmpty(criteria.title) && StringUtil.isNullOrEmpty(criteria.phone)) {
            G.instance.getStatus().setStatus(getString(R.string.qtn_search_fields_empty), true, 5);
            return;
        }

        AddressbookListActivity.filter = criteria;
        Intent intent = new Intent(this, AddressbookListActivity.class);
        if (retrieveByList) {
            intent.putExtra(QUERY_GAB, true);
            startActivityForResult(intent, REQUEST_LIST);
        } else {
            startActivity(intent);
        }
    }

    /**
     * In retrieve mode the list's picked addresses are handed on to this activity's caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LIST && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
