package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at the given index of activity_000_classes; an index outside the
     * list gives the app's name.
     */
    static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}
