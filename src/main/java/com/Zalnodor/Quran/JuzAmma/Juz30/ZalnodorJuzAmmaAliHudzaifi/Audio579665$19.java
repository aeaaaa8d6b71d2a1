package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.widget.Toast;

final class Audio579665$19 implements Runnable {
    final /* synthetic */ Audio579665 outer$0;
    
    Audio579665$19(final Audio579665 outer$0) {
        this.outer$0 = outer$0;
    }
    
    /**
     * Dismisses dialog 3 and shows a long toast; no track dialog opens.
     */
    public final void run() {
        this.outer$0.removeDialog(3);
        Toast.makeText(this.outer$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
