/*
 * Dialog button listener that finishes the activity, ignoring which button was clicked.
 */
package com.branora.cotuong;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
	private MainActivity activity;

	ExitClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		this.activity.finish();
	}
}
