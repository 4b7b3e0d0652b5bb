package com.cymelin.belmirs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>
 *     An extension of a {@link android.support.v7.widget.GridLayoutManager}
 *     that computes the best number of columns.
 * </p>
 * <p>
 *     It takes the width of the {@link android.support.v7.widget.RecyclerView}
 *     and the reference width of the views into consideration
 *     to decide the best number of columns in a grid layout.
 * </p>
 * <p>
 *     The number of columns will be at least <code>minColumns</code>.
 * </p>
 *
 * <p>
 *     The way it works is this:
 * </p>
 *
 * <ol>
 *     <li>The instance keeps a reference to the {@link android.support.v7.widget.RecyclerView}
 *     when it is attached to it</li>
 *     <li>If the {@link android.support.v7.widget.RecyclerView} has not been laid out yet,
 *     a layout listener is set on it, so the span count is computed again
 *     once its width is known.</li>
 * </ol>
 */
public class ColumnGridLayoutManager
        extends GridLayoutManager {
    /**
     * <p>
     *     A listener class that is needed to compute the span count
     *     when the dimensions of the {@link android.support.v7.widget.RecyclerView} have been set.
     * </p>
     */
    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         * A new instance of {@link SpanCountLayoutListener}.<br/>
         *
         * @param recyclerView The {@link android.support.v7.widget.RecyclerView} to observe
         */
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * <p>
         *     Once the layout has been done, we can compute the span count
         *     and set it on the {@link GridLayoutManager} of the recyclerView.
         * </p>
         */
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once. It assumes the
            // RecyclerView's layout manager is a GridLayoutManager, and it uses the outer
            // minColumns as the minimum.
            // Below API 16 only removeGlobalOnLayoutListener exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(minColumns));
        }
    }

    /**
     * The {@link android.support.v7.widget.RecyclerView} this manager is attached to.<br/>
     * <br/>
     * <strong>WARNING!</strong><br/>
     * <br/>
     * <em>This is a {@link WeakReference}, so it may be <code>null</code>, too!<br/>
     * So never assume, that this is an actual {@link android.support.v7.widget.RecyclerView}.</em>
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    /**
     * The current span count.
     */
    protected int spanCount;

    /**
     * The minimum number of columns, as given to the constructor.
     */
    private final int minColumns;

    /**
     * A new instance of {@link ColumnGridLayoutManager}.
     *
     * @see GridLayoutManager#GridLayoutManager(Context, int)
     *
     * @param context Context from an activity or a fragment
     * @param minColumns The minimum number of columns.
     */
    public ColumnGridLayoutManager(Context context, int minColumns) {
        super(context, minColumns);
        this.minColumns = minColumns;
    }

    /**
     * The method that computes the ideal number of columns.
     *
     * @param minColumns The minimum number of columns.
     * @return the number of columns to use
     */
    protected final int computeSpanCount(int minColumns) {
        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) {
            return minColumns;
        }

        // A width of 0 means the view has not been laid out yet. minColumns is returned for now,
        // and the listener recomputes the count later. Each such call adds another listener; each
        // one removes itself on its first callback.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));

            return minColumns;
        }

        Context context = recyclerView.getContext();
        int spanCount = minColumns;

        if (DisplayHelper.hasAdaptiveColumns(context)) {
            int displayWidth = recyclerView.getWidth();
            // The target column width is the reference width split by minColumns. With reference
            // 1080, minColumns 2 and a RecyclerView 1440 wide, the target is 540. Then 2 columns
            // give 720 (off by 180), 3 give 480 (off by 60) and 4 give 360 (off by 180, so the
            // loop stops). The result is 3.
            int viewWidth = DisplayHelper.getReferenceWidth(context) / minColumns;
            int distance = Integer.MAX_VALUE;
            int differenceFromViewWidth = Integer.MAX_VALUE;

            // Try up to nine column counts and stop once the column width starts moving away from the target
            for (int i = 0; i < 9; ++i) {
                int count = minColumns + i;
                differenceFromViewWidth = Math.abs(displayWidth / count - viewWidth);

                // When the difference equals the best so far, the loop neither updates nor stops,
                // so the smaller count wins a tie.
                if (differenceFromViewWidth < distance) {
                    distance = differenceFromViewWidth;
                    spanCount = count;
                } else if (differenceFromViewWidth > distance) {
                    break;
                }
            }
        }

        return spanCount;
    }

    /**
     * <p>
     *     We want to let {@link GridLayoutManager#onAttachedToWindow(RecyclerView)}
     *     do its work, but we also need the {@link RecyclerView}
     *     so we can use that to compute the span count.
     * </p>
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<RecyclerView>(view);

        // The minimum passed here is always the constructor's minColumns, so attaching again
        // does not add columns.
        setSpanCount(computeSpanCount(minColumns));
    }

    /**
     * <p>
     *     Drops the reference to the {@link RecyclerView} when detached.
     * </p>
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Clearing the reference lets the detached view be collected and makes computeSpanCount
        // fall back to the minimum.
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * <p>
     *     We also need to keep the value of the spanCount,
     *     so it can be used to compute the ideal number of columns in a grid.
     * </p>
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // The value is mirrored here, so spanCount always holds the current count.
        this.spanCount = spanCount;
    }
}
