/*
 * Base activity for list and grid screens. On creation it finds the recycler view, picks a layout
 * manager and item decorations from the abstract getters that each subclass supplies, attaches the
 * subclass's adapter, and then starts loading content unless that is deferred. Layout type 1 and
 * type 2 build grid managers and decorate them through addDividers. Type 0 builds a vertical
 * linear list. On re-entry from another activity with shared-element transitions, the enter
 * transition is held back until the list is about to draw.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class AndromoRecyclerActivity extends AndromoActivity {

    // Recycler View
    protected RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter<?> adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // re-laying out itself when items change.
        recyclerView.setHasFixedSize(true);


        // Layout Manager: 1 = fixed column grid, 2 = adaptive grid, 0 = linear list
        if (getLayoutType() == 1)
        {
            layoutManager = new ColumnGridLayoutManager(this, getColumnCount());
            recyclerView.setLayoutManager(layoutManager);
            addDividers(recyclerView, getDividerType(), getDividerSpacing());
        }
        else if (getLayoutType() == 2)
        {
            layoutManager = new AdaptiveGridLayoutManager(this, getMinColumnCount(), getMaxColumnCount(), getSpanCount(),
                    getMinItemWidth(), getMaxItemWidth(), isAdaptiveEnabled());
            recyclerView.setLayoutManager(layoutManager);
            addDividers(recyclerView, getDividerType(), getDividerSpacing());
        }
        else if (getLayoutType() == 0)
        {
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);


            // Divider type 2 draws line dividers in the list
            if (getDividerType() == 2)
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                        ((LinearLayoutManager) layoutManager).getOrientation()));
        }

        // Adapter
        adapter = createAdapter();
        // A layout type other than 0, 1 or 2 leaves no layout manager set when the adapter is
        // attached here.
        recyclerView.setAdapter(adapter);

        // initContent runs here only when shouldDeferInit(this) returns false or initRequested is
        // already true; otherwise it is not started from onCreate.
        if (!shouldDeferInit(this) || initRequested)
        {
            initContent();
        }
    }

    protected abstract int getLayoutType();
    protected abstract int getColumnCount();
    protected abstract int getMinColumnCount();
    protected abstract int getMaxColumnCount();
    protected abstract int getSpanCount();
    protected abstract float getMinItemWidth();
    protected abstract float getMaxItemWidth();
    protected abstract boolean isAdaptiveEnabled();

    /**
     * In grid layouts, 1 means spacing and 2 means grid lines. The linear list reacts only to 2,
     * so type 1 adds nothing there.
     */
    protected abstract int getDividerType();
    protected abstract float getDividerSpacing();

    protected abstract RecyclerView.Adapter<?> createAdapter();


    // Divider type 1 adds spacing between items, type 2 adds grid dividers.
    private static void addDividers(final RecyclerView recyclerView, final int dividerType, final float spacing)
    {
        // Any value other than 1 or 2, such as 0, adds no decoration.
        if (dividerType == 1)
            recyclerView.addItemDecoration(new SpacingItemDecoration(recyclerView.getContext(), spacing));
        else if (dividerType == 2)
            recyclerView.addItemDecoration(new GridDividerItemDecoration(recyclerView.getContext()));
    }

    @Override
    public void onBackPressed()
    {
        // Halts any fling in progress so no scroll keeps running while the activity closes.
        if (recyclerView != null)
            recyclerView.stopScroll();
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityReenter(final int resultCode, final Intent data)
    {
        super.onActivityReenter(resultCode, data);

        // Postpones the returning transition so shared elements are matched against the list's
        // items only after the list has laid out.
        if (usesSharedElementTransition)
        {
            supportPostponeEnterTransition();
            recyclerView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so the transition restarts once, on the
                            // first pre-draw. Returning true lets that frame draw.
                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

                            supportStartPostponedEnterTransition();

                            return true;
                        }
                    });
        }
    }

}
