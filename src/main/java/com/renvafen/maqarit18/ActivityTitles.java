package com.renvafen.maqarit18;

import android.content.Context;

public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the screen at that index of activity_000_classes, read from the parallel
     * activity_000_titles; -1 (a screen not in the list) gives the app's label.
     */
    public static String getTitle(Context context, int index) {
        if (index == -1) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }
}
