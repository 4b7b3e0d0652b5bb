/*
 * Checks that ColumnGridLayoutManager, built with a span count of 2, takes its span count from the
 * width the list is laid out at. It also checks that the count holds when the list is detached and
 * re-attached, and that it stays at 2 when the adaptive_columns boolean resource reads false. Each
 * list is added to the activity's content frame at a given width, and the main looper is idled so
 * layout has run before the span count is read.
 */
package com.cymelin.belmirs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * One activity per test; columnsOfListAt adds every list to this activity's content frame,
     * even when the list was built from another context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void picksTheColumnsFromTheListWidthUnlessColumnsAreFixed() {
        // At 1440 pixels wide the adaptive manager settles on 3 columns, not the 2 it was
        // constructed with.
        assertEquals(3, columnsOfListAt(activity, 1440));
        // The list added by the call above is the content frame's first child.
        FrameLayout content = activity.findViewById(android.R.id.content);
        RecyclerView list = (RecyclerView) content.getChildAt(0);
        // Removing and re-adding the list forces a new attach and layout pass, and the span count
        // must still read 3 once the looper has run it.
        content.removeView(list);
        content.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        final Resources resources = activity.getResources();
        // Copy of the activity's resources that answers false for adaptive_columns and defers
        // every other boolean to the real resources.
        final Resources fixedColumns = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id != R.bool.adaptive_columns && super.getBoolean(id);
            }
        };
        // The RecyclerView and the manager are both built from this wrapper, so they see the
        // fixed-column resources.
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return fixedColumns;
            }
        };
        // Same width as before, but with adaptive columns off the count stays at the constructor's
        // 2.
        assertEquals(2, columnsOfListAt(context, 1440));
    }

    /**
     * Width is in pixels and height is fixed at 400; the returned span count is read only after
     * idling, once layout has run.
     */
    private int columnsOfListAt(Context context, int width) {
        RecyclerView list = new RecyclerView(context);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 2);
        list.setLayoutManager(layoutManager);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(list, new FrameLayout.LayoutParams(width, 400));
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }
}
