/*
 * Cancel listener whose handler does nothing when the dialog is cancelled.
 */
package com.branora.cotuong;

import android.content.DialogInterface;

final class NoOpCancelListener implements DialogInterface.OnCancelListener {
	public final void onCancel(DialogInterface dialog) {
	}
}
