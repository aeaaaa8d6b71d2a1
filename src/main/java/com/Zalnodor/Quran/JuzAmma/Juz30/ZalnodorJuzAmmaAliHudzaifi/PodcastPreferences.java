/*
 * Reads the podcast mode from the private "PodcastPreferences" store under the key "MODE"; the
 * class has no instances.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The saved podcast mode, STREAM when none is saved.
     */
    static PodcastMode getMode(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("MODE", PodcastMode.STREAM.name());
        // A saved name that is not a PodcastMode constant makes valueOf throw
        // IllegalArgumentException.
        return PodcastMode.valueOf(name);
    }
}
