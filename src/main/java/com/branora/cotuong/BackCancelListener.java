/*
 * Listener for a dialog's cancel event; it holds no state and needs no activity reference.
 */
package com.branora.cotuong;

import android.content.DialogInterface;

final class BackCancelListener implements DialogInterface.OnCancelListener {
	/**
	 * Cancelling calls setLoadingCancelled with true.
	 */
	public final void onCancel(DialogInterface dialog) {
		MainActivity.setLoadingCancelled(true);
	}
}
