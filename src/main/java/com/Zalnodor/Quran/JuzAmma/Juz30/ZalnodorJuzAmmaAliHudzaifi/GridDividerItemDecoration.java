/*
 * Gives each grid cell a gap on its right and bottom, at least one pixel wide and about one dp,
 * and fills that gap with a light gray line.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a one-dp line along the right and bottom edge of each grid cell.
 */
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int width;
    private final Paint paint = new Paint();

    public GridDividerItemDecoration(Context context) {
        // Rounds the screen density to pixels: density 2.75 gives 3, and a density such as 0.4
        // that rounds to 0 is raised to 1.
        width = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        paint.setColor(Color.LTGRAY);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves the gap that onDraw paints, so the lines sit between cells and never cover one.
        outRect.set(0, 0, width, width);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The right line reaches width past the bottom so it meets the bottom line and fills
            // the corner square.
            canvas.drawRect(child.getRight(), child.getTop(), child.getRight() + width, child.getBottom() + width, paint);
            canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + width, paint);
        }
    }
}
