package com.renvaren.tgv.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.renvaren.tgv.lib.request.ExcelFormulaCategory;
import com.renvaren.tgv.lib.request.TGVRequest;
import com.renvaren.tgv.lib.request.TGVRequestExcelCellCategory;
import com.renvaren.tgv.lib.request.TGVRequestExcelCellEdit;
import com.renvaren.tgv.lib.request.TGVRequestResultType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user edit the contents of a spreadsheet cell and answers the request: OK accepts with
 * the text entered, Cancel (or Back) rejects it. For a formula edit, the formulas of the
 * categories in the cell type data are offered in a list; picking one inserts it at the cursor.
 */
public class RequestExcelCellEditDialog extends AlertDialog
{
  private final TGVRequest tgvRequest;
  private final TGVRequestExcelCellEdit request;
  private final EditText editText;
  private boolean answered = false;

  public RequestExcelCellEditDialog(Activity activity, TGVRequest tgvRequest,
      TGVRequestExcelCellEdit request)
  {
    super(activity);
    this.tgvRequest = tgvRequest;
    this.request = request;

    setTitle(request.getTitle());

    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);

    editText = new EditText(activity);
    editText.setSingleLine(true);
    if (request.getInitialValue() != null)
    {
      editText.setText(request.getInitialValue());
      editText.setSelection(editText.getText().length());
    }
    layout.addView(editText);

    final List<String> formulae = getFormulae(request);
    if (!formulae.isEmpty())
    {
      // The first entry is an empty line, so that nothing is inserted until the user picks
      formulae.add(0, "");
      Spinner spinner = new Spinner(activity);
      spinner.setAdapter(new ArrayAdapter<String>(activity,
          android.R.layout.simple_spinner_dropdown_item, formulae));
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          if (position > 0)
          {
            editText.getText().insert(Math.max(editText.getSelectionStart(), 0),
                formulae.get(position));
            parent.setSelection(0);
          }
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
        }
      });
      layout.addView(spinner);
    }
    setView(layout);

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
   * @return the formulas of all formula categories of a FORMULA edit, in order; otherwise empty.
   */
  private static List<String> getFormulae(TGVRequestExcelCellEdit request)
  {
    List<String> formulae = new ArrayList<String>();
    if (request.getCategory() != TGVRequestExcelCellCategory.FORMULA
        || request.getCellTypeData() == null)
    {
      return formulae;
    }
    for (Object data : request.getCellTypeData())
    {
      if (data instanceof ExcelFormulaCategory)
      {
        ExcelFormulaCategory category = (ExcelFormulaCategory) data;
        for (int i = 0; i < category.getSize(); i++)
        {
          formulae.add(category.getFormula(i));
        }
      }
    }
    return formulae;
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
    tgvRequest.notifyExcelCellEdit(request);
  }
}
