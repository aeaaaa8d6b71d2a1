package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The overridden a() is empty, so this fragment adds no setup of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    // Nothing to set up here.
    @Override
    public final void a() {
    }
}
