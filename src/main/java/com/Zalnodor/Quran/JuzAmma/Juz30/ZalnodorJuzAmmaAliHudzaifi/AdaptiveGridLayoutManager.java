package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid whose column count follows the list's width: as many columns as items of the minimum
 * width fit, fewer if the items would grow past the maximum width, always within the minimum and
 * maximum column counts. Widths are in dp. With adaptive off the span count stays as given.
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {
    private final int minColumns;
    private final int maxColumns;
    private final float minItemWidth;
    private final float maxItemWidth;
    private final boolean adaptive;
    private final float density;

    public AdaptiveGridLayoutManager(Context context, int minColumns, int maxColumns, int spanCount,
                                     float minItemWidth, float maxItemWidth, boolean adaptive) {
        super(context, Math.max(spanCount, 1));
        this.minColumns = Math.max(minColumns, 1);
        this.maxColumns = Math.max(maxColumns, this.minColumns);
        this.minItemWidth = minItemWidth;
        this.maxItemWidth = maxItemWidth;
        this.adaptive = adaptive;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (adaptive && width > 0) {
            float widthDp = width / density;
            int columns = minItemWidth > 0 ? (int) (widthDp / minItemWidth) : maxColumns;
            if (maxItemWidth > 0 && columns > 0 && widthDp / columns > maxItemWidth) {
                columns = (int) Math.ceil(widthDp / maxItemWidth);
            }
            setSpanCount(Math.min(Math.max(columns, minColumns), maxColumns));
        }
        super.onLayoutChildren(recycler, state);
    }
}
