/*
 * Robolectric tests of the recycler screen base class through NumberScreen, a twelve-cell subclass
 * whose layout and divider types come from static fields. show sets those fields, builds the
 * activity, then measures and lays out the list at 320 by 2000 pixels, so all twelve children
 * exist for the assertions. The last two tests check on their own that AspectRatioImageView
 * derives its height from the image ratio and that AndromoPreferencesFragment attaches.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclerBaseTest {

    /**
     * A screen of twelve numbered cells, laid out as the static fields say.
     */
    public static class NumberScreen extends AndromoRecyclerActivity {
        /**
         * Static because the test framework creates the activity with no arguments; show must set
         * both before each build.
         */
        static int layoutType;
        static int dividerType;

        @Override protected boolean isAdEnabled() { return false; }
        @Override public String[] getActivityClasses() { return new String[0]; }
        @Override protected String getActivityTitle() { return "Numbers"; }
        @Override protected String getActivityType() { return "Numbers"; }

        @Override
        protected void setContentLayout() {
            RecyclerView list = new RecyclerView(this);
            list.setId(R.id.recycler);
            setContentView(list);
        }

        @Override protected int getLayoutType() { return layoutType; }
        /**
         * Fixed inputs for the base: three fixed columns, two to five adaptive columns, items 100
         * to 150 wide and 8 spacing.
         */
        @Override protected int getColumnCount() { return 3; }
        @Override protected int getMinColumnCount() { return 2; }
        @Override protected int getMaxColumnCount() { return 5; }
        @Override protected int getSpanCount() { return 2; }
        @Override protected float getMinItemWidth() { return 100; }
        @Override protected float getMaxItemWidth() { return 150; }
        @Override protected boolean isAdaptiveEnabled() { return true; }
        @Override protected int getDividerType() { return dividerType; }
        @Override protected float getDividerSpacing() { return 8; }

        @Override
        protected RecyclerView.Adapter<?> createAdapter() {
            return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    TextView cell = new TextView(parent.getContext());
                    // Each cell is 40 px high, so twelve rows take 480 px and fit inside the 2000
                    // px height.
                    cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                    return new RecyclerView.ViewHolder(cell) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText(String.valueOf(position));
                }

                @Override
                public int getItemCount() {
                    return 12;
                }
            };
        }
    }

    private static RecyclerView show(int layoutType, int dividerType) {
        NumberScreen.layoutType = layoutType;
        NumberScreen.dividerType = dividerType;
        // setup runs the lifecycle through resume, and the manual measure and layout that follow
        // place the children.
        RecyclerView list = Robolectric.buildActivity(NumberScreen.class).setup().get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        assertEquals(12, list.getChildCount());
        return list;
    }

    @Test
    public void aListWithLineDividers() {
        // Layout type 0 with divider type 2 gives a linear list with a DividerItemDecoration, and
        // each row starts at or below the one before it.
        RecyclerView list = show(0, 2);
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        assertTrue(list.getItemDecorationAt(0) instanceof DividerItemDecoration);
        assertTrue(list.getChildAt(1).getTop() >= list.getChildAt(0).getBottom());
    }

    @Test
    public void aFixedGridWithSpacing() {
        // Layout type 1 is a fixed grid using getColumnCount (3 spans); divider type 1 adds 8 dp
        // on every side, rounded to pixels by density.
        RecyclerView list = show(1, 1);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        Rect offsets = new Rect();
        list.getItemDecorationAt(0).getItemOffsets(offsets, list.getChildAt(0), list, null);
        int spacing = Math.round(8 * list.getResources().getDisplayMetrics().density);
        assertEquals(new Rect(spacing, spacing, spacing, spacing), offsets);
        // Cells 0 to 2 share the first row, and cell 3 starts below it.
        assertEquals(list.getChildAt(0).getTop(), list.getChildAt(2).getTop());
        assertTrue(list.getChildAt(3).getTop() > list.getChildAt(0).getBottom());
    }

    @Test
    public void anAdaptiveGridFollowsTheWidthWithGridLines() {
        // Layout type 2 is adaptive; at density 1, 320 px is 320 dp, and 320 / 100 = 3.2 gives
        // three columns.
        RecyclerView list = show(2, 2);
        assertEquals(1f, list.getResources().getDisplayMetrics().density, 0f);
        assertEquals("320 dp holds three items of 100 dp", 3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        // At 1000 px, 1000 / 100 gives ten columns, which is capped at the maximum of five.
        assertEquals("no more than five columns", 5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        Rect offsets = new Rect();
        list.getItemDecorationAt(0).getItemOffsets(offsets, list.getChildAt(0), list, null);
        // Grid lines give equal right and bottom offsets of at least one pixel.
        assertEquals(offsets.right, offsets.bottom);
        assertTrue(offsets.right >= 1);
    }

    @Test
    public void theImageViewTakesTheHeightItsRatioAsks() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "heightToWidth").build());
        // The bitmap is 100 by 50; its intrinsic size is read back because density can scale it.
        // heightToWidth then gives a height of 300 * h / w, which is 150 at density 1.
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        int intrinsicWidth = image.getDrawable().getIntrinsicWidth();
        int intrinsicHeight = image.getDrawable().getIntrinsicHeight();
        assertEquals(Math.round(300f * intrinsicHeight / intrinsicWidth), image.getMeasuredHeight());
    }

    @Test
    public void thePreferencesFragmentAttaches() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once, so isAdded and its list view can be checked
        // straight away.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertTrue(fragment.getListView() != null);
    }
}
