package com.branora.cotuong;

import android.content.DialogInterface;

/**
 * Clicks do nothing, and the activity is not kept.
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {
	NoOpClickListener(MainActivity activity) {
	}

	public final void onClick(DialogInterface dialog, int which) {
	}
}
