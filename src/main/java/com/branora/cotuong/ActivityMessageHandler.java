/*
 * Turns MainActivity's handler messages into screen and ad actions. Message 1 switches the layout,
 * 5 begins the ad wait, and 10 tries the interstitial, closing waitDialog when none is shown.
 */
package com.branora.cotuong;

import android.os.Handler;
import android.os.Message;

import com.zepleapp.cotuong.R;

/**
 * MainActivity's messages: 1 opens the game screen, 5 starts the wait before an interstitial, 10
 * shows it. Always returns true.
 */
final class ActivityMessageHandler implements Handler.Callback {
	private MainActivity activity;

	ActivityMessageHandler(MainActivity activity) {
		this.activity = activity;
	}

	public final boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			activity.showScreen(R.layout.lib_game);
		} else if (msg.what == 5) {
			MainActivity.showAdWait(activity);
		} else if (msg.what == 10) {
			// With no ad to show, the wait simply ends.
			if (!MainActivity.showInterstitial(activity))
				activity.waitDialog.dismiss();
		}
		// Returning true tells Handler that the message is consumed, so its own handleMessage is
		// not called.
		return true;
	}
}
