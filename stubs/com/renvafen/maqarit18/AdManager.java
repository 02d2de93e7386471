package com.renvafen.maqarit18;

/**
 * Stand-in for the app's ad service, which is not rebuilt here. The screen only asks for the
 * instance and resets it, so this holds nothing and shows no ads.
 */
public final class AdManager {
    private static AdManager instance;

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }
}
