/*
 * Builds a focusable popup, half the screen tall, that anchors below a view.
 */
package vn.obvato.android.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup of the given width that opens just below the view it points at and closes on a touch
 * outside it.
 */
public class PointerPopupWindow extends PopupWindow {

    public PointerPopupWindow(Context context, int width) {
        super(context);
        setWidth(width);
        // The height is half the display height in pixels: a display 1920 pixels tall gives 960.
        setHeight(context.getResources().getDisplayMetrics().heightPixels / 2);
        setFocusable(true);
        setOutsideTouchable(true);
        // Colour 0 is fully transparent, so the popup draws no backdrop of its own.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void showAsPointer(View anchor) {
        showAsDropDown(anchor);
    }
}
