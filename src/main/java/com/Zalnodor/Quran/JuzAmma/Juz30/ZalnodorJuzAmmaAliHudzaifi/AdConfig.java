package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Context;

/**
 * Stand-in: this app's ad network is "none", so there is no ad configuration to load.
 */
final class AdConfig {
    private AdConfig() {
    }

    static AdConfig load(Context context) {
        return null;
    }
}
