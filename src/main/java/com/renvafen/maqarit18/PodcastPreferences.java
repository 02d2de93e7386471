package com.renvafen.maqarit18;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private static final String DOWNLOAD_MODE = "download_mode";

    private PodcastPreferences() {
    }

    /**
     * The stored mode by constant name, STREAM when none is stored.
     */
    public static DownloadMode getDownloadMode(Context context) {
        return DownloadMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(DOWNLOAD_MODE, DownloadMode.STREAM.name()));
    }
}
