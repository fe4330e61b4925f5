/*
 * Replaces a TextView's typeface with the icon font in both constructors, so views built in code
 * and views inflated from a layout both show glyphs; each instance loads the font asset again.
 */
package vn.obvato.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text with the icon font (assets/fontawesome-webfont.ttf).
 */
public class TextAwesome extends TextView {

    public TextAwesome(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
    }
}
