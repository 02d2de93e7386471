package com.renvafen.maqarit18;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style an attribute of the context's theme points at, or 0 when the theme lacks it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The context with the given style laid over its theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColorPrimary(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getTextColorSecondary(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * A colour state list gives its default colour.
     */
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
