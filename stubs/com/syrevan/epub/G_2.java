// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

public interface G_2 {
    void b();
    void c(l_2 highlight, android.graphics.Rect startRect, android.graphics.Rect endRect);
    void d(l_2 highlight, android.graphics.Rect startRect, android.graphics.Rect endRect);
    void e(l_2 highlight, android.graphics.Rect startRect, android.graphics.Rect endRect);
}
