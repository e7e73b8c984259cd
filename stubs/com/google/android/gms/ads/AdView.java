// Stand-in for the ad SDK's banner AdView, which can't be had here: a View that shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
        // Unlike the SDK's AdView, starts hidden.
        setVisibility(GONE);
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
