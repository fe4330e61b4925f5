/*
 * Limits its text to COLLAPSED_LINES and toggles the full text on each click of the handle,
 * telling an optional listener after each change. The two child views are looked up once, when
 * inflation ends.
 */
package vn.obvato.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A panel whose first child is its content, a text cut to a few lines, and whose second child is
 * the handle that shows the whole text or cuts it again.
 */
public class ExpandablePanel extends LinearLayout {
    private static final int COLLAPSED_LINES = 3;
    private boolean expanded;
    private OnExpandListener listener;

    public interface OnExpandListener {
        void onExpand(View handle, View content);

        void onCollapse(View handle, View content);
    }

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The code assumes at least two children with a TextView first. A layout with fewer
        // children, or with another kind of first view, fails here at inflation.
        final TextView content = (TextView) getChildAt(0);
        final View handle = getChildAt(1);
        content.setMaxLines(COLLAPSED_LINES);
        handle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The panel always starts collapsed. The state flips and the new line limit is
                // applied before the listener runs, so callbacks already see the changed text.
                expanded = !expanded;
                content.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
                if (listener != null) {
                    if (expanded) {
                        listener.onExpand(handle, content);
                    } else {
                        listener.onCollapse(handle, content);
                    }
                }
            }
        });
    }

    /**
     * Passing null removes the listener, since the click handler checks for it before calling.
     */
    public void setOnExpandListener(OnExpandListener listener) {
        this.listener = listener;
    }
}
