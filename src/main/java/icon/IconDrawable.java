/*
 * Renders one font glyph as a square Drawable. The constructor resolves the glyph text from a
 * string resource, converts the size from dp to pixels and prepares one Paint. draw() then centres
 * the glyph in whatever bounds the Drawable is given. ImageFactoryBuilder supplies a default look:
 * 24 dp, dark grey, anti-aliased, with no bold and no shadow.
 */
package icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Draws one glyph of the icon font (assets/fontawesome-webfont.ttf), given as a string resource,
 * at sizeDp square.
 */
public class IconDrawable extends Drawable {
    private final String icon;
    private final Paint paint;
    private final int size;

    public IconDrawable(int iconRes, int sizeDp, int color, boolean antiAliased, boolean fakeBold,
                        float shadowRadius, float shadowDx, float shadowDy, int shadowColor, Context context) {
        icon = context.getString(iconRes);
        // Density converts dp to pixels and the cast truncates: 24 dp at density 1.5 gives 36 px,
        // and at 2.625 gives 63 px.
        size = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
        paint = new Paint();
        // The font asset is loaded anew for every drawable built.
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
        paint.setTextAlign(Paint.Align.CENTER);
        // The text size equals the pixel size, so the glyph roughly fills the square set by
        // setBounds below.
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setAntiAlias(antiAliased);
        paint.setFakeBoldText(fakeBold);
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        setBounds(0, 0, size, size);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Rect text = new Rect();
        paint.getTextBounds(icon, 0, icon.length(), text);
        // Drawing the baseline at the bounds' centre minus the glyph box's own centre puts the
        // glyph's vertical middle at the middle of the bounds. For bounds 0..36 and a glyph box
        // from -30 to 0, the baseline is 18 + 15 = 33.
        canvas.drawText(icon, bounds.exactCenterX(), bounds.exactCenterY() - text.exactCenterY(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the pixels around the glyph are left untouched.
        return PixelFormat.TRANSLUCENT;
    }

    public static class ImageFactoryBuilder {
        private final Context context;
        private final int icon;

        public ImageFactoryBuilder(Context context, int icon) {
            this.context = context;
            this.icon = icon;
        }

        public IconDrawable build() {
            // A shadow radius of 0 removes the shadow layer, so the default icon draws without a
            // shadow.
            return new IconDrawable(icon, 24, Color.DKGRAY, true, false, 0, 0, 0, 0, context);
        }
    }
}
