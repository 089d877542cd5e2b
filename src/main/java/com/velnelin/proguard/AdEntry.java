package com.velnelin.proguard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A loaded ad: the view that shows it, for one tid.
 */
public class AdEntry {
    public final Context context;
    public final int tid;
    public View view;

    public AdEntry(Context context, int tid, View view) {
        this.context = context;
        this.tid = tid;
        this.view = view;
    }

    /**
     * Takes the view off the screen; the entry shows nothing after it.
     */
    public void destroy() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
