// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

public interface x_2 {
    void a(boolean isNext);
    void b(w_2 pageInformation);
    void c(int chapterIndex);
}
