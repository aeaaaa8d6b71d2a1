package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtil {
    private ThemeUtil() {
    }

    /**
     * The resource id the theme's attribute points at, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The android:background colour of the given theme style, or transparent when it has none.
     */
    static int getBackgroundColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.background});
        int color = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        return color;
    }

    static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * Black on a light colour, white on a dark one.
     */
    static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The contrast colour mixed half way towards the background, for inactive controls.
     */
    static int getMutedContrastColor(int background, int contrast) {
        return Color.rgb((Color.red(background) + Color.red(contrast)) / 2,
                (Color.green(background) + Color.green(contrast)) / 2,
                (Color.blue(background) + Color.blue(contrast)) / 2);
    }
}
