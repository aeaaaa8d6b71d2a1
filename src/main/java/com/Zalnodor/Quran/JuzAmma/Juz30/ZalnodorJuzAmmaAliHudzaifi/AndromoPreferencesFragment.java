package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The overridden onCreatePreferences is empty, so this fragment adds no setup of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    // Nothing to set up here.
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
