/*
 * Bottom sheet with a transparent style whose whole content is a NumKeyboardView built in code;
 * callers reach the view through getKeyboard.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.WindowManager;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.NumKeyboardView;

public class NumKeyboardDialog extends BottomSheetDialogBase {

	private NumKeyboardView keyboard;

	public NumKeyboardDialog(Context context) {
		super(context, R.style.bottom_dialog_transparent);
		keyboard = new NumKeyboardView(context);
		// The base class overrides only setContentView(int), not this overload, so getBehavior
		// stays null and no delayed re-layout is scheduled on show.
		setContentView(keyboard, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT));
	}

	public void bindInput(@NonNull  EditText editText) {

	}

	public NumKeyboardView getKeyboard() {
		return keyboard;
	}
}
