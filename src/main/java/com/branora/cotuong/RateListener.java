package com.branora.cotuong;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Click handler that records the choice not to show the rating prompt again, then closes the
 * dialog.
 */
final class RateListener implements View.OnClickListener {
    private final SharedPreferences.Editor e;
    private final Dialog dialog;
    
    RateListener(SharedPreferences.Editor e_, Dialog d) {
        e = e_;
        dialog = d;
    }
    
    public void onClick(View v) {
        if (e != null) {
            e.putBoolean("dontshowrateagain", true);
            // commit() writes synchronously. A null editor skips the write, but the dialog still
            // closes.
            e.commit();
        }
        dialog.dismiss();
    }
    
}
