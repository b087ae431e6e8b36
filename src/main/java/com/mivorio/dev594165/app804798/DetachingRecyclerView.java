/*
 * Swaps the adapter out with null once the view leaves its window, so the adapter no longer holds
 * this view's item views.
 */
package com.mivorio.dev594165.app804798;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// This class detaches the adapter when the view is detached.
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true flag makes RecyclerView remove and recycle the current item views. It runs
        // after super, so the base class finishes its own detach work first.
        swapAdapter(null, true);
    }
}
