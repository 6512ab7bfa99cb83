/*
 * A RecyclerView that drops its adapter each time it is detached from the window, and otherwise
 * only passes its constructor arguments to RecyclerView.
 */
package com.Zendanex.turkeymusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also recycles the item views still shown, so after reattaching the list
        // stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
