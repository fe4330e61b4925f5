/*
 * Replaces a Button's typeface with the icon font in both constructors, so buttons built in code
 * and buttons inflated from a layout both show glyphs; each instance loads the font asset again.
 */
package vn.obvato.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that draws its text with the icon font (assets/fontawesome-webfont.ttf).
 */
public class ButtonAwesome extends Button {

    public ButtonAwesome(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
    }

    public ButtonAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
    }
}
