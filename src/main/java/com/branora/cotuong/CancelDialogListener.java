package com.branora.cotuong;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
	private MainActivity activity;

	CancelDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * The finish dialog opens only when showInterstitial shows nothing and the app is not paused.
	 */
	public final void onCancel(DialogInterface dialog) {
		if (!MainActivity.showInterstitial(activity) && !MainActivity.paused)
			activity.showFinishDialog();
	}
}
