package com.branora.cotuong;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
	private MainActivity activity;

	CancelDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * The finish dialog opens only when access$1800 is false and the app is not paused.
	 */
	public final void onCancel(DialogInterface dialog) {
		if (!MainActivity.access$1800(activity) && !MainActivity.paused)
			activity.showFinishDialog();
	}
}
