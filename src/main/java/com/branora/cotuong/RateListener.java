package com.branora.cotuong;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Click handler that records the choice not to show the rating prompt again, then closes the
 * dialog. Given the activity, it first opens the store page.
 */
final class RateListener implements View.OnClickListener {
    private final SharedPreferences.Editor editor;
    private final Dialog dialog;
    private MainActivity activity;
    
    RateListener(SharedPreferences.Editor editor, Dialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }
    
    RateListener(MainActivity activity, SharedPreferences.Editor editor, Dialog dialog) {
        this(editor, dialog);
        this.activity = activity;
    }
    
    public void onClick(View v) {
        if (activity != null) activity.openStorePage();
        if (editor != null) {
            editor.putBoolean("dontshowrateagain", true);
            // commit() writes synchronously. A null editor skips the write, but the dialog still
            // closes.
            editor.commit();
        }
        dialog.dismiss();
    }
    
}
