/*
 * Stateless dialog click listener; the dialog and button index are ignored.
 */
package com.branora.cotuong;

import android.content.DialogInterface;

/**
 * Clicks do nothing.
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {
	public final void onClick(DialogInterface dialog, int which) {
	}
}
