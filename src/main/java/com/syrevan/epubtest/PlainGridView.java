/*
 * A GridView with only the context constructor, adding no behavior.
 */
package com.syrevan.epubtest;

import android.content.Context;
import android.widget.GridView;

class PlainGridView extends GridView {
    public PlainGridView(Context context) {
        super(context);
    }
}
