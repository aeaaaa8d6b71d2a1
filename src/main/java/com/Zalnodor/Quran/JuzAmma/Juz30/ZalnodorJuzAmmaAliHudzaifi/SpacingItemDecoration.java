/*
 * Converts a dp spacing to pixels once, then applies it as an equal offset on all four sides of
 * each RecyclerView item.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given spacing, in dp, on every side of each item.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingItemDecoration(Context context, float spacingDp) {
        // Pixels are dp times density, rounded; 8 dp at density 2.0 gives 16 px.
        spacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items each add their own offset, so the gap between two items is twice
        // spacing.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
