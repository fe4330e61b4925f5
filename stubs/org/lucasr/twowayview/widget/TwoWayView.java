/*
 * Stand-in for TwoWayView's RecyclerView widget (org.lucasr.twowayview.widget), which no registry
 * serves: a RecyclerView that lays its items out in one horizontal row, as the app's rows use it.
 * The adapters call only RecyclerView's own members on it.
 */
package org.lucasr.twowayview.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class TwoWayView extends RecyclerView {

    public TwoWayView(Context context) {
        this(context, null);
    }

    public TwoWayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed horizontal LinearLayoutManager; the library instead builds one named by XML
        // attributes.
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
    }
}
