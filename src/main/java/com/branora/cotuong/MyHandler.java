package com.branora.cotuong;

import android.os.Handler;
import android.os.Message;

/**
 * MainActivity's messages: 1 opens the game screen, 5 starts the wait before an interstitial, 10
 * shows it. Always returns true.
 */
final class MyHandler implements Handler.Callback {
	private MainActivity activity;

	MyHandler(MainActivity activity) {
		this.activity = activity;
	}

	public final boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			MainActivity.openGameScreen(activity, msg.what);
		} else if (msg.what == 5) {
			MainActivity.showAdWait(activity);
		} else if (msg.what == 10) {
			// With no ad to show, the wait simply ends.
			if (!MainActivity.showInterstitial(activity))
				activity.waitDialog.dismiss();
		}
		return true;
	}
}
