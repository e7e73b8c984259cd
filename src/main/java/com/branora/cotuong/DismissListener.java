/*
 * Click handler that closes the dialog it was built with, whichever view was clicked.
 */
package com.branora.cotuong;

import android.app.Dialog;
import android.view.View;

final class DismissListener implements View.OnClickListener {
    private final Dialog dialog;
    
    DismissListener(Dialog dialog_) {
        dialog = dialog_;
    }
    
    public void onClick(View v) {
        dialog.dismiss();
    }
    
}
