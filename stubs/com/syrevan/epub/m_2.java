// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

public interface m_2 {
    n_2 a(int chapterIndex);
    void b(l_2 highlight);
    void c(l_2 highlight);
    void d(l_2 highlight);
    void e(l_2 highlight);
    android.graphics.Bitmap f(int color, int style);
    void g(android.graphics.Canvas canvas, l_2 highlight, android.graphics.Rect rect);
    void h(l_2 highlight, int x, int y, android.graphics.Rect startRect, android.graphics.Rect endRect);
    android.graphics.Rect i(int x, int y);
    void j(android.graphics.Canvas canvas, e_2 handle);
}
