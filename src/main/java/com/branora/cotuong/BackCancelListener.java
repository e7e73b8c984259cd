package com.branora.cotuong;

import android.content.DialogInterface;

final class BackCancelListener implements DialogInterface.OnCancelListener {
	BackCancelListener(MainActivity activity) {
	}

	/**
	 * Cancelling calls setLoadingCancelled with true; the activity is not kept.
	 */
	public final void onCancel(DialogInterface dialog) {
		MainActivity.setLoadingCancelled(true);
	}
}
