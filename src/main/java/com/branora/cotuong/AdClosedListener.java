/*
 * When an ad closes, asks the activity to load another ad, dismisses its wait dialog, then shows
 * the finish dialog.
 */
package com.branora.cotuong;

import com.google.android.gms.ads.AdListener;

final class AdClosedListener extends AdListener {
	private MainActivity activity;

	AdClosedListener(MainActivity activity) {
		this.activity = activity;
	}

	public final void onAdClosed() {
		this.activity.maybeLoadAd();
		this.activity.waitDialog.dismiss();
		this.activity.showFinishDialog();
	}
}
