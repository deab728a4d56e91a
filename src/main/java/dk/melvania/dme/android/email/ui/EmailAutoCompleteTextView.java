/*
 * Multi-address text field that, outside the layout editor preview, suggests addresses from
 * EmailAutoCompleteAdapter and splits entries with Rfc822Tokenizer.
 */
package dk.melvania.dme.android.email.ui;

import android.content.Context;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class EmailAutoCompleteTextView extends MultiAutoCompleteTextView {

	public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			// don't initialize adapters while in editor preview mode
			setAdapter(new EmailAutoCompleteAdapter(context));
			setTokenizer(new Rfc822Tokenizer());
		}
	}
}
