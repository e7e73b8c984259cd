/*
 * Closes the dialog on any button click, whichever button was pressed.
 */
package com.branora.cotuong;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
