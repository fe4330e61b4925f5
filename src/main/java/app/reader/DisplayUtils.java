/*
 * Static helpers for the reader's screen: dp to pixel conversion, fixed-size placement inside a
 * RelativeLayout, the immersive fullscreen flags with their API check, and mapping a book file's
 * path to its unpacked folder.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel; at density 1.5, 3 dp gives 4.5 and comes back as 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets RelativeLayout params of the given size with the same margin on every side.
     */
    public static void layoutView(View view, int margin, int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
    }

    public static boolean supportsImmersive() {
        // IMMERSIVE_STICKY, which applyFullscreen sets, was added in KitKat (API 19).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Hides the status and navigation bars; they come back for a while on a swipe from the edge.
     */
    public static void applyFullscreen(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * A book file's path names the folder it is unpacked in, the same path without ".epub".
     */
    public static String normalizePath(String path) {
        // Five is the length of ".epub", so "books/book7.epub" becomes "books/book7"; the match is
        // case-sensitive, so a ".EPUB" path stays as it is.
        return path.endsWith(".epub") ? path.substring(0, path.length() - 5) : path;
    }
}
