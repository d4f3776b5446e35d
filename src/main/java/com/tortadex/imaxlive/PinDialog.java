/*
 * Each call to show builds a new AlertDialog around a masked, number-only field. The answer
 * reaches the caller only through the PinListener given at construction, never as a return value.
 */
package com.tortadex.imaxlive;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the parental PIN; OK hands the typed text to the listener, Cancel tells it so.
 */
public class PinDialog {

	Context context;
	PinListener listener;

	public PinDialog(Context context, PinListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void show() {
		final EditText pin = new EditText(context);
		// The field takes digits only and hides them as they are typed.
		pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		// Because the dialog is not cancelable, the back key cannot dismiss it, so it closes
		// through OK or Cancel and one of the listener callbacks runs.
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.enter_pin))
				.setView(pin)
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An empty entry is passed on as an empty string. Checking the PIN is left
						// to the listener.
						listener.onApplyPin(pin.getText().toString());
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancelPin();
					}
				})
				.create();
		dialog.show();
	}
}
