package com.renvaren.tgv.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.renvaren.tgv.lib.request.TGVRequest;
import com.renvaren.tgv.lib.request.TGVRequestResultType;
import com.renvaren.tgv.lib.request.TGVRequestString;

/**
 * Asks the user for the text requested by the library and answers the request: OK accepts with
 * the text entered, Cancel (or Back) rejects it.
 */
public class RequestStringDialog extends AlertDialog
{
  private final TGVRequest tgvRequest;
  private final TGVRequestString request;
  private final EditText editText;
  private boolean answered = false;

  public RequestStringDialog(Activity activity, TGVRequest tgvRequest, TGVRequestString request)
  {
    super(activity);
    this.tgvRequest = tgvRequest;
    this.request = request;

    setTitle(request.getTitle());

    editText = new EditText(activity);
    editText.setSingleLine(true);
    if (request.getInitialValue() != null)
    {
      editText.setText(request.getInitialValue());
      editText.setSelection(editText.getText().length());
    }
    setView(editText);

    setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok),
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            answer(TGVRequestResultType.ACCEPTED, editText.getText().toString());
          }
        });
    setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            answer(TGVRequestResultType.REJECTED, null);
          }
        });
    setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        answer(TGVRequestResultType.REJECTED, null);
      }
    });
  }

  /**
   * Answers the request once, whichever way the dialog is closed.
   */
  private void answer(TGVRequestResultType result, String response)
  {
    if (answered)
    {
      return;
    }
    answered = true;
    request.setResult(result);
    request.setResponse(response);
    tgvRequest.notifyString(request);
  }
}
