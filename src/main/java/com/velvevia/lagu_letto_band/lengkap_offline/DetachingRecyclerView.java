/*
 * A RecyclerView that gives up its adapter each time it is detached from its window.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass finishes its own detach work; passing true removes and
        // recycles the current item views while no adapter is set.
        swapAdapter(null, true);
    }
}
