/*
 * Picks a grid column count that suits the RecyclerView's actual width in portrait orientation.
 * When the layout manager is attached, it recomputes the span count. If the view has not been
 * measured yet, a one-shot global-layout listener repeats the calculation once the view has a
 * width. Every span change also records the new count in the spanCount field.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An automatic Column Grid Layout Manager Class for responsive (mobile) layout.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    /**
     * Holds the attached RecyclerView without keeping it alive. It is empty before attach and
     * after detach, and in that state computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) 
    {
        super(context, spanCount);
    }

    /**
     * Returns the given count unchanged when no view is attached, when the view is not yet
     * measured, or when the device is in landscape.
     */
    protected final int computeSpanCount(int spanCount) 
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        int recyclerViewWidth = recyclerView.getWidth();
        
        // A width of 0 means the view has not been laid out yet. The listener reruns this
        // calculation after layout.
        if (recyclerViewWidth == 0) 
        {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        
        Context context = recyclerView.getContext();
        if (DisplayUtils.isPortrait(context)) 
        {

            // Compare the column width that the given span count gives on the full screen
            // width with the column widths in the RecyclerView for up to 9 span counts,
            // starting at the given one, and pick the closest. The search stops as soon
            // as the difference grows again.
            int columnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            // Example: screen 1080, spanCount 2 and view 2160 give a target of 540. The
            // differences for 2, 3, 4 and 5 spans are 540, 180, 0 and 108. The loop stops at 5
            // because 108 is larger than the previous 0, so it returns 4.
            int loopCount = 9;
            int bestSpanCount = spanCount;
            int lastDifference = Integer.MAX_VALUE;
            int bestDifference = Integer.MAX_VALUE;

            for (int i = 0; i < loopCount; i++) 
            {
                int newSpanCount = spanCount + i;
                int newColumnWidth =  recyclerViewWidth / newSpanCount;
                int difference = Math.abs(newColumnWidth - columnWidth);
                if (difference < bestDifference) 
                {
                    bestDifference = difference;
                    bestSpanCount = newSpanCount;
                } 
                else if (difference > lastDifference) 
                {
                    break;
                }
                lastDifference = difference;
            }

            return bestSpanCount;
        } 
        else 
        {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field in step with every span change, so later recomputations start from the
        // current count.
        this.spanCount = spanCount;
    }

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once, because the layout triggered by
            // setSpanCount would otherwise fire it again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
