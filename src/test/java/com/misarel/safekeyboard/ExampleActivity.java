package com.misarel.safekeyboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Does what a calling app does: shows a KeyboardDialog, and on OK puts what was typed into its
 * own TextView and closes the dialog.
 */
public class ExampleActivity extends Activity {

	TextView mResult;
	KeyboardDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResult = new TextView(this);
		setContentView(mResult);

		mDialog = new KeyboardDialog(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mResult.setText(mDialog.getInputText());
				mDialog.dismiss();
			}
		}, 0);
		mDialog.show();
	}
}
