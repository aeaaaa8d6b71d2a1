package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A grid with a fixed number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, Math.max(columnCount, 1));
    }
}
