package dk.melvania.dme.android.calendar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * Asks for the person a meeting is delegated to and, when the boolean extra COMMENT is set, a
 * comment. Returns RESULT_OK with the Strings DELEGEE and COMMENT.
 */
public class MeetingDelegateActivity extends DmeActivity
{
    public static final String COMMENT = "COMMENT";
    public static final String DELEGEE = "DELEGEE";

    private EditText edDelegee;
    private EditText edComment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.meeting_delegate);
        setTitle(R.string.qtn_G_TXT_DELEGATE);

        edDelegee = (EditText) findViewById(R.id.edDelegee);
        edComment = (EditText) findViewById(R.id.edCommentDelegate);
        // The comment field is shown only when the meeting allows delegating with a comment.
        boolean withComment = getIntent().getBooleanExtra(COMMENT, false);
        edComment.setVisibility(withComment ? View.VISIBLE : View.GONE);

        Button btnOk = (Button) findViewById(R.id.btnOkDelegate);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDone(v);
            }
        });
    }

    public void onDone(View view)
    {
        String delegee = edDelegee.getText().toString().trim();
        if (StringUtil.isNullOrEmpty(delegee)) {
            G.instance.getUserNotification().displayMessage(this, "", GApp.instance.getString(R.string.qtn_delegee_missing));
            return;
        }
        Intent result = new Intent();
        result.putExtra(DELEGEE, delegee);
        result.putExtra(COMMENT, edComment.getVisibility() == View.VISIBLE ? edComment.getText().toString() : "");
        setResult(RESULT_OK, result);
        finish();
    }
}
